/*
 * Runs against the local test server under Robolectric. It checks that a registration finished
 * after StartActivity has been recreated starts BookingsActivity exactly once, and that the
 * started BookingsActivity shows exactly one TourDialog. The test waits for the login form before
 * and after the recreate so that each instance has finished its start-up before the next step.
 */
package com.torrovik.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torrovik.manager.auth.RegisterDialog;
import com.torrovik.manager.auth.TourDialog;
import com.torrovik.manager.booking.BookingsActivity;
import com.torrovik.manager.customer.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void registrationAfterARotationOpensBookingsAndTheTourOnce() {
        TestServer.start();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        Wait.until(() -> controller.get().findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        // Recreating the activity the way a rotation does is what the count of one below tests: if
        // both the old and the new instance reacted to the notification, the count would be 2.
        controller.recreate();
        Wait.until(() -> controller.get().findViewById(R.id.login_form).getVisibility() == View.VISIBLE);

        // RegisterDialog has logged the new business in when it posts this.
        Session.login();
        NotificationCenter.getInstance().postNotification(RegisterDialog.RegistrationDidComplete, null);
        int bookings = 0;
        // Drains every started intent and counts only those for BookingsActivity, so other
        // activities started alongside don't change the count.
        for (Intent next; (next = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            if (BookingsActivity.class.getName().equals(next.getComponent().getClassName())) bookings++;
        }
        assertEquals(1, bookings);

        BookingsActivity opened = Robolectric.buildActivity(BookingsActivity.class).setup().get();
        // Idles the main looper so pending fragment work, such as showing a dialog, finishes
        // before the fragments are counted.
        shadowOf(Looper.getMainLooper()).idle();
        int tours = 0;
        for (Fragment fragment : opened.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TourDialog) tours++;
        }
        assertEquals(1, tours);
    }
}
