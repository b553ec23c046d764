/*
 * Exercises the bookings day grid and the employee week grid against reservations booked through
 * the service. The tests cover changing days, opening a column's week, starting a reservation from
 * a free slot, and moving reservations with the same call a drag makes. Each test books what it
 * needs on its own working-day offset, opens the activity and picks the day, then finds items by
 * position in BookingsAdapter. Activities started by a tap are read back as intents through
 * nextStarted and, where the flow goes on, opened from that intent. Moves are confirmed by
 * reloading the reservation from the service rather than by reading the grid.
 */
package com.torrovik.manager.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.alert.AlertsActivity;
import com.torrovik.manager.service.Alert;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ServiceGetResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


/** The day schedule, the week view, a free slot and drag to move. */
public class BookingsTest extends BookingTestBase {

    /**
     * Looks through every column of the adapter, skips blocks with no reservation and matches on
     * reservation id. The week fragment is passed here too, so this serves both views. Returns
     * null when the reservation is not shown.
     */
    private static Booking.Section.OverviewBlock blockOf(BookingsFragment fragment, Reservation reservation) {
        for (BookingsFragment.BookingsAdapter.Section s : fragment.mBookingsAdapter.sections)
            for (Booking.Section.OverviewBlock b : s.blocks)
                if (b.reservation != null && b.reservation.idReservation.equals(reservation.idReservation)) return b;
        return null;
    }

    /**
     * Columns are the adapter's sections in order, matched by title. An unknown name fails the
     * test and reports the name, instead of returning an index.
     */
    private static int columnOf(BookingsFragment fragment, String employeeName) {
        for (int i = 0; i < fragment.mBookingsAdapter.sections.size(); i++)
            if (fragment.mBookingsAdapter.sections.get(i).title.equals(employeeName)) return i;
        throw new AssertionError("no column " + employeeName);
    }

    @Test
    public void daySchedule_showsEmployeeColumnsAndChangesDay() {
        int offset = workday(1);
        Reservation reservation = book("Haircut", "Anna Smith", "Emma", offset);
        BookingsFragment day = openDay(new BookingsActivity[1]);
        // Opening the screen lands on today, so the first response's date must equal today's YMD
        // integer.
        int today = DateUtils.dateToYMD(DateUtils.todayInSystemTimeZone());
        assertEquals(Integer.valueOf(today), day.mResponse.date);

        pickDay(day, offset);
        assertTrue(day.mBookingsAdapter.sections.size() >= 3);
        assertNotNull(blockOf(day, reservation));
        assertEquals(reservation.date, blockOf(day, reservation).date);
        assertTrue(day.mStatsLabel.getText().toString().startsWith("Total: "));
        assertTrue(day.mDateLabel.getText().length() > 0);
        // Requires more than two adapter items per column: with three columns the count must be
        // above six.
        assertTrue(day.mBookingsAdapter.getItemCount() > day.mBookingsAdapter.sections.size() * 2);

        // Next, previous, previous: each click reloads the day and the wait checks the response
        // date. The sequence ends one day before the picked day.
        day.mNextButton.performClick();
        Wait.until(() -> day.mResponse.date.equals(DateUtils.dateToYMD(inDays(offset + 1))));
        day.mPreviousButton.performClick();
        Wait.until(() -> day.mResponse.date.equals(DateUtils.dateToYMD(inDays(offset))));
        day.mPreviousButton.performClick();
        Wait.until(() -> day.mResponse.date.equals(DateUtils.dateToYMD(inDays(offset - 1))));

        day.onOptionsItemSelected(new RoboMenuItem(R.id.action_today));
        // date is an Integer and today is an int, so == unboxes and compares the values.
        Wait.until(() -> day.mResponse.date == today);
    }

    @Test
    public void columnHeader_opensTheEmployeeWeekWithPreviousAndNext() {
        Reservation reservation = book("Colour", "Ben Carter", "Liam", workday(2));
        BookingsActivity[] holder = new BookingsActivity[1];
        BookingsFragment day = openDay(holder);
        pickDay(day, workday(2));
        int column = columnOf(day, "Ben Carter");
        // The position assumes the adapter's order is one leading item, then the time items, then
        // the separators, then one header per column. For column 1 with 10 times and 2 separators
        // this gives 1 + 10 + 2 + 1 = 14. The next assertion checks that the item at that position
        // is a header.
        int header = 1 + day.mBookingsAdapter.getTimesCount() + day.mBookingsAdapter.getSectionSeparatorsCount() + column;
        assertEquals(BookingsFragment.BookingsAdapter.TYPE_SECTION_HEADER, day.mBookingsAdapter.getItemType(header));
        // A header click passes the column as the type index and -1 for the section and block
        // indices.
        day.onItemClick(null, header, day.mBookingsAdapter.getItemType(header), column, -1, -1);

        Intent intent = nextStarted(holder[0]);
        assertEquals(BookingsWeekActivity.class.getName(), intent.getComponent().getClassName());
        BookingsWeekActivity weekActivity = open(BookingsWeekActivity.class, intent);
        BookingsWeekFragment week = (BookingsWeekFragment) weekActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> week.mResponse != null);
        // One section per day of the week.
        assertEquals(7, week.mBookingsAdapter.sections.size());
        assertEquals("Ben Carter", weekActivity.getSupportActionBar().getTitle().toString());
        // The first column's date is kept so paging can be checked against it: Next must move it
        // forward by exactly 7 days, and Previous must bring it back.
        Integer monday = week.mResponse.sections.get(0).date;
        assertTrue(week.mResponse.sections.stream().anyMatch(s -> s.date.equals(reservation.date)));
        assertNotNull(blockOf(week, reservation));

        week.mNextButton.performClick();
        Wait.until(() -> week.mResponse.sections.get(0).date.equals(DateUtils.dateToYMD(DateUtils.addDays(DateUtils.dateFromYMD(monday), 7))));
        week.mPreviousButton.performClick();
        Wait.until(() -> week.mResponse.sections.get(0).date.equals(monday));
    }

    @Test
    public void tappingAFreeSlot_startsANewReservationForThatEmployee() {
        BookingsActivity[] holder = new BookingsActivity[1];
        BookingsFragment day = openDay(holder);
        pickDay(day, workday(3));
        int position = -1;
        // The loop stops at the first TYPE_AVAILABLE block, because its condition also needs
        // position to still be -1.
        for (int p = 0; p < day.mBookingsAdapter.getItemCount() && position < 0; p++) {
            if (day.mBookingsAdapter.getItemType(p) == BookingsFragment.BookingsAdapter.TYPE_SECTION_BLOCK
                    && day.mBookingsAdapter.getSectionBlockAtPosition(p).type == Booking.Section.OverviewBlock.TYPE_AVAILABLE) position = p;
        }
        assertTrue("a free slot is shown", position >= 0);
        BookingsFragment.BookingsAdapter adapter = day.mBookingsAdapter;
        // The employee of the tapped slot's column must reach the new-reservation intent
        // unchanged.
        Employee employee = adapter.getSectionForBlockAtPosition(position).section.employee;
        day.onItemClick(null, position, adapter.getItemType(position), adapter.getItemTypeIndex(position),
                adapter.getSectionIndexAtPosition(position), adapter.getSectionBlockIndexAtPosition(position));

        Intent[] started = {nextStarted(holder[0])};
        assertEquals(ReservationNewActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(employee, started[0].getSerializableExtra(ReservationNewActivity.ARG_EMPLOYEE));
        assertEquals(ReservationNewActivity.MODE_SERVICE, started[0].getIntExtra(ReservationNewActivity.ARG_MODE, -1));
        assertNotNull(started[0].getSerializableExtra(ReservationNewActivity.ARG_BOOKING_DEFAULTS));
    }

    @Test
    public void draggingAReservation_movesItThroughTheMoveWizard() {
        Reservation reservation = book("Haircut", "Anna Smith", "Olivia", workday(4));
        BookingsActivity[] holder = new BookingsActivity[1];
        BookingsFragment day = openDay(holder);
        pickDay(day, workday(4));
        Booking.Section.OverviewBlock block = blockOf(day, reservation);
        int toColumn = columnOf(day, "Cara Diaz");
        // One hour before the target column's finish time: a finish of 1080 gives 1020.
        int toTime = day.mResponse.sections.get(toColumn).hour.finishTime - 60;

        // What the drag callback does when the block is dropped on Cara's column
        day.moveBlockToTimeAndColumn(block, toTime, toColumn);
        Intent[] started = {nextStarted(holder[0])};
        assertEquals(ReservationMoveActivity.class.getName(), started[0].getComponent().getClassName());

        ReservationMoveActivity move = open(ReservationMoveActivity.class, started[0]);
        // The confirmation is the last page of the move wizard. It is read from the wizard's
        // adapter without paging through the earlier steps.
        ReservationMoveActivity.ReservationMoveConfirmationFragment confirmation = (ReservationMoveActivity.ReservationMoveConfirmationFragment)
                move.getMultiStepFragmentAdapter().getItem(move.getMultiStepFragmentAdapter().getCount() - 1);
        // The wait lets the priced service row load before confirming.
        Wait.until(() -> confirmation.getGroupedTableAdapter().getFieldItemForIdentifier("service[0]price") != null);
        confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(move::isFinishing);

        // The reservation is reloaded from the service, so the asserts see the saved start time
        // and employee rather than the local copy.
        ServiceGetResponse<Reservation> moved = await(h -> reservation.<Reservation>saturate(h));
        assertEquals(Integer.valueOf(toTime), moved.item.startTime);
        assertEquals("Cara Diaz", moved.item.employee.displayName);
    }

    @Test
    public void draggingInTheWeekView_movesAReservationToAnotherDay() {
        Reservation reservation = book("Haircut", "Ben Carter", "Noah", workday(5));
        Employee ben = employee(catalogue(), "Ben Carter");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingsWeekActivity.class);
        // The week activity is opened directly with the employee and the starting date as extras.
        intent.putExtra("employee", ben);
        intent.putExtra("current_date", inDays(workday(5)));
        BookingsWeekActivity weekActivity = open(BookingsWeekActivity.class, intent);
        BookingsWeekFragment week = (BookingsWeekFragment) weekActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> week.mResponse != null);
        Booking.Section.OverviewBlock block = blockOf(week, reservation);
        assertEquals(reservation.date, block.date);
        // Column index of the reservation's own day in the loaded week.
        int fromColumn = week.mResponse.sections.indexOf(week.mResponse.sections.stream().filter(s -> s.date.equals(reservation.date)).findFirst().get());
        // Moves to the next day, except from the last column (index 6), which has no next day and
        // so moves back one: column 2 goes to 3, column 6 goes to 5.
        int toColumn = fromColumn == 6 ? 5 : fromColumn + 1;
        Integer toDate = week.mResponse.sections.get(toColumn).date;

        // The start time is kept, so only the date should change.
        week.moveBlockToTimeAndColumn(block, reservation.startTime, toColumn);
        Intent[] started = {nextStarted(weekActivity)};
        ReservationMoveActivity move = open(ReservationMoveActivity.class, started[0]);
        // The wizard opens with a slot on the target column's date already selected.
        assertEquals(toDate, Integer.valueOf(DateUtils.dateToYMD(move.getSelectedSlot().date)));
        ReservationMoveActivity.ReservationMoveConfirmationFragment confirmation = (ReservationMoveActivity.ReservationMoveConfirmationFragment)
                move.getMultiStepFragmentAdapter().getItem(move.getMultiStepFragmentAdapter().getCount() - 1);
        Wait.until(() -> confirmation.getGroupedTableAdapter().getAllItems().size() > 0);
        confirmation.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        Wait.until(move::isFinishing);

        ServiceGetResponse<Reservation> moved = await(h -> reservation.<Reservation>saturate(h));
        assertEquals(toDate, moved.item.date);
        assertEquals(reservation.startTime, moved.item.startTime);
    }

    @Test
    public void anAlertsDayOpensThatDayInBookings() {
        BookingsActivity[] holder = new BookingsActivity[1];
        BookingsFragment day = openDay(holder);
        Integer target = DateUtils.dateToYMD(inDays(workday(5)));
        Alert.Action action = new Alert.Action();
        // data must be created before its date can be set.
        action.data = new Alert.Action.Data();
        action.data.date = target;
        AlertsActivity alerts = open(AlertsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlertsActivity.class));
        alerts.runAction(new Alert(), action);
        // The intent the alert action started is handed to the already open bookings activity as a
        // new intent, and the day fragment must then load the target date.
        holder[0].onNewIntent(nextStarted(alerts));
        Wait.until(() -> target.equals(day.mResponse.date));
    }

    @Test
    public void droppingLeftOfTheFirstColumnDoesNothing() {
        Reservation reservation = book("Haircut", "Anna Smith", "Emma", workday(7));
        BookingsActivity[] holder = new BookingsActivity[1];
        BookingsFragment day = openDay(holder);
        pickDay(day, workday(7));
        // Column -1 lies left of the first column.
        day.moveBlockToTimeAndColumn(blockOf(day, reservation), reservation.startTime, -1);
        // idle lets any queued work run before the started intents are checked.
        idle();
        Intent started;
        while ((started = shadowOf(holder[0]).getNextStartedActivity()) != null) assertNull(started.getComponent());

        // A reservation block without an employee function can still be dragged both ways
        Booking.Section.OverviewBlock block = new Booking.Section.OverviewBlock();
        // Only the type is set; every other field keeps its default.
        block.type = 0;
        assertTrue(day.blockCanMoveStartTime(block) && day.blockCanMoveColumn(block));
    }
}
