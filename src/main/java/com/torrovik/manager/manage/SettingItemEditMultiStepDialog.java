/*
 * Edits one service model record in a multi-step dialog and saves it asynchronously. setItem must
 * run before the dialog is shown, because both the title and saveItem read mItem. The positive
 * button leads to saveItem, which first runs the populateItem hook, then shows a progress dialog
 * while mItem.save runs. On failure the dialog stays open and shows the error. On success it
 * closes and passes the saved record to the optional callbacks given to show.
 */
package com.torrovik.manager.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.MultiStepDialog;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class SettingItemEditMultiStepDialog<ModelType extends ServiceModel> extends MultiStepDialog implements SettingItemEditDialogInterface<ModelType> {
    @SuppressWarnings("all")
    private static final String TAG                     = "Torrovik::" + SettingItemEditMultiStepDialog.class.getSimpleName();

    /**
     * Set only by show(), so it can still be null when a save completes; saveItem checks for that
     * before notifying.
     */
    private Callbacks mCallbacks;
    protected ModelType mItem;
    protected SettingListFragment.SettingItem mSettingItem;

    // -- Lifecycle & Core Methods
    public void setItem(ModelType item, SettingListFragment.SettingItem settingItem) {
        // A new record is titled "New " plus the singular title, e.g. "New Printer" for
        // titleSingular "Printer"; an existing record uses its display name.
        mItem = item;
        mSettingItem = settingItem;

        // Set title
        if (mItem.isNewRecord()) {
            setTitle("New " + mSettingItem.titleSingular);
        } else {
            setTitle(mItem.getModelDisplayName());
        }
    }

    public void show(FragmentManager fm, String fragmentName, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fm, fragmentName);
    }

    /**
     * Does nothing here; a subclass overrides it to copy edited field values into mItem, since
     * saveItem calls it just before saving.
     */
    @Override
    public void populateItem() {} 

    // Handle button actions
    public void onPositiveButtonClicked(AlertDialog alertDialog) {
        saveItem();
    }

    @Override
    public void saveItem() {
        populateItem();

        // The progress dialog cannot be cancelled and is dismissed in both the success and the
        // error callbacks.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving", false);
        mItem.save(new ServiceTaskResponseHandler<ServiceGetResponse<ModelType>>() {
            @Override public void onTaskCompleted(ServiceGetResponse<ModelType> resp) {
                progressDialog.dismiss();
                // On response errors the edit dialog is left open so the input can be corrected;
                // only a clean response dismisses it and hands resp.item to the callbacks.
                if (resp.hasErrors()) {
                    resp.getErrorAlertDialog(getActivity()).show();
                } else {
                    dismiss();
                    if (mCallbacks != null) mCallbacks.onSaveItem(resp.item);
                }
            }
            @Override public void onError(Exception error) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }
}
