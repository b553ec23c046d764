/*
 * Keeps this device registered with a push endpoint using the Firebase messaging token. When
 * Firebase issues a token, the nested service stores it in the static token field and calls
 * updateRegistration. On the ServiceModel executor, updateRegistration posts the token to
 * registerDevice and saves it, with the current app versionCode, in the GCM shared preferences.
 * unregister reads the saved value, removes it and posts it to unregisterDevice. Each request is
 * signed with the MD5 of the application id, a secret and a fresh lowercase UUID nonce.
 */
package com.torrovik.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTask;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class CloudMessaging {
    final static String SENDER_ID = "YOUR_SENDER_ID";

    private final static String TAG = "Torrovik::" + CloudMessaging.class.getSimpleName();

    /**
     * Preference key shared by storeRegistrationId, getRegistrationId and unregister.
     */
    public final static String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Null until Firebase delivers a token; updateRegistration reads it from a background thread.
     */
    public static String token;
    
    private Context mContext;

    public CloudMessaging(Context context) {
        mContext = context;
    }
    
    /**
     * The stored id is only logged. Registration is sent again whenever a token is held, whatever
     * is stored.
     */
    public void registerIfNecessary() {
        Log.d(TAG, "getRegistrationId " + getRegistrationId());

        updateRegistration();
    }
    
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();

        String regid = prefs.getString(PROPERTY_REG_ID, null);
        if (regid == null || regid.isEmpty()) {
            Log.d(TAG, "Registration not found.");
            return null;
        }
        
        // A registration stored by another app version is treated as missing.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "App version changed.");
            return null;
        }
        return regid;
    }

    private SharedPreferences getGCMPreferences() {
        return mContext.getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked exception, which propagates to callers such
            // as storeRegistrationId.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Tells the push endpoint to forget the stored registration and drops it here; does nothing
     * when none is stored.
     */
    public void unregister() {
        final String regId = getGCMPreferences().getString(PROPERTY_REG_ID, null);
        if (regId == null) {
            return;
        }
        // The id is removed before the request is made, and the outcome of the request does not
        // restore it.
        getGCMPreferences().edit().remove(PROPERTY_REG_ID).commit();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A fresh nonce for each request; the signature covers the application id, the
                // secret and this nonce.
                String nonce = UUID.randomUUID().toString().toLowerCase();
                ServiceTask.HttpRequest request = new ServiceTask.HttpRequest(getPushHostURL() + "/unregisterDevice", "POST");
                request.addPostParam("appIdentifier", BuildConfig.APPLICATION_ID);
                request.addPostParam("deviceToken", regId);
                request.addPostParam("nonce", nonce);
                request.addPostParam("signature", md5(BuildConfig.APPLICATION_ID + "YOUR_API_SECRET" + nonce));
                try {
                    // The response is not read, and errors are only logged.
                    new ServiceTask.HttpClient().execute(request);
                } catch (Exception e) {
                    Log.d(TAG, "unregistration error: " + e.toString());
                }
                return null;
            }
        }.executeOnExecutor(ServiceModel.getExecutor());
    }

    /**
     * The push endpoint's host; the setting torrovik.pushHost (scheme, host and port) takes its
     * place.
     */
    private static String getPushHostURL() {
        // Read on each call, so the property takes effect for any request made after it is set.
        String host = System.getProperty("torrovik.pushHost");
        return host != null ? host : "https://apns.app.example";
    }

    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        // Saving the versionCode lets getRegistrationId discard the id after an app update.
        int appVersion = getAppVersion();
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();

        Log.d(TAG, "saved " + regId);
    }

    public static void updateRegistration() {
        // Runs on the shared ServiceModel executor. The result is an empty string unless an
        // exception occurs, and onPostExecute logs it on the main thread. The token is sent, then
        // stored so that unregister can withdraw it.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // Without a token, nothing is sent or stored.
                    if (token != null) {
                        sendRegistration(token);
                        // sendRegistration catches its own request errors, so the token is stored
                        // even when the send failed.
                        new CloudMessaging(MyApplication.getMyApplicationContext()).storeRegistrationId(token);
                    }

                    msg = "";
                } catch (Exception ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, "msg" + msg);
            }
        }.executeOnExecutor(ServiceModel.getExecutor());
    }
    
    private static void sendRegistration(String deviceToken) {
        Log.d(TAG, "sending registration");

        String applicationId = BuildConfig.APPLICATION_ID;
        String nonce = UUID.randomUUID().toString().toLowerCase();
        String salt = "YOUR_API_SECRET";
        String hash = md5(applicationId + salt + nonce);

        ServiceTask.HttpRequest request = new ServiceTask.HttpRequest(getPushHostURL() + "/registerDevice", "POST");
        request.addPostParam("appIdentifier", BuildConfig.APPLICATION_ID);
        request.addPostParam("appVersion", "7");
        request.addPostParam("deviceUDID", "Android");
        request.addPostParam("deviceToken", deviceToken);
        request.addPostParam("deviceName", android.os.Build.PRODUCT);
        request.addPostParam("deviceModel", android.os.Build.MODEL);
        request.addPostParam("deviceVersion", android.os.Build.VERSION.RELEASE);
        request.addPostParam("pushBadge", "1");
        request.addPostParam("pushAlert", "1");
        request.addPostParam("pushSound", "1");
        request.addPostParam("nonce", nonce);
        request.addPostParam("signature", hash);

        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        // The request is sent only when auth info with a location exists. Otherwise nothing is
        // posted here, while updateRegistration still stores the token.
        if (authInfo != null && authInfo.location != null) {
            request.addPostParam("deviceMeta[idLocation]", authInfo.location.idLocation + "");
            // The employee id is added only when one is present.
            if(authInfo != null && authInfo.employee != null) {
                request.addPostParam("deviceMeta[idEmployee]", authInfo.employee.idEmployee + "");
            }

            request.setHeader("Content-type", "application/x-www-form-urlencoded");

            try {
                ServiceTask.HttpClient cli = new ServiceTask.HttpClient();
                request.getAllHeaders();
                request.getBody();
                cli.execute(request);
            } catch (Exception e) {
                Log.d(TAG, "registration error: " + e.toString());
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or an
     * empty string if MD5 is unavailable.
     */
    public static String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer MD5Hash = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF makes each byte unsigned before formatting, so the byte -1
                // becomes 255 and prints as ff. The 16 digest bytes give 32 characters.
                MD5Hash .append(String.format("%02x", 0xFF & messageDigest[i]).toLowerCase());
            }
            return MD5Hash.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs as a Firebase messaging service; each new token replaces the static token and triggers
     * a fresh registration.
     */
    public static class MyFirebaseInstanceIdService extends FirebaseMessagingService {
        private static final String TAG = "MyFirebaseIIDService";

        /**
         * Called when a new messaging token is generated.
         */
        @Override
        public void onNewToken(String refreshedToken) {
            Log.d(TAG, "Refreshed token: " + refreshedToken);

            token = refreshedToken;
            CloudMessaging.updateRegistration();
        }
    }
}
