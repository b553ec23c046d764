// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import java.math.BigDecimal;

public class TransactionRecord {
    private final String transactionNumber;
    private final Card card;
    final BigDecimal amount;

    TransactionRecord(String transactionNumber, Card card, BigDecimal amount) {
        this.transactionNumber = transactionNumber;
        this.card = card;
        this.amount = amount;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public Card getCard() {
        return card;
    }
}
