/*
 * The edit form for a tax. loadForm fills the fields from mItem, and populateItemFromForm copies
 * the values back into mItem in place.
 */
package com.torrovik.manager.manage.tax;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.service.Tax;

public class TaxEditDialog extends SettingItemEditDialog<Tax> {

    @Override
    protected void loadForm()
    {
        addHeader("Info");
        // The field keys must match the getField lookups in populateItemFromForm.
        addField(new FormView.Field("name", null, "Name", FormView.Field.TYPE_TEXT, mItem.name));
        addField(new FormView.Field("amount", null, "Amount (%)", FormView.Field.TYPE_NUMBER, mItem.amount));
        // A null includeByDefault starts the switch off.
        addField(new FormView.Field("includeByDefault", null, "Include by Default", FormView.Field.TYPE_BOOL,
                mItem.includeByDefault != null && mItem.includeByDefault));
    }

    @Override
    protected void populateItemFromForm()
    {
        mItem.name = getField("name").getStringValue();
        // The amount is stored as the number typed, as a percentage, so 7.5 means 7.5%.
        mItem.amount = getField("amount").getDoubleValue();
        mItem.includeByDefault = getField("includeByDefault").getBooleanValue();
    }

}
