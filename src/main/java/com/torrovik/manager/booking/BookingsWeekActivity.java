/*
 * Shows one employee's week by hosting BookingsWeekFragment in a toolbar layout. The action bar
 * shows the employee's display name when the intent carries an employee. On first creation only,
 * the fragment's arguments are built from the intent extras. Tapping Up behaves like Back.
 */
package com.torrovik.manager.booking;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Employee;

/**
 * One employee's week, opened from a column header of the day schedule. The extras "employee" and
 * "current_date" are handed to BookingsWeekFragment as its arguments.
 */
public class BookingsWeekActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives null; the title is then left alone, and the null is still put into
        // the fragment's arguments.
        Employee employee = (Employee) getIntent().getSerializableExtra(BookingsWeekFragment.ARG_EMPLOYEE);
        if (employee != null) {
            getSupportActionBar().setTitle(employee.displayName);
        }

        // Only on first creation; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            BookingsWeekFragment fragment = new BookingsWeekFragment();
            Bundle args = new Bundle();
            args.putSerializable(BookingsWeekFragment.ARG_EMPLOYEE, employee);
            // Copied only when the intent has it, so otherwise the arguments hold no current_date
            // key at all.
            if (getIntent().hasExtra(BookingsWeekFragment.ARG_CURRENT_DATE)) {
                args.putSerializable(BookingsWeekFragment.ARG_CURRENT_DATE, getIntent().getSerializableExtra(BookingsWeekFragment.ARG_CURRENT_DATE));
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the Up arrow enabled above; it is handled as Back, and returning true stops the
        // event here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
