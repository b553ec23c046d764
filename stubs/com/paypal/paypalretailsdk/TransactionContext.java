// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One payment or refund. The simulated reader takes the card (RetailSDK.simulatedCardNumber) and
 * the transaction ends as RetailSDK.simulatorUseCase says; the result comes on another thread.
 */
public class TransactionContext {
    public interface TransactionCompletedCallback {
        void transactionCompleted(RetailSDKException exception, TransactionRecord record);
    }

    private final TransactionManager manager;
    private final Invoice invoice;
    private final String refundOf;
    private TransactionCompletedCallback completedHandler;

    TransactionContext(TransactionManager manager, Invoice invoice, String refundOf) {
        this.manager = manager;
        this.invoice = invoice;
        this.refundOf = refundOf;
    }

    public void setCompletedHandler(TransactionCompletedCallback handler) {
        completedHandler = handler;
    }

    /**
     * The options are never read in this stub, so no prompt appears in the app or on the reader,
     * while the real SDK uses them to choose where the customer is prompted.
     */
    public void beginPayment(TransactionBeginOptions options) {
        finish(new Runnable() {
            @Override public void run() {
                PaymentDevice reader = RetailSDK.getDeviceManager().getActiveReader();
                if (reader == null || !reader.device.isConnected()) {
                    complete(new RetailSDKException("Card reader not connected", "CardReaderNotConnected", null), null);
                } else if (RetailSDK.simulatorUseCase == SimulatorUseCase.CancelledOnReader) {
                    complete(new RetailSDKException("Transaction cancelled", "TransactionCancelled", "Cancelled on the reader"), null);
                } else if (RetailSDK.simulatorUseCase == SimulatorUseCase.CardDeclined) {
                    complete(new RetailSDKException("Card declined", "CardDeclined", "The issuer declined the card"), null);
                } else {
                    TransactionRecord record = new TransactionRecord(newTransactionNumber(), new Card(RetailSDK.simulatedCardNumber), invoice.getTotal());
                    manager.payments.put(record.getTransactionNumber(), record);
                    manager.refundable.put(record.getTransactionNumber(), record.amount);
                    complete(null, record);
                }
            }
        });
    }

    /**
     * cardPresent is ignored here and no card is read; unlike the real SDK, the refund only checks
     * the amount left on that payment and reuses its card.
     */
    public void beginRefund(boolean cardPresent, final BigDecimal amount) {
        finish(new Runnable() {
            @Override public void run() {
                TransactionRecord payment = refundOf == null ? null : manager.payments.get(refundOf);
                if (payment == null) {
                    complete(new RetailSDKException("Transaction not found", "TransactionNotFound", "No payment " + refundOf), null);
                    return;
                }
                synchronized (manager) {
                    BigDecimal left = manager.refundable.get(refundOf);
                    if (amount.compareTo(left) > 0) {
                        complete(new RetailSDKException("Refund amount exceeds the amount left to refund", "RefundExceeded", left.toPlainString() + " left"), null);
                        return;
                    }
                    manager.refundable.put(refundOf, left.subtract(amount));
                }
                complete(null, new TransactionRecord(newTransactionNumber(), payment.getCard(), amount));
            }
        });
    }

    private void finish(Runnable work) {
        new Thread(work, "RetailSDK-transaction").start();
    }

    private void complete(RetailSDKException exception, TransactionRecord record) {
        if (completedHandler != null) completedHandler.transactionCompleted(exception, record);
    }

    private static String newTransactionNumber() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 17).toUpperCase();
    }
}
