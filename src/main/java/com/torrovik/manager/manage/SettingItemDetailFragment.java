/*
 * Contract for a setting detail fragment: it gets and returns its setting item and model, and
 * reports whether modifying and deleting are allowed.
 */
package com.torrovik.manager.manage;

import com.torrovik.manager.service.ServiceModel;

public interface SettingItemDetailFragment<ModelType extends ServiceModel> {
    public void setSettingItem(SettingListFragment.SettingItem settingItem);
    public SettingListFragment.SettingItem getSettingItem();

    public void setItem(ModelType item);
    public ModelType getItem();

    public boolean allowModify();
    public boolean allowDelete();
}
