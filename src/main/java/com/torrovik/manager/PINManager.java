/*
 * Decides, each time the app returns to the foreground, whether to lock it behind a PIN dialog.
 * appDidBecomeActive asks DataManager for the auth info. If the location needs a PIN, it shows a
 * prompt on currentActivity, and if the check itself fails, it shows a Retry dialog that runs the
 * check again. Both dialogs share mDialog, so only one is up at a time, and both offer a logout.
 * Unlock either accepts the PIN of the current login or tries a PIN login, prompting again when
 * that fails.
 */
package com.torrovik.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceAuthResponse;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

/**
 * Locks the app behind a PIN when it comes back to the foreground, if the location asks for it.
 * The PIN of the current login unlocks; any other PIN signs in whoever it belongs to.
 */
public class PINManager {
    private static final String TAG = MyApplication.GLOBAL_TAG + PINManager.class.getSimpleName();

    /**
     * The activity in front, kept up to date by MyApplication's lifecycle callbacks.
     */
    public Activity currentActivity;

    /**
     * The dialog on screen, prompt or retry; a new one is only built when this one is null or no
     * longer showing.
     */
    private AlertDialog mDialog;

    private final DialogInterface.OnClickListener mLogoutListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Auth.logout();
        }
    };

    public void appDidBecomeActive() {
        // With nobody logged in there is no PIN to ask for, so no lookup is made.
        if (!Auth.isLoggedIn()) {
            return;
        }
        DataManager.getInstance().getAuthInfo(new DataManager.DataHandler<Auth.Info>() {
            @Override
            public void onSuccess(Auth.Info info) {
                // A missing info, location or flag, or a false flag, leaves the app unlocked.
                if (info != null && info.location != null && Boolean.TRUE.equals(info.location.appPINRequired)) {
                    showPrompt(info);
                }
            }

            @Override
            public void onError(Exception e) {
                // Whether a PIN is needed is unknown: the app stays locked, with the session kept,
                // until the check succeeds.
                showRetry();
            }
        });
    }

    private void showPrompt(final Auth.Info info) {
        final Activity activity = currentActivity;
        // No dialog is shown when there is no activity to attach to, when that activity is
        // closing, or when a dialog is already up, for example on a second foregrounding before
        // the first prompt is answered.
        if (activity == null || activity.isFinishing() || (mDialog != null && mDialog.isShowing())) {
            return;
        }

        final EditText pinField = new EditText(activity);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setHint("PIN");

        // Not cancelable, so back or an outside tap cannot remove the lock; only Unlock or Logout
        // close it.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle("Enter PIN")
                .setView(pinField)
                .setCancelable(false)
                .setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unlock(activity, info, pinField.getText().toString());
                    }
                })
                .setNegativeButton("Logout", mLogoutListener)
                .create();
        mDialog.show();
    }

    private void showRetry() {
        final Activity activity = currentActivity;
        if (activity == null || activity.isFinishing() || (mDialog != null && mDialog.isShowing())) {
            return;
        }

        mDialog = new AlertDialog.Builder(activity)
                .setTitle("Unable to check the PIN")
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button has already closed this dialog, so the check that follows is
                        // free to show a new one.
                        appDidBecomeActive();
                    }
                })
                .setNegativeButton("Logout", mLogoutListener)
                .create();
        mDialog.show();
    }

    private void unlock(final Activity activity, final Auth.Info info, String pin) {
        // An employee login is checked against the employee's PIN, and any other login against the
        // location's.
        boolean valid = info.employee != null ? info.employee.isPinValid(pin) : info.location.isPinValid(pin);
        if (valid) {
            // A match needs nothing more: pressing Unlock has already dismissed the prompt.
            return;
        }

        // Not this login's PIN: sign in as whoever it belongs to.
        new Auth().pinLogin(pin, new ServiceTaskResponseHandler<ServiceAuthResponse>() {
            @Override
            public void onTaskCompleted(ServiceAuthResponse response) {
                if (response != null && response.success && response.item != null) {
                    Auth.login(response.item);
                } else {
                    Toast.makeText(activity, "Invalid PIN", Toast.LENGTH_SHORT).show();
                    // The same info is reused, so the new prompt checks against the same login.
                    showPrompt(info);
                }
            }

            @Override
            public void onError(Exception e) {
                ServiceException.handle(TAG, activity, e);
                showPrompt(info);
            }
        });
    }
}
