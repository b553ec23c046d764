// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Creates payment and refund transactions and keeps their records. */
public class TransactionManager {
    public interface TransactionCallback {
        void transaction(RetailSDKException exception, TransactionContext context);
    }

    /** Each payment's record and what of it is left to refund. */
    final Map<String, TransactionRecord> payments = new ConcurrentHashMap<>();
    final Map<String, BigDecimal> refundable = new ConcurrentHashMap<>();

    public void createTransaction(Invoice invoice, TransactionCallback callback) {
        callback.transaction(null, new TransactionContext(this, invoice, null));
    }

    public void createRefundTransaction(Invoice invoice, String transactionNumber, InvoicePaymentMethod paymentMethod, TransactionCallback callback) {
        callback.transaction(null, new TransactionContext(this, invoice, transactionNumber));
    }
}
