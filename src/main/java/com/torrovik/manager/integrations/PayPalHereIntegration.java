/*
 * Adapts the PayPal Here Retail SDK to the app's Integration contract so an order can take card
 * payments and refunds through a card reader. initialise registers the app and its activity with
 * the SDK, and the other members then work through RetailSDK. loadMerchant initialises or reuses
 * the SDK merchant from the remote auth data. Callers that arrive while a load is running share
 * one result through a static callback queue. The instance processPayment and processRefund
 * overrides wait for the merchant, then call the static helpers, which connect a reader through
 * beginDeviceDetection when none is active and start an SDK transaction. On success the overrides
 * record the payment or refund on the Order through the service and report through
 * PaymentCallbacks or RefundCallbacks; the static fields mCallbacks, mMerchantIsLoading and
 * mMerchant are shared by every instance.
 */
package com.torrovik.manager.integrations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.BuildConfig;
import com.torrovik.manager.R;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.paypal.paypalretailsdk.AppInfo;
import com.paypal.paypalretailsdk.CardIssuer;
import com.paypal.paypalretailsdk.DeviceManager;
import com.paypal.paypalretailsdk.DeviceUpdate;
import com.paypal.paypalretailsdk.Invoice;
import com.paypal.paypalretailsdk.InvoicePaymentMethod;
import com.paypal.paypalretailsdk.Merchant;
import com.paypal.paypalretailsdk.PaymentDevice;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.RetailSDKException;
import com.paypal.paypalretailsdk.SdkCredential;
import com.paypal.paypalretailsdk.TransactionBeginOptions;
import com.paypal.paypalretailsdk.TransactionContext;
import com.paypal.paypalretailsdk.TransactionManager;
import com.paypal.paypalretailsdk.TransactionRecord;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class PayPalHereIntegration extends Integration {

    private static final String TAG = "Torrovik::" + PayPalHereIntegration.class.getSimpleName();

    /**
     * The three Boolean overrides declare that this integration needs no local auth connection and
     * supplies its own payment page and its own refund page.
     */
    @Override
    public Boolean requiresLocalAuthConnected() {
        return false;
    }
    @Override
    public Boolean hasNativePaymentPage() {
        return true;
    }
    @Override
    public Boolean hasNativeRefundPage() {
        return true;
    }

    /**
     * Registers the app with the Retail SDK, passing an AppState built around the given activity.
     * Any exception is only logged, so the caller gets no signal that initialisation failed.
     */
    public static void initialise(Context context, final Activity activity) {

        Log.d(TAG, "Initialising PayPal Here SDK");

        AppInfo info;

        try {
            // The version name and version code come from BuildConfig; the code is turned into a
            // string because AppInfo takes it in that form.
            info = new AppInfo("Torrovik Manager Android", BuildConfig.VERSION_NAME, Integer.toString(BuildConfig.VERSION_CODE));
            RetailSDK.initialize(context, new RetailSDK.AppState() {

                // Returns the activity captured at initialisation on every call, even after the
                // app has moved on to a different activity.
                public Activity getCurrentActivity() {
                    return activity;
                }

                public boolean getIsTabletMode() {
                    // The tablet flag is read from the R.bool.isTablet resource of that same
                    // activity, so it follows that activity's configuration.
                    return activity.getResources().getBoolean(R.bool.isTablet);
                }

            }, info);
        } catch (Exception e) {
            Log.e(TAG, "e: " + e.getMessage());
        }

    }

    /**
     * Reads the currency code from remoteParams(). A missing key gives null, and a stored value
     * that is not a String makes the cast throw ClassCastException.
     */
    private String selectedCurrency() {
        return (String) remoteParams().get("currency");
    }

    /**
     * Callbacks waiting for the current merchant load. The list is shared by all instances, every
     * access synchronises on the list itself, and runCompletionHandlers drains it.
     */
    private static ArrayList<RetailSDK.MerchantInitializedCallback> mCallbacks = new ArrayList<RetailSDK.MerchantInitializedCallback>();
    /**
     * True from the start of an SDK merchant initialisation until its callback or its catch block
     * runs. While it is set, loadMerchant only queues the caller.
     */
    private static boolean mMerchantIsLoading = false;
    /**
     * The merchant from the last successful load, either freshly initialised or taken from
     * RetailSDK.getMerchant(). It is handed to the waiters once reader detection finishes.
     */
    private static com.paypal.paypalretailsdk.Merchant mMerchant;

    /**
     * Reads the SDK's merchant directly rather than the cached mMerchant field.
     */
    public static com.paypal.paypalretailsdk.Merchant getMerchant() {
        return RetailSDK.getMerchant();
    }

    /**
     * Loads the merchant without trying to connect a card reader.
     */
    public void loadMerchant(RetailSDK.MerchantInitializedCallback callback) {
        this.loadMerchant(false, callback);
    }

    /**
     * Every path ends in runCompletionHandlers. If remote access is not enabled or initialisation
     * throws, callers receive a null exception and a null merchant, so they cannot treat a null
     * exception as proof that a merchant exists.
     */
    public void loadMerchant(final Boolean connectToDevice, RetailSDK.MerchantInitializedCallback callback) {

        // The callback is queued before any check. Every exit below except the early return ends
        // in runCompletionHandlers, and that drain includes the callback just added.
        Log.d(TAG, "loadMerchant: " + "adding completion handler");

        synchronized (mCallbacks) {
            mCallbacks.add(callback);
        }

        Log.d(TAG, "loadMerchant: " + "checking if currently loading");

        // Callers arriving while a load is in progress are served by the pending load
        if(mMerchantIsLoading) {
            return;
        }

        Log.d(TAG, "loadMerchant: " + "not currently loading");

        // When remote access is off, the final else releases all waiters at once with no merchant.
        if(this.isRemoteEnabled()) {

            Log.d(TAG, "loadMerchant: " + "is logged in");

            // A new merchant is initialised only when the SDK has none. Otherwise the else branch
            // reuses the existing one without setting the loading flag.
            if(RetailSDK.getMerchant() == null) {

                Log.d(TAG, "loadMerchant: " + "no active merchant");

                // Set before the SDK call so that later callers only queue and do not start a
                // second initialisation.
                mMerchantIsLoading = true;

                HashMap<String, Object> grantData = this.remoteAuthData();
                // Builds live-environment credentials from the access_token entry of
                // remoteAuthData(), with refresh_url passed as the token refresh credentials. A
                // missing key gives a null token or a null URL.
                SdkCredential credentials = new SdkCredential("live",(String)grantData.get("access_token"));

                credentials.setTokenRefreshCredentials((String)grantData.get("refresh_url"));

                Log.d(TAG, "loadMerchant: " + "credentials set");

                try {
                    RetailSDK.initializeMerchant(credentials, new RetailSDK.MerchantInitializedCallback() {
                        @Override
                        public void merchantInitialized(RetailSDKException exception, Merchant merchant) {

                            // Cleared before any handler runs, so a handler that calls
                            // loadMerchant again starts a new load instead of queuing behind a
                            // finished one.
                            mMerchantIsLoading = false;

                            if (exception != null) {
                                // On failure the merchant argument from the SDK is passed on to
                                // every waiter as it was given.
                                runCompletionHandlers(exception, merchant);
                            } else {
                                // The referrer code is set only on a merchant initialised here,
                                // before it is cached.
                                merchant.setReferrerCode("Torrovik_SP_PPHSDK");
                                mMerchant = merchant;
                                // With connectToDevice set, completion waits for reader detection.
                                // The detection exception is forwarded together with the cached
                                // merchant, so a waiter can receive an exception and a non-null
                                // merchant at the same time.
                                if (connectToDevice) {
                                    DeviceManager deviceManager = RetailSDK.getDeviceManager();
                                    if (deviceManager.getActiveReader() == null) {
                                        beginDeviceDetection(deviceManager, new DeviceManager.ConnectionCallback() {
                                            @Override
                                            public void connection(RetailSDKException exception, PaymentDevice paymentDevice) {
                                                runCompletionHandlers(exception, mMerchant);
                                            }
                                        });
                                    } else {
                                        runCompletionHandlers(null, mMerchant);
                                    }
                                } else {
                                    runCompletionHandlers(null, mMerchant);
                                }

                            }

                        }
                    });
                } catch (Exception e) {
                    // Clearing the flag lets a later call try again; all waiters are released with
                    // null for both the exception and the merchant.
                    mMerchantIsLoading = false;
                    runCompletionHandlers(null, null);
                }

            } else {

                // Reuses the merchant the SDK already holds, so no credentials are built and the
                // SDK's initialisation is not called on this path.
                mMerchant = RetailSDK.getMerchant();

                Log.d(TAG, "loadMerchant: " + "setting existing active merchant");

                // Reader handling here is the same as in the initialisation branch.
                if (connectToDevice) {
                    DeviceManager deviceManager = RetailSDK.getDeviceManager();
                    if (deviceManager.getActiveReader() == null) {
                        beginDeviceDetection(deviceManager, new DeviceManager.ConnectionCallback() {
                            @Override
                            public void connection(RetailSDKException exception, PaymentDevice paymentDevice) {
                                runCompletionHandlers(exception, mMerchant);
                            }
                        });
                    } else {
                        runCompletionHandlers(null, mMerchant);
                    }
                } else {
                    runCompletionHandlers(null, mMerchant);
                }

            }

        } else {
            runCompletionHandlers(null, null);
        }



    }

    /**
     * Connects to the last active reader and reports through callback. An exception or a missing
     * reader is passed straight through. When the reader has a required pending update, the update
     * is offered first and the report waits for the offer to complete. An optional update is not
     * offered.
     */
    public static void beginDeviceDetection(
            DeviceManager deviceManager,
            final DeviceManager.ConnectionCallback callback)
    {

        deviceManager.connectToLastActiveReader(new DeviceManager.ConnectionCallback() {

            @Override
            public void connection(RetailSDKException exception, final PaymentDevice cardReader) {

                if (exception != null || cardReader == null) {

                    callback.connection(exception, cardReader);

                } else {

                    if (cardReader.getPendingUpdate() != null && cardReader.getPendingUpdate().getIsRequired()) {

                        cardReader.getPendingUpdate().offer(new DeviceUpdate.CompletedCallback() {

                            @Override
                            public void completed(RetailSDKException exception, Boolean offerWasAccepted) {
                                // The offer's exception and the accepted flag are both ignored,
                                // and the connection is reported as successful with the reader
                                // either way.
                                callback.connection(null, cardReader);
                            }
                        });
                    } else {
                        callback.connection(null, cardReader);
                    }
                }
            }
        });
    }

    /**
     * Shows an alert titled with the integration name and the exception message, posted through a
     * main-looper Handler so the dialog is created on the main thread from whatever thread calls
     * this. It does nothing when context or exception is null.
     */
    public static void showExceptionAlert(Context context,
                                   RetailSDKException exception,
                                   Runnable completion,
                                   Runnable retry)
    {
        if (context == null || exception == null) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {

            @Override
            public void run() {

                // Concatenating with an empty string turns a null message into the text "null", so
                // setMessage is never given null.
                String message = "" + exception.getMessage();

                AlertDialog.Builder aBuilder = new AlertDialog.Builder(context);
                // Not cancelable, so the dialog closes only through a button. OK runs completion
                // if one is given, and a Retry button is added only when retry is non-null.
                aBuilder.setTitle("PayPal Here").setMessage(message).setCancelable(false);
                aBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (completion != null)
                            completion.run();
                    }
                });

                if (retry != null) {

                    aBuilder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retry.run();
                        }
                    });
                }

                AlertDialog dialog = aBuilder.create();
                dialog.show();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Delivers one shared result to every queued callback in arrival order, skipping null entries.
     * It takes and empties the queue first, so each callback runs at most once per load.
     */
    public static void runCompletionHandlers(RetailSDKException exception, Merchant merchant) {
        Log.d(TAG, "loadMerchant: " + "runCompletionHandlers");
        ArrayList<RetailSDK.MerchantInitializedCallback> callbacks;
        synchronized (mCallbacks) {
            // The callbacks run outside the lock, so other threads can still queue while delivery
            // is under way. Anything queued then waits for the next load instead of receiving this
            // result.
            callbacks = new ArrayList<RetailSDK.MerchantInitializedCallback>(mCallbacks);
            mCallbacks.clear();
        }
        for(RetailSDK.MerchantInitializedCallback callback : callbacks) {
            Log.d(TAG, "loadMerchant: " + "runCompletionHandlers handler");
            if(callback != null) {
                callback.merchantInitialized(exception, merchant);
            }
        }
    }

    /**
     * Refunds amount against transactionNumber, connecting a reader first when none is active. The
     * refund transaction is created with a null invoice and InvoicePaymentMethod.NONE. If the
     * reader connection or the transaction creation fails, callback is called directly with a null
     * record; otherwise the final result arrives through the transaction's completed handler.
     */
    public static void processRefund(final String transactionNumber,
                              final BigDecimal amount,
                              final TransactionContext.TransactionCompletedCallback callback)
    {

        final DeviceManager deviceManager = RetailSDK.getDeviceManager();

        if (deviceManager.getActiveReader() == null) {
            beginDeviceDetection(deviceManager, new DeviceManager.ConnectionCallback() {

                @Override
                public void connection(RetailSDKException exception, PaymentDevice paymentDevice) {

                    if (exception != null) {
                        callback.transactionCompleted(exception, null);
                    } else {

                        RetailSDK.getTransactionManager().createRefundTransaction(null, transactionNumber, InvoicePaymentMethod.NONE, new TransactionManager.TransactionCallback() {
                            @Override
                            public void transaction(RetailSDKException exception, TransactionContext transactionContext) {

                                if (exception != null || transactionContext == null) {
                                    callback.transactionCompleted(exception, null);
                                    return;
                                }

                                // The caller's callback is set as the completed handler before the
                                // refund starts, so the outcome of beginRefund reaches the caller.
                                transactionContext.setCompletedHandler(callback);

                                transactionContext.beginRefund(true,
                                        amount);

                            }
                        });


                    }

                }
            });
        }
        else {

            // The reader is already active, so this goes straight to creating the refund with the
            // same steps as the detection branch.
            RetailSDK.getTransactionManager().createRefundTransaction(null, transactionNumber, InvoicePaymentMethod.NONE, new TransactionManager.TransactionCallback() {
                @Override
                public void transaction(RetailSDKException exception, TransactionContext transactionContext) {

                    if (exception != null || transactionContext == null) {
                        callback.transactionCompleted(exception, null);
                        return;
                    }

                    transactionContext.setCompletedHandler(callback);

                    transactionContext.beginRefund(true,
                            amount);

                }
            });

        }

    }

    /**
     * Has the same connect-then-transact shape as the static processRefund, but it creates the
     * transaction from the invoice and begins a payment. Results reach callback either directly on
     * failure or through the completed handler.
     */
    public static void processPayment(final Invoice invoice,
                               final TransactionContext.TransactionCompletedCallback callback)
    {

        // The numbered debug tags show which branch ran: 11 to 14 and 17 on the path that connects
        // a reader, 15 and 16 when a reader is already active.
        Log.d(TAG, "PayPal 10");

        DeviceManager deviceManager = RetailSDK.getDeviceManager();
        if (deviceManager.getActiveReader() == null) {

            Log.d(TAG, "PayPal 11");

            DeviceManager.ConnectionCallback connectCallback = new DeviceManager.ConnectionCallback() {

                @Override
                public void connection(RetailSDKException exception, PaymentDevice paymentDevice) {

                    Log.d(TAG, "PayPal 12");

                    if (exception != null) {

                        Log.d(TAG, "PayPal 13");

                        callback.transactionCompleted(exception, null);
                    } else {

                        Log.d(TAG, "PayPal 14");

                        RetailSDK.getTransactionManager().createTransaction(invoice, new TransactionManager.TransactionCallback() {
                            @Override
                            public void transaction(RetailSDKException exception, TransactionContext transactionContext) {

                                Log.d(TAG, "PayPal 17");

                                if (exception != null || transactionContext == null) {
                                    callback.transactionCompleted(exception, null);
                                    return;
                                }

                                // The handler is attached before beginPayment so that the payment
                                // result is delivered to the caller's callback.
                                transactionContext.setCompletedHandler(callback);

                                TransactionBeginOptions txnOptions = new TransactionBeginOptions();

                                // Prompts are shown both on the card reader and in the app.
                                txnOptions.setShowPromptInCardReader(true);

                                txnOptions.setShowPromptInApp(true);

                                transactionContext.beginPayment(txnOptions);

                            }
                        });

                    }

                }
            };

            beginDeviceDetection(deviceManager, connectCallback);
        } else {

            Log.d(TAG, "PayPal 15");

            RetailSDK.getTransactionManager().createTransaction(invoice, new TransactionManager.TransactionCallback() {
                @Override
                public void transaction(RetailSDKException exception, TransactionContext transactionContext) {

                    Log.d(TAG, "PayPal 16");

                    if (exception != null || transactionContext == null) {
                        callback.transactionCompleted(exception, null);
                        return;
                    }

                    transactionContext.setCompletedHandler(callback);

                    TransactionBeginOptions txnOptions = new TransactionBeginOptions();

                    txnOptions.setShowPromptInCardReader(true);

                    txnOptions.setShowPromptInApp(true);

                    transactionContext.beginPayment(txnOptions);

                }
            });

        }

    }

    /**
     * Maps six known issuers to display names and any other issuer to an empty string; for
     * example, CardIssuer.Amex gives "AmEx". The issuer must be non-null because equals is called
     * on it.
     */
    public static String getCardIssuerName(CardIssuer issuer) {
        if(issuer.equals(CardIssuer.Amex)) {
            return "AmEx";
        }
        else if(issuer.equals(CardIssuer.Discover)) {
            return "Discover";
        }
        else if(issuer.equals(CardIssuer.Maestro)) {
            return "Maestro";
        }
        else if(issuer.equals(CardIssuer.MasterCard)) {
            return "MasterCard";
        }
        else if(issuer.equals(CardIssuer.PayPal)) {
            return "PayPal";
        }
        else if(issuer.equals(CardIssuer.Visa)) {
            return "Visa";
        }
        return "";
    }

    /**
     * Shows a loading dialog while the merchant loads, then charges amount as a single invoice
     * line and records the completed transaction on the order. Merchant and SDK failures reach
     * callbacks on the UI thread.
     */
    @Override
    public void processPayment(final Activity activity, final FragmentManager fragmentManager, final View view, final Order order, OrderHelper orderHelper, final Double amount, final PaymentCallbacks callbacks) {

        Log.d(TAG, "PayPal1");

        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Loading...", false);

        this.loadMerchant(new RetailSDK.MerchantInitializedCallback() {
            @Override
            public void merchantInitialized(RetailSDKException exception, Merchant merchant) {

                progressDialog.dismiss();

                Log.d(TAG, "PayPal2");

                // A missing merchant with no exception, such as when remote access is off, is
                // turned into a RuntimeException so onPaymentFailure always gets a non-null cause.
                if(exception != null || merchant == null) {

                    Log.d(TAG, "PayPal3");

                    if(callbacks != null) {

                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                callbacks.onPaymentFailure(exception != null ? exception : new RuntimeException("PayPal Here merchant could not be loaded"));
                            }
                        });
                    }

                } else {

                    Log.d(TAG, "PayPal4");

                    Invoice invoice = new Invoice(selectedCurrency());

                    // One line named after the order number with quantity 1 and unit price amount:
                    // order 1042 for 25.5 gives "Invoice #1042" at 25.5. BigDecimal.valueOf uses
                    // the double's decimal string, so 25.5 stays 25.5 and not its binary
                    // expansion.
                    invoice.addItem("Invoice #" + order.orderNumber, new BigDecimal(1), BigDecimal.valueOf(amount), 1, null);

                    // Marked tax-inclusive, so the charged total is amount with no tax added on
                    // top.
                    invoice.setTaxInclusive(true);

                    PayPalHereIntegration.processPayment(invoice, new TransactionContext.TransactionCompletedCallback() {

                        public void transactionCompleted(RetailSDKException exception, final TransactionRecord transactionRecord) {

                            // If there is no exception and no record, neither branch runs and no
                            // callback is made.
                            if(exception == null && transactionRecord != null) {

                                activity.runOnUiThread(new Runnable() {

                                    public void run() {

                                        // The activity is cast to SaleEditActivity so the customer
                                        // id can be read from its current order. Any other
                                        // activity type throws ClassCastException here.
                                        SaleEditActivity curActivity =  (SaleEditActivity) activity;

                                        OrderItem.Payment payment = new OrderItem.Payment();

                                        payment.title = "";
                                        payment.price = amount;
                                        payment.paymentType = OrderItem.PAYMENT_TYPE_CUSTOMER_PAYMENT;

                                        OrderItem.CustomerPayment customerPayment = new OrderItem.CustomerPayment();

                                        customerPayment.processor = OrderItem.CustomerPayment.PROCESSOR_PAYPAL_HERE;
                                        customerPayment.idCustomer = curActivity.getOrder().idCustomer;
                                        customerPayment.gross = amount;
                                        // The SDK transaction number is stored so that
                                        // processRefund can later read it back from
                                        // paymentItem.customerPayment.transactionID.
                                        customerPayment.transactionID = transactionRecord.getTransactionNumber();

                                        // The card's last four digits and its issuer name are
                                        // copied only when the record carries them.
                                        if(transactionRecord.getCard() != null) {

                                            if(transactionRecord.getCard().getLastFourDigits() != null) {
                                                customerPayment.cardLast4 = transactionRecord.getCard().getLastFourDigits();
                                            }

                                            if(transactionRecord.getCard().getCardIssuer() != null) {
                                                customerPayment.cardType = getCardIssuerName(transactionRecord.getCard().getCardIssuer());
                                            }

                                        }

                                        payment.customerPayment = customerPayment;

                                        // A second dialog covers the server call. It shadows the
                                        // first one, which was already dismissed when the merchant
                                        // loaded.
                                        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Finishing up...", false);

                                        order.addPayment(payment, null, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                            @Override
                                            public void onTaskCompleted(ServiceGetResponse<Order> orderPaymentResponse) {
                                                progressDialog.dismiss();
                                                // Only the first service error is reported, because
                                                // the break ends the loop after one failure
                                                // callback.
                                                if (orderPaymentResponse.hasErrors()) {
                                                    for (ServiceResponse.Error error : orderPaymentResponse.errors) {
                                                        callbacks.onPaymentFailure(new RuntimeException(error.getAlertMessage()));
                                                        break;
                                                    }
                                                } else {
                                                    callbacks.onPaymentSuccess(orderPaymentResponse.item, null);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                progressDialog.dismiss();
                                                callbacks.onPaymentFailure(e);
                                            }
                                        });
                                    }
                                });

                            } else if(callbacks != null && exception != null) {

                                activity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        callbacks.onPaymentFailure(exception);
                                    }
                                });
                            }

                        }
                    });
                }

            }
        });

    }

    /**
     * Loads the merchant, refunds amount against the transaction id stored on paymentItem, and
     * records the refund with order.refundPayment. A merchant-load failure passes exception on
     * unchanged, so onRefundFailure can receive null when loading gave no merchant and no
     * exception.
     */
    @Override
    public void processRefund(final Activity activity, FragmentManager fragmentManager, final Order order, final OrderItem paymentItem, final Double amount, final RefundCallbacks callbacks) {

        final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Loading...", false);

        this.loadMerchant(new RetailSDK.MerchantInitializedCallback() {
            @Override
            public void merchantInitialized(RetailSDKException exception, Merchant merchant) {

                progressDialog.dismiss();

                Log.d(TAG, "PayPal2");

                if(exception != null || merchant == null) {

                    Log.d(TAG, "PayPal3");

                    if(callbacks != null) {

                        activity.runOnUiThread(new Runnable() {

                            public void run() {
                                callbacks.onRefundFailure(exception);
                            }
                        });
                    }

                } else {

                    PayPalHereIntegration.processRefund(paymentItem.customerPayment.transactionID, BigDecimal.valueOf(amount), new TransactionContext.TransactionCompletedCallback() {

                        public void transactionCompleted(RetailSDKException exception, final TransactionRecord transactionRecord) {

                            // The whole result is handled on the UI thread, because it shows
                            // dialogs and calls the refund callbacks.
                            activity.runOnUiThread(new Runnable() {

                                public void run() {

                                    if(exception == null) {

                                        progressDialog.dismiss();

                                        OrderItem.CustomerPayment refund = new OrderItem.CustomerPayment();

                                        refund.idCustomer = order.idCustomer;
                                        // The refund is stored as a negative gross; refunding 10.0
                                        // stores -10.0.
                                        refund.gross = -amount;
                                        // Reads the transaction number from the record to use as
                                        // the refund's own transaction id.
                                        refund.transactionID = transactionRecord.getTransactionNumber();

                                        if(transactionRecord.getCard() != null) {

                                            if(transactionRecord.getCard().getLastFourDigits() != null) {
                                                refund.cardLast4 = transactionRecord.getCard().getLastFourDigits();
                                            }

                                            if(transactionRecord.getCard().getCardIssuer() != null) {
                                                refund.cardType = getCardIssuerName(transactionRecord.getCard().getCardIssuer());
                                            }

                                        }

                                        // The processor is tagged as PayPal Here, as on the
                                        // payment record.
                                        refund.processor = OrderItem.CustomerPayment.PROCESSOR_PAYPAL_HERE;

                                        final ProgressDialog progressDialog2 = ProgressDialog.show(activity, null, "Finishing up...", false);

                                            // The refund record is sent with paymentItem, amount
                                            // and false. As on the payment path, only the first
                                            // service error is reported.
                                            order.refundPayment(paymentItem, amount, false, refund, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                                @Override
                                                public void onTaskCompleted(ServiceGetResponse<Order> orderPaymentResponse) {
                                                    progressDialog2.dismiss();
                                                    if (orderPaymentResponse.hasErrors()) {
                                                        for (ServiceResponse.Error error : orderPaymentResponse.errors) {
                                                            callbacks.onRefundFailure(new RuntimeException(error.getAlertMessage()));
                                                            break;
                                                        }
                                                    } else {
                                                        callbacks.onRefundSuccess(orderPaymentResponse.item, null);
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    progressDialog2.dismiss();
                                                    callbacks.onRefundFailure(e);
                                                }
                                            });

                                    } else {
                                        progressDialog.dismiss();
                                        // The developer message is only logged; the SDK exception
                                        // itself is what reaches onRefundFailure.
                                        Log.d(TAG, "PayPal refund error " + exception.getDeveloperMessage() );
                                        callbacks.onRefundFailure(exception);
                                    }

                                }

                            });

                        }

                    });

                }

            }
        });

    }

    @Override
    public String name() {
        return "PayPal Here";
    }

    @Override
    public String guid() {
        return "630e82b39dd24b1891bf820fb1fa2df9";
    }

}
