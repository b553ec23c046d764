package com.torrovik.manager.manage.report;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.NavigationActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Report;

/**
 * An activity representing a list of Reports. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ReportDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ReportListFragment} and the item details
 * (if present) is a {@link ReportDetailFragment}.
 * <p/>
 * This activity also implements the required
 * callbacks to interact with the items.
 */
public class ReportListActivity extends NavigationActivity implements ReportListFragment.Callbacks {


    /*************
     * Constants *
     *************/

    private static final String TAG = "Torrovik::"+ReportListActivity.class.getSimpleName();


    /**********
     * Fields *
     **********/

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;


    /**********
     * Events *
     **********/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Reports");

        // Initialize fragments
        if (savedInstanceState == null)
        {
            // Fragments are added only on first creation; after a configuration change the
            // fragment manager restores them.
            try
            {
                Bundle arguments = new Bundle();
                ReportListFragment fragment = new ReportListFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.setting_item_list_container, fragment).commit();

                // Detail pane is within same activity on tablets
                if (findViewById(R.id.setting_item_detail_container) != null)
                {
                    // The layout variant chosen for the device decides two-pane mode. There is no
                    // separate screen-size check.
                    mTwoPane = true;
                }
            }
            catch (Exception e) {
            }
        }

        mTwoPane = findViewById(R.id.setting_item_detail_container) != null;

        // Show the selected tab
        setupNavigationDrawer(TAB_REPORTING);
    }

    /**
     * Called by ReportListFragment when a report is chosen. It either swaps the detail pane or
     * opens a separate detail activity.
     */
    @Override
    public void onItemSelected(Report.ReportInfo reportInfo)
    {
        if (mTwoPane)
        {
            // In two-pane mode, show the detail view in this activity.

            // Create first detail view
            Bundle arguments = new Bundle();
            arguments.putSerializable(ReportDetailFragment.ARG_REPORT_INFO, reportInfo);
            ReportDetailFragment fragment = new ReportDetailFragment();
            fragment.setArguments(arguments);
            // The new fragment replaces the old one without going on the back stack, so Back
            // leaves the activity instead of returning to the previous report.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_item_detail_container, fragment)
                    .commit();

        } else
        {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, ReportDetailActivity.class);
            // The info travels as a Serializable extra under the key ReportDetailActivity reads.
            detailIntent.putExtra(ReportDetailFragment.ARG_REPORT_INFO, reportInfo);
            startActivity(detailIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Up behaves like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
