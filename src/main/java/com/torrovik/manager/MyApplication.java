/*
 * Holds process-wide state for the app and reacts to activity and memory events. onCreate stores
 * the application context and a PINManager in static fields, then registers the application for
 * activity lifecycle callbacks. Each created, started or resumed activity is handed to the
 * PINManager, and the first resume after the UI was hidden calls appDidBecomeActive. A pause
 * schedules a delayed data save, and a following start cancels it. The static update-check helpers
 * keep the time of the last check in the default shared preferences and prompt the user when the
 * server reports a newer version code.
 */
package com.torrovik.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melvinia.beacon.Beacon;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.Apps;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
	public static final String GLOBAL_TAG = "Torrovik::";	
	private static final String TAG = GLOBAL_TAG + MyApplication.class.getSimpleName();
	
	private static final String KEY_LAST_UPDATE_CHECK_DATE = "app.lastUpdateCheckDate";	
	
	/**
	 * 86,400,000 ms. The product is computed in int arithmetic and stays below the int limit, so
	 * it does not overflow.
	 */
	public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	
	/**
	 * Both fields are set only in onCreate, so their getters return null until that has run.
	 */
	private static Context context;	
	private static PINManager pinManager;
	
	private static Timer dataSaveTimer;
	
	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
	}
	
	/**
	 * Set by the first resume in the foreground and cleared by onTrimMemory once the UI is hidden.
	 */
	private static boolean appInForeground = false; 
	
	public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This has to run before any class from a secondary dex file is loaded, which is why it
        // sits here rather than in onCreate.
        MultiDex.install(this);
    }
	

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.context = getApplicationContext();

		pinManager = new PINManager();
		
		// Initialize the printer manager singleton.
		PrinterManager.getSharedManager();
    
    	registerActivityLifecycleCallbacks(this);
        
        Beacon beacon = new Beacon.Builder()
                .withBeaconId("BEACON_ID_PLACEHOLDER")
                .withLogsEnabled(true)
                .build();
        
        // The GLOBAL_TRACKER tracker is created here on first use and kept in mTrackers.
        getTracker(TrackerName.GLOBAL_TRACKER).enableAdvertisingIdCollection(true);
	}
	

	public static Context getMyApplicationContext() {
		return MyApplication.context;
	}


	public static PINManager getPINManager() {
		return pinManager;
	}

	
	public static Boolean getAppInForeground() {
		return appInForeground;
	}


	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		pinManager.currentActivity = activity;
	}

	
	@Override
	public void onActivityDestroyed(Activity activity) {
		// Do nothing
	}

	
	@Override
	public void onActivityPaused(Activity activity) {
		// Save the data locally after a short delay; the save is cancelled
		// if another activity is started in the meantime.
		if(dataSaveTimer != null) {
			// Cancelling the previous timer means that back-to-back pauses leave at most one save
			// pending.
			dataSaveTimer.cancel();
		}
		// Each pause gets its own Timer thread. The local copy lets the task cancel its own timer
		// even after the field has been replaced or cleared.
		dataSaveTimer = new Timer("dataSave");
		final Timer timer = dataSaveTimer;
		dataSaveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Stamps the saved data with the current build's version code before starting the
				// save, which is given a null callback.
				DataManager.getInstance().setSavedDataAppVersion(BuildConfig.VERSION_CODE);
				DataManager.getInstance().saveInBackground(null);
				// Example: a pause at t=0 schedules the save for t=2000 ms. A start at t=500
				// cancels it, while no start before t=2000 lets it run, and this cancel then ends
				// the timer thread.
				timer.cancel();
			}
		}, 2000);
		
	}


	@Override
	public void onActivityResumed(Activity activity) {
		// The activity is handed over before the foreground check, so appDidBecomeActive sees the
		// screen that is now showing.
		pinManager.currentActivity = activity;

		// appDidBecomeActive fires only on the switch into the foreground, not on every resume;
		// onTrimMemory clears the flag once the UI is hidden.
		if(!appInForeground) {
			appInForeground = true;
			pinManager.appDidBecomeActive();
		}
		
	}


	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		// Do nothing
	}

	
	@Override
	public void onActivityStarted(Activity activity) {
		pinManager.currentActivity = activity;
		
		if(dataSaveTimer != null) {
			// Cancel the pending save
			dataSaveTimer.cancel();			
	        dataSaveTimer.purge();          
	        // Setting the field to null marks that no save is pending, so the next pause has no
	        // timer to cancel.
	        dataSaveTimer = null;
		}
		
	}

	
	@Override
	public void onActivityStopped(Activity activity) {
		// Do nothing
	}
	
	
	/**
	 * Caches one Tracker per TrackerName. Entries are created lazily while holding the lock of the
	 * synchronized getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/*
	 * Return the given tracker, if it is non-existent create one
	 * and then return it
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		// Each name gets its own tracker instance, but every one is built from the same
		// global_tracker configuration.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

			Tracker t = analytics.newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);
		}
		return (Tracker) mTrackers.get(trackerId);
	}
			
	
	/**
	 * Returns true when no check was ever recorded, or when more than a day has passed. Because of
	 * Math.abs, a stored time more than a day in the future also counts as due. Example: 25 hours
	 * gives 90,000,000 > 86,400,000, so true. Exactly 24 hours gives false.
	 */
	public static boolean shouldPerformUpdateCheck() {

		Date now = new Date();
		Date lastUpdate = getLastUpdateCheckDate();
		
		boolean performUpdateCheck = true;
		
		if(lastUpdate == null) {
			return true;
		} else {
			long timeElapsed = Math.abs((now.getTime() - lastUpdate.getTime()));
			if(timeElapsed > MILLIS_PER_DAY) {
				performUpdateCheck = true;
			} else {
				performUpdateCheck = false;
			}
		}
		
		return performUpdateCheck;
	}
	


	
	public static void performUpdateCheck(final Activity activity) {

		// If the lookup throws, the version stays 0, so any server version greater than 0 triggers
		// the prompt.
		int version = 0;
		
		try {
			String packageName = activity.getPackageName();
			version = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
	    }
				
		final Integer currentVersion = version;
		
		Apps service    = new Apps();
	    service.versions(new ServiceTaskResponseHandler<ServiceGetResponse<Apps.Versions>>(){

			@Override
			public void onTaskCompleted(ServiceGetResponse<Apps.Versions> response) {
				
				// Each link of the response is null-checked, and the prompt appears only for a
				// strictly greater version code.
				if(response != null && response.item != null && response.item.android != null && response.item.android.version > currentVersion) {
					// prompt for update
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Update Available");
					builder.setMessage("There is a new version of " + response.item.android.name + " available, do you want to update?");

					String positiveText = "Yes, Update";
					String negativeText = "Not now";
					    
					builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	dialog.dismiss();
					    }

					});

					builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					    	
					    	Intent intent = new Intent(Intent.ACTION_VIEW);
							// The positive button opens updateUrlSystem with a view intent,
							// started from the same activity.
							intent.setData(Uri.parse(response.item.android.updateUrlSystem));
							activity.startActivity(intent);
					    }
					});

					AlertDialog dialog = builder.create();
					// display dialog
					dialog.show();
					
				}
				
				// The check time is recorded on every completed response, whether or not a prompt
				// was shown. onError leaves it unchanged, so the next check still counts as due.
				setLastUpdateCheckDate(new Date());
			}


			@Override
			public void onError(Exception error) {
				ServiceException.handle(TAG, activity, error);
			}

	    });
	}
	
	
	public static Date getLastUpdateCheckDate() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getMyApplicationContext());
		
		// Zero, the default for a missing key, is read as never checked and gives null.
		Long lastCheckDate = prefs.getLong(KEY_LAST_UPDATE_CHECK_DATE, 0);
		if(lastCheckDate > 0) {
			return new Date(lastCheckDate);
		} else {
			return null;
		}
	}
	
	
	public static void setLastUpdateCheckDate(Date date) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getMyApplicationContext());
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_LAST_UPDATE_CHECK_DATE, date.getTime());
		// commit writes synchronously before returning, so a following getLastUpdateCheckDate sees
		// the new time.
		editor.commit();
	}
	
	
	/*
	 * ComponentCallbacks2 methods
	 */
	

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// TRIM_MEMORY_UI_HIDDEN and higher levels mean no UI is visible, so the next resume counts
		// as a return to the foreground.
		if(level >= TRIM_MEMORY_UI_HIDDEN) {
			appInForeground = false;
		}
	}
	
	public static void openUrl(final Context context, final String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// A context that is not an activity has no task to join, so the intent asks for a new
		// task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
