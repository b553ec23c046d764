/*
 * Drives a break through its whole life on one working day of the bookings screen: it is created
 * from the "+" menu's break dialog, tapped and moved one hour later in the move dialog, then
 * tapped again and deleted. Each UI step acts on the fragment and its dialogs directly. Each
 * result is checked by fetching the day from the booking service through breakBlock, so the test
 * waits on saved state rather than on what the grid shows. The grid and dialogs update
 * asynchronously, so every step that needs a fresh block or dialog is wrapped in Wait.until.
 */
package com.torrovik.manager.booking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.PopupMenu;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.roster.RosterBreakMoveDialog;
import com.torrovik.manager.roster.RosterBreakNewTaskDialog;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.ServiceGetResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Date;

/** From Bookings: a new break, moving a break and deleting a break. */
public class BookingsBreaksTest extends BookingTestBase {

    /**
     * Fetches the day from the service on every call, so repeated calls inside Wait.until see each
     * new save. Returns the first block of type 4 in the named employee's section whose break
     * label matches. The type is tested first, so employeeBreak is only read for type 4 blocks.
     */
    private static Booking.Section.OverviewBlock breakBlock(int offset, String employeeName, String label) {
        ServiceGetResponse<Booking> day = await(h -> new Booking().day(inDays(offset), h));
        for (Booking.Section section : day.item.sections)
            if (section.employee.displayName.equals(employeeName))
                for (Booking.Section.OverviewBlock block : section.blocks)
                    if (block.type == 4 && label.equals(block.employeeBreak.label)) return block;
        // Null means there is no such break, which is what the final deletion step waits for.
        return null;
    }

    /** Taps the break block with the label in the shown day, as the grid's click listener does. */
    private static boolean tapBreak(BookingsFragment day, String label, int startTime) {
        BookingsFragment.BookingsAdapter adapter = day.mBookingsAdapter;
        for (int p = 0; p < adapter.getItemCount(); p++) {
            // Only section-block items can be breaks, so other item types are skipped before the
            // block is read.
            if (adapter.getItemType(p) != BookingsFragment.BookingsAdapter.TYPE_SECTION_BLOCK) continue;
            Booking.Section.OverviewBlock block = adapter.getSectionBlockAtPosition(p);
            // The start time must match too, so after the move a block still shown at the old time
            // is not tapped.
            if (block.type == 4 && label.equals(block.employeeBreak.label) && block.startTime == startTime) {
                // The click goes through with a null view, and every index the fragment needs is
                // taken from the adapter at that position.
                day.onItemClick(null, p, adapter.getItemType(p), adapter.getItemTypeIndex(p), adapter.getSectionIndexAtPosition(p), adapter.getSectionBlockIndexAtPosition(p));
                return true;
            }
        }
        // Returns false until the adapter shows the block, so callers can retry inside Wait.until.
        return false;
    }

    @Test
    public void fromBookings_aBreakIsAddedMovedAndDeleted() {
        int offset = workday(11);
        BookingsFragment day = openDay(new BookingsActivity[1]);
        pickDay(day, offset);

        // New break from "+"
        day.mNewReservationButton.performClick();
        // The "+" button opens a popup menu, and its listener is called directly with the
        // add-break item, as a tap on that entry would do.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_break));
        Wait.until(() -> day.getChildFragmentManager().findFragmentByTag("RosterBreakNewTaskDialog") != null);
        RosterBreakNewTaskDialog newTask = shown(day.getChildFragmentManager(), "RosterBreakNewTaskDialog");
        GroupedTableAdapter table = newTask.getAdapter();
        // The dialog's date defaults to the shown day. Comparing the YMD integers ignores the time
        // of day.
        assertEquals(DateUtils.dateToYMD(inDays(offset)), DateUtils.dateToYMD((Date) table.getFieldItemForIdentifier("date").getValue()));
        // 15 * 60 gives 900, which is the start time asserted below once the break is saved.
        table.getFieldItemForIdentifier("time").setValue(DateUtils.dateFromMinuteTime(15 * 60));
        table.getFieldItemForIdentifier("label").setValue("Stock take");
        // The employee is the one the dialog picked by default. Its name is needed to find the
        // right section in the service's day.
        String employee = ((Employee) table.getFieldItemForIdentifier("employee").getValue()).displayName;
        press(newTask, AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> breakBlock(offset, employee, "Stock take") != null);
        assertEquals(Integer.valueOf(900), breakBlock(offset, employee, "Stock take").startTime);

        // Tap the break and move it to 4 PM
        Wait.until(() -> tapBreak(day, "Stock take", 900));
        Wait.until(() -> day.getChildFragmentManager().findFragmentByTag("RosterBreakMoveDialog") != null);
        RosterBreakMoveDialog move = shown(day.getChildFragmentManager(), "RosterBreakMoveDialog");
        // 16 * 60 gives 960, the start time waited for next.
        move.getAdapter().getFieldItemForIdentifier("time").setValue(DateUtils.dateFromMinuteTime(16 * 60));
        press(move, AlertDialog.BUTTON_POSITIVE);
        Wait.until(() -> {
            Booking.Section.OverviewBlock b = breakBlock(offset, employee, "Stock take");
            return b != null && b.startTime == 960;
        });

        // Tap it again and delete it
        Wait.until(() -> tapBreak(day, "Stock take", 960));
        // The first move dialog may still be registered under the same tag, so the wait needs a
        // different instance before using it.
        Wait.until(() -> day.getChildFragmentManager().findFragmentByTag("RosterBreakMoveDialog") != move
                && day.getChildFragmentManager().findFragmentByTag("RosterBreakMoveDialog") != null);
        RosterBreakMoveDialog delete = shown(day.getChildFragmentManager(), "RosterBreakMoveDialog");
        tap(delete.getAdapter(), "Delete Break");
        Wait.until(() -> breakBlock(offset, employee, "Stock take") == null);
    }
}
