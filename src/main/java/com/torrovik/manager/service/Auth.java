/*
 * Keeps the app's login state and wraps the service's authentication endpoints. The instance
 * methods login, register and pinLogin POST their fields and hand a ServiceAuthResponse to the
 * caller's handler without storing anything. The static login(AuthResponse) saves the access token
 * in the default SharedPreferences, clears the DataManager cache and can post notifications. Every
 * HttpGet, HttpPost, HttpPut and HttpDelete built here reads the stored token in its constructor
 * and sends it in an Authorization header, so the token must be saved before such a request is
 * created. logout removes the token, unregisters cloud messaging and clears cached data.
 */
package com.torrovik.manager.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.torrovik.manager.CloudMessaging;
import com.torrovik.manager.MyApplication;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.StringUtils;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONObject;

public class Auth extends ServiceModel {
    private static final String TAG = "Torrovik::" + Auth.class.getSimpleName();

    /**
     * Names posted through NotificationCenter. DidChangeNotification follows both login and
     * logout, so one observer can follow either transition.
     */
    public static final String DidLoginNotification = "DidLoginNotification";
    public static final String DidLogoutNotification = "DidLogoutNotification";
    public static final String DidChangeNotification = "DidChangeNotification";

    public static final String USER_TYPE_EMPLOYEE = "employee";
    public static final String USER_TYPE_LOCATION = "location";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * Builds a VIEW intent for the web app's accountLogin page carrying the URL-encoded stored
     * token. When url is non-null it is appended after &redir= exactly as passed in; with url null
     * only the oauth_token parameter is present.
     */
    public static Intent intentForOpenWebAppWithUrl(String url) {
        // This instance exists only to reach the instance method getModelBaseURL.
        Auth authModel = new Auth();
        String fullUrl = authModel.getModelBaseURL() + "/accountLogin?oauth_token=" + StringUtils.urlEncode(Auth.getAccessToken());
        if(url != null) {
            fullUrl = fullUrl + "&redir=" + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(fullUrl));
        return intent;
    }

    /**
     * Starts from the API host rather than the model base URL. path is followed directly by
     * ?oauth_token=, so path should carry no query string of its own.
     */
    public static String authenticatedWebAppUrl(String path) {
        return ServiceModel.getApiHostURL() + path + "?oauth_token=" + StringUtils.urlEncode(Auth.getAccessToken());
    }

    /**
     * Parsed payload of the info call: the logged-in location or employee, the current plan and
     * any panels to show.
     */
    public static class Info extends ServiceObject {
        public Location location;
        public Employee employee;
        public Plan plan;
        public ArrayList<Panel> panels;

        public static class Plan extends ServiceObject {
            public String title;
            public String infoLabel;
            public String stateLabel;
            public Integer state;
            public Integer employeeCount;
            public Integer employeeMax;
            public Boolean subscribed;
            public String authenticatedPlanUrl;
            public Boolean trial;
            public Integer trialDaysRemaining;
        }

        public static class Panel extends ServiceObject {
            public static final String TYPE_INFO = "info";
            public static final String TYPE_DANGER = "danger";
            public static final String TYPE_SUCCESS = "success";
            public static final String TYPE_WARNING = "warning";

            public String type;  // "info", "danger", "success", "warning"
            public String title;
            public String content;
            /**
             * Optional button for the panel, with a title and a target url.
             */
            public Action action;

            public static class Action extends ServiceObject {
                public String title;
                public String url;
            }
        }
    }

    /**
     * Posts to the model base URL plus /token with grant_type basic-credentials. userType is
     * appended to the scope after offline_access and also prefixed to the username with '::'.
     * Example: userType "employee" with username "u1" gives scope "offline_access employee" and
     * username "employee::u1". Nothing is stored here; the token is kept only once the static
     * login(AuthResponse) runs.
     */
    public void login(final String userType, final String username, final String password, final ServiceTaskResponseHandler<ServiceAuthResponse> responseHandler) {
        new ServiceTask<ServiceAuthResponse>(new ServiceTaskHandler<ServiceAuthResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                // HttpPost adds the Authorization header from whatever token is stored at this
                // moment. Before any login that header carries the text null.
                HttpPost request = new HttpPost(getModelBaseURL() + "/token");
                request.addPostParam("grant_type", "basic-credentials");
                request.addPostParam("client_id", CLIENT_ID);
                request.addPostParam("scope", "offline_access " + userType);
                request.addPostParam("username", userType + "::" + username);
                request.addPostParam("password", password);
                return request;
            }

            @Override
            public ServiceAuthResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceAuthResponse(response);
            }
        }, new ServiceTaskResponseHandler<ServiceAuthResponse>() {
            @Override
            public void onTaskCompleted(ServiceAuthResponse response) {
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception ex) {
                responseHandler.onError(ex);
            }
        }).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Sends oauth_client rather than client_id and includes no password field. Like login, it
     * stores nothing locally.
     */
    public void register(final String title, final String firstName, final String lastName, final String email, final String phone, final String howDidYouFindUs, final ServiceTaskResponseHandler<ServiceAuthResponse> responseHandler) {
        new ServiceTask<ServiceAuthResponse>(new ServiceTaskHandler<ServiceAuthResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                HttpPost request = new HttpPost(getModelBaseURL() + "/register");
                request.addPostParam("oauth_client", CLIENT_ID);
                request.addPostParam("title", title);
                request.addPostParam("firstName", firstName);
                request.addPostParam("lastName", lastName);
                request.addPostParam("email", email);
                request.addPostParam("phone", phone);
                request.addPostParam("howDidYouFindUs", howDidYouFindUs);
                return request;
            }

            @Override
            public ServiceAuthResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceAuthResponse(response);
            }
        }, new ServiceTaskResponseHandler<ServiceAuthResponse>() {
            @Override
            public void onTaskCompleted(ServiceAuthResponse response) {
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception ex) {
                responseHandler.onError(ex);
            }
        }).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Parse errors are not caught here, so they propagate from getResponse into ServiceTask.
     */
    public void info(final ServiceTaskResponseHandler<ServiceGetResponse<Info>> responseHandler) {
        new ServiceTask<ServiceGetResponse<Info>>(new ServiceTaskHandler<ServiceGetResponse<Info>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                HttpGet request = new HttpGet(getModelBaseURL() + "/info");
                return request;
            }

            @Override
            public ServiceGetResponse<Info> getResponse(ServiceTask.HttpResponse response) {
                ServiceGetResponse<Auth.Info> infoResponse = new ServiceGetResponse<Auth.Info>(response, Auth.Info.class);
                return infoResponse;
            }

        }, responseHandler).executeOnExecutor(getExecutor(), new Void[0]);
    }

    public static class PlanInfo extends ServiceObject {
        public Integer idPlan;
        public String title;
        public String priceLabel;
        public String taxInfo;
        public String employeesInfo;
        public String reservationsInfo;
        public String servicesInfo;
        public String smsCreditsInfo;
    }

    /**
     * Parses the /plans reply as a list of PlanInfo entries instead of a single object.
     */
    public void plans(final ServiceTaskResponseHandler<ServiceListResponse<PlanInfo>> responseHandler) {
        new ServiceTask<ServiceListResponse<PlanInfo>>(new ServiceTaskHandler<ServiceListResponse<PlanInfo>>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                HttpGet request = new HttpGet(getModelBaseURL() + "/plans");
                return request;
            }

            @Override
            public ServiceListResponse<PlanInfo> getResponse(ServiceTask.HttpResponse response) {
                return new ServiceListResponse<PlanInfo>(response, PlanInfo.class);
            }
        }, responseHandler).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Sends only the client id and the PIN. The reply has the same type as login, so the same
     * handling applies to it.
     */
    public void pinLogin(final String pin, final ServiceTaskResponseHandler<ServiceAuthResponse> responseHandler) {
        new ServiceTask<ServiceAuthResponse>(new ServiceTaskHandler<ServiceAuthResponse>() {
            @Override
            public ServiceTask.HttpRequest getRequest() {
                HttpPost request = new HttpPost(getModelBaseURL() + "/pinLogin");
                request.addPostParam("oauth_client", CLIENT_ID);
                request.addPostParam("pin", pin);
                return request;
            }

            @Override
            public ServiceAuthResponse getResponse(ServiceTask.HttpResponse response) {
                return new ServiceAuthResponse(response);
            }
        }, new ServiceTaskResponseHandler<ServiceAuthResponse>() {
            @Override
            public void onTaskCompleted(ServiceAuthResponse response) {
                responseHandler.onTaskCompleted(response);
            }

            @Override
            public void onError(Exception ex) {
                responseHandler.onError(ex);
            }
        }).executeOnExecutor(getExecutor(), new Void[0]);
    }

    /**
     * Preference key for the token, shared by getAccessToken, setAccessToken and logout.
     */
    private static final String KEY_ACCESS_TOKEN = "auth.accessToken";

    /**
     * Maps the snake_case OAuth fields onto camelCase properties after the base class has parsed
     * the object.
     */
    public static class AuthResponse extends ServiceObject {
        public String accessToken;
        public Integer expiresIn;
        public String scope;

        @Override
        public void fromJSONObject(JSONObject jsonObject) {
            super.fromJSONObject(jsonObject);
            // Each field is read only when its key is present, so an absent key leaves whatever
            // super.fromJSONObject set. A value of the wrong type, such as a non-numeric
            // expires_in, throws; the empty catch then skips every field after it, here scope.
            try {
                if(jsonObject.has("access_token")) {
                    accessToken = jsonObject.getString("access_token");
                }
                if(jsonObject.has("expires_in")) {
                    expiresIn = jsonObject.getInt("expires_in");
                }
                if(jsonObject.has("scope")) {
                    scope = jsonObject.getString("scope");
                }
            }
            catch(Exception ex) {

            }
        }
    }

    /**
     * True only for a non-null, non-empty stored token. Only the token is persisted, so expiry
     * plays no part in this check.
     */
    public static Boolean isLoggedIn() {
        String accessToken = getAccessToken();
        return !(accessToken == null || accessToken.length() <= 0);
    }

    public static String getAccessToken() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getMyApplicationContext());
        return sharedPref.getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * commit writes synchronously, so a request built right after this returns already sees the
     * new token.
     */
    public static void setAccessToken(String accessToken) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getMyApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(KEY_ACCESS_TOKEN, accessToken);
        editor.commit();
    }

    public static void login(AuthResponse authResponse) {
        Auth.login(authResponse, true);
    }

    /**
     * Order matters. The token is saved before the cache is cleared and observers are notified, so
     * anything that reloads on DidLoginNotification or DidChangeNotification builds its requests
     * with the new token. With postNotification false the state still changes, but silently.
     */
    public static void login(AuthResponse authResponse, boolean postNotification) {
        Auth.setAccessToken(authResponse.accessToken);

        DataManager.getInstance().clearAllCachedData();
        if(postNotification) {
            NotificationCenter.getInstance().postNotification(DidLoginNotification, null);
            NotificationCenter.getInstance().postNotification(DidChangeNotification, null);
        }
    }

    public static void logout() {
        Auth.logout(true);
    }

    /**
     * The token is removed first, then push registration is dropped, cached data is cleared and
     * observers are notified. isLoggedIn already returns false by the time any observer runs.
     */
    public static void logout(boolean postNotification) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getMyApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(KEY_ACCESS_TOKEN);
        editor.commit();

        CloudMessaging cloudMessaging = new CloudMessaging(MyApplication.getMyApplicationContext());
        cloudMessaging.unregister();

        DataManager.getInstance().clearAllCachedData();
        if(postNotification) {
            NotificationCenter.getInstance().postNotification(DidLogoutNotification, null);
            NotificationCenter.getInstance().postNotification(DidChangeNotification, null);
        }
    }

    public static void authenticateHttpRequest(ServiceTask.HttpRequest request) {
        // Reads preferences on every call and formats the header as Token token="<token>". A
        // missing token yields the text null inside the quotes.
        request.setHeader("Authorization", "Token token=\"" + getAccessToken() + "\"");
    }

    /**
     * Each verb class authenticates in its constructor, so the header holds the token stored when
     * the request was created, not when it is sent.
     */
    public static class HttpPost extends ServiceTask.HttpRequest {
        public HttpPost(URI uri) {
            super(uri, "POST");
            Auth.authenticateHttpRequest(this);
        }

        public HttpPost(String url) {
            super(url, "POST");
            Auth.authenticateHttpRequest(this);
        }
    }

    /**
     * Passes no method name to the superclass, unlike the POST, PUT and DELETE variants.
     */
    public static class HttpGet extends ServiceTask.HttpRequest {
        public HttpGet(URI uri) {
            super(uri);
            Auth.authenticateHttpRequest(this);
        }

        public HttpGet(String url) {
            super(url);
            Auth.authenticateHttpRequest(this);
        }
    }

    public static class HttpPut extends ServiceTask.HttpRequest {
        public HttpPut(URI uri) {
            super(uri, "PUT");
            Auth.authenticateHttpRequest(this);
        }

        public HttpPut(String url) {
            super(url, "PUT");
            Auth.authenticateHttpRequest(this);
        }
    }

    public static class HttpDelete extends ServiceTask.HttpRequest {
        public HttpDelete(URI uri) {
            super(uri, "DELETE");
            Auth.authenticateHttpRequest(this);
        }

        public HttpDelete(String url) {
            super(url, "DELETE");
            Auth.authenticateHttpRequest(this);
        }
    }
}
