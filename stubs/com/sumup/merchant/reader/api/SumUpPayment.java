// Stand-in for the SumUp reader SDK (com.sumup.merchant.reader), which no registry serves.
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
    public enum Currency { AUD, BGN, BRL, CHF, CLP, COP, CZK, DKK, EUR, GBP, HUF, NOK, PLN, RON, SEK, USD }

    final BigDecimal total;
    final Currency currency;
    final String title;
    /**
     * Never sent by SumUpAPI.checkout, and the simulated checkout shows no success screen anyway,
     * whereas SumUp shows one unless this is set.
     */
    final boolean skipSuccessScreen;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        title = builder.title;
        skipSuccessScreen = builder.skipSuccessScreen;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title;
        private boolean skipSuccessScreen;

        public Builder total(BigDecimal total) { this.total = total; return this; }
        public Builder currency(Currency currency) { this.currency = currency; return this; }
        public Builder title(String title) { this.title = title; return this; }
        public Builder skipSuccessScreen() { this.skipSuccessScreen = true; return this; }

        public SumUpPayment build() {
            if (total == null || currency == null) throw new IllegalArgumentException("A payment needs a total and a currency");
            return new SumUpPayment(this);
        }
    }
}
