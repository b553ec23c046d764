/*
 * Screen for one reservation's front desk. It reads the Reservation from the intent extra
 * "reservation", hosts ReservationFrontDeskFragment for it under a toolbar titled Front Desk, and
 * turns the toolbar's up arrow into a back press.
 */
package com.torrovik.manager.booking;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Reservation;

public class ReservationFrontDeskActivity extends BaseActionBarActivity {
    Reservation mReservation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mReservation = (Reservation) getIntent().getSerializableExtra("reservation");

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing fragment, and adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ReservationFrontDeskFragment.newInstance(mReservation))
                    .commit();
        }

        getSupportActionBar().setTitle("Front Desk");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
