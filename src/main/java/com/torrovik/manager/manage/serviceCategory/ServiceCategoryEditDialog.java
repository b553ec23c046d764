package com.torrovik.manager.manage.serviceCategory;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.service.ServiceCategory;

public class ServiceCategoryEditDialog extends SettingItemEditDialog<ServiceCategory> {

    @Override
    protected void loadForm()
    {
        addHeader("Info");

        // The keys "name" and "information" must match the getField lookups in
        // populateItemFromForm.
        addField(new FormView.Field("name", null, "Name", FormView.Field.TYPE_TEXT,
                mItem.name));
        addField(new FormView.Field("information", null, "Info", FormView.Field.TYPE_LONGTEXT,
                mItem.information));
    }

    @Override
    protected void populateItemFromForm()
    {
        // Copies the form values back into mItem in place; nothing is saved until the base dialog
        // does so.
        mItem.name = getField("name").getStringValue();
        mItem.information = getField("information").getStringValue();
    }

}
