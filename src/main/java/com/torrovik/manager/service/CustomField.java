/*
 * Holds one custom field's definition and its current value for a record. The value is always kept
 * as a string and converted to text, date, number or boolean through the typed getters and
 * setters. The dataType code picks both the conversion and the kind of widget. addToForm and
 * addToTable build a form field or table item keyed "custom:" plus idCustomField, and loadFromForm
 * and loadFromTable later look up that same key and write the edited value back through the
 * matching setter. The label methods map the dataType and modelType codes to display text.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.FormInterface;
import com.torrovik.manager.FormView;
import com.torrovik.manager.GroupedTableFragment;

import java.util.ArrayList;
import java.util.Date;

public class CustomField extends ServiceModel {

    /**
     * Codes stored in dataType; getDataTypeLabel and every branch of the form and table methods
     * test against these same numbers.
     */
    public static final Integer DATA_TYPE_TEXT = 0;
    public static final Integer DATA_TYPE_LONGTEXT = 1;
    public static final Integer DATA_TYPE_MULTIPLE = 2;
    public static final Integer DATA_TYPE_BOOL = 3;
    public static final Integer DATA_TYPE_NUMBER = 4;
    public static final Integer DATA_TYPE_DATE = 5;

    /**
     * Codes stored in modelType; the reservation customer code is 6, out of order with the rest,
     * and getModelTypeLabel matches it last.
     */
    public static final Integer MODEL_TYPE_CUSTOMER = 0;
    public static final Integer MODEL_TYPE_RESERVATION = 1;
    public static final Integer MODEL_TYPE_RESERVATION_CUSTOMER = 6;
    public static final Integer MODEL_TYPE_ORDER = 2;
    public static final Integer MODEL_TYPE_EMPLOYEE = 3;
    public static final Integer MODEL_TYPE_SERVICE = 4;
    public static final Integer MODEL_TYPE_PRODUCT = 5;

    public String getStringValue() {
        return value;
    }

    public void setStringValue(String value) {
        this.value = value;
    }

    // value holds a Unix timestamp in seconds
    public Date getDateValue() {
        // Null or empty text gives null. Text such as "1700000000" becomes 1700000000000 ms since
        // the epoch. Zero or negative values also give null, and non-numeric text makes parseLong
        // throw NumberFormatException.
        if (value != null && value.length() > 0) {
            long l = Long.parseLong(value);
            if (l > 0) {
                return new Date(l * 1000);
            }
        }
        return null;
    }

    public void setDateValue(Date date) {
        // A null date leaves the stored value unchanged rather than clearing it. Milliseconds are
        // dropped by integer division, so a Date at 1500 ms stores "1".
        if (date != null) {
            value = String.valueOf(date.getTime() / 1000);
        }
    }

    public Double getDoubleValue() {
        // Empty text gives null instead of letting parseDouble throw; other non-numeric text still
        // throws NumberFormatException.
        if (value != null && value.length() != 0) {
            return Double.parseDouble(value);
        }
        return null;
    }

    public void setDoubleValue(Double value) {
        // Null leaves the stored value unchanged; 2.5 is stored as "2.5" through Double.toString.
        if (value != null) {
            this.value = value.toString();
        }
    }

    public Boolean getBooleanValue() {
        // True for the stored "1" and for "true" in any letter case. Null and all other text give
        // false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public void setBooleanValue(Boolean value) {
        // Stores "1" or "0", which getBooleanValue reads back as true or false. The Boolean is
        // unboxed here, so a null argument throws NullPointerException.
        this.value = value ? "1" : "0";
    }

    public Integer idCustomField;

    @ServiceObjectJsonIncludeNull
    public String value;

    public String valueLabel;

    public Integer dataType;
    public String defaultValue;
    public String code;
    public Integer modelType;
    public String name;
    public String values;
    public Boolean history;
    public Boolean customerVisible;

    public Boolean customerEditable;


    /**
     * Options for the multiple-values type. addToForm passes this list to the form field, and
     * addToTable turns each entry into an item; in that loop a null list throws.
     */
    @ServiceObjectJsonIgnore
    public ArrayList<String> multipleValues;


    public String getDataTypeLabel() {
        // Switching on a null dataType throws NullPointerException on unboxing, and an unknown
        // code falls through to the empty string.
        switch (dataType) {
            case 0: return "Text";
            case 1: return "Long Text";
            case 2: return "Multiple values";
            case 3: return "Yes / No";
            case 4: return "Number";
            case 5: return "Date";
        }
        return "";
    }

    public String getModelTypeLabel() {
        // Unknown codes give the empty string, and a null modelType throws NullPointerException on
        // unboxing.
        switch (modelType) {
            case 0: return "Customer";
            case 1: return "Reservation";
            case 2: return "Sale";
            case 3: return "Employee";
            case 4: return "Service";
            case 5: return "Product";
            case 6: return "Reservation Customer (Group)";
        }
        return "";
    }

    public String getDefaultValueLabel() {
        // For the yes/no type, only the text "true" in any letter case shows Yes. Every other
        // default, including "1", shows No.
        if (dataType == DATA_TYPE_BOOL) {
            return Boolean.parseBoolean(defaultValue) ? "Yes" : "No";
        } else {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public void addToForm(FormInterface fi) {
        // Each branch adds one field keyed "custom:" plus the id, for example "custom:7" for id 7,
        // and passes the value through the typed getter. An unrecognized dataType adds nothing.
        if (dataType.equals(DATA_TYPE_TEXT)) {
            fi.addField(new FormView.Field("custom:"+idCustomField, this, name, FormView.Field.TYPE_TEXT, getStringValue()));
        } else if (dataType.equals(DATA_TYPE_LONGTEXT)) {
            fi.addField(new FormView.Field("custom:"+idCustomField, this, name, FormView.Field.TYPE_LONGTEXT, getStringValue()));
        } else if (dataType.equals(DATA_TYPE_MULTIPLE)) {
            fi.addField(new FormView.Field("custom:"+idCustomField, this, name, FormView.Field.TYPE_MULTIPLE, getStringValue(), multipleValues));
        } else if (dataType.equals(DATA_TYPE_BOOL)) {
            fi.addField(new FormView.Field("custom:"+idCustomField, this, name, FormView.Field.TYPE_BOOL, getBooleanValue()));
        } else if (dataType.equals(DATA_TYPE_NUMBER)) {
            fi.addField(new FormView.Field("custom:"+idCustomField, this, name, FormView.Field.TYPE_NUMBER, getDoubleValue()));
        } else if (dataType.equals(DATA_TYPE_DATE)) {
            fi.addField(new FormView.Field("custom:"+idCustomField, this, name, FormView.Field.TYPE_DATE, getDateValue()));
        }
    }

    public void loadFromForm(FormInterface fi) {
        // Reads back the field that addToForm added under the same key, so addToForm must have run
        // on this form first. The text, long text and multiple types all store the field's text as
        // it is.
        if (dataType.equals(DATA_TYPE_TEXT)) {
            setStringValue(fi.getField("custom:"+idCustomField).getStringValue());
        } else if (dataType.equals(DATA_TYPE_LONGTEXT)) {
            setStringValue(fi.getField("custom:"+idCustomField).getStringValue());
        } else if (dataType.equals(DATA_TYPE_MULTIPLE)) {
            setStringValue(fi.getField("custom:"+idCustomField).getStringValue());
        } else if (dataType.equals(DATA_TYPE_BOOL)) {
            setBooleanValue(fi.getField("custom:"+idCustomField).getBooleanValue());
        } else if (dataType.equals(DATA_TYPE_NUMBER)) {
            setDoubleValue(fi.getField("custom:"+idCustomField).getDoubleValue());
        } else if (dataType.equals(DATA_TYPE_DATE)) {
            setDateValue(fi.getField("custom:"+idCustomField).getDateValue());
        }
    }

    public void addToTable(GroupedTableFragment.GroupedTableAdapter tableAdapter) {
        // Mirrors addToForm for the grouped table and passes null as each item's last argument.
        if (dataType.equals(DATA_TYPE_TEXT)) {
            tableAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem(name, "custom:" + idCustomField, getStringValue(), null));
        } else if (dataType.equals(DATA_TYPE_LONGTEXT)) {
            tableAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.LongTextFieldTableItem(name, "custom:" + idCustomField, getStringValue(), null));
        } else if (dataType.equals(DATA_TYPE_MULTIPLE)) {
            // Each option becomes an item whose two arguments are both the option text.
            ArrayList<GroupedTableFragment.GroupedTableAdapter.MultiSelectFieldTableItem.Item> items = new ArrayList<>();
            for (String value: multipleValues) {
                items.add(new GroupedTableFragment.GroupedTableAdapter.MultiSelectFieldTableItem.Item(value, value));
            }
            tableAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.MultiSelectFieldTableItem(name, "custom:" + idCustomField, getStringValue(), items, null));
        } else if (dataType.equals(DATA_TYPE_BOOL)) {
            tableAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem(name, "custom:" + idCustomField, getBooleanValue(), null));
        } else if (dataType.equals(DATA_TYPE_NUMBER)) {
            tableAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.NumberFieldTableItem(name, "custom:" + idCustomField, getDoubleValue(), null));
        } else if (dataType.equals(DATA_TYPE_DATE)) {
            tableAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.DateFieldTableItem(name, "custom:" + idCustomField, getDateValue(), null));
        }
    }

    public void loadFromTable(GroupedTableFragment.GroupedTableAdapter tableAdapter) {
        // Looks up the item that addToTable added under the same key and casts it to the class
        // chosen for this dataType. If dataType changes between the two calls, the cast throws
        // ClassCastException.
        if (dataType.equals(DATA_TYPE_TEXT)) {
            setStringValue(((GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem) tableAdapter.getFieldItemForIdentifier("custom:"+idCustomField)).getValue());
        } else if (dataType.equals(DATA_TYPE_LONGTEXT)) {
            setStringValue(((GroupedTableFragment.GroupedTableAdapter.LongTextFieldTableItem) tableAdapter.getFieldItemForIdentifier("custom:"+idCustomField)).getValue());
        } else if (dataType.equals(DATA_TYPE_MULTIPLE)) {
            // The multi-select value is stored as the text its toString gives.
            setStringValue(((GroupedTableFragment.GroupedTableAdapter.MultiSelectFieldTableItem) tableAdapter.getFieldItemForIdentifier("custom:"+idCustomField)).getValue().toString());
        } else if (dataType.equals(DATA_TYPE_BOOL)) {
            setBooleanValue(((GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem) tableAdapter.getFieldItemForIdentifier("custom:"+idCustomField)).getValue());
        } else if (dataType.equals(DATA_TYPE_NUMBER)) {
            setDoubleValue(((GroupedTableFragment.GroupedTableAdapter.NumberFieldTableItem) tableAdapter.getFieldItemForIdentifier("custom:"+idCustomField)).getDoubleValue());
        } else if (dataType.equals(DATA_TYPE_DATE)) {
            setDateValue(((GroupedTableFragment.GroupedTableAdapter.DateFieldTableItem) tableAdapter.getFieldItemForIdentifier("custom:"+idCustomField)).getValue());
        }
    }

}
