/*
 * Takes a card payment through the Square Point of Sale app and records it on an order.
 * processPayment stores the order, amount and callbacks in fields and launches the POS charge
 * intent. The host activity must then pass the result to processPaymentOnActivityResult, which
 * depends on those stored fields. On success it asks the service for the transaction to find any
 * tip, and finalisePayment adds a customer payment of amount plus tip to the order before
 * reporting through the callbacks. Because this state lives in fields, a second processPayment
 * before the first result arrives replaces the order, amount and callbacks that the first result
 * will use.
 */
package com.torrovik.manager.integrations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SquareIntegration extends Integration {
    final private static String TAG = "Torrovik::" + "SquareIntegration";

    /**
     * Created in processPayment and used again in processPaymentOnActivityResult to parse the
     * returned intent, so it stays null until a payment has started.
     */
    private PosClient posClient = null;
    private PaymentCallbacks callbacks = null;
    private Order order = null;
    private Double amount = null;

    public Boolean requiresLocalAuthConnected() { return false; }

    public Boolean hasNativePaymentPage() {
        return true;
    }

    @Override
    public String guid()  {
        return "b0bca8b297674792a6f4489d272b8230";
    }

    @Override
    public String name() {
        return "Square";
    }

    /**
     * Reads the "currency" entry of remoteParams(). processPayment upper-cases it for
     * CurrencyCode.valueOf, so "usd" becomes USD; an unknown code makes valueOf throw, and a
     * missing entry fails on toUpperCase.
     */
    private String selectedCurrency() {
        Map<String, Object> remoteParams = remoteParams();
        return (String) remoteParams.get("currency");
    }

    @Override
    public void processPayment(final Activity activity, FragmentManager fragmentManager, View actionView, Order order, OrderHelper orderHelper, Double amount, PaymentCallbacks callbacks) {
        this.posClient = PosSdk.createClient(activity, "YOUR_SQUARE_APPLICATION_ID");
        this.order = order;
        this.amount = amount;
        this.callbacks = callbacks;
        CurrencyCode currencyCode = CurrencyCode.valueOf(selectedCurrency().toUpperCase());
        // The amount is sent in minor units by rounding amount * 100, so 19.99 becomes 1999.
        // Tenders are limited to card and card on file, and autoReturn sends the POS app back here
        // five seconds after it completes.
        final ChargeRequest request = new ChargeRequest.Builder((int) Math.round(amount * 100), currencyCode)
                .autoReturn(5L, TimeUnit.SECONDS)
                .restrictTendersTo(ChargeRequest.TenderType.CARD, ChargeRequest.TenderType.CARD_ON_FILE)
                .build();

        try {
            // The result arrives through the activity's onActivityResult under
            // getPaymentActivityRequestCode(). If no app handles the intent, the user sees a toast
            // and the store listing, and no callback is invoked.
            activity.startActivityForResult(posClient.createChargeIntent(request), getPaymentActivityRequestCode());
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Square Point of Sale is not installed", Toast.LENGTH_SHORT).show();
            posClient.openPointOfSalePlayStoreListing();
        }
    }

    @Override
    public void processPaymentOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A null result intent is treated as the POS app having gone away, so the payment fails
        // without any parsing.
        if (data == null) {
            callbacks.onPaymentFailure(new RuntimeException("Square Point of Sale was uninstalled or crashed"));
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            // serverTransactionId is used both to look up the tip and as the transaction ID of the
            // recorded payment.
            final ChargeRequest.Success success = posClient.parseChargeSuccess(data);

            // get transaction information
            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Finalising Payment", false);
            // The service is expected to return the transaction with a "tenders" array. Only the
            // first tender's tip_money.amount is read, and it is in minor units, so 250 gives a
            // tip of 2.50.
            HashMap body = new HashMap();
            body.put("action", "retrieve_transaction");
            body.put("transactionID", success.serverTransactionId);
            service.request(body, new ServiceTaskResponseHandler<ServiceResponse>() {
                public void onTaskCompleted(ServiceResponse item) {
                    Double tip = 0.0;
                    try {
                        if (item.jsonObject != null) {
                            JSONArray tenders = item.jsonObject.getJSONArray("tenders");
                            if (tenders != null && tenders.length() > 0) {
                                JSONObject tender = tenders.getJSONObject(0);
                                if (tender.has("tip_money")) {
                                    JSONObject tip_money = tender.getJSONObject("tip_money");
                                    if (tip_money.has("amount")) {
                                        tip = tip_money.getDouble("amount") / 100.0;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) { }

                    // Any JSON problem, such as a missing "tenders" key, is swallowed and leaves
                    // the tip at 0.0, so the charged amount is still recorded.
                    finalisePayment(success.serverTransactionId, amount, tip, progressDialog);
                }
                public void onError(Exception e) {
                    // just use amount - nothing we can do about the error
                    finalisePayment(success.serverTransactionId, amount, 0.0, progressDialog);
                }
            });
        } else {
            // A non-OK result carries a POS error. Only TRANSACTION_ALREADY_IN_PROGRESS gets its
            // own message; every other error passes on the SDK's debug description.
            final ChargeRequest.Error error = posClient.parseChargeError(data);
            if (error.code == ChargeRequest.ErrorCode.TRANSACTION_ALREADY_IN_PROGRESS) {
                callbacks.onPaymentFailure(new RuntimeException("A transaction is already in progress." + " " + "Please complete the current transaction in Point of Sale."));
            } else {
                callbacks.onPaymentFailure(new RuntimeException(error.debugDescription));
            }
        }
    }

    /**
     * Price and gross are both set to amount + tip, so 20.00 plus a 2.50 tip records 22.50, and
     * the tip is also passed to addPayment on its own. Both outcomes dismiss the progress dialog
     * before the callbacks run.
     */
    private void finalisePayment(String transactionID, Double amount, Double tip, final ProgressDialog progressDialog) {
        OrderItem.Payment payment = new OrderItem.Payment();
        payment.paymentType = OrderItem.PAYMENT_TYPE_CUSTOMER_PAYMENT;
        payment.price = amount + tip;
        payment.customerPayment = new OrderItem.CustomerPayment();
        payment.customerPayment.processor = OrderItem.CustomerPayment.PROCESSOR_SQUARE;
        payment.customerPayment.transactionID = transactionID;
        payment.customerPayment.gross = amount + tip;
        final SquareIntegration integration = this;
        order.addPayment(payment, tip, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            public void onTaskCompleted(ServiceGetResponse<Order> item) {
                progressDialog.dismiss();
                if (item.hasErrors()) {
                    // The loop breaks after its first pass, so only the first error reaches
                    // onPaymentFailure.
                    for (ServiceResponse.Error error :item.errors) {
                        integration.callbacks.onPaymentFailure(new RuntimeException(error.getAlertMessage()));
                        break;
                    }
                } else {
                    // Success passes the order returned by the service rather than the stored
                    // order field.
                    integration.callbacks.onPaymentSuccess(item.item, null);
                }
            }

            public void onError(Exception e) {
                progressDialog.dismiss();
                integration.callbacks.onPaymentFailure(e);
            }
        });
    }
}
