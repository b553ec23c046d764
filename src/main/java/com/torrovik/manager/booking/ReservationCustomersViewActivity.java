/*
 * Hosts ReservationCustomersViewFragment for the reservation passed in the intent extra
 * "reservation". The toolbar is titled "Attendees", and its up arrow behaves like back.
 */
package com.torrovik.manager.booking;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Reservation;

public class ReservationCustomersViewActivity extends BaseActionBarActivity {
    Reservation mReservation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mReservation = (Reservation) getIntent().getSerializableExtra("reservation");

        // Added only on first creation, because after recreation the fragment manager restores the
        // fragment and adding it again would create a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ReservationCustomersViewFragment.newInstance(mReservation)).commit();
        }

        getSupportActionBar().setTitle("Attendees");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up item is handled here and reported as consumed, and every other item goes to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
