// Stand-in for the Square Point of Sale SDK (com.squareup.sdk:point-of-sale-sdk), which no registry
// reachable here serves.
package com.squareup.sdk.pos;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ChargeRequest {
    public enum TenderType { CARD, CARD_ON_FILE, CASH, OTHER }
    /**
     * Only four error codes exist here; the real SDK has more, such as NOT_LOGGED_IN.
     */
    public enum ErrorCode { TRANSACTION_ALREADY_IN_PROGRESS, TRANSACTION_CANCELED, INVALID_REQUEST, UNEXPECTED }

    final int totalAmount;
    final CurrencyCode currencyCode;
    final long autoReturnMillis;
    final Set<TenderType> tenderTypes;

    private ChargeRequest(Builder builder) {
        totalAmount = builder.totalAmount;
        currencyCode = builder.currencyCode;
        autoReturnMillis = builder.autoReturnMillis;
        tenderTypes = builder.tenderTypes;
    }

    /**
     * Only the total, currency, auto-return timeout and tenders can be set here; the real builder
     * also takes a note, request metadata, customer and location.
     */
    public static class Builder {
        private final int totalAmount;
        private final CurrencyCode currencyCode;
        private long autoReturnMillis;
        private Set<TenderType> tenderTypes = EnumSet.allOf(TenderType.class);

        public Builder(int totalAmount, CurrencyCode currencyCode) {
            if (totalAmount < 0) throw new IllegalArgumentException("totalAmount must be non-negative");
            this.totalAmount = totalAmount;
            this.currencyCode = currencyCode;
        }

        public Builder autoReturn(long timeout, TimeUnit unit) {
            autoReturnMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder restrictTendersTo(TenderType... tenderTypes) {
            this.tenderTypes = EnumSet.copyOf(Arrays.asList(tenderTypes));
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }

    public static class Success {
        public final String clientTransactionId;
        public final String serverTransactionId;

        Success(String clientTransactionId, String serverTransactionId) {
            this.clientTransactionId = clientTransactionId;
            this.serverTransactionId = serverTransactionId;
        }
    }

    public static class Error {
        public final ErrorCode code;
        public final String debugDescription;

        Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }
}
