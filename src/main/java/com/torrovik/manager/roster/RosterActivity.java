/*
 * Hosts the roster screen: it sets the toolbar as the action bar, places a RosterFragment in the
 * container and opens the navigation drawer on the roster tab.
 */
package com.torrovik.manager.roster;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.NavigationActivity;
import com.torrovik.manager.R;

public class RosterActivity extends NavigationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roster);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new RosterFragment())
                    .commit();
        }

        setupNavigationDrawer(TAB_ROSTER);
    }
}
