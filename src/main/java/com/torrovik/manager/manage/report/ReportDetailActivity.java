package com.torrovik.manager.manage.report;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Report;

public class ReportDetailActivity extends BaseActionBarActivity {


    /*************
     * Constants *
     *************/

    private static final String TAG = "Torrovik::"+ReportDetailActivity.class.getSimpleName();


    /**********
     * Fields *
     **********/

    protected Report.ReportInfo mReportInfo;


    /*************
     * Accessors *
     *************/

    public Report.ReportInfo getReportInfo()
    {
        return mReportInfo;
    }

    /**********
     * Events *
     **********/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_item_detail);

        // Set up the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry the report info under the same key the fragment reads,
        // because its name sets the title.
        mReportInfo = (Report.ReportInfo)getIntent().getSerializableExtra(ReportDetailFragment.ARG_REPORT_INFO);
        getSupportActionBar().setTitle(mReportInfo.name);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        // For more information, see the Fragments API guide at:
        //
        // http://developer.android.com/guide/components/fragments.html
        //
        if (savedInstanceState == null)
        {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            Report.ReportInfo reportInfo = mReportInfo;
            // Hands the same info on under ARG_REPORT_INFO, the key the fragment's onCreate looks
            // for.
            arguments.putSerializable(ReportDetailFragment.ARG_REPORT_INFO, reportInfo);
            ReportDetailFragment fragment = new ReportDetailFragment();
            fragment.setArguments(arguments);

            // Replace clears whatever the container already holds.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.setting_item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Up behaves like Back, returning to the existing list instead of starting a new one.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
