package com.torrovik.manager.booking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

import com.torrovik.manager.CloudMessaging;
import com.torrovik.manager.DateUtils;
import com.torrovik.manager.MyApplication;
import com.torrovik.manager.NavigationActivity;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.integrations.Integration;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;

import java.lang.reflect.Method;

public class BookingsActivity extends NavigationActivity {

    private static final String TAG = "Torrovik::" + "BookingsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Load the bookings
        if (savedInstanceState == null) {
            // Only added on first creation. After recreation the fragment manager restores the
            // existing fragment, and adding another would stack a second one.
            BookingsFragment bookingsFragment = new BookingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, bookingsFragment).commit();
        }

        setupNavigationDrawer(NavigationActivity.TAB_BOOKINGS);

        // React to business changes
        NotificationCenter.getInstance().addObserver("DidChangeNotification", new NotificationCenter.TargetCallback(this) {
            @Override
            public void notificationPosted(Object object) {
                // Reload the auth info, then refresh the push notification registration
                DataManager.getInstance().getAuthInfo(true, new DataManager.DataHandler<Auth.Info>() {

                    @Override
                    public void onSuccess(Auth.Info authInfo) {
                        // Update the notification registration
                        CloudMessaging.updateRegistration();
                    }

                    @Override
                    public void onError(Exception e) {}
                });
            }
        });
    }

    /**
     * An alert's action opens its day here: AlertsActivity brings this screen to the front with the
     * day as a yyyyMMdd "date" extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BookingsFragment bookingsFragment = (BookingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (intent.hasExtra("date") && bookingsFragment != null) {
            bookingsFragment.currentDate = DateUtils.dateFromYMD(intent.getIntExtra("date", 0));
            bookingsFragment.loadBookings();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (MyApplication.shouldPerformUpdateCheck()) {
            MyApplication.performUpdateCheck(this);
        }

        // Update the notification registration
        CloudMessaging.updateRegistration();

        // Ensure the location permission is enabled
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission is only requested when no rationale is due. Otherwise nothing is
            // asked, and integrations stay uninitialised until a later start finds the permission
            // granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Request code 0 must match the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
        }

        // If the location permission is enabled, load integrations
        else {
            initialiseIntegrations();
        }
    }

    /**
     * Each local integration class offers a public static initialise(Context, Activity) or
     * initialise(Context), invoked with a null receiver. If lookup or the call throws for a class,
     * it is skipped silently and the loop continues.
     */
    public void initialiseIntegrations() {
        // For each local integration class
        for (Class integrationClass : Integration.getLocalIntegrationClasses()) {
            try {
                // Get the initialise method and call it, with this activity when it takes one.
                try {
                    Method initialseMethod = integrationClass.getMethod("initialise", Context.class, Activity.class);
                    initialseMethod.invoke(null, MyApplication.getMyApplicationContext(), this);
                } catch (NoSuchMethodException e) {
                    integrationClass.getMethod("initialise", Context.class).invoke(null, MyApplication.getMyApplicationContext());
                }
            } catch (Exception e) {

            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults is empty when the request is interrupted, hence the length check below.
        switch (requestCode) {
            // Location
            case 0:
                // If the request was authorised
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initialiseIntegrations();
                }
                break;
        }
    }

}
