/*
 * Drives the app's activities under Robolectric against TestServer, checking the navigation
 * drawer, alerts, updates, the update prompt, browser links, error dialogs and push-token
 * registration. Each test first signs in through the static login helper, which waits for the
 * asynchronous Auth reply and stores it, then builds an activity and polls with Wait.until until
 * the asynchronously loaded screen reaches the expected state. Started activities are read from
 * the Robolectric shadow of the activity. Tests that add rows to the server's Store remove them in
 * a finally block.
 */
package com.torrovik.manager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.torrovik.manager.CloudMessaging;
import com.torrovik.manager.GroupedTableActivity;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.NavigationDrawerFragment;
import com.torrovik.manager.MyApplication;
import com.torrovik.manager.R;
import com.torrovik.manager.TestServer;
import com.torrovik.manager.Wait;
import com.torrovik.manager.alert.AlertsActivity;
import com.torrovik.manager.booking.BookingsActivity;
import com.torrovik.manager.customer.CustomerDetailActivity;
import com.torrovik.manager.customer.CustomerListActivity;
import com.torrovik.manager.updates.UpdatesActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import server.Store;

/** The drawer, alerts and updates, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Before
    public void setUp() {
        // Every test begins with TestServer started and the DataManager cache emptied, so data
        // cached while an earlier test ran is not served to the next one.
        TestServer.start();
        DataManager.getInstance().clearAllCachedData();
    }

    /**
     * Signs in in two steps: the Auth instance call delivers its reply on a callback, Wait.until
     * polls until the reply is set, and the static Auth.login then takes the returned item. A
     * failed request is rethrown from the callback as an AssertionError.
     */
    private static void login(String type, String username, String password) {
        AtomicReference<ServiceAuthResponse> reply = new AtomicReference<>();
        new Auth().login(type, username, password, new ServiceTaskResponseHandler<ServiceAuthResponse>() {
            @Override public void onTaskCompleted(ServiceAuthResponse response) { reply.set(response); }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        Wait.until(() -> reply.get() != null);
        Auth.login(reply.get().item);
    }

    /**
     * Collects the drawer's item texts in order and stops at the first SeparatorItem, so only the
     * top group is returned; if the first item is a separator the list is empty.
     */
    private static List<String> drawerTabs(NavigationDrawerFragment drawer) {
        List<String> tabs = new ArrayList<>();
        for (GroupedTableAdapter.TableItem item : ((GroupedTableListView) drawer.getView().findViewById(R.id.list)).getTableAdapter().getAllItems()) {
            if (item instanceof GroupedTableAdapter.SeparatorItem) break;
            tabs.add(item.text);
        }
        return tabs;
    }

    @Test
    public void drawerShowsTheTabsTheLoginMaySeeAndOpensThem() {
        login(Auth.USER_TYPE_EMPLOYEE, "ben", "ben");
        BookingsActivity bookings = Robolectric.buildActivity(BookingsActivity.class).setup().get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) bookings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        Wait.until(() -> ((android.widget.TextView) drawer.getView().findViewById(R.id.location_title)).getText().toString().contains("Demo Studio"));
        // The drawer fills after the screen is set up, so the test waits for exactly four tabs
        // before comparing their names and order.
        Wait.until(() -> drawerTabs(drawer).size() == 4);
        assertEquals(List.of("Bookings", "Sales", "Customers", "Roster"), drawerTabs(drawer));
        Wait.until(() -> drawer.getView().findViewById(R.id.alerts_button).getVisibility() == View.VISIBLE);
        Wait.until(() -> ((android.widget.TextView) drawer.getView().findViewById(R.id.alerts_button)).getText().toString().startsWith("Alerts ("));

        // Index 2 is "Customers" in the order asserted above, so selecting it must start
        // CustomerListActivity.
        drawer.selectItem(2, true);
        Intent next = shadowOf(bookings).getNextStartedActivity();
        assertEquals(CustomerListActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Returns the Alert carried as userInfo by each AlertItem, skipping every other row type.
     */
    private static List<Alert> alerts(GroupedTableActivity activity) {
        List<Alert> alerts = new ArrayList<>();
        for (GroupedTableAdapter.TableItem item : activity.getGroupedTableAdapter().getAllItems()) {
            if (item instanceof GroupedTableAdapter.AlertItem) alerts.add((Alert) item.userInfo);
        }
        return alerts;
    }

    @Test
    public void alertsAreListedMarkedReadAndOpenTheirCustomer() {
        login(Auth.USER_TYPE_EMPLOYEE, "anna", "anna");
        AlertsActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        Wait.until(() -> alerts(activity).size() == 2);
        Alert booked = null;
        // Keeps the last listed alert whose primary action carries data, since that data holds the
        // customer id checked below.
        for (Alert alert : alerts(activity)) if (alert.primaryAction != null && alert.primaryAction.data != null) booked = alert;

        activity.alertSelected(booked);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomerDetailActivity.class.getName(), next.getComponent().getClassName());
        // The customer passed to CustomerDetailActivity must have the id named in the alert's
        // action data.
        assertEquals(booked.primaryAction.data.customer, ((Customer) next.getSerializableExtra("customer")).idCustomer);
        // Copied into a final local because booked is reassigned in the loop and the lambda needs
        // an effectively final variable.
        final Alert opened = booked;
        Wait.until(() -> Boolean.TRUE.equals(opened.readForCurrentUser));

        shadowOf(activity).clickMenuItem(R.id.action_mark_all_read);
        // Passes only once every listed alert is read and the count is still two, so an emptied or
        // partly reloaded list does not count as success.
        Wait.until(() -> {
            for (Alert alert : alerts(activity)) if (!alert.readForCurrentUser) return false;
            return alerts(activity).size() == 2;
        });
    }

    @Test
    public void updatesAreListed() {
        login(Auth.USER_TYPE_LOCATION, "demo", "demo");
        UpdatesActivity activity = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        // Updates load asynchronously, so the test waits for any row carrying an Updates object.
        Wait.until(() -> {
            for (GroupedTableAdapter.TableItem item : activity.getGroupedTableAdapter().getAllItems()) {
                if (item.userInfo instanceof Updates) return true;
            }
            return false;
        });
        Updates first = null;
        for (GroupedTableAdapter.TableItem item : activity.getGroupedTableAdapter().getAllItems()) {
            // The first == null check keeps the earliest Updates row even though the loop goes on
            // to the end.
            if (item.userInfo instanceof Updates && first == null) first = (Updates) item.userInfo;
        }
        assertTrue(first.title.length() > 0);
    }

    @Test
    public void anExpiredSessionShowsTheServersErrorAndLogsOut() {
        login(Auth.USER_TYPE_LOCATION, "demo", "demo");
        AlertsActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        Wait.until(() -> alerts(activity).size() == 2);
        // The first load succeeded with the real token; swapping it now makes the next loadAlerts
        // request fail, and the server's message is expected to contain "expired".
        Auth.setAccessToken("expired");

        activity.loadAlerts();
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("expired"));
        // Confirming the dialog is what signs the user out, which the wait below checks.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !Auth.isLoggedIn());
    }

    @Test
    public void aNewerVersionOffersAnUpdateOnceADay() throws Exception {
        login(Auth.USER_TYPE_LOCATION, "demo", "demo");
        Store store = TestServer.start().store();
        // Inserts a release with a higher version so the startup check finds a newer version; the
        // returned object supplies the id used to delete it in finally.
        JSONObject release = store.put("appRelease", new JSONObject().put("version", 79).put("name", "3.9.0"));
        try {
            BookingsActivity bookings = Robolectric.buildActivity(BookingsActivity.class).setup().get();
            // A set last-check date shows that the check has run, after which its dialog should be
            // the latest one.
            Wait.until(() -> MyApplication.getLastUpdateCheckDate() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Update Available", shadowOf(dialog).getTitle().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AtomicReference<Intent> opened = new AtomicReference<>();
            // getNextStartedActivity consumes each intent, so non-VIEW intents are skipped until
            // the store link appears.
            Wait.until(() -> {
                Intent next = shadowOf(bookings).getNextStartedActivity();
                if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) opened.set(next);
                return opened.get() != null;
            });
            assertEquals("market://details?id=com.torrovik.manager", opened.get().getDataString());
            // Having just checked, another check is not due yet.
            assertFalse(MyApplication.shouldPerformUpdateCheck());
        } finally {
            store.delete("appRelease", release.optLong("idAppRelease"));
        }
    }

    /**
     * Returns the first drawer item whose text matches exactly, or null when none does; calling
     * equals on the argument also handles items with null text.
     */
    private static GroupedTableAdapter.TableItem drawerItem(NavigationDrawerFragment drawer, String text) {
        for (GroupedTableAdapter.TableItem item : ((GroupedTableListView) drawer.getView().findViewById(R.id.list)).getTableAdapter().getAllItems()) {
            if (text.equals(item.text)) return item;
        }
        return null;
    }

    @Test
    public void userManualAndWebAppOpenTheBrowserSignedIn() throws Exception {
        login(Auth.USER_TYPE_LOCATION, "demo", "demo");
        BookingsActivity bookings = Robolectric.buildActivity(BookingsActivity.class).setup().get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) bookings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        Wait.until(() -> drawerItem(drawer, "Open web app") != null);
        // Each pair holds a drawer label and the path that the signed-in link should redirect to.
        for (String[] link : new String[][]{{"User Manual", "/location/manual/android"}, {"Open web app", "/location"}}) {
            GroupedTableAdapter.TableItem item = drawerItem(drawer, link[0]);
            item.handler.onSelected(item);
            Intent browser = shadowOf(bookings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().contains("/auth/accountLogin?oauth_token="));
            // Redirects are turned off so the 302 status and its Location header can be read
            // directly rather than followed.
            HttpURLConnection connection = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            assertEquals(link[1], connection.getHeaderField("Location"));
        }
    }

    @Test
    public void anAlertsUrlAndAnErrorsAppLinkOpenTheirUrl() {
        login(Auth.USER_TYPE_LOCATION, "demo", "demo");
        AlertsActivity activity = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        Alert.Action action = new Alert.Action();
        action.url = "torrovik://sales/today";
        // An empty Alert with an action that has only a url should open that url in a VIEW intent.
        activity.runAction(new Alert(), action);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(action.url, opened.getDataString());

        // Builds a 402 reply whose error data holds a link with both a web and an app url; the
        // neutral button is expected to open the app url, not the web one.
        ServiceTask.HttpResponse reply = new ServiceTask.HttpResponse();
        reply.statusCode = 402;
        reply.body = "{\"type\":\"error\",\"code\":402,\"message\":\"Your plan has ended.\",\"data\":{\"link\":{\"title\":\"Renew\","
                + "\"url\":{\"web\":\"http://127.0.0.1/renew\",\"app\":\"torrovik://plans\"}}}}";
        ServiceException.handle("test", activity, reply.getException());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // peek leaves the intent queued, so the get on the next line still returns it.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("torrovik://plans", opened.getDataString());
    }

    private static JSONObject pushDevice(Store store, String token) {
        for (JSONObject device : store.all("pushDevice")) if (device.optString("deviceToken").equals(token)) return device;
        return null;
    }

    @Test
    public void aNewTokenIsRegisteredForPushAndLogoutUnregistersIt() {
        login(Auth.USER_TYPE_EMPLOYEE, "ben", "ben");
        Store store = TestServer.start().store();
        // nanoTime makes the token unique, so pushDevice finds only the record created by this
        // run.
        String token = "token-" + System.nanoTime();
        // Auth info is loaded first because the registered device is checked against its location
        // id below.
        DataManager.getInstance().getAuthInfo(new DataManager.DataHandler<Auth.Info>() {
            @Override public void onSuccess(Auth.Info info) {}
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        Wait.until(() -> DataManager.getInstance().getAuthInfo() != null);
        try {
            // Firebase hands a new token to the app's service bound through its MESSAGING_EVENT filter.
            Application app = RuntimeEnvironment.getApplication();
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            // Resolves the service declared for the MESSAGING_EVENT action in the app's manifest
            // and checks that it is the app's own service.
            ServiceInfo target = app.getPackageManager().resolveService(event, 0).serviceInfo;
            assertEquals(CloudMessaging.MyFirebaseInstanceIdService.class.getName(), target.name);
            // Robolectric binds no real services, so the binder of a created service instance is
            // registered for this intent; the processor's bind then reaches it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(event, new ComponentName(app, target.name),
                    Robolectric.buildService(CloudMessaging.MyFirebaseInstanceIdService.class).create().get().onBind(event));
            // Simulates Firebase delivering a new token to the app.
            new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
            android.content.SharedPreferences gcm = MyApplication.getMyApplicationContext().getSharedPreferences("GCM", 0);
            // Registration is complete only when the server holds the device and the "GCM"
            // preferences store the same token.
            Wait.until(() -> pushDevice(store, token) != null && token.equals(gcm.getString(CloudMessaging.PROPERTY_REG_ID, null)));
            assertEquals((long) DataManager.getInstance().getAuthInfo().location.idLocation, pushDevice(store, token).optLong("idLocation"));

            // Logging out with true is expected to delete the device record from the server.
            Auth.logout(true);
            Wait.until(() -> pushDevice(store, token) == null);
        } finally {
            // Clears the static token so later tests do not see this run's value.
            CloudMessaging.token = null;
        }
    }
}
