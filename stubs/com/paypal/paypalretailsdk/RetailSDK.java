// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

/**
 * The SDK's entry point. Card readers can't be had here, so the simulated Miura reader is offered
 * in every scan (simulateDevice) and pays with simulatedCardNumber, the way simulatorUseCase says.
 */
public class RetailSDK {
    public interface AppState {
        Activity getCurrentActivity();
        boolean getIsTabletMode();
    }

    public interface MerchantInitializedCallback {
        void merchantInitialized(RetailSDKException exception, Merchant merchant);
    }

    public static boolean simulateDevice = true;
    public static SimulatorUseCase simulatorUseCase = SimulatorUseCase.CardApproved;
    public static String simulatedCardNumber = "4111111111111111";

    static Context context;
    static AppState appState;
    static AppInfo appInfo;
    private static Merchant merchant;
    private static DeviceManager deviceManager;
    private static TransactionManager transactionManager;

    public static synchronized void initialize(Context context, AppState appState, AppInfo appInfo) {
        RetailSDK.context = context.getApplicationContext();
        RetailSDK.appState = appState;
        RetailSDK.appInfo = appInfo;
        if (deviceManager == null) {
            deviceManager = new DeviceManager();
            transactionManager = new TransactionManager();
            // The JS DeviceScanner: keeps the native reader it is made with and lists what it
            // reports through onDiscovered.
            RetailEngine.get().defineClass("DeviceScanner", new RetailEngine.JsClass() {
                @Override public void construct(V8Object self, V8Array args) {
                    self.add("nativeReader", args.getObject(0));
                    self.add("onDiscovered", new V8Function(new V8Function.Body() {
                        @Override public Object call(V8Object receiver, V8Array parameters) {
                            deviceManager.discovered(parameters.getObject(0));
                            return null;
                        }
                    }));
                }
            });
        }
    }

    /** Checks the credential and makes its merchant the active one; the result comes on another thread. */
    public static void initializeMerchant(final SdkCredential credential, final MerchantInitializedCallback callback) {
        checkInitialized();
        new Thread(new Runnable() {
            @Override public void run() {
                if (credential.accessToken == null || credential.accessToken.isEmpty()) {
                    callback.merchantInitialized(new RetailSDKException("Unable to initialize merchant", "401", "No access token"), null);
                    return;
                }
                Merchant m = new Merchant(credential.environment);
                synchronized (RetailSDK.class) { merchant = m; }
                callback.merchantInitialized(null, m);
            }
        }, "RetailSDK-merchant").start();
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Merchant getMerchant() {
        return merchant;
    }

    public static DeviceManager getDeviceManager() {
        checkInitialized();
        return deviceManager;
    }

    public static TransactionManager getTransactionManager() {
        checkInitialized();
        return transactionManager;
    }

    static void log(logLevel level, String component, String message) {
        Log.println(level == logLevel.error ? Log.ERROR : level == logLevel.warn ? Log.WARN : level == logLevel.info ? Log.INFO : Log.DEBUG, component, message);
    }

    static V8Array jsArgs() {
        return RetailEngine.get().createJsArray();
    }

    private static void checkInitialized() {
        if (deviceManager == null) throw new IllegalStateException("RetailSDK.initialize has not been called");
    }
}
