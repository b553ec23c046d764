/*
 * Shows one customer's details. It reads the Customer from the intent, titles the toolbar with the
 * customer's name, and hosts CustomerDetailFragment inside the shared toolbar container layout.
 */
package com.torrovik.manager.customer;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;

/**
 * Shows one Customer passed in the intent under "customer". CustomerDetailFragment finishes this
 * activity after the customer is deleted.
 */
public class CustomerDetailActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The intent must carry a Customer under "customer"; the title reads its displayName
        // straight away.
        Customer customer = (Customer) getIntent().getSerializableExtra("customer");
        getSupportActionBar().setTitle(customer.displayName);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CustomerDetailFragment.newInstance(customer))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
