/*
 * Drives StartActivity through Robolectric against a local API server: each test builds the
 * activity, waits for the login form, fills and clicks its views, then waits on asynchronous
 * results with Wait.until instead of asserting right away. setUp starts the shared TestServer and
 * clears DataManager's cache before every test, so tests share the server's data but no cached
 * data. The helpers login, assertBookingsOpens, fetchInfo and alert wrap the steps most tests
 * repeat. The registration test points the torrovik.apiHost system property at a fresh ApiServer
 * and restores it in a finally block. The PIN test turns on a flag in the shared store and turns
 * it off again in its own finally block.
 */
package com.torrovik.manager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.MyApplication;
import com.torrovik.manager.NavigationDrawerFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.StartActivity;
import com.torrovik.manager.TestServer;
import com.torrovik.manager.Wait;
import com.torrovik.manager.auth.PlansDialog;
import com.torrovik.manager.auth.RegisterDialog;
import com.torrovik.manager.auth.TourDialog;
import com.torrovik.manager.booking.BookingsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import server.ApiServer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Sign-in, from the start screen against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Set by openStart and kept so backgroundAndResume can pause and resume the same activity; any
     * helper that uses it needs openStart to have run first.
     */
    private ActivityController<StartActivity> controller;
    /**
     * The activity under test; assertBookingsOpens reads its started intents and the login helpers
     * read its views.
     */
    private StartActivity start;

    @Before
    public void setUp() {
        // Runs before each test, so the server is up before any activity is built, and clearing
        // the cache keeps one test's cached data from answering the next.
        TestServer.start();
        DataManager.getInstance().clearAllCachedData();
    }

    private void openStart() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // attached when control returns.
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        start = controller.get();
    }

    private void login(boolean employee, String username, String password) {
        openStart();
        // The form may be shown only after asynchronous work, so the fields are filled once it is
        // visible; the flag picks the employee or the location radio button, which sets the
        // account type sent with the credentials.
        Wait.until(() -> start.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        ((RadioButton) start.findViewById(employee ? R.id.account_employee : R.id.account_location)).setChecked(true);
        ((EditText) start.findViewById(R.id.username)).setText(username);
        ((EditText) start.findViewById(R.id.password)).setText(password);
        // The click only starts the request; each caller waits for its own outcome (bookings
        // opening or an error alert).
        start.findViewById(R.id.login_button).performClick();
    }

    private void assertBookingsOpens() {
        // peek leaves the intent queued while polling; getNextStartedActivity then removes it, so
        // a second call in the same test, as after the second login, sees only the activity
        // started after it.
        Wait.until(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(BookingsActivity.class.getName(), next.getComponent().getClassName());
    }

    private static Auth.Info fetchInfo() {
        AtomicReference<Auth.Info> info = new AtomicReference<>();
        // The callback may run off the test thread, hence the AtomicReference; an error is
        // rethrown as an AssertionError inside the callback.
        DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {
            @Override public void onSuccess(Auth.Info back) { info.set(back); }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        Wait.until(() -> info.get() != null);
        return info.get();
    }

    /** The last showing alert with the title: a late reply to an earlier test's request may show its own alerts. */
    private static AlertDialog alert(String title) {
        // Scans every dialog shown so far and keeps overwriting the match, so the last showing one
        // wins; dismissed dialogs are skipped and null means none matched.
        AlertDialog found = null;
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null" rather than throwing, so dialogs
            // without a title are simply passed over.
            if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    @Test
    public void logsInAsLocationAndAsEmployee() {
        AtomicInteger logins = new AtomicInteger();
        // Counts each DidLoginNotification post; the counts 1 and then 2 below show that each
        // sign-in posts exactly once.
        NotificationCenter.getInstance().addObserver(Auth.DidLoginNotification, object -> logins.incrementAndGet());

        login(false, "demo", "demo");
        assertBookingsOpens();
        assertEquals(1, logins.get());
        // A location account carries no employee, so the fetched info has a null employee.
        assertNull(fetchInfo().employee);

        // Logging out first lets the next openStart show the login form again instead of going
        // straight to bookings.
        Auth.logout();
        login(true, "anna", "anna");
        assertBookingsOpens();
        assertEquals(2, logins.get());
        assertEquals("Anna", fetchInfo().employee.firstName);
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        login(false, "demo", "wrong");
        // Both the title and the server's message text are checked; alert is called twice because
        // the matching dialog can change between the two calls.
        Wait.until(() -> alert("Error") != null
                && String.valueOf(shadowOf(alert("Error")).getMessage()).contains("The username or password you entered is incorrect."));
        assertFalse(Auth.isLoggedIn());
        // A failed sign-in must not start any activity.
        assertNull(shadowOf(start).peekNextStartedActivity());
    }

    @Test
    public void registersABusinessInFourSteps() throws Exception {
        // A server of its own: the plan's employee limit counts every employee the shared one holds.
        ApiServer server = ApiServer.start(0);
        String shared = System.getProperty("torrovik.apiHost");
        // port() gives the port the new server listens on; the app reads its API host from this
        // property.
        System.setProperty("torrovik.apiHost", "http://127.0.0.1:" + server.port());
        try {
            register();
        } finally {
            // Restored in finally so later tests reach the shared server even if registration
            // fails.
            System.setProperty("torrovik.apiHost", shared);
            server.stop();
        }
    }

    /**
     * Walks the four registration pages: business, service, employee and roster; each page's
     * action is followed by a wait for the ViewPager to move to the next page, which happens only
     * once that step has completed.
     */
    private void register() {
        AtomicInteger completed = new AtomicInteger();
        NotificationCenter.getInstance().addObserver(RegisterDialog.RegistrationDidComplete, object -> completed.incrementAndGet());
        openStart();
        Wait.until(() -> start.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        start.findViewById(R.id.register_button).performClick();
        Wait.until(() -> start.getSupportFragmentManager().findFragmentByTag("register") != null);
        RegisterDialog dialog = (RegisterDialog) start.getSupportFragmentManager().findFragmentByTag("register");

        RegisterDialog.RegisterFragment business = (RegisterDialog.RegisterFragment) step(dialog, 0);
        business.setFieldValue("title", "Bright Salon");
        business.setFieldValue("firstName", "Rita");
        business.setFieldValue("lastName", "Reed");
        // nanoTime makes the email differ on every run, so a repeated registration cannot collide
        // on an existing address.
        business.setFieldValue("email", "rita" + System.nanoTime() + "@example.com");
        business.register();
        Wait.until(() -> dialog.getViewPager().getCurrentItem() == 1);
        // The business step alone already signs the new account in, before the other three steps.
        assertTrue(Auth.isLoggedIn());

        RegisterDialog.ServiceFragment service = (RegisterDialog.ServiceFragment) step(dialog, 1);
        service.setFieldValue("title", "Haircut");
        service.setFieldValue("price", 45.0);
        service.addService();
        Wait.until(() -> dialog.getViewPager().getCurrentItem() == 2);

        RegisterDialog.EmployeeFragment employee = (RegisterDialog.EmployeeFragment) step(dialog, 2);
        employee.setFieldValue("firstName", "Sam");
        employee.setFieldValue("lastName", "Stone");
        employee.addEmployee();
        Wait.until(() -> dialog.getViewPager().getCurrentItem() == 3);

        RegisterDialog.RosterFragment roster = (RegisterDialog.RosterFragment) step(dialog, 3);
        // The roster list fills asynchronously; saving before it has rows would save an empty
        // roster.
        Wait.until(() -> roster.getGroupedTableAdapter().getCount() > 0);
        roster.saveRoster();
        Wait.until(() -> completed.get() == 1);
        assertBookingsOpens();
        assertEquals("Bright Salon", fetchInfo().location.title);
        // Robolectric does not launch the started intent, so a BookingsActivity is built here to
        // check that it opens the tour after registration.
        BookingsActivity bookings = Robolectric.buildActivity(BookingsActivity.class).setup().get();
        Wait.until(() -> bookings.getSupportFragmentManager().findFragmentByTag("tour") instanceof TourDialog);
    }

    private static Fragment step(RegisterDialog dialog, int index) {
        Fragment fragment = dialog.getMultiStepFragmentAdapter().getItem(index);
        // Waits for the page's view so that setFieldValue and the step actions have views to work
        // on.
        Wait.until(() -> fragment.getView() != null);
        return fragment;
    }

    @Test
    public void listsThePlans() {
        openStart();
        Wait.until(() -> start.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        start.findViewById(R.id.plans_button).performClick();
        Wait.until(() -> start.getSupportFragmentManager().findFragmentByTag("plans") != null);
        PlansDialog dialog = (PlansDialog) start.getSupportFragmentManager().findFragmentByTag("plans");
        // The plan list is a child fragment added once the dialog is set up, and its adapter is
        // set only after the plans load.
        Wait.until(() -> !dialog.getChildFragmentManager().getFragments().isEmpty());
        PlansDialog.PlanListFragment list = (PlansDialog.PlanListFragment) dialog.getChildFragmentManager().getFragments().get(0);
        Wait.until(() -> list.getListAdapter() != null);
        ListAdapter plans = list.getListAdapter();
        // The server offers three plans, and the first one listed is "Solo".
        assertEquals(3, plans.getCount());
        assertEquals("Solo", ((Auth.PlanInfo) plans.getItem(0)).title);
    }

    @Test
    public void pinLocksOnReturnAndSignsInAnotherEmployee() throws Exception {
        JSONObject location = null;
        // Finds the "Demo Studio" location in the shared store and turns on appPINRequired so that
        // the app asks for a PIN when it comes back.
        for (JSONObject l : TestServer.start().store().all("location")) {
            if ("Demo Studio".equals(l.optString("title"))) location = l;
        }
        location.put("appPINRequired", true);
        TestServer.start().store().put("location", location);
        try {
            login(false, "demo", "demo");
            assertBookingsOpens();
            // Kept to tell an unlock (same token) from a new sign-in (different token).
            String locationToken = Auth.getAccessToken();

            // The location's own PIN unlocks without signing in again.
            backgroundAndResume();
            Wait.until(() -> alert("Enter PIN") != null);
            enterPin("0000");
            // An unchanged token shows that the location's PIN "0000" unlocked without a new
            // request.
            assertEquals(locationToken, Auth.getAccessToken());

            // An employee's PIN signs that employee in.
            backgroundAndResume();
            Wait.until(() -> alert("Enter PIN") != null);
            enterPin("1234");
            // The employee sign-in is asynchronous, so the test waits for the token to change
            // before reading the info.
            Wait.until(() -> !locationToken.equals(Auth.getAccessToken()));
            assertEquals("Anna", fetchInfo().employee.firstName);
        } finally {
            // Reset in finally so other tests using the shared store do not meet a PIN prompt.
            location.put("appPINRequired", false);
            TestServer.start().store().put("location", location);
        }
    }

    private void backgroundAndResume() {
        // TRIM_MEMORY_UI_HIDDEN is what Android sends when the app's whole UI goes to the
        // background; it is delivered here straight to MyApplication between pause and resume,
        // since a pause alone does not carry that signal.
        controller.pause();
        ((MyApplication) RuntimeEnvironment.getApplication()).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.resume();
    }

    private static void enterPin(String pin) {
        AlertDialog prompt = alert("Enter PIN");
        ((EditText) shadowOf(prompt).getView()).setText(pin);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper, so the prompt is dismissed before the
        // assertion checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void logoutReturnsToTheLoginFormAndClearsSavedData() {
        login(false, "demo", "demo");
        assertBookingsOpens();
        AtomicInteger saved = new AtomicInteger();
        // The counter confirms that the background save has finished before the test checks for
        // the "data" file.
        DataManager.getInstance().saveInBackground(saved::incrementAndGet);
        Wait.until(() -> saved.get() == 1);
        assertTrue(start.getFileStreamPath("data").exists());

        BookingsActivity bookings = Robolectric.buildActivity(BookingsActivity.class).setup().get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) bookings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // Selects the drawer's "Logout" row by its text, which opens the confirmation alert
        // accepted below.
        for (GroupedTableAdapter.TableItem item : ((GroupedTableListView) drawer.getView().findViewById(R.id.list)).getTableAdapter().getAllItems()) {
            if ("Logout".equals(item.text)) item.selected();
        }
        alert("Logout").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logging out must finish the bookings screen, show the login form again, end the session
        // and delete the saved "data" file.
        Wait.until(() -> start.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        assertTrue(bookings.isFinishing());
        assertFalse(Auth.isLoggedIn());
        assertFalse(start.getFileStreamPath("data").exists());
    }

    @Test
    public void restartWhileLoggedInOpensBookings() {
        AtomicReference<ServiceAuthResponse> reply = new AtomicReference<>();
        // Signs in through Auth directly, not the form, so only the saved session decides what the
        // restart shows.
        new Auth().login(Auth.USER_TYPE_LOCATION, "demo", "demo", new ServiceTaskResponseHandler<ServiceAuthResponse>() {
            @Override public void onTaskCompleted(ServiceAuthResponse response) { reply.set(response); }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        Wait.until(() -> reply.get() != null);
        Auth.login(reply.get().item);
        // A marked app version, 78, is saved with the data; reading it back after the restart
        // shows the saved data was loaded rather than rebuilt.
        DataManager.getInstance().setSavedDataAppVersion(78);
        AtomicInteger saved = new AtomicInteger();
        DataManager.getInstance().saveInBackground(saved::incrementAndGet);
        Wait.until(() -> saved.get() == 1);

        openStart();
        assertBookingsOpens();
        // With a saved session, the start screen goes straight to bookings and never shows the
        // login form.
        assertNotEquals(View.VISIBLE, start.findViewById(R.id.login_form).getVisibility());
        assertEquals(Integer.valueOf(78), DataManager.getInstance().getSavedDataAppVersion());
        assertNotNull(Auth.getAccessToken());
    }
}
