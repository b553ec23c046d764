/*
 * Starts the app by loading saved data in the background and clearing cached data when the
 * saved-data version differs from this build's. It then either opens BookingsActivity or reveals
 * the login form. Login goes through Auth with the chosen account type and, on success, stores the
 * login and opens Bookings. Two NotificationCenter observers are added in onCreate and removed in
 * onDestroy. One shows the form again after a logout; the other opens Bookings with the tour after
 * a registration.
 */
package com.torrovik.manager;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.torrovik.manager.auth.PlansDialog;
import com.torrovik.manager.auth.RegisterDialog;
import com.torrovik.manager.auth.TourDialog;
import com.torrovik.manager.booking.BookingsActivity;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceAuthResponse;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

/**
 * The launcher: loads the saved data, opens Bookings when logged in, else shows the login form.
 * It stays at the bottom of the back stack and shows the form again after a logout.
 */
public class StartActivity extends AppCompatActivity {
	private static final String TAG = MyApplication.GLOBAL_TAG + StartActivity.class.getSimpleName();
	/**
	 * Compared with the version stored with the saved data; any other stored value, or none,
	 * clears the caches on launch.
	 */
	private static final int SAVED_DATA_APP_VERSION = 78;

	private View mLoginForm;

	private final NotificationCenter.Callback mLogoutObserver = new NotificationCenter.Callback() {
		@Override
		public void notificationPosted(Object object) {
			mLoginForm.setVisibility(View.VISIBLE);
		}
	};

	private final NotificationCenter.Callback mRegistrationObserver = new NotificationCenter.Callback() {
		@Override
		public void notificationPosted(Object object) {
			// A registration is announced as a login before Bookings opens, so observers of logins
			// run for it too.
			NotificationCenter.getInstance().postNotification(Auth.DidLoginNotification, null);
			openBookings(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		mLoginForm = findViewById(R.id.login_form);

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RegisterDialog().show(getSupportFragmentManager(), "register");
			}
		});
		findViewById(R.id.plans_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PlansDialog().show(getSupportFragmentManager(), "plans");
			}
		});

		NotificationCenter.getInstance().addObserver(Auth.DidLogoutNotification, mLogoutObserver);
		NotificationCenter.getInstance().addObserver(RegisterDialog.RegistrationDidComplete, mRegistrationObserver);

		DataManager.getInstance().loadSavedDataInBackground(new Runnable() {
			@Override
			public void run() {
				// With Integer.valueOf on the left, a null stored version counts as a mismatch
				// instead of failing.
				if (!Integer.valueOf(SAVED_DATA_APP_VERSION).equals(DataManager.getInstance().getSavedDataAppVersion())) {
					DataManager.getInstance().clearAllCachedData();
				}
				if (Auth.isLoggedIn()) {
					openBookings(false);
				} else {
					mLoginForm.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** A recreated screen (a rotation) adds its own observers: this one's go with it. */
	@Override
	protected void onDestroy() {
		NotificationCenter.getInstance().removeObserver(Auth.DidLogoutNotification, mLogoutObserver);
		NotificationCenter.getInstance().removeObserver(RegisterDialog.RegistrationDidComplete, mRegistrationObserver);
		super.onDestroy();
	}

	private void login() {
		// The employee button picks the employee type; any other choice, or none, logs in as a
		// location.
		String userType = ((RadioGroup) findViewById(R.id.account_type)).getCheckedRadioButtonId() == R.id.account_employee
				? Auth.USER_TYPE_EMPLOYEE : Auth.USER_TYPE_LOCATION;
		String username = ((EditText) findViewById(R.id.username)).getText().toString();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();

		// Indeterminate and not cancelable, so the form cannot be used until the request returns;
		// both callbacks dismiss it.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Logging in", true);
		new Auth().login(userType, username, password, new ServiceTaskResponseHandler<ServiceAuthResponse>() {
			@Override
			public void onTaskCompleted(ServiceAuthResponse response) {
				progressDialog.dismiss();
				if (response.success && response.item != null) {
					Auth.login(response.item);
					openBookings(false);
				} else {
					// A failed login shows the server's error in an alert and leaves the form up.
					response.getErrorAlertDialog(StartActivity.this).show();
				}
			}

			@Override
			public void onError(Exception e) {
				progressDialog.dismiss();
				ServiceException.handle(TAG, StartActivity.this, e);
			}
		});
	}

	/** Opens Bookings above this screen; after a registration the tour shows over it. */
	private void openBookings(boolean showTour) {
		// Hidden first so the form stays hidden when the user comes back to this screen; the
		// logout observer shows it again.
		mLoginForm.setVisibility(View.GONE);
		if (showTour) {
			// Watches activity resumes across the whole app. The callback removes itself at the
			// first resumed BookingsActivity, so the tour shows once, on that screen's fragment
			// manager.
			getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override public void onActivityResumed(Activity activity) {
					if (activity instanceof BookingsActivity) {
						getApplication().unregisterActivityLifecycleCallbacks(this);
						new TourDialog().show(((BookingsActivity) activity).getSupportFragmentManager(), "tour");
					}
				}
				@Override public void onActivityCreated(Activity activity, Bundle state) { }
				@Override public void onActivityStarted(Activity activity) { }
				@Override public void onActivityPaused(Activity activity) { }
				@Override public void onActivityStopped(Activity activity) { }
				@Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
				@Override public void onActivityDestroyed(Activity activity) { }
			});
		}
		startActivity(new Intent(this, BookingsActivity.class));
	}
}
