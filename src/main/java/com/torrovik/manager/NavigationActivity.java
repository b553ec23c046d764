/*
 * Base screen for the main sections, each numbered by a TAB_ constant, that share a toolbar and a
 * navigation drawer. setupNavigationDrawer wires the toolbar and drawer and highlights the given
 * section, and onResume highlights that section again. The activity finishes itself when a
 * DidLogoutNotification is posted, and it unregisters from NotificationCenter when destroyed.
 */
package com.torrovik.manager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

public class NavigationActivity extends BaseActionBarActivity {

	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Defaults to the bookings section until setupNavigationDrawer stores another index.
	 */
	private int mPosition = TAB_BOOKINGS;

	public static final Integer TAB_BOOKINGS   = 0;
	public static final Integer TAB_SALES      = 1;
	public static final Integer TAB_CUSTOMERS  = 2;
	public static final Integer TAB_ROSTER     = 3;
	public static final Integer TAB_REPORTING  = 4;
	public static final Integer TAB_MANAGE     = 5;



    /**
     * The layout must already contain navigation_drawer, toolbar and drawer_layout. onResume uses
     * the drawer fragment, so this must run before the first resume.
     */
    public void setupNavigationDrawer(int position) {
		// Set up the drawer.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

		mPosition = position;

		mNavigationDrawerFragment.selectTab(position);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The callback is tied to this activity as its target, and onDestroy removes it through
		// the same object.
		NotificationCenter.getInstance().addObserver("DidLogoutNotification", new NotificationCenter.TargetCallback(this) {
			@Override
			public void notificationPosted(Object object) {
				finish();		
			}
		});		
	}

	@Override
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver(this);
		super.onDestroy();
	}




	/**
	 * Because the body is empty and super is not called, the system does not finish the activity
	 * when back is pressed.
	 */
	@Override
	public void onBackPressed() {
		// Disable back button. 

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A relaunching caller can pass overridePendingTransition=true. Zero for both resources
		// means no transition animation is played.
		boolean overrideAnimation = intent.getBooleanExtra("overridePendingTransition", false);

		if (overrideAnimation) {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Keep the drawer highlighting in sync with this screen's tab.
		mNavigationDrawerFragment.selectTab(mPosition);
	}

}
