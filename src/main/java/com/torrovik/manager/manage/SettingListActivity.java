/*
 * Top-level manage screen that shows the settings list and a navigation drawer, and runs in
 * two-pane mode when the layout has a detail container. When an item is selected, its own handler
 * runs with this activity if it has one. Otherwise the item's list activity starts with the item
 * under ARG_ITEM, the key SettingItemListActivity reads. The two setDetailContainerFragment
 * overloads fill the same container: one through the support fragment manager, the other through
 * the platform fragment manager.
 */
package com.torrovik.manager.manage;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torrovik.manager.NavigationActivity;
import com.torrovik.manager.R;

public class SettingListActivity extends NavigationActivity implements SettingListFragment.Callbacks {
    private boolean mTwoPane;

    /**
     * Returns whether the activity is in two-pane mode.
     */
    public boolean isTwoPane() {
        return mTwoPane;
    }

    public void setDetailContainerFragment(Fragment detailContainerFragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.setting_detail_container, detailContainerFragment).commit();
    }

    /**
     * Overload for platform fragments, which must go through the platform fragment manager rather
     * than the support one.
     */
    public void setDetailContainerFragment(android.app.Fragment detailContainerFragment) {
        getFragmentManager().beginTransaction().replace(R.id.setting_detail_container, detailContainerFragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_list);

        // Set up toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // Check for two pane layout
        if (findViewById(R.id.setting_detail_container) != null) {
            // Stays false when the layout has no detail container; the check runs on every
            // creation.
            mTwoPane = true;
        }

        // Set up navigation drawer
        setupNavigationDrawer(NavigationActivity.TAB_MANAGE);
    }

    /**
     * Callback method from {@link SettingListFragment.Callbacks}
     * indicating that the given item was selected.
     */
    @Override public void onItemSelected(final SettingListFragment.SettingItem settingItem) {
        // An item's own handler takes precedence over opening its list activity.
        if (settingItem.handler != null) {
            settingItem.handler.onSelected(this);
        } else {
            Intent detailIntent = new Intent(this, settingItem.listActivityClass);
            // Uses the key that SettingItemListActivity reads the setting item from.
            detailIntent.putExtra(SettingItemListFragment.ARG_ITEM, settingItem);
            startActivity(detailIntent);
        }
    }
}
