/*
 * Drives the roster week, the per-employee roster editor and a day's break dialogs through helpers
 * inherited from BookingTestBase (open, shown, press, pickTime, tap, idle, yes, logInAs, server).
 * The tests read RosterFragment's loaded Roster in mResponse and its views directly. Changes are
 * made through the dialog chain RosterEditDialog → RosterBreaksDialog → RosterBreakNewDialog. Each
 * saved change is then confirmed by polling mResponse until the reloaded week shows it. One test
 * edits an employee record in the server store, then restores it in a finally block.
 */
package com.torrovik.manager.roster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.booking.BookingTestBase;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.EmployeeBreak;
import com.torrovik.manager.service.Roster;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;

/** The roster week, editing an employee's roster (and its refusal), a day's breaks (breaks in Bookings: booking.BookingsBreaksTest). */
public class RosterTest extends BookingTestBase {

    /**
     * Opens the roster screen and waits until both the response and the list adapter exist, since
     * every test reads rows from both.
     */
    private RosterFragment openRoster() {
        RosterActivity activity = open(RosterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RosterActivity.class));
        RosterFragment fragment = (RosterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> fragment.mResponse != null && fragment.getListAdapter() != null);
        return fragment;
    }

    /**
     * Returns the index of the employee's roster in mResponse. That index also serves as the list
     * position passed to onListItemClick, which relies on the list showing rosters in response
     * order. It throws an AssertionError naming the employee when the employee is absent.
     */
    private static int rowOf(RosterFragment fragment, String employeeName) {
        for (int i = 0; i < fragment.mResponse.rosters.size(); i++)
            if (fragment.mResponse.rosters.get(i).employee.displayName.equals(employeeName)) return i;
        throw new AssertionError("no roster for " + employeeName);
    }

    /** The value row following a day's section header in the roster editor. */
    private static GroupedTableAdapter.TableItem dayRow(GroupedTableAdapter adapter, String dayLabel, String text) {
        // inDay is reset at every section header and is true only while the last header's text
        // equals dayLabel. A "Start" row under Tuesday is therefore never returned when Monday is
        // asked for.
        boolean inDay = false;
        for (GroupedTableAdapter.TableItem item : adapter.getAllItems()) {
            if (item instanceof GroupedTableAdapter.SectionItem) inDay = dayLabel.equals(item.text);
            else if (inDay && text.equals(item.text)) return item;
        }
        throw new AssertionError("no " + text + " row for " + dayLabel);
    }

    @Test
    public void rosterWeek_showsEveryEmployeeAndMovesByWeek() throws Exception {
        RosterFragment roster = openRoster();
        assertTrue(roster.mResponse.rosters.size() >= 3);
        assertEquals(roster.mResponse.rosters.size(), roster.getListAdapter().getCount());
        // A week holds seven dates, and the first day label shows the first date's label.
        assertEquals(7, roster.mResponse.dates.size());
        assertEquals(roster.mResponse.dates.get(0).dateLabel, roster.mDayLabels.get(0).getText().toString());
        Roster.EmployeeRoster anna = roster.mResponse.rosters.get(rowOf(roster, "Anna Smith"));
        assertEquals(7, anna.currentWeek.size());
        assertTrue(anna.currentWeek.get(0).hour.working);
        // thisWeek, the week's date number, is the anchor for every expected date below. It is
        // converted with dateFromYMD and addDays, then back with dateToYMD.
        Integer thisWeek = roster.mResponse.date;

        roster.mNextButton.performClick();
        Wait.until(() -> !roster.mResponse.date.equals(thisWeek) && roster.getListAdapter() != null);
        // Next moves the loaded week forward by exactly 7 days.
        assertEquals(DateUtils.dateToYMD(DateUtils.addDays(DateUtils.dateFromYMD(thisWeek), 7)), roster.mResponse.date);
        roster.mPreviousButton.performClick();
        // Waits for the adapter as well as the date, so that the next press of Previous acts on a
        // loaded week.
        Wait.until(() -> roster.mResponse.date.equals(thisWeek) && roster.getListAdapter() != null);
        roster.mPreviousButton.performClick();
        Wait.until(() -> roster.mResponse.date.equals(DateUtils.dateToYMD(DateUtils.addDays(DateUtils.dateFromYMD(thisWeek), -7))));
        // Today must bring the loaded week back to thisWeek, here from one week before it.
        roster.onOptionsItemSelected(new RoboMenuItem(R.id.action_today));
        Wait.until(() -> roster.mResponse.date.equals(thisWeek));

        roster.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar target = Calendar.getInstance();
        target.setTime(inDays(21));
        // Calendar.MONTH is zero-based, which is what DatePickerDialog.updateDate takes. The week
        // loaded for a date 21 days from today is expected to be dated exactly 21 days after
        // thisWeek.
        picker.updateDate(target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> roster.mResponse.date.equals(DateUtils.dateToYMD(DateUtils.addDays(DateUtils.dateFromYMD(thisWeek), 21))));

        // Pull to refresh
        Roster before = roster.mResponse;
        // Reads SwipeRefreshLayout's private mListener by reflection to trigger a refresh without
        // a swipe gesture. This depends on that field name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(roster.mSwipeRefreshLayout)).onRefresh();
        // The check compares references: a new Roster object shows that the refresh reloaded the
        // week.
        Wait.until(() -> roster.mResponse != before && roster.getListAdapter() != null);
    }

    @Test
    public void editingAnEmployeesRoster_savesAndTheWeekShowsIt() {
        RosterFragment roster = openRoster();
        int row = rowOf(roster, "Ben Carter");
        roster.onListItemClick(roster.getListView(), null, row, row);
        RosterEditDialog editor = shown(roster.getChildFragmentManager(), "RosterEditDialog");
        GroupedTableAdapter table = editor.getAdapter();

        // The times are stored in minutes. 8:00 becomes 8 × 60 = 480 and 18:30 becomes 18 × 60 +
        // 30 = 1110, the values checked after saving.
        dayRow(table, "Monday", "Start").selected();
        // Lets the time picker show before pickTime answers it.
        idle();
        pickTime(8, 0);
        dayRow(table, "Monday", "Finish").selected();
        idle();
        pickTime(18, 30);
        // Selecting the Working row flips its detail text, so selecting it twice leaves Saturday
        // back at "Yes".
        assertEquals("Yes", dayRow(table, "Saturday", "Working").detailText);
        dayRow(table, "Saturday", "Working").selected();
        assertEquals("No", dayRow(table, "Saturday", "Working").detailText);
        dayRow(table, "Saturday", "Working").selected();
        press(editor, AlertDialog.BUTTON_POSITIVE);

        Wait.until(() -> editor.getDialog() == null || !editor.getDialog().isShowing());
        Wait.until(() -> {
            Roster.EmployeeRoster ben = roster.mResponse.rosters.get(rowOf(roster, "Ben Carter"));
            // Index 0 of currentWeek is expected to carry the Monday edit once the roster reloads.
            return ben.currentWeek.get(0).hour.startTime == 480 && ben.currentWeek.get(0).hour.finishTime == 1110;
        });
    }

    @Test
    public void editingIsRefusedToAnEmployeeWithoutAllowRoster() throws Exception {
        JSONObject ben = null;
        // Finds Ben's employee record. If no record has that first name, ben stays null and the
        // put below throws.
        for (JSONObject e : server.store().all("employee")) if (e.optString("firstName").equals("Ben")) ben = e;
        ben.put("allowRoster", false);
        server.store().put("employee", ben);
        try {
            // Logged in as that employee, the roster lists only that employee's own entry.
            logInAs(Auth.USER_TYPE_EMPLOYEE, "ben", "ben");

            RosterFragment roster = openRoster();
            assertEquals(1, roster.mResponse.rosters.size());
            roster.onListItemClick(roster.getListView(), null, 0, 0);
            idle();
            // Without allowRoster no editor opens, and a toast is shown instead.
            assertEquals(null, roster.getChildFragmentManager().findFragmentByTag("RosterEditDialog"));
            assertEquals("You don't have access", ShadowToast.getTextOfLatestToast());
        } finally {
            // Puts allowRoster back in the store even when an assertion above fails.
            ben.put("allowRoster", true);
            server.store().put("employee", ben);
        }
    }

    @Test
    public void breaksOfADay_areAddedAndRemovedInTheEditorAndInRegistration() {
        RosterFragment roster = openRoster();
        int row = rowOf(roster, "Anna Smith");
        roster.onListItemClick(roster.getListView(), null, row, row);
        RosterEditDialog editor = shown(roster.getChildFragmentManager(), "RosterEditDialog");
        // Anna's Wednesday starts with one break.
        assertEquals("1", dayRow(editor.getAdapter(), "Wednesday", "Breaks").detailText);

        dayRow(editor.getAdapter(), "Wednesday", "Breaks").selected();
        RosterBreaksDialog breaks = shown(editor.getChildFragmentManager(), "RosterBreaksDialog");
        tap(breaks.getAdapter(), "Add Break");
        RosterBreakNewDialog newBreak = shown(breaks.getChildFragmentManager(), "RosterBreakNewDialog");
        // Accepting the new-break dialog as it opens adds a second break.
        press(newBreak, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, breaks.getAdapter().getAllItems().stream().filter(i -> i.userInfo instanceof EmployeeBreak).count());

        // The break at time 720 is removed. Selecting it asks for confirmation, idle lets the
        // prompt show, and yes confirms it.
        GroupedTableAdapter.TableItem lunch = breaks.getAdapter().getAllItems().stream().filter(i -> i.userInfo instanceof EmployeeBreak
                && ((EmployeeBreak) i.userInfo).time == 720).findFirst().get();
        lunch.selected();
        idle();
        yes();
        assertEquals(1, breaks.getAdapter().getAllItems().stream().filter(i -> i.userInfo instanceof EmployeeBreak).count());
        press(breaks, AlertDialog.BUTTON_POSITIVE);
        // After the breaks dialog is accepted, the editor still shows one break, the added one.
        assertEquals("1", dayRow(editor.getAdapter(), "Wednesday", "Breaks").detailText);
        press(editor, AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> {
            Roster.EmployeeRoster anna = roster.mResponse.rosters.get(rowOf(roster, "Anna Smith"));
            // Day index 2 of the first default week holds Wednesday's breaks here. The single
            // break left is the added one, which the check expects at 750.
            return anna.defaultWeek.weeks.get(0).days.get(2).breaks.size() == 1 && anna.defaultWeek.weeks.get(0).days.get(2).breaks.get(0).time == 750;
        });

        // Registration's roster step opens the same dialog on a default day
        Roster.EmployeeRoster.DefaultDay day = roster.mResponse.rosters.get(row).defaultWeek.weeks.get(0).days.get(3);
        // A one-element array lets the completion lambda count calls even though the lambda can
        // only capture effectively final variables.
        int[] completed = new int[1];
        RosterBreaksDialog registration = new RosterBreaksDialog();
        registration.setDefaultDay(day);
        // This show overload takes a completion callback, which must run exactly once when the
        // dialog is accepted.
        registration.show(roster.getChildFragmentManager(), "RosterBreaksDialog", () -> completed[0]++);
        idle();
        tap(registration.getAdapter(), "Add Break");
        press(shown(registration.getChildFragmentManager(), "RosterBreakNewDialog"), AlertDialog.BUTTON_POSITIVE);
        // With a default day set, the add goes straight into day.breaks: the one break it held
        // becomes two, with no save call.
        assertEquals(2, day.breaks.size());
        press(registration, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, completed[0]);
    }
}
