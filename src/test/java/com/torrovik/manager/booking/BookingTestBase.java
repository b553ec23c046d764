/*
 * Base class for the booking and roster tests. Before each test it starts the shared server, signs
 * in as a location user through the app's own Auth and loads that login's details. Its helpers
 * turn the app's callbacks into blocking calls. await() waits on a request handler, while the
 * dialog, menu and table helpers click and then idle the main looper, so posted work has run
 * before the test reads the screen. book() chains catalogue, availability and confirm requests
 * into one reservation, and stored() reads the server's copy of it.
 */
package com.torrovik.manager.booking;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import com.torrovik.manager.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.TestServer;
import com.torrovik.manager.Wait;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceAuthResponse;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import server.ApiServer;

/**
 * Shared steps of the bookings and roster tests: the API stand-in, a location login through the
 * app's Auth, app requests awaited on the main looper, and taps on table rows and alert buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BookingTestBase {
    protected ApiServer server;

    @Before
    public void logIn() {
        // The server starts first so the app's host properties point at it before the login
        // request.
        server = TestServer.start();
        logInAs(Auth.USER_TYPE_LOCATION, "demo", "demo");
    }

    /** Signs in through the app's Auth and waits until the login's details are loaded. */
    protected static void logInAs(String type, String username, String password) {
        // Logs in through the app's request and stores the returned item as the current login. The
        // details are fetched only after that, with getAuthInfo's flag set to true.
        ServiceAuthResponse reply = await(h -> new Auth().login(type, username, password, h));
        Auth.login(reply.item);
        Auth.Info[] info = new Auth.Info[1];
        DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {
            @Override public void onSuccess(Auth.Info back) { info[0] = back; }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        // An error fails the test; if no answer ever comes, the wait times out after 15 seconds.
        Wait.until(() -> info[0] != null);
    }

    /** Runs one app request and waits on the main looper for its result. */
    public static <T> T await(Consumer<ServiceTaskResponseHandler<T>> call) {
        // Atomic references make the outcome visible to the polling test thread, whichever thread
        // the handler runs on.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        call.accept(new ServiceTaskResponseHandler<T>() {
            @Override public void onTaskCompleted(T response) { result.set(response); }
            @Override public void onError(Exception e) { error.set(e); }
        });
        // The wait ends on the first outcome. A completion with a null response sets neither
        // reference, so it runs into the 15-second timeout.
        Wait.until(() -> result.get() != null || error.get() != null);
        // A request error becomes a test failure that carries the original exception.
        if (error.get() != null) throw new AssertionError(error.get());
        return result.get();
    }

    public static void idle() {
        // Runs the tasks queued on the main looper so callbacks posted by a click are handled
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row (not a section header) with the text. */
    public static GroupedTableAdapter.TableItem row(GroupedTableAdapter adapter, String text) {
        for (GroupedTableAdapter.TableItem item : adapter.getAllItems()) {
            // Section headers can carry the same text as a row, so they are skipped.
            if (text.equals(item.text) && !(item instanceof GroupedTableAdapter.SectionItem)) return item;
        }
        // fail throws, so the return after it is never reached.
        fail("no row " + text);
        return null;
    }

    public static boolean hasRow(GroupedTableAdapter adapter, String text) {
        for (GroupedTableAdapter.TableItem item : adapter.getAllItems()) {
            if (text.equals(item.text) && !(item instanceof GroupedTableAdapter.SectionItem)) return true;
        }
        return false;
    }

    public static void tap(GroupedTableAdapter adapter, String text) {
        // selected() runs the row's handler, and idling then lets whatever it posted run.
        row(adapter, text).selected();
        idle();
    }

    public static AlertDialog alert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Fails the test if no alert has been shown yet.
        assertNotNull(dialog);
        return dialog;
    }

    /** Presses the positive button of the newest alert. */
    public static void yes() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks row i of the newest list alert. */
    public static void choose(int i) {
        // Clicks the list item at index i through the dialog's shadow, as a user's tap would.
        shadowOf(alert()).clickOnItem(i);
        idle();
    }

    /** The dialog fragment shown under the tag. */
    public static <D extends DialogFragment> D shown(FragmentManager manager, String tag) {
        // Idling first lets pending fragment transactions commit, since showing a DialogFragment
        // does not add it at once.
        idle();
        // The cast is unchecked, so a fragment of another type under the tag fails where the
        // caller uses it.
        @SuppressWarnings("unchecked") D dialog = (D) manager.findFragmentByTag(tag);
        assertNotNull(tag + " is shown", dialog);
        return dialog;
    }

    /** Presses a button of a dialog fragment's alert dialog. */
    public static void press(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    /** Picks an entry of a form's multiple-choice field, as a tap on its spinner does. */
    public static void select(android.view.View root, Object field, int position) {
        // The spinner is found by the field object used as its view tag.
        android.widget.Spinner spinner = root.findViewWithTag(field);
        spinner.setSelection(position);
        // The listener is called directly as well as setting the selection, so the form receives
        // the choice at once. The position is also passed as the row id.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    /** Sets the newest time picker and presses its OK button. */
    public static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker's hour (0 to 23) and minute, and the OK button then delivers
        // them to its listener.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        // Idling after setup lets work the activity posted while starting finish before the test
        // reads it.
        idle();
        return controller.get();
    }

    /** Waits for the next activity the given one starts, skipping system requests (permissions). */
    public static Intent nextStarted(Activity from) {
        Intent[] started = new Intent[1];
        Wait.until(() -> {
            Intent intent;
            // Intents with no component, such as system permission requests, are read and dropped.
            // The wait keeps polling until an intent names an activity.
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    public static Date inDays(int days) {
        // Only the date moves and the current time of day is kept, so inDays(-1) is yesterday at
        // this time.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /** Days from today to the n-th coming day the seeded staff work (every day but Sunday). */
    public static int workday(int n) {
        // Counts days forward, skipping Sundays. On a Saturday, workday(1) gives 2 (Monday), and n
        // of 0 gives 0.
        int offset = 0;
        for (int found = 0; found < n; ) {
            offset++;
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, offset);
            if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) found++;
        }
        return offset;
    }

    public static Booking.ServicesEmployees catalogue() {
        // Requests the whole catalogue with a null first argument. The item holds the services
        // grouped by category and the employees.
        ServiceGetResponse<Booking.ServicesEmployees> response = await(h -> new Booking().servicesEmployees(null, h));
        return response.item;
    }

    /**
     * Books a service with an employee for a customer in the first free slot, days from today,
     * through the app's Booking availability and confirm requests.
     */
    public static Reservation book(String serviceTitle, String employeeName, String customerFirstName, int days) {
        Booking.ServicesEmployees all = catalogue();
        Booking.AvailabilityRequest request = new Booking.AvailabilityRequest();
        // The request starts at the chosen day. Only the first slot of the first returned date is
        // used, and an empty result fails with an index error.
        request.setDatesFromStartDate(inDays(days), 1);
        Booking.AvailabilityRequest.ServiceRequest serviceRequest = new Booking.AvailabilityRequest.ServiceRequest();
        serviceRequest.service = service(all, serviceTitle);
        serviceRequest.employee = employee(all, employeeName);
        // Duration, processing and finishing are copied from the service into the availability
        // request.
        serviceRequest.duration = serviceRequest.service.duration;
        serviceRequest.processing = serviceRequest.service.processing;
        serviceRequest.finishing = serviceRequest.service.finishing;
        request.services.add(serviceRequest);
        ServiceGetResponse<Booking.AvailabilityResponse> availability = await(h -> new Booking().availability(request, h));
        Booking.AvailabilityResponse.Slot slot = availability.item.dates.get(0).slots.get(0);

        Booking.ConfirmationRequest confirmation = new Booking.ConfirmationRequest();
        confirmation.customer = customer(customerFirstName);
        confirmation.date = DateUtils.dateToYMD(slot.date);
        confirmation.customerType = serviceRequest.service.customerType;
        confirmation.customerMax = serviceRequest.service.customerMax;
        // No email goes to the customer. The price starts at 0 and adds each slot service's price.
        confirmation.sendEmail = false;
        confirmation.price = 0.0;
        for (Booking.AvailabilityResponse.Slot.SlotService slotService : slot.services) {
            Booking.ConfirmationRequest.ServiceRequest s = new Booking.ConfirmationRequest.ServiceRequest();
            s.service = slotService.service;
            s.employee = slotService.employee;
            s.slot = slotService.slot;
            s.duration = slotService.duration;
            s.processing = slotService.processing;
            s.finishing = slotService.finishing;
            s.price = slotService.price;
            // Example: slot services priced 20.0 and 15.5 give a confirmation price of 35.5.
            confirmation.price += s.price;
            confirmation.services.add(s);
        }
        ServiceGetResponse<Reservation> confirmed = await(h -> new Booking().confirm(confirmation, h));
        // A confirm that returns no reservation item fails here.
        assertNotNull(confirmed.item);
        return confirmed.item;
    }

    public static Service service(Booking.ServicesEmployees all, String title) {
        // Searches every category, and the first service with the exact title wins.
        for (Service.Categorised c : all.services) for (Service s : c.services) if (s.title.equals(title)) return s;
        fail("no service " + title);
        return null;
    }

    public static Employee employee(Booking.ServicesEmployees all, String displayName) {
        for (Employee e : all.employees) if (e.displayName.equals(displayName)) return e;
        fail("no employee " + displayName);
        return null;
    }

    public static Customer customer(String firstName) {
        ArrayList<Customer>[] list = new ArrayList[1];
        // Progress callbacks are ignored; only the final list ends the wait.
        DataManager.getInstance().getCustomers(new DataManager.DataMultiPartHandler<ArrayList<Customer>>() {
            @Override public void onSuccess(ArrayList<Customer> back) { list[0] = back; }
            @Override public void onProgress(Double progress, Integer page, Integer pages) { }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        }, true);
        Wait.until(() -> list[0] != null);
        // The first customer with the exact first name is returned.
        for (Customer c : list[0]) if (c.firstName.equals(firstName)) return c;
        fail("no customer " + firstName);
        return null;
    }

    /** The stored record of a reservation, as the server keeps it. */
    public JSONObject stored(Reservation reservation) {
        // Looks the reservation up in the server store by its id.
        return server.store().get("reservation", reservation.idReservation);
    }

    /** Opens Bookings (the activity goes into holder[0]) and waits for its day. */
    public static BookingsFragment openDay(BookingsActivity[] holder) {
        BookingsActivity activity = open(BookingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookingsActivity.class));
        holder[0] = activity;
        BookingsFragment fragment = (BookingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The day has loaded once the fragment has a response and its spinner is no longer
        // visible.
        Wait.until(() -> fragment.mResponse != null && fragment.mSpinner.getVisibility() != android.view.View.VISIBLE);
        return fragment;
    }

    /** Chooses a day through the Calendar menu's date picker. */
    public static void pickDay(BookingsFragment day, int offset) {
        // The Calendar menu item is passed straight to the fragment, which shows a date picker
        // dialog.
        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar target = Calendar.getInstance();
        target.setTime(inDays(offset));
        // Calendar and DatePickerDialog both count months from 0, so the month passes through
        // unchanged.
        picker.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loaded response date is compared in the app's year-month-day form, so the wait ends
        // only after the chosen day itself has loaded.
        Wait.until(() -> day.mResponse.date.equals(DateUtils.dateToYMD(inDays(offset))) && day.mSpinner.getVisibility() != android.view.View.VISIBLE);
    }
}
