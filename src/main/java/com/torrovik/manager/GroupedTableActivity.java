/*
 * Activity that shows a single GroupedTableFragment below a toolbar that serves as the support
 * action bar. Callers reach the table's adapter through this activity, which passes the request on
 * to the fragment.
 */
package com.torrovik.manager;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

public class GroupedTableActivity extends BaseActionBarActivity {
    /**
     * Set in both branches of onCreate, so the accessors below work after first creation and after
     * recreation.
     */
    GroupedTableFragment mGroupedTableFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_toolbar_container);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragment is only added on first creation. After recreation the fragment manager
        // restores it, so mGroupedTableFragment is looked up from the container.
        if(savedInstanceState==null) {
            // the container stuff is handled in activity_toolbar_container
            mGroupedTableFragment = new GroupedTableFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mGroupedTableFragment).commit();
        } else {
            mGroupedTableFragment = (GroupedTableFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

    }

    /**
     * Reads the fragment held in mGroupedTableFragment, so it is only usable after onCreate has
     * run.
     */
    public GroupedTableFragment.GroupedTableAdapter getGroupedTableAdapter() {
        return getGroupedTableFragment().getGroupedTableAdapter();
    }


    public GroupedTableFragment getGroupedTableFragment() {
        return mGroupedTableFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button acts like back; every other item goes to the superclass, and
        // only the home case returns true here.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
