/*
 * Checks the drawer's contact row. After a manager login and opening Bookings, the test finds the
 * row in the navigation drawer and calls its handler directly. It then reads what the help-centre
 * SDK stored in its shared preferences: identity, user attributes, prefilled form and signature.
 * Finally it checks that the SDK's BeaconActivity was started.
 */
package com.torrovik.manager.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.NavigationDrawerFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.Wait;
import com.torrovik.manager.booking.BookingsActivity;
import com.torrovik.manager.customer.Session;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Contact" in the drawer identifies the user and opens the help centre. */
@RunWith(RobolectricTestRunner.class)
public class BeaconContactTest {
    /**
     * Prefix of both the SDK's preference file name and its keys.
     */
    private static final String P = "com.melvinia.beacon.";

    private static GroupedTableAdapter.TableItem contactItem(NavigationDrawerFragment drawer) {
        // Returns null until the drawer has built its rows, which is why the caller waits on it.
        for (GroupedTableAdapter.TableItem item : ((GroupedTableListView) drawer.getView().findViewById(R.id.list)).getTableAdapter().getAllItems()) {
            if ("Contact Torrovik".equals(item.text)) return item;
        }
        return null;
    }

    @Test
    public void contactIdentifiesTheUserStoresTheFormAndOpensTheHelpCentre() {
        Session.login();
        // The expected name and email come from the location of the logged-in account.
        Auth.Info info = DataManager.getInstance().getAuthInfo();
        BookingsActivity bookings = Robolectric.buildActivity(BookingsActivity.class).setup().get();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) bookings.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        Wait.until(() -> contactItem(drawer) != null);

        GroupedTableAdapter.TableItem contact = contactItem(drawer);
        contact.handler.onSelected(contact);

        SharedPreferences prefs = bookings.getSharedPreferences(P + "prefs", Context.MODE_PRIVATE);
        String name = info.location.firstName + " " + info.location.lastName;
        assertEquals(name, prefs.getString(P + "NAME", null));
        assertEquals(info.location.email, prefs.getString(P + "EMAIL", null));
        // The default here is true, so the assert passes only if the key was written as false.
        assertFalse(prefs.getBoolean(P + "IS_VISITOR", true));
        String attributes = prefs.getString(P + "USER_ATTRIBUTES", "");
        assertTrue(attributes.contains("\"Login type\":\"manager\""));
        assertTrue(attributes.contains("\"Location ID\":\"" + info.location.idLocation + "\""));
        // Only the start of the App attribute is checked; whatever follows "on " is left open.
        assertTrue(attributes.contains("\"App\":\"Android 3.8.0 (78) on "));
        assertTrue(prefs.getString(P + "PREFILL_FORM", "").contains("\"name\":\"" + name + "\""));
        assertFalse(prefs.getString(P + "SIGNATURE", "").isEmpty());

        Intent opened = shadowOf(bookings).getNextStartedActivity();
        // getNextStartedActivity removes each intent as it reads it, so activities started before
        // BeaconActivity are skipped. Running out of intents leaves null and fails the assertion.
        while (opened != null && !"com.melvinia.beacon.ui.BeaconActivity".equals(opened.getComponent().getClassName())) {
            opened = shadowOf(bookings).getNextStartedActivity();
        }
        assertNotNull(opened);
    }
}
