/*
 * Models a payment integration by combining server-side configuration from the signed-in location
 * (the remote entry) with optional on-device state that subclasses supply, and gives defaults that
 * subclasses override. getIntegrations reads the location from DataManager and builds the list:
 * one cached instance per local class, refreshed with its remote entry, then plain instances for
 * the remaining remote entries. The lookups by class or guid rebuild that list on every call.
 * Remote connect and disconnect open a WebViewDialog at the account login URL and pass its outcome
 * to the caller.
 */
package com.torrovik.manager.integrations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.StringUtils;
import com.torrovik.manager.integrations.web.WebViewDialog;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerCreditCard;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class Integration {

    static private final String TAG = "Torrovik::" + Integration.class.getSimpleName();

    /**
     * Both stay null until updateRemoteData fills them from a remote entry, so an integration
     * without one reports null from guid() and name().
     */
    public String mName = null;
    public String mGuid = null;

    /**
     * Holds one instance per local integration class for the life of the process. getIntegrations
     * fills it lazily and hands out the same objects on every call.
     */
    private static HashMap<Class, Integration> __nativeIntegrations = new HashMap<>();

    public static class ValidationException extends Exception {};

    /**
     * Binds a guid to server requests so callers can issue them without passing the guid each
     * time.
     */
    public static class Service {
        private String guid;

        public Service(String guid) {
            this.guid = guid;
        }

        /**
         * Each call creates a new service-layer Integration, named in full because it shares this
         * class's name, and passes it the guid, params and callback. The response arrives only
         * through callback.
         */
        public void request(HashMap<String, Object> params, ServiceTaskResponseHandler<ServiceResponse> callback) {
            (new com.torrovik.manager.service.Integration()).request(this.guid, params, callback);
        }
    }

    public String guid() {return mGuid;}
    public String name() {return mName;}

    /**
     * Set by updateRemoteData or reset to null by getIntegrations. The remote accessors below fall
     * back to null, false or a default whenever it is null.
     */
    public Location.NativeMobileIntegration remote;
    public Service service;

    public static void initialise(Context context) {}

    public HashMap<String, Object> remoteAuthData() {
        return (remote != null) ? remote.data.authData : null;
    }

    public HashMap<String, Object> remoteParams() {
        return (remote != null) ? remote.data.params : null;
    }

    /**
     * The local hooks return no data and ignore writes by default. Subclasses that keep on-device
     * state override them.
     */
    public HashMap<String, Object> localAuthData() {return null;}
    public void setLocalAuthData(HashMap<String, Object> data) {}

    public HashMap<String, Object> localParams() {return null;}
    public void setLocalParams(HashMap<String, Object> data) {}

    public Drawable image() {return null;}

    public Boolean requiresRemoteAuthConnected() {return true;}
    public Boolean requiresLocalAuthConnected() {return true;}

    /**
     * The null checks make this false when there is no remote entry or its flag is null, so a null
     * Boolean is never unboxed.
     */
    public Boolean isRemoteAuthConnected() {
        return (remote != null && remote.authConnected != null) ?  remote.authConnected : false;
    }

    public Boolean isLocalAuthConnected() {return false;}

    public Boolean isRemoteEnabled() {
        return (remote != null && remote.enabled != null) ?  remote.enabled : false;
    }

    /**
     * By default an integration counts as locally enabled exactly when local auth is connected,
     * which the base class never reports.
     */
    public Boolean isLocalEnabled() {
        return isLocalAuthConnected();
    }

    public Boolean hasNativePaymentPage() {return false;};
    public Boolean hasNativeCapturePage() {return false;}
    public Boolean hasNativeRefundPage() {return false;}

    public Drawable paymentIcon() {return null;};
    public String paymentTitle() {
        return (remote != null) ? remote.paymentTitle : null;
    }
    /**
     * For example, name "Demo" with transactionID "T42" gives "Demo: T42", and with no transaction
     * ID it gives just "Demo". p must be non-null.
     */
    public String paymentInfoLabel(OrderItem.CustomerPayment p) {
        return (p.transactionID != null) ? name() + ": " + p.transactionID : name();
    }

    /**
     * Falls back to OrderItem.REFUND_TYPE_NONE when there is no remote entry.
     */
    public Integer refundType() {
        return (remote != null) ? remote.refundType : OrderItem.REFUND_TYPE_NONE;
    }

    /**
     * True only if the remote entry lists this code. Without a remote entry it is false.
     */
    public Boolean handlesCustomerPaymentProcessor(Integer code) {
        return (remote != null) ? remote.customerPaymentProcessorCodes.contains(code) : false;
    }

    public Boolean handlesCustomerCreditCardProcessor(Integer code) {
        return (remote != null) ? remote.customerCreditCardProcessorCodes.contains(code) : false;
    }

    /**
     * A name/value pair for an integration. The optional Callback receives an Activity and an
     * ActionCallback through which it reports completion.
     */
    public static class InfoLabel {
        public interface ActionCallback {
            void onComplete();
        }

        public interface Callback {
            void onSelected(Activity activity, ActionCallback callback);
        }

        public String name;
        public String value;
        public InfoLabel.Callback callback;

        public InfoLabel(String name, String value, InfoLabel.Callback callback) {
            this.name = name;
            this.value = value;
            this.callback = callback;
        }
    }

    public ArrayList<InfoLabel> localInfoLabels() {return null;}

    /**
     * Returns null when there is no remote entry and an empty list when the entry is disabled.
     * Each label is rebuilt as an InfoLabel whose callback is null.
     */
    public ArrayList<InfoLabel> remoteInfoLabels() {
        if (remote != null) {
            ArrayList<InfoLabel> l = new ArrayList<>();
            if (isRemoteEnabled()) {
                for (Location.NativeMobileIntegration.InfoLabel il : remote.infoLabels) {
                    l.add(new InfoLabel(il.name, il.value, null));
                }
            }
            return l;
        }
        return null;
    }

    /**
     * Never returns null. Local labels come first, then remote ones, and a null from either source
     * adds nothing.
     */
    public ArrayList<InfoLabel> infoLabels() {
        ArrayList<InfoLabel> l = new ArrayList<>();
        ArrayList<InfoLabel> localLabels = localInfoLabels();
        ArrayList<InfoLabel> remoteLabels = remoteInfoLabels();
        if (localLabels != null) l.addAll(localLabels);
        if (remoteLabels != null) l.addAll(remoteLabels);
        return l;
    }

    /**
     * The base check only requires a positive amount: 0.0 gives false and 0.01 gives true. The
     * Double is unboxed, so a null amount throws NullPointerException, and the base class never
     * throws ValidationException.
     */
    public Boolean validatePaymentAmount(Double amount, Order order) throws ValidationException {
        return amount > 0;
    }

    public Boolean validateRefundAmount(Double amount, OrderItem item) throws ValidationException {
        return amount > 0;
    }

    public interface LocalAuthenticationCallback {
        void onLoginSuccess();
        void onLoginFailure(Exception e);
    }

    /**
     * No-op by default, so the callback is never called unless a subclass overrides this.
     */
    public void connectLocalAuthentication(Activity activity, LocalAuthenticationCallback callback) {
    }

    public void disconnectLocalAuthentication(Activity activity, LocalAuthenticationCallback callback) {
    }

    public interface RemoteAuthenticationCallback {
        void onLoginSuccess();
        void onLoginFailure(Exception e);
    }

    /**
     * The activity must be an AppCompatActivity because the dialog is shown on its support
     * FragmentManager. Any other activity makes the cast throw ClassCastException.
     */
    public void connectRemoteAuthentication(Activity activity, RemoteAuthenticationCallback callback) {
        // Get Fragment Manager
        AppCompatActivity a = (AppCompatActivity)activity;

        // Get web dialog
        WebViewDialog webDialog = new WebViewDialog();

        // callback parameters
        String jsCallback = "TorrovikIntegration.integrationCallback";
        // The redirect path is built from guid(), which updateRemoteData sets from the remote
        // entry.
        String redir = "/location/settings/integration/apps/" + guid() + "/authenticate?client=ios&jsCallback=" + jsCallback;
        // redir is URL-encoded as a whole because it becomes a query value carrying its own query
        // string. Left unencoded, its & would split into separate parameters of accountLogin.
        String uri = new Auth().getModelBaseURL() + "/accountLogin" +
                "?oauth_token=" + StringUtils.urlEncode(Auth.getAccessToken()) +
                "&redir=" + StringUtils.urlEncode(redir);

        // Show WebView dialog
        webDialog.show(a.getSupportFragmentManager(), "WebViewDialog", uri,
                new WebViewDialog.Callback() {
            // In both branches the dialog is dismissed before the caller hears the result.
            public void onSuccess() {
                webDialog.dismiss();
                callback.onLoginSuccess();
            }

            public void onError(Exception e) {
                webDialog.dismiss();
                callback.onLoginFailure(e);
            }
        });
    }

    /**
     * Follows the same flow as connectRemoteAuthentication but redirects to the unauthenticate
     * path. The outcome still arrives through onLoginSuccess or onLoginFailure.
     */
    public void disconnectRemoteAuthentication(Activity activity, RemoteAuthenticationCallback callback) {
        // Get Fragment Manager
        AppCompatActivity a = (AppCompatActivity)activity;

        // Get web dialog
        WebViewDialog webDialog = new WebViewDialog();

        // callback parameters
        String jsCallback = "TorrovikIntegration.integrationCallback";
        String redir = "/location/settings/integration/apps/" + guid() + "/unauthenticate?client=ios&jsCallback=" + jsCallback;
        String uri = new Auth().getModelBaseURL() + "/accountLogin" +
                "?oauth_token=" + StringUtils.urlEncode(Auth.getAccessToken()) +
                "&redir=" + StringUtils.urlEncode(redir);

        // Show WebView dialog
        webDialog.show(a.getSupportFragmentManager(), "WebViewDialog", uri,
                new WebViewDialog.Callback() {
                    public void onSuccess() {
                        webDialog.dismiss();
                        callback.onLoginSuccess();
                    }

                    public void onError(Exception e) {
                        webDialog.dismiss();
                        callback.onLoginFailure(e);
                    }

        });
    }

    public interface PaymentCallbacks {
        void onPaymentSuccess(Order order, OrderItem.Payment payment);
        void onPaymentFailure(Exception e);
    }

    /**
     * Declares the same method names as PaymentCallbacks but is a separate type, so capture and
     * payment handlers are not interchangeable.
     */
    public interface CaptureCallbacks {
        void onPaymentSuccess(Order order, OrderItem.Payment payment);
        void onPaymentFailure(Exception e);
    }

    public interface RefundCallbacks {
        void onRefundSuccess(Order order, OrderItem.Payment refund);
        void onRefundFailure(Exception e);
    }

    public interface RefundUICallbacks {
        void onRefundUIInteractionURI(Uri uri);
        void onRefundUIFailure(Exception e);
    }

    /**
     * The three request codes are distinct constants. handlesActivityRequestCode calls these
     * getters, so a subclass that overrides one also changes what that method accepts.
     */
    public int getPaymentActivityRequestCode() {
        return 11173;
    }

    public int getRefundActivityRequestCode() {
        return 11174;
    }

    public int getCaptureActivityRequestCode() {
        return 11175;
    }

    /**
     * For example, 11174 equals the refund code and gives true, while any value other than the
     * three codes gives false.
     */
    public Boolean handlesActivityRequestCode(int requestCode) {
        if (requestCode == getPaymentActivityRequestCode()) {
            return true;
        }
        if (requestCode == getRefundActivityRequestCode()) {
            return true;
        }
        if (requestCode == getCaptureActivityRequestCode()) {
            return true;
        }
        return false;
    }

    /**
     * The server and UI hooks from here on are empty in the base class, apart from
     * processServerRefund, so their callbacks fire only if a subclass overrides them.
     */
    public void processServerPayment(Order order, Double amount, HashMap<String, Object> params,
                                     PaymentCallbacks callbacks) {}

    /**
     * Hands the refund to Order.refundPayment. On success the caller gets the updated order from
     * response.item with a null refund payment, and on error it gets the exception as it arrives.
     */
    public void processServerRefund(Order order, OrderItem item, Double amount, final RefundCallbacks callbacks) {
        order.refundPayment(item, amount, true, null, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            public void onTaskCompleted(ServiceGetResponse<Order> response) {
                callbacks.onRefundSuccess(response.item, null);
            }

            public void onError(Exception ex) {
                callbacks.onRefundFailure(ex);
            }
        });
    }

    public void processServerRefundWithUI(Order order, OrderItem item, Double amount,
                                          RefundUICallbacks callback) {}

    public void processServerSavedCardPayment(Order order, Double amount,
                                              CustomerCreditCard savedCreditCard,
                                              PaymentCallbacks callbacks) {}

    public void processServerDeleteSavedCard(CustomerCreditCard savedCard, CaptureCallbacks callbacks) {}

    public void processPayment(Activity activity, FragmentManager manager, View view,
                               Order order, OrderHelper orderHelper, Double amount,
                               PaymentCallbacks callbacks) {}

    public void processPaymentOnActivityResult(Activity activity, int requestCode, int resultCode,
                                               Intent data) {}

    public void processCapture(Activity activity, FragmentManager manager, Customer customer,
                               CaptureCallbacks callbacks) {}

    public void processCaptureOnActivityResult(Activity activity, int requestCode, int resultCode,
                                               Intent data) {}

    public void processSaveCard(Customer customer, HashMap<String, Object> params,
                                CaptureCallbacks callbacks) {}

    public void processRefund(Activity activity, FragmentManager manager, Order order,
                              OrderItem refundItem, Double amount, RefundCallbacks callback) {}

    public void processRefundOnActivityResult(Activity activity, int requestCode, int resultCode,
                                              Intent data) {}

    /**
     * Keeps guid(), name(), remote and service consistent by taking all of them from one remote
     * entry. It builds a new Service bound to the guid each time.
     */
    private void updateRemoteData(String guid, Location.NativeMobileIntegration nativeMobileIntegration) {
        mGuid = guid;
        mName = nativeMobileIntegration.name;
        remote = nativeMobileIntegration;
        service = new Service(guid);
    }


    /**
     * Builds the list fresh on each call. The four local classes always come first, in
     * getLocalIntegrationClasses order, whether or not the location configures them. They are
     * followed by one plain Integration for each remaining remote guid. The list is empty when
     * there is no auth info or no location.
     */
    public static ArrayList<Integration> getIntegrations() {
        DataManager dm = DataManager.getInstance();
        Auth.Info authInfo = dm.getAuthInfo();

        ArrayList<Integration> res = new ArrayList<>();

        // Without auth info or a location, the loop is skipped and the returned list is empty.
        if (authInfo != null && authInfo.location != null) {
            Location location = authInfo.location;
            ArrayList<String> usedGuids = new ArrayList<>();

            for (Class c : getLocalIntegrationClasses()) {
                // Local integrations are created once per class and cached, so every caller shares
                // the same instance. updateRemoteData below overwrites its remote state in place
                // on each call, and it is cleared when this location has no entry for it.
                Integration obj = __nativeIntegrations.get(c);
                if (obj == null) {
                    try {
                        obj = (Integration) c.getConstructor().newInstance();
                    } catch (Exception e) {

                    }
                    __nativeIntegrations.put(c, obj);
                }

                // The cached object's guid comes from an earlier updateRemoteData or from the
                // subclass itself. A null guid leaves it without remote data.
                String guid = obj.guid();

                if (guid != null &&
                    location.nativeMobileIntegrations != null &&
                    location.nativeMobileIntegrations.containsKey(guid)) {
                    obj.updateRemoteData(guid, location.nativeMobileIntegrations.get(guid));
                    usedGuids.add(guid);
                } else {
                    obj.remote = null;
                }

                res.add(obj);
            }

            // The remaining remote entries become new plain Integration objects on every call.
            // These are not cached, so any state set on them is gone on the next call.
            if (location.nativeMobileIntegrations != null) {
                for (String guid : location.nativeMobileIntegrations.keySet()) {
                    // usedGuids stops a remote entry already bound to a local class from being
                    // added a second time as a plain Integration.
                    if (usedGuids.contains(guid)) continue;
                    Integration obj = new Integration();
                    obj.updateRemoteData(guid, location.nativeMobileIntegrations.get(guid));
                    res.add(obj);
                }
            }

        }

        return res;
    }

    /** Integration classes for integrations that are natively available in the app.
     */
    public static ArrayList<Class> getLocalIntegrationClasses() {
        // The order of this list fixes the order of local integrations in getIntegrations. Each
        // class needs a public no-argument constructor, because getIntegrations creates instances
        // through getConstructor().newInstance().
        ArrayList<Class> l = new ArrayList<Class>();
        l.add(StripeIntegration.class);
        l.add(SumUpIntegration.class);
        l.add(SquareIntegration.class);
        l.add(PayPalHereIntegration.class);

        return l;
    }

    /**
     * Rebuilds the full list on every call, which also refreshes the remote data of the cached
     * local instances. It matches the exact runtime class, so Integration.class finds the first
     * plain remote entry.
     */
    public static Integration getIntegrationForClass(Class c) {
        for (Integration i : getIntegrations()) {
            if (i.getClass() == c) return i;
        }
        return null;
    }

    /**
     * Searches a freshly built list and returns the first integration whose guid() equals the
     * argument, or null if none does.
     */
    public static Integration getIntegrationForGuid(String guid) {
        for (Integration i : getIntegrations()) {
            if (i.guid().equals(guid)) return i;
        }
        return null;
    }


}
