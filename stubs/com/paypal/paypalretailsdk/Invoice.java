// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Invoice {
    final String currency;
    private final List<BigDecimal[]> items = new ArrayList<>();
    private boolean taxInclusive;

    public Invoice(String currency) {
        this.currency = currency;
    }

    public void addItem(String name, BigDecimal quantity, BigDecimal unitPrice, int itemId, String detailId) {
        items.add(new BigDecimal[] { quantity, unitPrice });
    }

    public void setTaxInclusive(boolean taxInclusive) {
        this.taxInclusive = taxInclusive;
    }

    /** Quantity times unit price over the items, in cents precision (no tax is added here). */
    BigDecimal getTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal[] item : items) total = total.add(item[0].multiply(item[1]));
        return total.setScale(2, RoundingMode.HALF_UP);
    }
}
