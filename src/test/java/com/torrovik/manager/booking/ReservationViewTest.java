/*
 * Opens one booked reservation in the view screen and works its rows, dialogs and menus against
 * the test server's store. openView sets the activity field that the tests later read for started
 * intents and for finishing, so every test calls it first. Actions are confirmed through dialogs
 * and followed by settle, which waits out the progress dialog; the result is then checked through
 * reload, which reads the reservation back through the app's API, or directly in the server store.
 * Several tests edit the store behind the screen and call onRefresh to make the table show the
 * change.
 */
package com.torrovik.manager.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.starmicronics.stario.SimulatedPrinter;
import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.customer.CustomerDetailActivity;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationService;
import com.torrovik.manager.service.ServiceGetResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;

/** A reservation opened from Bookings, its details, actions, services and sale. */
public class ReservationViewTest extends BookingTestBase {

    /**
     * Set by openView; nextStarted and isFinishing checks in each test read it.
     */
    private ReservationViewActivity activity;

    /** Waits until no progress dialog is showing. */
    public static void settle() {
        // Done when the newest dialog is not a progress dialog, or when it is one that is no
        // longer showing.
        Wait.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private ReservationViewFragment openView(Reservation reservation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationViewActivity.class);
        intent.putExtra("reservation", reservation);
        activity = open(ReservationViewActivity.class, intent);
        ReservationViewFragment fragment = (ReservationViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        settle();
        return fragment;
    }

    /** The reservation as the app reads it from the server. */
    private static Reservation reload(Reservation reservation) {
        // A fresh object carrying only id and date, so saturate fills every other field from the
        // server instead of keeping the test's local values.
        Reservation copy = new Reservation();
        copy.idReservation = reservation.idReservation;
        copy.date = reservation.date;
        ServiceGetResponse<Reservation> response = await(h -> copy.<Reservation>saturate(h));
        return response.item;
    }

    private static GroupedTableAdapter.TableItem.Label label(GroupedTableAdapter.TableItem item, String title) {
        // Labels are held as plain Objects and cast here; a missing title fails the test with an
        // AssertionError naming it.
        for (Object l : item.labels) if (((GroupedTableAdapter.TableItem.Label) l).title.equals(title)) return (GroupedTableAdapter.TableItem.Label) l;
        throw new AssertionError("no label " + title);
    }

    private static boolean hasLabel(GroupedTableAdapter.TableItem item, String title) {
        for (Object l : item.labels) if (((GroupedTableAdapter.TableItem.Label) l).title.equals(title)) return true;
        return false;
    }

    private static MenuItem contextItem(int id, int position) {
        // onContextItemSelected reads the table position from the item's menu info, so this fake
        // returns adapter info with that position (the row view is null and the id equals the
        // position).
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void view_showsTheReservationAndRefreshes() throws Exception {
        Reservation reservation = book("Haircut", "Anna Smith", "Emma", workday(12));
        ReservationViewFragment view = openView(reservation);
        GroupedTableAdapter table = view.getGroupedTableAdapter();
        assertEquals(reservation.dateLabel, row(table, "Date").detailText);
        assertEquals("Emma Brown", row(table, "Customer").detailText);
        // Matched with contains because the price row carries formatting around the amount.
        assertTrue(row(table, "Price").detailText.contains("40"));
        assertTrue(hasRow(table, "Haircut with Anna Smith"));
        assertTrue(hasRow(table, "Send Email"));

        // The notes are changed in the store behind the screen; only onRefresh can bring the new
        // text into the Notes row.
        JSONObject stored = server.store().get("reservation", reservation.idReservation);
        stored.put("notes", "Changed at the desk");
        server.store().put("reservation", stored);
        view.onRefresh();
        settle();
        Wait.until(() -> "Changed at the desk".equals(row(view.getGroupedTableAdapter(), "Notes").detailText));
    }

    @Test
    public void editDetails_savesPriceNotesAndStatusType() {
        Reservation reservation = book("Haircut", "Anna Smith", "Liam", workday(12));
        ReservationViewFragment view = openView(reservation);
        tap(view.getGroupedTableAdapter(), "Price");
        ReservationEditDetailsDialog edit = shown(view.getChildFragmentManager(), "ReservationEditDetailsDialog");
        edit.setFieldValue("price", 55.0);
        edit.setFieldValue("notes", "Bring photos");
        // The status field is optional; index 1 is picked only when the dialog has it, and the
        // statusType assertion below is guarded the same way.
        if (edit.getField("status") != null) select(edit.getDialog().getWindow().getDecorView(), edit.getField("status"), 1);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        settle();

        Reservation saved = reload(reservation);
        assertEquals(55.0, saved.price, 0.001);
        assertEquals("Bring photos", saved.notes);
        if (edit.getField("status") != null) assertNotNull(saved.statusType);
        Wait.until(() -> "Bring photos".equals(row(view.getGroupedTableAdapter(), "Notes").detailText));
    }

    @Test
    public void cancelConfirmCheckInNoShow_andUndoEach() throws Exception {
        Reservation reservation = book("Haircut", "Anna Smith", "Olivia", workday(13));
        ReservationViewFragment view = openView(reservation);

        // Each action asks for confirmation first; yes accepts it and settle waits for the request
        // to finish.
        tap(view.getGroupedTableAdapter(), "Cancel");
        yes();
        settle();
        // Cancelling must store status 2; undoing it must store any other status.
        Wait.until(() -> reload(reservation).status == 2);
        Wait.until(() -> hasLabel(row(view.getGroupedTableAdapter(), "Status"), "Cancelled (x)"));
        // The "(x)" label on the Status row carries the undo action; its handler is run directly
        // instead of tapping the label.
        label(row(view.getGroupedTableAdapter(), "Status"), "Cancelled (x)").handler.run();
        yes();
        settle();
        Wait.until(() -> reload(reservation).status != 2);

        // Refreshes so the table reflects the undone state before the next action row is looked
        // up.
        view.onRefresh();
        settle();
        tap(view.getGroupedTableAdapter(), "Check-in");
        yes();
        settle();
        Wait.until(() -> reload(reservation).checkedIn);
        Wait.until(() -> hasLabel(row(view.getGroupedTableAdapter(), "Status"), "Checked-in (x)"));
        label(row(view.getGroupedTableAdapter(), "Status"), "Checked-in (x)").handler.run();
        yes();
        settle();
        Wait.until(() -> !reload(reservation).checkedIn);

        view.onRefresh();
        settle();
        // The "Didn't show" row may appear only after the refresh completes, so the test waits for
        // it.
        Wait.until(() -> hasRow(view.getGroupedTableAdapter(), "Didn't show"));
        tap(view.getGroupedTableAdapter(), "Didn't show");
        yes();
        settle();
        Wait.until(() -> reload(reservation).noShow);
        Wait.until(() -> hasLabel(row(view.getGroupedTableAdapter(), "Status"), "No-show (x)"));
        label(row(view.getGroupedTableAdapter(), "Status"), "No-show (x)").handler.run();
        yes();
        settle();
        Wait.until(() -> !reload(reservation).noShow);

        // An unconfirmed reservation offers Confirm, which closes the screen
        JSONObject stored = server.store().get("reservation", reservation.idReservation);
        stored.put("status", 0);
        server.store().put("reservation", stored);
        view.onRefresh();
        settle();
        Wait.until(() -> hasRow(view.getGroupedTableAdapter(), "Confirm"));
        tap(view.getGroupedTableAdapter(), "Confirm");
        yes();
        // Confirm closes the screen instead of refreshing it, so the test waits for finishing and
        // then expects stored status 1.
        Wait.until(activity::isFinishing);
        assertEquals(Integer.valueOf(1), reload(reservation).status);
    }

    @Test
    public void sendEmail_sendsEachOfTheFiveEmails() {
        Reservation reservation = book("Haircut", "Ben Carter", "Noah", workday(13));
        ReservationViewFragment view = openView(reservation);
        // Order matters: choice index i in the Send Email dialog must send types[i], and the
        // stored emails list is checked in the same order.
        String[] types = {"received", "confirmation", "reminderEmail", "reminderSMS", "reviewRequest"};
        for (int i = 0; i < types.length; i++) {
            tap(view.getGroupedTableAdapter(), "Send Email");
            choose(i);
            settle();
        }
        JSONArray emails = server.store().get("reservation", reservation.idReservation).optJSONArray("emails");
        assertNotNull(emails);
        assertEquals(5, emails.length());
        for (int i = 0; i < types.length; i++) assertEquals(types[i], emails.optJSONObject(i).optString("type"));
    }

    @Test
    public void refusedAction_showsTheServersMessage() throws Exception {
        // A customer with an empty email address, so sending an email for her reservation must be
        // refused by the server.
        JSONObject noEmail = server.store().put("customer", new JSONObject().put("firstName", "Quinn").put("lastName", "Nomail")
                .put("email", "").put("phone", "555 0299").put("customFields", new JSONArray()));
        Reservation reservation = book("Haircut", "Cara Diaz", "Quinn", workday(14));
        ReservationViewFragment view = openView(reservation);
        tap(view.getGroupedTableAdapter(), "Send Email");
        choose(0);
        settle();
        Wait.until(() -> String.valueOf(shadowOf(alert()).getMessage()).contains("The customer has no email address."));
        // The refusal must leave the reservation with no emails list at all.
        assertEquals(null, server.store().get("reservation", reservation.idReservation).optJSONArray("emails"));
        assertNotNull(noEmail);
    }

    @Test
    public void recur_weeklyWithConflictsSkipsTheClashingDates() {
        Reservation reservation = book("Haircut", "Anna Smith", "Mia", workday(14));
        ReservationViewFragment view = openView(reservation);
        tap(view.getGroupedTableAdapter(), "Set Recurring");
        ReservationRecurDialog recur = shown(view.getChildFragmentManager(), "ReservationRecurDialog");

        ReservationRecurDialog.RecurSelectTypeFragment type = (ReservationRecurDialog.RecurSelectTypeFragment) recur.getMultiStepFragmentAdapter().getItem(0);
        Wait.until(() -> hasRow(type.getGroupedTableAdapter(), "Weekly"));
        tap(type.getGroupedTableAdapter(), "Weekly");
        ReservationRecurDialog.RecurSelectOptionsFragment options = (ReservationRecurDialog.RecurSelectOptionsFragment) recur.getMultiStepFragmentAdapter().getItem(1);
        Wait.until(() -> hasRow(options.getGroupedTableAdapter(), "Sunday"));
        // The weekday row titles are English day names, so the reservation's own weekday is
        // formatted in the US locale before its row is tapped.
        String weekday = new java.text.SimpleDateFormat("EEEE", java.util.Locale.US).format(DateUtils.dateFromYMD(reservation.date));
        tap(options.getGroupedTableAdapter(), weekday);
        // Adding Sunday produces dates that clash, which makes the server report conflicts.
        tap(options.getGroupedTableAdapter(), "Sunday");
        options.onOptionsItemSelected(new RoboMenuItem(R.id.action_continue));
        idle();

        ReservationRecurDialog.RecurConfirmFragment confirm = (ReservationRecurDialog.RecurConfirmFragment) recur.getMultiStepFragmentAdapter().getItem(2);
        Wait.until(() -> hasRow(confirm.getGroupedTableAdapter(), "End Date"));
        confirm.confirm();
        settle();
        // Sundays are days off, so they clash: skip them
        Wait.until(() -> String.valueOf(shadowOf(alert()).getMessage()).startsWith("There were conflicts"));
        // The neutral button on the conflicts alert is the one that skips the clashing dates.
        alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        settle();

        // Every copy of the series shares the original's recurrenceGuid; an empty guid would mean
        // no series was created.
        String guid = server.store().get("reservation", reservation.idReservation).optString("recurrenceGuid");
        assertFalse(guid.isEmpty());
        int copies = 0;
        for (JSONObject r : server.store().all("reservation")) {
            if (!guid.equals(r.optString("recurrenceGuid"))) continue;
            copies++;
            // Date.toString starts with the abbreviated day name, so no copy may land on "Sun".
            assertFalse(DateUtils.dateFromYMD(r.optInt("date")).toString().startsWith("Sun"));
        }
        assertTrue(copies > 10);
    }

    @Test
    public void rebookMoveAndDelete() {
        Reservation reservation = book("Haircut", "Ben Carter", "Emma", workday(15));
        ReservationViewFragment view = openView(reservation);

        tap(view.getGroupedTableAdapter(), "Rebook");
        // Choice 2 of the Rebook dialog is expected to open a new reservation 14 days after the
        // current start, for the same customer.
        choose(2);
        Intent[] started = {nextStarted(activity)};
        assertEquals(ReservationNewActivity.class.getName(), started[0].getComponent().getClassName());
        Reservation rebook = (Reservation) started[0].getSerializableExtra(ReservationNewActivity.ARG_REBOOK_RESERVATION);
        assertEquals(reservation.idReservation, rebook.idReservation);
        Date date = (Date) started[0].getSerializableExtra(ReservationNewActivity.ARG_DATE);
        // Compared as YMD integers: the reloaded start plus 14 days must equal the date passed to
        // the new-reservation wizard.
        assertEquals(DateUtils.dateToYMD(DateUtils.addDays(reload(reservation).startTimeUTC, 14)), DateUtils.dateToYMD(date));
        assertEquals("Emma", ((Customer) started[0].getSerializableExtra(ReservationNewActivity.ARG_CUSTOMER)).firstName);

        tap(view.getGroupedTableAdapter(), "Move");
        assertEquals(ReservationMoveActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        tap(view.getGroupedTableAdapter(), "Delete");
        yes();
        Wait.until(activity::isFinishing);
        // Deletion counts whether the store removed the record or only flagged it deleted.
        assertTrue(server.store().get("reservation", reservation.idReservation) == null
                || server.store().get("reservation", reservation.idReservation).optBoolean("deleted"));
    }

    @Test
    public void aServiceEditWhosePromptIsDismissedIsNotSavedLater() throws Exception {
        Reservation reservation = book("Haircut", "Anna Smith", "Noah", workday(17));
        JSONObject stored = server.store().get("reservation", reservation.idReservation);
        double price = stored.optDouble("price");
        // Giving the reservation a recurrence guid makes the service edit ask a "Future" question
        // about later reservations in the series.
        server.store().put("reservation", stored.put("recurrenceGuid", "weekly-noah"));
        reservation.recurrenceGuid = "weekly-noah";
        ReservationViewFragment view = openView(reservation);
        // Finds the last row whose userInfo is the Reservation, the service row the context menu
        // edits; -1 would mean none was found.
        int position = -1;
        for (int i = 0; i < view.getGroupedTableAdapter().getCount(); i++)
            if (view.getGroupedTableAdapter().getItem(i).userInfo instanceof Reservation) position = i;
        view.onContextItemSelected(contextItem(R.id.action_edit, position));
        Wait.until(() -> view.getChildFragmentManager().findFragmentByTag("ReservationServiceEditDialog") != null);
        ReservationServiceEditDialog edit = shown(view.getChildFragmentManager(), "ReservationServiceEditDialog");
        edit.setFieldValue("price", price + 40);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> "Future".equals(String.valueOf(shadowOf(alert()).getTitle())));
        // Cancelling the "Future" prompt drops the pending price change; the later details save
        // must not carry it to the server.
        alert().cancel();
        idle();

        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        ReservationEditDetailsDialog details = shown(view.getChildFragmentManager(), "ReservationEditDetailsDialog");
        press(details, AlertDialog.BUTTON_POSITIVE);
        // Saving the details raises another alert, answered with its negative button.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        settle();
        // The stored price must still equal the booked price, not the price plus 40 from the
        // dismissed edit.
        assertEquals(price, server.store().get("reservation", reservation.idReservation).optDouble("price"), 0.001);
    }

    @Test
    public void addEditAndRemoveAService() {
        Reservation reservation = book("Haircut", "Anna Smith", "Liam", workday(16));
        ReservationViewFragment view = openView(reservation);

        tap(view.getGroupedTableAdapter(), "Add Service");
        ReservationServiceNewDialog add = shown(view.getChildFragmentManager(), "ReservationServiceNewDialog");
        add.getServicesFragment().onServiceSelected(service(catalogue(), "Colour"));
        idle();
        add.getEmployeesFragment().onEmployeeSelected(employee(catalogue(), "Ben Carter"));
        idle();
        Wait.until(() -> add.getTimingsFragment().getField("duration") != null);
        // The timings step builds its fields after service and employee are chosen; add is called
        // only once the duration field exists.
        add.getTimingsFragment().add();
        settle();
        // The original Haircut plus the added Colour makes two service lines.
        Wait.until(() -> reload(reservation).services != null && reload(reservation).services.size() == 2);

        view.onRefresh();
        settle();
        int position = -1;
        // Scans every row for the Colour service line; the last match wins, and the assertion
        // below fails the test if none was found.
        for (int i = 0; i < view.getGroupedTableAdapter().getCount(); i++) {
            Object info = view.getGroupedTableAdapter().getItem(i).userInfo;
            if (info instanceof ReservationService && ((ReservationService) info).service.title.equals("Colour")) position = i;
        }
        assertTrue(position >= 0);
        view.onContextItemSelected(contextItem(R.id.action_edit, position));
        Wait.until(() -> view.getChildFragmentManager().findFragmentByTag("ReservationServiceEditDialog") != null);
        ReservationServiceEditDialog edit = shown(view.getChildFragmentManager(), "ReservationServiceEditDialog");
        edit.setFieldValue("price", 99.0);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        settle();
        Wait.until(() -> reload(reservation).services.stream().anyMatch(s -> s.service.title.equals("Colour") && s.price == 99.0));

        view.onRefresh();
        settle();
        // Positions are found again after the refresh, because the rebuilt table can place the
        // Colour row elsewhere.
        for (int i = 0; i < view.getGroupedTableAdapter().getCount(); i++) {
            Object info = view.getGroupedTableAdapter().getItem(i).userInfo;
            if (info instanceof ReservationService && ((ReservationService) info).service.title.equals("Colour")) position = i;
        }
        view.onContextItemSelected(contextItem(R.id.action_delete, position));
        settle();
        Wait.until(() -> reload(reservation).services.stream().noneMatch(s -> s.service.title.equals("Colour")));
    }

    @Test
    public void createSale_opensTheNewSaleHoldingTheReservation() {
        Reservation reservation = book("Haircut", "Cara Diaz", "Olivia", workday(16));
        ReservationViewFragment view = openView(reservation);
        tap(view.getGroupedTableAdapter(), "Create Sale");
        choose(0);
        Intent[] started = {nextStarted(activity)};
        assertEquals(SaleEditActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("editOnOpen", false));
        // Creating the sale must also link an order to the reservation on the server.
        assertNotNull(reload(reservation).order);
    }

    @Test
    public void customerAndForms_openTheCustomerAddAndRequestTheServicesForm() {
        Reservation reservation = book("Colour", "Anna Smith", "Noah", workday(17));
        ReservationViewFragment view = openView(reservation);
        GroupedTableAdapter adapter = view.getGroupedTableAdapter();
        tap(adapter, "Customer");
        Intent customer = nextStarted(activity);
        assertEquals(CustomerDetailActivity.class.getName(), customer.getComponent().getClassName());
        assertEquals("Noah", ((Customer) customer.getSerializableExtra("customer")).firstName);

        String form = "Consultation form";
        // Adding a form opens the form edit dialog for this related form.
        relatedFormMenu(view, form, R.id.action_add);
        shown(view.getChildFragmentManager(), "CustomerFormEditDialog");
        relatedFormMenu(view, form, R.id.action_request);
        view.onRefresh();
        settle();
        // After a request, the form's row carries a "Requested" label; tapping it then opens the
        // view dialog.
        Wait.until(() -> hasLabel(row(view.getGroupedTableAdapter(), form), "Requested"));
        tap(view.getGroupedTableAdapter(), form);
        shown(view.getChildFragmentManager(), "CustomerFormViewDialog");
    }

    /** Taps the related form's row and picks an item of its popup menu. */
    private static void relatedFormMenu(ReservationViewFragment view, String form, int action) {
        GroupedTableAdapter adapter = view.getGroupedTableAdapter();
        int position = 0;
        while (!form.equals(adapter.getItem(position).text)) position++;
        // Builds the row's view with the list as parent before the tap, so the popup is raised
        // from a row that has a view.
        adapter.getView(position, null, view.getView().findViewById(R.id.list));
        adapter.getItem(position).selected();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        settle();
    }

    @Test
    public void aReservationWithoutNotesPrints() {
        // Clears images from earlier tests so the count below only sees this print.
        SimulatedPrinter.reset();
        PrinterManager.setPrinter(PrinterManager.TYPE_STAR, SimulatedPrinter.portName, "", "StarGraphic", 576);
        Reservation reservation = book("Haircut", "Anna Smith", "Emma", workday(13));
        ReservationViewFragment view = openView(reservation);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_print));
        // A booked reservation has no notes, and printing it must still produce exactly one image.
        Wait.until(() -> SimulatedPrinter.printedImages().size() == 1);
    }
}
