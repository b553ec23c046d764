/*
 * Models one form entry that is a section header, a text paragraph or an input field, and keeps
 * the field's answer as one string in value. The typed getters and setters turn that string into
 * dates, numbers and booleans and back. addToForm puts the entry on a FormInterface with the
 * converted value. loadFromForm later reads the edited field back under the same key and stores it
 * through the matching setter, so the two are called in that order on the same interface.
 */
package com.torrovik.manager.service;

import com.torrovik.manager.FormInterface;
import com.torrovik.manager.FormView;

import java.util.ArrayList;
import java.util.Date;

public class FormItem extends ServiceModel {

    private static final String TAG = "Torrovik::" + "FormItem";

    public FormItem() {
    }

    /**
     * Codes for type. getTypeLabel repeats these numbers as literals, so a change here must be
     * made there too.
     */
    public static final Integer TYPE_SECTION = 0;
    public static final Integer TYPE_PARAGRAPH = 1;
    public static final Integer TYPE_FIELD = 2;

    public Integer type;
    /**
     * Codes for dataType. YES_NO is 7 while the others run 0 to 6, and getDataTypeLabel lists each
     * number as a literal, so a new code also needs a label case.
     */
    public static final Integer DATA_TYPE_TEXT = 0;
    public static final Integer DATA_TYPE_LONGTEXT = 1;
    public static final Integer DATA_TYPE_MULTIPLE = 2;
    public static final Integer DATA_TYPE_BOOL = 3;
    public static final Integer DATA_TYPE_YES_NO = 7;
    public static final Integer DATA_TYPE_NUMBER = 4;
    public static final Integer DATA_TYPE_DATE = 5;
    public static final Integer DATA_TYPE_SIGNATURE = 6;
    public String defaultValue;
    public String values;

    @ServiceObjectJsonIgnore
    public ArrayList<String> multipleValues;

    public Integer idFormItem;
    public String name;
    public String content;
    public Integer dataType;
    public String information;

    @ServiceObjectJsonIncludeNull
    public String value;
    public String valueLabel;

    public String getStringValue() {
        return value;
    }

    public void setStringValue(String value) {
        this.value = value;
    }

    /**
     * value holds whole Unix seconds as text, so "90" gives a Date at 90000 ms. Null, empty, zero
     * or negative text yields null. Non-numeric text makes Long.parseLong throw
     * NumberFormatException, which is not caught here.
     */
    public Date getDateValue() {
        if (value == null || value.length() <= 0) {
            return null;
        }
        long timestamp = Long.parseLong(value);
        if (timestamp <= 0) {
            return null;
        }
        return new Date(timestamp*1000);
    }

    /**
     * Stores whole seconds and drops the milliseconds: a Date at 90500 ms becomes "90", which
     * getDateValue reads back as 90000 ms.
     */
    public void setDateValue(Date value) {
        if (value == null) {
            this.value = null;
        } else {
            this.value = String.valueOf(value.getTime()/1000);
        }
    }

    /**
     * Returns null both when there is no value and when Double.parseDouble rejects the text, so
     * callers cannot tell the two apart.
     */
    public Double getDoubleValue() {
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return null;
        }
    }

    public void setDoubleValue(Double value) {
        if (value == null) {
            this.value = null;
        } else if (value == value.longValue()) {
            this.value = String.format("%d", value.longValue());
        } else {
            this.value = String.format("%s", value);
        }
    }

    /**
     * Returns true for "1", or through Boolean.parseBoolean for "true" in any letter case. "0" and
     * every other non-null string give false.
     */
    public Boolean getBooleanValue() {
        if (value == null) {
            return null;
        }
        try {
            return "1".equals(value) || Boolean.parseBoolean(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null and false both store "0", so a null answer reads back as false.
     */
    public void setBooleanValue(Boolean value) {
        if (value != null && value) {
            this.value = "1";
        } else {
            this.value = "0";
        }
    }

    /**
     * type must be non-null, because switching on a null Integer throws NullPointerException.
     * Unknown codes give an empty label.
     */
    public String getTypeLabel() {
        switch (type) {
            case 0:
                return "Section";
            case 1:
                return "Paragraph";
            case 2:
                return "Field";
            default:
                return "";
        }
    }

    public String getDataTypeLabel() {
        switch (dataType) {
            case 0:
                return "Text";
            case 1:
                return "Long Text";
            case 2:
                return "Multiple values";
            case 3:
                return "Checkbox";
            case 7:
                return "Yes / No";
            case 4:
                return "Number";
            case 5:
                return "Date";
            case 6:
                return "Signature";
            default:
                return "";
        }
    }

    /**
     * For the two boolean data types, only "true" in any letter case shows "Yes". Other data types
     * return the raw text.
     */
    public String getDefaultValueLabel() {
        if (dataType == DATA_TYPE_BOOL || dataType == DATA_TYPE_YES_NO) {
            return Boolean.parseBoolean(defaultValue) ? "Yes" : "No";
        } else {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A section adds a header, plus a text block when content is non-empty. A paragraph adds its
     * content as text. A field adds one FormView.Field keyed "formItem:" plus idFormItem, carrying
     * the value converted by the getter for its dataType. An unknown dataType adds nothing.
     */
    public void addToForm(FormInterface formInterface) {
        if (type.equals(TYPE_SECTION)) {
            formInterface.addHeader(name);
            if(content!=null && content.length()>0){
                formInterface.addText(content);
            }
        } else if (type.equals(TYPE_PARAGRAPH)) {
            formInterface.addText(content);
        } else if (type.equals(TYPE_FIELD)) {
            if (dataType.equals(DATA_TYPE_TEXT)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_TEXT, getStringValue(), information));
            } else if (dataType.equals(DATA_TYPE_LONGTEXT)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_LONGTEXT, getStringValue(), information));
            } else if (dataType.equals(DATA_TYPE_MULTIPLE)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_MULTIPLE, getStringValue(), multipleValues, information));
            } else if (dataType.equals(DATA_TYPE_BOOL)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_BOOL, getBooleanValue(), information));
            } else if (dataType.equals(DATA_TYPE_YES_NO)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_YES_NO, getBooleanValue(), information));
            } else if (dataType.equals(DATA_TYPE_NUMBER)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_NUMBER, getDoubleValue(), information));
            } else if (dataType.equals(DATA_TYPE_DATE)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_DATE, getDateValue(), information));
            } else if (dataType.equals(DATA_TYPE_SIGNATURE)) {
                formInterface.addField(new FormView.Field("formItem:" + idFormItem, this, name, FormView.Field.TYPE_SIGNATURE, getStringValue(), information));
            }
        }
    }

    /**
     * Reads back only field entries. Each one is looked up under the same "formItem:" key that
     * addToForm used, and the field's typed value goes through the matching setter; for example, a
     * NUMBER field holding 3.0 is saved as "3". Sections, paragraphs and unknown data types leave
     * value unchanged.
     */
    public void loadFromForm(FormInterface formInterface) {
        if (type.equals(TYPE_FIELD)) {
            if (dataType.equals(DATA_TYPE_TEXT)) {
                setStringValue(formInterface.getField("formItem:" + idFormItem).getStringValue());
            } else if (dataType.equals(DATA_TYPE_LONGTEXT)) {
                setStringValue(formInterface.getField("formItem:" + idFormItem).getStringValue());
            } else if (dataType.equals(DATA_TYPE_MULTIPLE)) {
                setStringValue(formInterface.getField("formItem:" + idFormItem).getStringValue());
            } else if (dataType.equals(DATA_TYPE_BOOL)) {
                setBooleanValue(formInterface.getField("formItem:" + idFormItem).getBooleanValue());
            } else if (dataType.equals(DATA_TYPE_YES_NO)) {
                setBooleanValue(formInterface.getField("formItem:" + idFormItem).getBooleanValue());
            } else if (dataType.equals(DATA_TYPE_NUMBER)) {
                setDoubleValue(formInterface.getField("formItem:" + idFormItem).getDoubleValue());
            } else if (dataType.equals(DATA_TYPE_DATE)) {
                setDateValue(formInterface.getField("formItem:" + idFormItem).getDateValue());
            } else if (dataType.equals(DATA_TYPE_SIGNATURE)) {
                setStringValue(formInterface.getField("formItem:" + idFormItem).getStringValue());
            }
        }
    }
}
