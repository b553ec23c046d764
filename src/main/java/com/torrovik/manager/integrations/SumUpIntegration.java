/*
 * Connects the app's payment flow to the SumUp card reader SDK: it makes sure the merchant is
 * logged in, starts a checkout for an order, and records the result on that order. Logging in
 * first asks the app's service for an access token and then opens the SumUp login screen. Login,
 * checkout and the settings screen each run as a separate activity whose result comes back through
 * processPaymentOnActivityResult, matched by request code. Because of this, the callbacks, order
 * and amount are kept in fields between the start of a flow and its result. A payment runs as
 * processPayment, then the login result if a login was needed, then the checkout result.
 */
package com.torrovik.manager.integrations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;
import com.sumup.merchant.reader.api.SumUpState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class SumUpIntegration extends Integration {
    private static final String TAG = "Torrovik::" + "SumUpIntegration";

    /**
     * Passes the context to SumUpState.init to set up the SDK's state before the SumUpAPI calls
     * below are used.
     */
    public static void initialise(Context context) {
        SumUpState.init(context);
    }

    /**
     * Called straight from ensureLoggedIn when no login screen is needed, otherwise later from
     * processPaymentOnActivityResult once the login activity returns.
     */
    public interface LoginCallbacks {
        void onLoginSuccess();
        void onLoginFailure(Exception error);
    }

    /**
     * Held from the moment the settings screen opens until its activity result arrives, then
     * completed.
     */
    private InfoLabel.ActionCallback paymentSettingsCallbacks = null;
    /**
     * Kept so the login activity's result, which arrives in a separate call, can reach the caller
     * of the latest ensureLoggedIn.
     */
    private LoginCallbacks loginCallbacks = null;
    /**
     * Payment state from the latest processPayment, read again when the checkout result arrives; a
     * second payment started before the first returns replaces it.
     */
    private PaymentCallbacks callbacks = null;
    private Order order = null;
    private Double amount = null;

    @Override
    public Boolean requiresLocalAuthConnected() {
        return false;
    }

    @Override
    public Boolean hasNativePaymentPage() {
        return true;
    }

    /**
     * Reads "currency" from remoteParams and casts it to String; processPayment feeds it to
     * Currency.valueOf, so it must match a constant name exactly.
     */
    private String selectedCurrency() {
        return (String) remoteParams().get("currency");
    }

    /**
     * The payment, refund and capture codes come from the base class; the login and settings codes
     * are defined below, and any other code is left to other handlers.
     */
    @Override
    public Boolean handlesActivityRequestCode(int requestCode) {
        if (requestCode == getPaymentActivityRequestCode()) return true;
        if (requestCode == getRefundActivityRequestCode()) return true;
        if (requestCode == getCaptureActivityRequestCode()) return true;
        if (requestCode == getLoginActivityRequestCode()) return true;
        if (requestCode == getPaymentSettingsActivityRequestCode()) return true;

        return false;
    }

    /**
     * Reports success at once when the SDK says it is logged in; otherwise it fetches a token and
     * opens the SumUp login screen, and the outcome arrives later through the activity result.
     */
    public void ensureLoggedIn(Activity activity, LoginCallbacks loginCallbacks) {
        this.loginCallbacks = loginCallbacks;

        Boolean isLoggedIn = false;
        // Any exception from the SDK's login check is treated the same as not being logged in.
        try {
            isLoggedIn = SumUpAPI.isLoggedIn();
        }
        catch(Exception e) {}

        if(!isLoggedIn) {
            ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Logging in...", false);

            HashMap<String,Object> params = new HashMap<>();
            params.put("action", "access_token");
            service.request(params, new ServiceTaskResponseHandler<ServiceResponse>() {
                @Override
                public void onTaskCompleted(ServiceResponse response) {
                    progressDialog.dismiss();

                    try {
                        // A response with no JSON body or without an "access_token" key counts as
                        // a failure with a null error.
                        if(response.jsonObject != null && response.jsonObject.has("access_token")) {
                            String accessToken = response.jsonObject.getString("access_token");
                            Log.d(TAG, "has access token");

                            SumUpLogin sumupLogin = SumUpLogin.builder("YOUR_SUMUP_AFFILIATE_KEY")
                                    .accessToken(accessToken)
                                    .build();

                            // Returns without waiting; the login result is delivered to
                            // processPaymentOnActivityResult under the login request code.
                            SumUpAPI.openLoginActivity(activity, sumupLogin, getLoginActivityRequestCode());
                            Log.d(TAG, "got past here");
                        }
                        else { //Show error
                            loginCallbacks.onLoginFailure(null);
                        }
                    }
                    catch(Exception e) {
                        Log.d(TAG, "exception: " + e.toString());
                        loginCallbacks.onLoginFailure(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();

                    loginCallbacks.onLoginFailure(e);
                }
            });
        }
        else {
            // No activity is opened here, so onLoginSuccess runs synchronously inside this call.
            loginCallbacks.onLoginSuccess();
        }
    }

    /**
     * Stores the order, amount and callbacks before logging in, because the checkout result is
     * handled later in a separate call that receives none of them.
     */
    @Override
    public void processPayment(final Activity activity, FragmentManager fragmentManager, View view, Order order, OrderHelper orderHelper, Double amount, Integration.PaymentCallbacks callbacks) {
        this.order = order;
        this.amount = amount;
        this.callbacks = callbacks;

        ensureLoggedIn(activity, new LoginCallbacks() {
            @Override
            public void onLoginSuccess() {
                // BigDecimal.valueOf goes through Double.toString, so an amount of 12.3 becomes
                // exactly 12.3, and order number 42 gives the title "Torrovik #42"; a currency
                // string that is not a Currency constant name makes valueOf throw.
                SumUpPayment payment = SumUpPayment.builder()
                        .total(BigDecimal.valueOf(amount.doubleValue()))
                        .currency(SumUpPayment.Currency.valueOf(selectedCurrency()))
                        .title("Torrovik #" + order.orderNumber)
                        .skipSuccessScreen()
                        .build();

                // The checkout's outcome comes back under the payment request code.
                SumUpAPI.checkout(activity, payment, getPaymentActivityRequestCode());
            }

            @Override
            public void onLoginFailure(Exception error) {
                callbacks.onPaymentFailure(error);
            }
        });
    }

    @Override
    public void processPaymentOnActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // The login screen returns "smp-result-code", and the code treats only 1 as success; a
        // null intent is reported as a failure with a null error.
        if(requestCode == getLoginActivityRequestCode()) {
            if(data != null) {
                Bundle extras = data.getExtras();
                int code = extras.getInt("smp-result-code");

                if (code == 1) {
                    loginCallbacks.onLoginSuccess();
                }
                else {
                    String msg = extras.getString("smp-message");
                    loginCallbacks.onLoginFailure(new RuntimeException(msg));
                }
            }
            else {
                loginCallbacks.onLoginFailure(null);
            }
        }
        else if(requestCode == getPaymentSettingsActivityRequestCode()) {
            // The settings screen's result data is ignored; the label's caller is only told that
            // it has finished.
            paymentSettingsCallbacks.onComplete();
        }
        else if(requestCode == getPaymentActivityRequestCode()) {
            if(data != null) {
                Bundle extras = data.getExtras();
                Bundle txInfo = extras.getBundle("tx-info");
                int code = extras.getInt("smp-result-code");

                // For any code other than 1, the SDK's "smp-message" text becomes the failure
                // message.
                if (code == 1) {
                    ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Finalising Payment", false);

                    // The tip is optional in "tx-info" and stays 0 when that key is missing.
                    Double gratuity = 0d;

                    if (txInfo.containsKey("tip_amount")) {
                        gratuity = txInfo.getDouble("tip_amount");
                    }

                    OrderItem.Payment orderPayment = new OrderItem.Payment();
                    orderPayment.paymentType = OrderItem.PAYMENT_TYPE_CUSTOMER_PAYMENT;
                    // The tip is added on top of the charged amount, so an amount of 20.0 with a
                    // tip_amount of 2.5 records price and gross as 22.5, while 2.5 is passed
                    // separately as the gratuity.
                    orderPayment.price = amount + gratuity;

                    orderPayment.customerPayment = new OrderItem.CustomerPayment();
                    orderPayment.customerPayment.processor = OrderItem.CustomerPayment.PROCESSOR_SUMUP;
                    orderPayment.customerPayment.transactionID = extras.getString("smp-tx-code");
                    orderPayment.customerPayment.gross = amount + gratuity;

                    // The payment is only reported to the caller after the service has saved it on
                    // the order, so the progress dialog stays open until then.
                    order.addPayment(orderPayment, gratuity, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                        @Override
                        public void onTaskCompleted(ServiceGetResponse<Order> response) {
                            progressDialog.dismiss();

                            // The break means only the first error is reported, even when the
                            // response holds several.
                            if(response.hasErrors()) { //Show error
                                for (ServiceResponse.Error error : response.errors) {
                                    callbacks.onPaymentFailure(new RuntimeException(error.getAlertMessage()));
                                    break;
                                }
                            }
                            else { //Show success
                                // Hands over the updated order the service sent back.
                                callbacks.onPaymentSuccess(response.item, null);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            progressDialog.dismiss();

                            callbacks.onPaymentFailure(e);
                        }
                    });
                }
                else {
                    String msg = extras.getString("smp-message");
                    callbacks.onPaymentFailure(new RuntimeException(msg));
                }
            }
            else {
                // A checkout that returns no intent is reported with a generic message.
                callbacks.onPaymentFailure(new RuntimeException("An error occurred."));
            }
        }
    }

    /**
     * Returns one label, "Show Options", which logs in if needed and then opens the SumUp payment
     * settings screen.
     */
    @Override
    public ArrayList<InfoLabel> localInfoLabels() {
        ArrayList<InfoLabel> infoLabels = new ArrayList<>();
        infoLabels.add(new InfoLabel("Show Options", "", new InfoLabel.Callback() {
            @Override
            public void onSelected(Activity activity, InfoLabel.ActionCallback callback) {
                ensureLoggedIn(activity, new LoginCallbacks() {
                    @Override
                    public void onLoginSuccess() {
                        // Stored before the screen opens so that the settings result branch can
                        // complete it.
                        paymentSettingsCallbacks = callback;
                        SumUpAPI.openPaymentSettingsActivity(activity, getPaymentSettingsActivityRequestCode());
                    }

                    @Override
                    public void onLoginFailure(Exception error) {
                        // Completes the label at once on a login failure, so its caller is not
                        // left waiting.
                        callback.onComplete();
                    }
                });
            }
        }));

        return infoLabels;
    }


    /**
     * Fixed codes for the two activities this class opens itself; each must differ from the others
     * that handlesActivityRequestCode accepts.
     */
    public int getLoginActivityRequestCode() {
        return 12176;
    }

    public int getPaymentSettingsActivityRequestCode() {
        return 12177;
    }

    @Override
    public String guid() {
        return "8fc197200f9644808e5d30468e92959b";
    }

    @Override
    public String name() {
        return "SumUp";
    }
}
