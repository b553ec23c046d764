/*
 * Hosts ReservationCustomerViewFragment for the attendee passed in the intent extra
 * "reservationCustomer". The toolbar is titled with the customer's display name, and its up arrow
 * behaves like back.
 */
package com.torrovik.manager.booking;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.ReservationCustomer;

public class ReservationCustomerViewActivity extends BaseActionBarActivity {
    ReservationCustomer mReservationCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mReservationCustomer = (ReservationCustomer) getIntent().getSerializableExtra("reservationCustomer");

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ReservationCustomerViewFragment.newInstance(mReservationCustomer)).commit();
        }

        // Requires the extra to be present and to have a customer set.
        getSupportActionBar().setTitle(mReservationCustomer.customer.displayName);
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
