/*
 * Shows one reservation passed in the launching intent under the "reservation" extra, hosting a
 * view fragment inside a toolbar layout; without that extra the activity closes at once.
 */
package com.torrovik.manager.booking;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Reservation;

public class ReservationViewActivity extends BaseActionBarActivity {
    
    Reservation mReservation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_container);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mReservation = (Reservation)getIntent().getSerializableExtra("reservation");
        if (mReservation != null) {
        	// Only on a fresh start: after recreation the fragment manager restores the existing
        	// fragment, so adding it again would stack a duplicate.
        	if (savedInstanceState == null) {
                  getSupportFragmentManager().beginTransaction().add(R.id.container, ReservationViewFragment.newInstance(mReservation)).commit();
            }
        	getSupportActionBar().setTitle("Reservation");
        } else {
        	finish();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
