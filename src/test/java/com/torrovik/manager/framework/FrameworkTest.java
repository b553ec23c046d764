/*
 * Robolectric tests of three form and table pieces: the customer stats table's detail text and
 * "High" labels, a date field picked while the default time zone is west of UTC, and the customer
 * edit dialog's check of an empty required field. Each test builds a bare AppCompatActivity,
 * attaches the fragment, view or dialog, and idles the main looper so work posted during setup or
 * clicks has run before the assertions.
 */
package com.torrovik.manager.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormView;
import com.torrovik.manager.R;
import com.torrovik.manager.customer.CustomerEditDialog;
import com.torrovik.manager.customer.CustomerStatsFragment;
import com.torrovik.manager.service.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    /**
     * Fixture in which only the cancellation rate is flagged high, so the stats test can check one
     * row that shows a label and one row that hides its label container; firstName is left unset,
     * which the edit-dialog test relies on.
     */
    private static Customer customer() {
        Customer customer = new Customer();
        customer.idCustomer = 7;
        customer.lastName = "Smith";
        customer.stats = new Customer.Stats();
        customer.stats.reservationCount = 4;
        customer.stats.checkinCount = 3;
        customer.stats.noShowCount = 0;
        customer.stats.cancellationCount = 1;
        customer.stats.checkinRate = 75.0;
        customer.stats.noShowRate = 0.0;
        customer.stats.cancellationRate = 20.0;
        customer.stats.checkinRateIsHigh = false;
        customer.stats.noShowRateIsHigh = false;
        customer.stats.cancellationRateIsHigh = true;
        customer.stats.orderCount = 2;
        customer.stats.orderRevenue = 30.0;
        customer.stats.orderTips = 0.0;
        customer.stats.reservationRevenue = 120.0;
        return customer;
    }

    private static AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** The row whose title is given, bound by the table's own adapter. */
    private static View row(ListView table, String title) {
        // Each row is built straight from the adapter with a throwaway parent, so the lookup does
        // not depend on the ListView having laid out any children.
        FrameLayout parent = new FrameLayout(table.getContext());
        for (int i = 0; i < table.getAdapter().getCount(); i++) {
            View view = table.getAdapter().getView(i, null, parent);
            TextView text = view.findViewById(R.id.text);
            if (text != null && title.equals(text.getText().toString())) return view;
        }
        // Reached when no row's text view matches, so a renamed or missing title fails with that
        // title in the message.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void customerStatsTableShowsRowsAndLabels() {
        AppCompatActivity activity = activity();
        CustomerStatsFragment fragment = CustomerStatsFragment.newInstance(customer());
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Runs work the fragment posted while being added, so the table is filled before rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View rate = row(fragment.getTable(), "Cancellation rate");
        // The expected 20% and 1 come from cancellationRate and cancellationCount in the fixture;
        // the total in brackets is worked out by the fragment.
        assertEquals("20% (1 of 5)", ((TextView) rate.findViewById(R.id.detailText)).getText().toString());
        LinearLayout labels = rate.findViewById(R.id.label_container);
        assertEquals("High", ((TextView) labels.getChildAt(0)).getText().toString());
        // Check-in rate is not flagged high, so its label container is hidden with GONE rather
        // than left visible and empty.
        assertEquals(View.GONE, row(fragment.getTable(), "Check-in rate").findViewById(R.id.label_container).getVisibility());
    }

    @Test
    public void aPickedDateShowsThatDayWestOfUtc() {
        TimeZone zone = TimeZone.getDefault();
        // In New York, midnight UTC on 5 March is still the evening of 4 March, so a picked day
        // kept at UTC midnight and shown in local time would read as the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            AppCompatActivity activity = activity();
            FormView form = new FormView(activity, activity.getSupportFragmentManager());
            activity.setContentView(form);
            FormView.Field field = new FormView.Field("date", null, "Date", FormView.Field.TYPE_DATE, null);
            form.addField(field);
            Button button = form.findViewWithTag(field);
            button.performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Setting the picker and then clicking its positive button goes through the same
            // listener a user's choice would.
            picker.updateDate(2024, Calendar.MARCH, 5);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The expected text is formatted with the default locale and the New York zone set
            // above, for the same calendar day that was picked.
            String day = DateFormat.getDateInstance().format(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime());
            assertEquals(day, button.getText().toString());
            // dateToYMD packs the stored date as a yyyymmdd integer, so 5 March 2024 must come
            // back as 20240305.
            assertEquals(Integer.valueOf(20240305), DateUtils.dateToYMD(field.getDateValue()));
        } finally {
            // Restores the zone in finally so later tests in the same JVM see the original
            // default, even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void customerFormShowsTheMessageOfAnEmptyRequiredField() {
        AppCompatActivity activity = activity();
        CustomerEditDialog dialog = new CustomerEditDialog();
        dialog.setCustomer(customer());
        dialog.show(activity.getSupportFragmentManager(), "edit");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertNotNull(alert);
        // Clicking save while firstName is empty triggers the dialog's required-field check.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        FormView.Field firstName = dialog.getField("firstName");
        EditText input = (EditText) firstName.getEditView(activity, null);
        assertEquals("First Name is required.", input.getError().toString());
        // A failed check leaves the edit dialog open, with a separate alert listing the errors.
        assertTrue(alert.isShowing());
        AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
        // Each error message in the alert is followed by a newline, so a single error ends with
        // one.
        assertEquals("First Name is required.\n", shadowOf(errors).getMessage().toString());
    }
}
