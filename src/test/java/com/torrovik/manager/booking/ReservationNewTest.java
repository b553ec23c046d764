/*
 * Drives the new-reservation wizard through its service, class and timetable modes, and drives the
 * move wizard, against the test server's store. Each test opens the day view, picks a "+" menu
 * entry, and pulls that entry's wizard out of the started intent. It then works each step fragment
 * by its index in the wizard's step adapter: customer, services, availability or schedule, and
 * finally confirmation. The result is checked by finding the stored record through its unique
 * notes text or by reloading the reservation. Step helpers wait for each step's asynchronously
 * loaded data before acting, so they must be called in step order.
 */
package com.torrovik.manager.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupMenu;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceGetResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.function.Predicate;


/** The new reservation wizard in its three modes, and the move wizard. */
public class ReservationNewTest extends BookingTestBase {

    /** Opens the day at a working day and picks a "+" menu entry; returns the wizard it starts. */
    private ReservationNewActivity startFromPlus(int menuId, int offset) {
        // openDay returns only the fragment and hands the activity back through this one-element
        // array; the activity is needed afterwards to read the intent it started.
        BookingsActivity[] holder = new BookingsActivity[1];
        BookingsFragment day = openDay(holder);
        BookingsActivity activity = holder[0];
        pickDay(day, offset);

        // The "+" button opens a popup menu; the listener is invoked directly on the chosen item,
        // as a real tap would, so that the activity starts the matching wizard.
        day.mNewReservationButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuId));
        Intent[] started = {nextStarted(activity)};
        return open(ReservationNewActivity.class, started[0]);
    }

    /**
     * Unchecked cast whose target type comes from the caller's variable, so a wrong index only
     * fails with ClassCastException at the caller's assignment.
     */
    private static <F> F step(ReservationNewActivity wizard, int index) {
        @SuppressWarnings("unchecked") F fragment = (F) wizard.getMultiStepFragmentAdapter().getItem(index);
        return fragment;
    }

    /** Services step: choose a service with an employee and continue. */
    private static void chooseService(ReservationNewActivity wizard, int index, String title, String employeeName) {
        ReservationNewActivity.ReservationNewMultiServicesFragment services = step(wizard, index);
        // The services-and-employees catalogue loads asynchronously, and the lookups below would
        // see null until it arrives.
        Wait.until(() -> services.getServicesEmployees() != null);
        Service service = service(services.getServicesEmployees(), title);
        Employee employee = employee(services.getServicesEmployees(), employeeName);
        MultipleEmployeeServiceSelectorFragment.MultiServiceSelection selection = services.selectionForService(service);
        selection.employee = employee;
        // Duration, processing and finishing are taken for the chosen employee, as the service
        // defines them for that employee, rather than left at the selection's defaults.
        selection.duration = selection.service.durationForEmployee(employee);
        selection.processing = selection.service.processingForEmployee(employee);
        selection.finishing = selection.service.finishingForEmployee(employee);
        services.setServiceSelection(selection, true);
        services.onOptionsItemSelected(new RoboMenuItem(R.id.action_continue));
        idle();
    }

    /** Availability step: tap the first free slot. */
    private static Booking.AvailabilityResponse.Slot chooseFirstSlot(ReservationNewActivity wizard, int index) {
        ReservationNewActivity.ReservationNewAvailabilityFragment availability = step(wizard, index);
        GroupedTableAdapter.TableItem[] slotRow = new GroupedTableAdapter.TableItem[1];
        // The table fills once availability returns, so the wait ends at the first row whose
        // userInfo is a Slot and keeps that row in slotRow for use outside the lambda.
        Wait.until(() -> {
            for (GroupedTableAdapter.TableItem item : availability.getGroupedTableAdapter().getAllItems())
                if (item.userInfo instanceof Booking.AvailabilityResponse.Slot) { slotRow[0] = item; return true; }
            return false;
        });
        // In service mode an "Enter Manually" row must sit beside the slots; in other modes this
        // check passes regardless.
        assertTrue(hasRow(availability.getGroupedTableAdapter(), "Enter Manually") || wizard.getMode() != ReservationNewActivity.MODE_SERVICE);
        slotRow[0].selected();
        idle();
        return (Booking.AvailabilityResponse.Slot) slotRow[0].userInfo;
    }

    private ReservationNewActivity.ReservationNewConfirmationFragment confirmation(ReservationNewActivity wizard) {
        // Confirmation is always the last step: index 3 of the four service-mode steps, and index
        // 2 of the three class or timetable steps.
        ReservationNewActivity.ReservationNewConfirmationFragment confirmation = step(wizard, wizard.getMultiStepFragmentAdapter().getCount() - 1);
        // The notes field appears only once the step has built its table, so its presence marks
        // the step as ready to edit.
        Wait.until(() -> confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("notes") != null);
        return confirmation;
    }

    private JSONObject storedWithNotes(String notes) {
        // Each test uses its own notes text, so the first match is that test's record; null means
        // nothing was stored, which the refused-confirmation test relies on.
        for (JSONObject r : server.store().all("reservation")) if (notes.equals(r.optString("notes"))) return r;
        return null;
    }

    @Test
    public void serviceMode_customerServicesAvailabilityConfirmation_showsInTheDay() {
        int offset = workday(6);
        ReservationNewActivity wizard = startFromPlus(R.id.action_add_service, offset);
        // Service mode has four steps: customer (0), services (1), availability (2) and
        // confirmation (3).
        assertEquals(4, wizard.getMultiStepFragmentAdapter().getCount());

        ReservationNewActivity.ReservationNewCustomerFragment customerStep = step(wizard, 0);
        customerStep.onSelectedCustomer(customer("Mia"));
        idle();
        chooseService(wizard, 1, "Colour", "Anna Smith");
        Booking.AvailabilityResponse.Slot slot = chooseFirstSlot(wizard, 2);
        // The first offered slot must fall on the day picked in the day view, compared as YMD
        // integers so the time of day is ignored.
        assertEquals(DateUtils.dateToYMD(inDays(offset)), DateUtils.dateToYMD(slot.date));

        ReservationNewActivity.ReservationNewConfirmationFragment confirmation = confirmation(wizard);
        confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("notes").setValue("service mode wizard");
        GroupedTableAdapter.NumberFieldTableItem price = (GroupedTableAdapter.NumberFieldTableItem)
                confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("service[0]price");
        // Overrides the price of the first service line; the stored reservation's total must then
        // read 95.0.
        price.setValue("95");
        confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(wizard::isFinishing);

        JSONObject stored = storedWithNotes("service mode wizard");
        assertNotNull(stored);
        assertEquals(95.0, stored.optDouble("price"), 0.001);
        assertEquals(DateUtils.dateToYMD(inDays(offset)).intValue(), stored.optInt("date"));
        // Fetches the day overview from the app's own API and scans every block of every section
        // for the new reservation's id, proving the booking is shown in the day.
        ServiceGetResponse<Booking> day = await(h -> new Booking().day(inDays(offset), h));
        boolean shown = false;
        for (Booking.Section section : day.item.sections)
            for (Booking.Section.OverviewBlock block : section.blocks)
                shown |= block.reservation != null && block.reservation.idReservation == stored.optInt("idReservation");
        assertTrue(shown);
    }

    @Test
    public void recentReservation_fillsTheServicesStep() {
        // Books an earlier Colour reservation for Liam so that it appears among his recent
        // reservations on the services step.
        Reservation earlier = book("Colour", "Ben Carter", "Liam", workday(21));
        ReservationNewActivity wizard = startFromPlus(R.id.action_add_service, workday(22));
        ((ReservationNewActivity.ReservationNewCustomerFragment) step(wizard, 0)).onSelectedCustomer(customer("Liam"));
        idle();
        ReservationNewActivity.ReservationNewMultiServicesFragment services = step(wizard, 1);
        // Recents arrive with the catalogue after the customer is chosen, so the wait also
        // requires at least one recent entry.
        Wait.until(() -> services.getServicesEmployees() != null && services.getServicesEmployees().recents.size() > 0);
        Reservation recent = services.getServicesEmployees().recents.stream()
                .filter(r -> r.idReservation.equals(earlier.idReservation)).findFirst().get();
        // Filling from the recent reservation must reproduce its single service line with the same
        // service and employee.
        services.fillWithReservation(recent);
        assertEquals(1, services.selectedServices().size());
        assertEquals("Colour", services.selectedServices().get(0).service.title);
        assertEquals("Ben Carter", services.selectedServices().get(0).employee.displayName);
        services.onOptionsItemSelected(new RoboMenuItem(R.id.action_continue));
        idle();
        assertEquals("Colour", wizard.getAvailabilityRequest().services.get(0).service.title);
        // Continuing carries the filled services into the availability request and moves the pager
        // to index 2, the availability step.
        assertEquals(2, wizard.getViewPager().getCurrentItem());
    }

    @Test
    public void enterManually_booksOutsideTheFreeSlots() {
        int offset = workday(20);
        ReservationNewActivity wizard = startFromPlus(R.id.action_add_service, offset);
        ((ReservationNewActivity.ReservationNewCustomerFragment) step(wizard, 0)).onSelectedCustomer(customer("Olivia"));
        idle();
        chooseService(wizard, 1, "Haircut", "Anna Smith");
        ReservationNewActivity.ReservationNewAvailabilityFragment availability = step(wizard, 2);
        Wait.until(() -> hasRow(availability.getGroupedTableAdapter(), "Enter Manually"));
        tap(availability.getGroupedTableAdapter(), "Enter Manually");

        // The manual-time dialog is looked up by its fragment tag once "Enter Manually" is tapped.
        ReservationNewActivity.ReservationNewManualTimeDialog manual = shown(wizard.getSupportFragmentManager(), "ReservationNewManualTimeDialog");
        tap(manual.getAdapter(), "Time");
        // Picks 07:15; the employee row keeps the employee chosen on the services step.
        pickTime(7, 15);
        assertEquals("Anna Smith", row(manual.getAdapter(), "Employee").detailText);
        press(manual, android.app.AlertDialog.BUTTON_POSITIVE);
        // Confirming the manual time must set the override flag, so the booking skips the
        // free-slot list.
        assertTrue(wizard.getOverrideTime());

        ReservationNewActivity.ReservationNewConfirmationFragment confirmation = confirmation(wizard);
        confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("notes").setValue("entered manually");
        confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(wizard::isFinishing);
        JSONObject stored = storedWithNotes("entered manually");
        assertNotNull(stored);
        // 7 h 15 min is stored as minutes past midnight: 7 * 60 + 15 = 435.
        assertEquals(435, stored.optInt("startTime"));
        assertEquals(DateUtils.dateToYMD(inDays(offset)).intValue(), stored.optInt("date"));
    }

    @Test
    public void classMode_booksAGroupClassWithItsCustomerMax() {
        ReservationNewActivity wizard = startFromPlus(R.id.action_add_class, workday(7));
        // Class mode has no customer step: services (0), availability (1) and confirmation (2).
        assertEquals(3, wizard.getMultiStepFragmentAdapter().getCount());
        chooseService(wizard, 0, "Yoga class", "Cara Diaz");
        chooseFirstSlot(wizard, 1);

        ReservationNewActivity.ReservationNewConfirmationFragment confirmation = confirmation(wizard);
        confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("notes").setValue("class mode wizard");
        // customerMax is a confirmation field only in this mode; the stored value must be 8.
        confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("customerMax").setValue("8");
        confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(wizard::isFinishing);

        JSONObject stored = storedWithNotes("class mode wizard");
        assertNotNull(stored);
        assertEquals(1, stored.optInt("customerType"));
        assertEquals(8, stored.optInt("customerMax"));
    }

    @Test
    public void timetableMode_booksAWeeklyClassFromTheScheduleStep() {
        ReservationNewActivity wizard = startFromPlus(R.id.action_add_timetable, workday(8));
        assertEquals(3, wizard.getMultiStepFragmentAdapter().getCount());
        chooseService(wizard, 0, "Yoga class", "Cara Diaz");

        ReservationNewActivity.ReservationNewTimetableScheduleFragment schedule = step(wizard, 1);
        Wait.until(() -> schedule.getField("timetableDay") != null);
        // Picks index 2 of the timetable-day field, which the next assertion expects to become day
        // 3.
        select(schedule.getView(), schedule.getField("timetableDay"), 2);
        schedule.onOptionsItemSelected(new RoboMenuItem(R.id.action_continue));
        idle();
        assertEquals(Integer.valueOf(3), wizard.getSelectedTimetableDay());

        ReservationNewActivity.ReservationNewConfirmationFragment confirmation = confirmation(wizard);
        confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("notes").setValue("timetable wizard");
        confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(wizard::isFinishing);

        JSONObject stored = storedWithNotes("timetable wizard");
        assertNotNull(stored);
        assertEquals(1, stored.optInt("scheduleType"));
        assertEquals(3, stored.optInt("timetableDay"));
        assertEquals(540, stored.optInt("startTime"));
    }

    @Test
    public void confirmationWithARequiredFieldLeftEmpty_isRefused() throws Exception {
        // Adds a required custom field on the reservation model, so confirmation must be refused
        // while it is empty.
        JSONObject field = server.store().put("customField", new JSONObject().put("name", "Referral").put("code", "referral")
                .put("dataType", 0).put("modelType", 1).put("defaultValue", "").put("values", "").put("required", true)
                .put("customerVisible", false).put("customerEditable", false).put("history", false));
        // The finally block deletes the custom field even when an assertion fails, so it does not
        // remain in the store for later tests.
        try {
            ReservationNewActivity wizard = startFromPlus(R.id.action_add_class, workday(9));
            chooseService(wizard, 0, "Yoga class", "Cara Diaz");
            chooseFirstSlot(wizard, 1);
            ReservationNewActivity.ReservationNewConfirmationFragment confirmation = confirmation(wizard);
            confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("notes").setValue("refused wizard");
            confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
            Wait.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                    && String.valueOf(shadowOf(alert()).getMessage()).contains("Referral is required."));
            // The wizard must stay open after the refusal, and nothing with these notes may be
            // stored.
            assertFalse(wizard.isFinishing());
            assertEquals(null, storedWithNotes("refused wizard"));
        } finally {
            server.store().delete("customField", field.getLong("idCustomField"));
        }
    }

    /** Opens the reservation, taps Move and continues past the move wizard's services step. */
    private static ReservationMoveActivity moveWizard(Reservation reservation) {
        // The reservation travels as an intent extra, as the view screen receives it when opened
        // from Bookings.
        Intent view = new Intent(RuntimeEnvironment.getApplication(), ReservationViewActivity.class);
        view.putExtra("reservation", reservation);
        ReservationViewActivity viewActivity = open(ReservationViewActivity.class, view);
        ReservationViewFragment fragment = (ReservationViewFragment) viewActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> hasRow(fragment.getGroupedTableAdapter(), "Move"));
        tap(fragment.getGroupedTableAdapter(), "Move");

        // Move opens a three-step wizard: services (0), availability (1), confirmation (2).
        ReservationMoveActivity move = open(ReservationMoveActivity.class, nextStarted(viewActivity));
        assertEquals(3, move.getMultiStepFragmentAdapter().getCount());
        ReservationNewActivity.ReservationNewMultiServicesFragment services = step(move, 0);
        // The services step arrives prefilled with the reservation's one service, so the wait
        // requires exactly one selected line before continuing.
        Wait.until(() -> services.getServicesEmployees() != null && services.selectedServices().size() == 1);
        services.onOptionsItemSelected(new RoboMenuItem(R.id.action_continue));
        idle();
        return move;
    }

    /** Availability step: waits for a listed slot the test wants and taps it. */
    private static Booking.AvailabilityResponse.Slot chooseSlot(ReservationNewActivity wizard, Predicate<Booking.AvailabilityResponse.Slot> wanted) {
        // Availability is always index 1 in the move wizard, where this helper is used.
        ReservationNewActivity.ReservationNewAvailabilityFragment availability = step(wizard, 1);
        GroupedTableAdapter.TableItem[] row = new GroupedTableAdapter.TableItem[1];
        Wait.until(() -> {
            for (GroupedTableAdapter.TableItem item : availability.getGroupedTableAdapter().getAllItems())
                if (item.userInfo instanceof Booking.AvailabilityResponse.Slot && wanted.test((Booking.AvailabilityResponse.Slot) item.userInfo)) { row[0] = item; return true; }
            return false;
        });
        row[0].selected();
        idle();
        return (Booking.AvailabilityResponse.Slot) row[0].userInfo;
    }

    @Test
    public void moveFromAReservation_runsTheMoveWizard() {
        Reservation reservation = book("Haircut", "Ben Carter", "Emma", workday(10));
        ReservationMoveActivity move = moveWizard(reservation);
        // Any slot whose start differs from the current one counts as a real move; its start is
        // kept to check the reload.
        int newStart = chooseSlot(move, slot -> !slot.start.equals(reservation.startTime)).start;

        ReservationNewActivity.ReservationNewConfirmationFragment confirmation = confirmation(move);
        confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(move::isFinishing);
        // Reloads the reservation from the server to confirm the new start time was saved.
        ServiceGetResponse<Reservation> moved = await(h -> reservation.<Reservation>saturate(h));
        assertEquals(Integer.valueOf(newStart), moved.item.startTime);
    }

    @Test
    public void aRefusedMove_showsTheServersMessageAndLeavesTheReservation() {
        Reservation reservation = book("Haircut", "Ben Carter", "Noah", workday(23));
        ReservationMoveActivity move = moveWizard(reservation);
        ReservationNewActivity.ReservationNewAvailabilityFragment availability = step(move, 1);
        // Waits for the slot list to load before the clashing booking is made, so the list still
        // shows the slot the new booking takes.
        Wait.until(() -> availability.getGroupedTableAdapter().getAllItems().stream().anyMatch(item -> item.userInfo instanceof Booking.AvailabilityResponse.Slot));
        // Another booking takes a slot the list still offers
        Reservation other = book("Haircut", "Ben Carter", "Liam", workday(23));
        // Picks exactly the slot the other booking now holds, matching both its start and its YMD
        // date.
        chooseSlot(move, slot -> slot.start.equals(other.startTime) && other.date.equals(DateUtils.dateToYMD(slot.date)));

        confirmation(move).onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && String.valueOf(shadowOf(alert()).getMessage()).contains("Ben Carter is not available"));
        assertFalse(move.isFinishing());
        ServiceGetResponse<Reservation> stored = await(h -> reservation.<Reservation>saturate(h));
        // The refused move must leave the original start and date unchanged on the server.
        assertEquals(reservation.startTime, stored.item.startTime);
        assertEquals(reservation.date, stored.item.date);
    }
}
