/*
 * Contract for setting-item edit dialogs: set the item, show the dialog with a save callback, then
 * populate and save the model; Callbacks receives the saved item.
 */
package com.torrovik.manager.manage;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.service.ServiceModel;

public interface SettingItemEditDialogInterface<ModelType extends ServiceModel> {
    void setItem(ModelType item, SettingListFragment.SettingItem settingItem);
    void populateItem();
    void saveItem();
    void show(FragmentManager manager, String tag, Callbacks callbacks);

    public interface Callbacks<ModelType> {
        void onSaveItem(ModelType item);
    }
}
