/*
 * Builds the edit form for a custom field and copies the entered values back into it. loadForm
 * adds headed fields, keyed by string names and seeded from mItem. populateItemFromForm reads the
 * same keys back, so a key renamed in one method must be renamed in the other. The object-type
 * selector is offered and read back only for records not yet saved, so an existing field's
 * modelType is never changed here.
 */
package com.torrovik.manager.manage.customField;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.service.CustomField;

import java.util.ArrayList;

public class CustomFieldEditDialog extends SettingItemEditDialog<CustomField>
{
    @Override
    public void loadForm()
    {
        addHeader("Info");
        addField(new FormView.Field("name", null, "Name", FormView.Field.TYPE_TEXT, mItem.name));
        addField(new FormView.Field("code", null, "Code", FormView.Field.TYPE_TEXT, mItem.code));

        addHeader("Type");
        // Object type is fixed once a field exists, so the selector is added only for a new
        // record; the matching guard in populateItemFromForm depends on this.
        if(mItem.isNewRecord())
        {
            ArrayList<FormView.Field.MultiDisplayValue> modelTypeValues = new ArrayList<>();
            modelTypeValues.add(new FormView.Field.MultiDisplayValue("Customer", CustomField.MODEL_TYPE_CUSTOMER));
            modelTypeValues.add(new FormView.Field.MultiDisplayValue("Reservation", CustomField.MODEL_TYPE_RESERVATION));
            modelTypeValues.add(new FormView.Field.MultiDisplayValue("Reservation Customer (Group)", CustomField.MODEL_TYPE_RESERVATION_CUSTOMER));
            modelTypeValues.add(new FormView.Field.MultiDisplayValue("Sale", CustomField.MODEL_TYPE_ORDER));
            modelTypeValues.add(new FormView.Field.MultiDisplayValue("Employee", CustomField.MODEL_TYPE_EMPLOYEE));
            modelTypeValues.add(new FormView.Field.MultiDisplayValue("Service", CustomField.MODEL_TYPE_SERVICE));
            modelTypeValues.add(new FormView.Field.MultiDisplayValue("Product", CustomField.MODEL_TYPE_PRODUCT));
            addField(new FormView.Field("modelType", null, "Object Type", FormView.Field.TYPE_MULTIPLE, mItem.modelType, modelTypeValues));
        }
        // Each MultiDisplayValue pairs the label the user sees with the integer constant that ends
        // up in mItem.dataType.
        ArrayList<FormView.Field.MultiDisplayValue> dataTypeValues = new ArrayList<>();
        dataTypeValues.add(new FormView.Field.MultiDisplayValue("Text", CustomField.DATA_TYPE_TEXT));
        dataTypeValues.add(new FormView.Field.MultiDisplayValue("Long Text", CustomField.DATA_TYPE_LONGTEXT));
        dataTypeValues.add(new FormView.Field.MultiDisplayValue("Yes / No", CustomField.DATA_TYPE_BOOL));
        dataTypeValues.add(new FormView.Field.MultiDisplayValue("Multiple values", CustomField.DATA_TYPE_MULTIPLE));
        dataTypeValues.add(new FormView.Field.MultiDisplayValue("Number", CustomField.DATA_TYPE_NUMBER));
        dataTypeValues.add(new FormView.Field.MultiDisplayValue("Date", CustomField.DATA_TYPE_DATE));
        addField(new FormView.Field("dataType", null, "Data Type", FormView.Field.TYPE_MULTIPLE, mItem.dataType, dataTypeValues));

        addHeader("Options");
        addField(new FormView.Field("history", null, "History", FormView.Field.TYPE_BOOL, mItem.history));
        addField(new FormView.Field("customerVisible", null, "Customer Visible", FormView.Field.TYPE_BOOL, mItem.customerVisible));
        addField(new FormView.Field("customerEditable", null, "Customer Editable", FormView.Field.TYPE_BOOL, mItem.customerEditable));

        addHeader("Values");
        addField(new FormView.Field("defaultValue", null, "Default", FormView.Field.TYPE_TEXT, mItem.defaultValue));
        // Multi Values is added for every data type, though the detail view only lists it when
        // dataType is DATA_TYPE_MULTIPLE.
        addField(new FormView.Field("values", null, "Multi Values", FormView.Field.TYPE_LONGTEXT, mItem.values));
    }

    @Override
    protected void populateItemFromForm()
    {
        mItem.name = getField("name").getStringValue();
        mItem.code = getField("code").getStringValue();
        // This guard must match loadForm: for an existing record no field keyed "modelType" was
        // ever added, so it must not be read.
        if(mItem.isNewRecord())
            mItem.modelType = (Integer) getField("modelType").getValue();
        mItem.dataType = (Integer) getField("dataType").getValue();
        mItem.history = getField("history").getBooleanValue();
        mItem.customerVisible = getField("customerVisible").getBooleanValue();
        mItem.customerEditable = getField("customerEditable").getBooleanValue();
        mItem.defaultValue = getField("defaultValue").getStringValue();
        mItem.values = getField("values").getStringValue();
    }
}
