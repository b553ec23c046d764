/*
 * Base form dialog for creating or editing one service model. The caller sets the item and the
 * setting item, then shows the dialog with a callback. Save validates the form, copies the input
 * into the model through populateItemFromForm, and saves the model to the service. After a save
 * with no errors, the dialog closes and the callback receives the item the service returned. If
 * the service reports errors, they appear in an alert and the dialog stays open.
 */
package com.torrovik.manager.manage;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.FormDialog;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class SettingItemEditDialog<ModelType extends ServiceModel> extends FormDialog implements SettingItemEditDialogInterface<ModelType> {

    private static final String TAG = "Torrovik::" + SettingItemDetailGroupedTableFragment.class.getSimpleName();

    protected SettingListFragment.SettingItem mSettingItem;
    protected ModelType mItem = null;
    private Callbacks mCallbacks;

    public void setItem(ModelType item,SettingListFragment.SettingItem settingItem) {
        mItem = item;
        mSettingItem = settingItem;

        // A new record takes its title from the setting item's singular title, so settingItem must
        // be non-null in that case; an existing record uses the model's display name.
        if(mItem.isNewRecord()) {
            setTitle("New " + mSettingItem.titleSingular);
        } else {
            setTitle(mItem.getModelDisplayName());
        }
    }

    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        // Stored before showing so that a later successful save can report back.
        mCallbacks = callbacks;

        super.show(manager, tag);
    }

    @Override
    protected void loadForm() {
        //override and do nothing -- do not use this method
    }

    protected void populateItemFromForm() {
        //override to populate values from inputs. if required, call in populateItem
    }

    public SettingItemEditDialog() {
        super();

        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        //no action -- just close it

        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog d) {
        // An invalid form shows the validation error dialog, and nothing is saved.
        if(!validate()) {
            showValidationErrorDialog();
            return;
        }

        saveItem();
    }

    public void populateItem() {
        populateItemFromForm();
    }

    public void saveItem() {
        populateItem();

        final ProgressDialog pg = ProgressDialog.show(getActivity(), null, "Saving", false);

        mItem.save(new ServiceTaskResponseHandler<ServiceGetResponse<ModelType>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ModelType> serviceResult) {
                pg.dismiss();
                // On reported errors the dialog is not dismissed, so the user can correct the
                // input and save again.
                if (serviceResult.hasErrors()) {
                    AlertDialog d = serviceResult.getErrorAlertDialog(getActivity());
                    d.show();
                } else {
                    dismiss();

                    // The callback may be null, for example when the dialog is shown without going
                    // through this show overload.
                    if(mCallbacks != null) {
                        mCallbacks.onSaveItem(serviceResult.item);
                    }
                }
            }

            @Override
            public void onError(Exception se) {
                pg.dismiss();
                ServiceException.handle(TAG, getActivity(), se);
            }
        });
    }

}
