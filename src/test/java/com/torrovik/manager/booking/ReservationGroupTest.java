/*
 * Covers a group reservation's attendees and its front desk. The tests add an attendee through the
 * two-step wizard, and edit, check in and sell for that attendee. They also check the error shown
 * when a customer is already booked, and the pass, single-visit and buy-pass check-in routes. Each
 * flow is driven through the screens' adapters and dialogs, with activities opened from the
 * intents each step starts. Results are checked against the server's stored reservationCustomer
 * records through attendee, with ReservationViewTest.settle called after each saving action before
 * the waits.
 */
package com.torrovik.manager.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.customer.CustomerSelectorDialog;
import com.torrovik.manager.customer.CustomerSelectorFragment;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationCustomer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** A group reservation's attendees, and the front desk. */
public class ReservationGroupTest extends BookingTestBase {

    /** The stand-in's record of the reservation's attendee with that first name. */
    private JSONObject attendee(Reservation reservation, String firstName) {
        // Scans every stored attendee record and resolves its customer by idCustomer. It returns
        // the first record whose reservation id and customer first name both match. It returns
        // null if none match, and the waits rely on that until the record appears.
        for (JSONObject rc : server.store().all("reservationCustomer")) {
            JSONObject c = server.store().get("customer", rc.optLong("idCustomer"));
            if (rc.optLong("idReservation") == reservation.idReservation && c != null && c.optString("firstName").equals(firstName)) return rc;
        }
        return null;
    }

    private ReservationViewActivity openView(Reservation reservation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReservationViewActivity.class);
        intent.putExtra("reservation", reservation);
        ReservationViewActivity activity = open(ReservationViewActivity.class, intent);
        // Lets the detail screen finish loading before callers read its rows.
        ReservationViewTest.settle();
        return activity;
    }

    /** Opens the attendees list of a booked class from its detail's "1 Attendees" row. */
    private ReservationCustomersViewActivity openAttendees(Reservation reservation, String attendee) {
        ReservationViewActivity viewActivity = openView(reservation);
        ReservationViewFragment view = (ReservationViewFragment) viewActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The class was booked with one customer, so its row reads "1 Attendees". The wait covers
        // the asynchronous load.
        Wait.until(() -> hasRow(view.getGroupedTableAdapter(), "1 Attendees"));
        tap(view.getGroupedTableAdapter(), "1 Attendees");
        ReservationCustomersViewActivity listActivity = open(ReservationCustomersViewActivity.class, nextStarted(viewActivity));
        ReservationCustomersViewFragment list = attendeeList(listActivity);
        // The list is returned only once the expected attendee's row is shown.
        Wait.until(() -> hasRow(list.getGroupedTableAdapter(), attendee));
        return listActivity;
    }

    private static ReservationCustomersViewFragment attendeeList(ReservationCustomersViewActivity listActivity) {
        return (ReservationCustomersViewFragment) listActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps Add on the attendees list and picks the customer: the wizard's confirmation step, ready. */
    private ReservationCustomersNewCustomerDialog.ConfirmationFragment addAttendee(ReservationCustomersViewFragment list, String firstName) {
        // Add opens the wizard: page 0 picks the customer and page 1 confirms.
        list.getView().findViewById(R.id.action_add).performClick();
        ReservationCustomersNewCustomerDialog add = shown(list.getChildFragmentManager(), "ReservationCustomersNewCustomerDialog");
        ((ReservationCustomersNewCustomerDialog.CustomerFragment) add.getMultiStepFragmentAdapter().getItem(0)).onSelectedCustomer(customer(firstName));
        // idle lets the wizard move on to its confirmation page after the pick.
        idle();
        ReservationCustomersNewCustomerDialog.ConfirmationFragment confirm = (ReservationCustomersNewCustomerDialog.ConfirmationFragment) add.getMultiStepFragmentAdapter().getItem(1);
        // The notes field appearing marks the confirmation form as built.
        Wait.until(() -> confirm.getField("notes") != null);
        return confirm;
    }

    @Test
    public void attendees_listAddOpenEditCheckInAndSale() {
        Reservation reservation = book("Yoga class", "Cara Diaz", "Olivia", workday(18));
        ReservationCustomersViewActivity listActivity = openAttendees(reservation, "Olivia Wilson");
        ReservationCustomersViewFragment list = attendeeList(listActivity);

        // Add an attendee
        ReservationCustomersNewCustomerDialog.ConfirmationFragment confirm = addAttendee(list, "Liam");
        // The note is checked below in the stored record.
        confirm.setFieldValue("notes", "Joined late");
        confirm.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        ReservationViewTest.settle();
        Wait.until(() -> attendee(reservation, "Liam") != null);
        assertEquals("Joined late", attendee(reservation, "Liam").optString("notes"));
        Wait.until(() -> hasRow(list.getGroupedTableAdapter(), "Liam Jones"));

        // Open the attendee, edit it, check it in and make its sale
        tap(list.getGroupedTableAdapter(), "Liam Jones");
        Intent detail = nextStarted(listActivity);
        // The detail intent carries the tapped attendee, and the first name shows it is the one
        // just added.
        assertEquals("Liam", ((ReservationCustomer) detail.getSerializableExtra("reservationCustomer")).customer.firstName);
        ReservationCustomerViewActivity attendeeActivity = open(ReservationCustomerViewActivity.class, detail);
        ReservationCustomerViewFragment attendee = (ReservationCustomerViewFragment) attendeeActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        ReservationViewTest.settle();
        tap(attendee.getGroupedTableAdapter(), "Price");
        ReservationCustomerEditDetailsDialog edit = shown(attendee.getChildFragmentManager(), "ReservationCustomerEditDetailsDialog");
        // The price is set to 15.0, and the store is polled until the saved record matches.
        edit.setFieldValue("price", 15.0);
        press(edit, AlertDialog.BUTTON_POSITIVE);
        ReservationViewTest.settle();
        Wait.until(() -> attendee(reservation, "Liam").optDouble("price") == 15.0);

        Wait.until(() -> hasRow(attendee.getGroupedTableAdapter(), "Check-in"));
        tap(attendee.getGroupedTableAdapter(), "Check-in");
        // yes answers the check-in confirmation before the stored flag is polled.
        yes();
        ReservationViewTest.settle();
        Wait.until(() -> attendee(reservation, "Liam").optBoolean("checkedIn"));

        Wait.until(() -> hasRow(attendee.getGroupedTableAdapter(), "Create Sale"));
        tap(attendee.getGroupedTableAdapter(), "Create Sale");
        // choose(0) takes the first option offered, and the sale screen must then start with an
        // order.
        choose(0);
        Intent[] sale = {nextStarted(attendeeActivity)};
        assertEquals(SaleEditActivity.class.getName(), sale[0].getComponent().getClassName());
        assertNotNull(sale[0].getSerializableExtra("order"));
    }

    @Test
    public void addingAnAttendeeAlreadyBooked_showsTheServersMessage() {
        Reservation reservation = book("Yoga class", "Cara Diaz", "Mia", workday(24));
        ReservationCustomersViewActivity listActivity = openAttendees(reservation, "Mia Clark");
        ReservationCustomersViewFragment list = attendeeList(listActivity);
        // Mia is already the booked attendee, so adding her again is the duplicate case.
        ReservationCustomersNewCustomerDialog.ConfirmationFragment confirm = addAttendee(list, "Mia");
        ReservationCustomersNewCustomerDialog add = shown(list.getChildFragmentManager(), "ReservationCustomersNewCustomerDialog");
        confirm.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm));
        // String.valueOf turns a null message into text, so the wait keeps polling until the
        // server's error arrives.
        Wait.until(() -> String.valueOf(shadowOf(alert()).getMessage()).contains("That customer is already booked into this class."));
        // The wizard stays open after the error.
        assertTrue(add.isAdded());
        // Only the original attendee record exists for this reservation, so the duplicate was not
        // stored.
        int attendees = 0;
        for (JSONObject rc : server.store().all("reservationCustomer")) if (rc.optLong("idReservation") == reservation.idReservation) attendees++;
        assertEquals(1, attendees);
    }

    @Test
    public void frontDesk_checkInWithAPassBuySingleBuyPassAndAWalkIn() {
        Reservation reservation = book("Yoga class", "Cara Diaz", "Emma", workday(19));
        ReservationViewActivity viewActivity = openView(reservation);
        ReservationViewFragment view = (ReservationViewFragment) viewActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        Wait.until(() -> hasRow(view.getGroupedTableAdapter(), "Enter Front Desk mode"));
        tap(view.getGroupedTableAdapter(), "Enter Front Desk mode");
        ReservationFrontDeskActivity deskActivity = open(ReservationFrontDeskActivity.class, nextStarted(viewActivity));
        ReservationFrontDeskFragment desk = (ReservationFrontDeskFragment) deskActivity.getSupportFragmentManager().findFragmentById(R.id.container);
        // mFrontDesk must be loaded and Emma's row shown before her row is tapped.
        Wait.until(() -> desk.mFrontDesk != null && hasRow(desk.getGroupedTableAdapter(), "Emma Brown"));

        // Emma holds a yoga pass: check in with it
        tap(desk.getGroupedTableAdapter(), "Emma Brown");
        ReservationFrontDeskCheckInDialog checkIn = shown(desk.getChildFragmentManager(), "ReservationFrontDeskCheckInDialog");
        Spinner passes = checkIn.getView().findViewById(R.id.spinner_customer_pass);
        // The pass spinner must preselect one of Emma's passes for the pass check-in button to
        // use.
        assertTrue(passes.getSelectedItem() instanceof CustomerPass);
        checkIn.getView().findViewById(R.id.button_customer_pass_checkin).performClick();
        ReservationViewTest.settle();
        Wait.until(() -> attendee(reservation, "Emma").optBoolean("checkedIn"));
        // After the save, the list must show a "Checked In" row.
        Wait.until(() -> desk.getGroupedTableAdapter().getAllItems().stream().anyMatch(i -> "Checked In".equals(i.text)));

        // A walk-in: add Mia, then buy a single visit, which opens the sale at payment
        deskActivity.findViewById(R.id.action_add).performClick();
        CustomerSelectorDialog selector = shown(desk.getChildFragmentManager(), "CustomerSelectorDialog");
        ((CustomerSelectorFragment) selector.getChildFragmentManager().getFragments().get(0)).onSelectedCustomer(customer("Mia"));
        ReservationViewTest.settle();
        Wait.until(() -> attendee(reservation, "Mia") != null);
        // The check-in dialog shown for Emma may still be under the same tag, so the wait needs a
        // new instance.
        Wait.until(() -> desk.getChildFragmentManager().findFragmentByTag("ReservationFrontDeskCheckInDialog") != checkIn
                && desk.getChildFragmentManager().findFragmentByTag("ReservationFrontDeskCheckInDialog") != null);
        ReservationFrontDeskCheckInDialog walkIn = shown(desk.getChildFragmentManager(), "ReservationFrontDeskCheckInDialog");
        walkIn.getView().findViewById(R.id.radio_buy_single).performClick();
        ((android.widget.EditText) walkIn.getView().findViewById(R.id.field_single_price)).setText("22.5");
        walkIn.getView().findViewById(R.id.button_buy_single_checkin).performClick();
        ReservationViewTest.settle();
        Intent[] sale = {nextStarted(deskActivity)};
        assertEquals(SaleEditActivity.class.getName(), sale[0].getComponent().getClassName());
        // The sale must open ready to take payment and must carry the order.
        assertTrue(sale[0].getBooleanExtra("addPaymentOnOpen", false));
        assertNotNull((Order) sale[0].getSerializableExtra("order"));
        // Besides starting the sale, the check-in is also saved in the store.
        Wait.until(() -> attendee(reservation, "Mia").optBoolean("checkedIn"));

        // Buy a pass for a third attendee
        deskActivity.findViewById(R.id.action_add).performClick();
        CustomerSelectorDialog selector2 = shown(desk.getChildFragmentManager(), "CustomerSelectorDialog");
        ((CustomerSelectorFragment) selector2.getChildFragmentManager().getFragments().get(0)).onSelectedCustomer(customer("Noah"));
        ReservationViewTest.settle();
        Wait.until(() -> attendee(reservation, "Noah") != null);
        Wait.until(() -> desk.getChildFragmentManager().findFragmentByTag("ReservationFrontDeskCheckInDialog") != walkIn
                && desk.getChildFragmentManager().findFragmentByTag("ReservationFrontDeskCheckInDialog") != null);
        ReservationFrontDeskCheckInDialog buyPass = shown(desk.getChildFragmentManager(), "ReservationFrontDeskCheckInDialog");
        buyPass.getView().findViewById(R.id.radio_buy_pass).performClick();
        // idle lets the dialog react to the radio choice before the buy button is pressed.
        idle();
        buyPass.getView().findViewById(R.id.button_buy_pass_checkin).performClick();
        ReservationViewTest.settle();
        // Buying a pass also starts the sale screen, and the attendee must still end up checked
        // in.
        Intent[] passSale = {nextStarted(deskActivity)};
        assertEquals(SaleEditActivity.class.getName(), passSale[0].getComponent().getClassName());
        Wait.until(() -> attendee(reservation, "Noah").optBoolean("checkedIn"));
    }
}
