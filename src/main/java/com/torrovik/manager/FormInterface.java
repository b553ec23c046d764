/*
 * Declares the operations of a form built from FormView.Field entries. Fields can be added, shown
 * or hidden, given values, value lists, errors, validators and watchers, then checked together
 * through validate. Most per-field operations come in three overloads that find the field by the
 * Field itself, by a name string, or by a tag object.
 */
package com.torrovik.manager;

import java.util.ArrayList;

public interface FormInterface {
    public void addField(FormView.Field field);

    public void setFieldVisible(FormView.Field field, Boolean visible);
    /**
     * Java picks the overload from the argument's static type, so a String held in a variable
     * typed Object goes to the tag overload, not this name overload.
     */
    public void setFieldVisible(String field, Boolean visible);
    public void setFieldVisible(Object tag, Boolean visible);

    public void setFieldValue(FormView.Field field, Object value);
    public void setFieldValue(String field, Object value);
    public void setFieldValue(Object tag, Object value);

    /**
     * The list is a raw ArrayList, so the compiler does not check its element types.
     */
    public void setFieldValues(FormView.Field field, ArrayList values);
    public void setFieldValues(String field, ArrayList values);
    public void setFieldValues(Object tag, ArrayList values);

    public void setFieldError(FormView.Field field, String error);
    public void setFieldError(String field, String error);
    public void setFieldError(Object tag, String error);

    public void addError(FormView.Field.Error error);

    public FormView.Field getField(String field);

    public void addValidator(FormView.Field field, FormView.Field.Validator validator);
    public void addValidator(String field, FormView.Field.Validator validator);
    public void addValidator(Object tag, FormView.Field.Validator validator);

    public void addWatcher(FormView.Field field, FormView.Field.Watcher watcher);
    public void addWatcher(String field, FormView.Field.Watcher watcher);
    public void addWatcher(Object tag, FormView.Field.Watcher watcher);

    public void removeField(FormView.Field field);
    public void addText(String text);
    public void addHeader(String text);
    public FormView.Field getFieldWithTag(Object tag);
    /**
     * Returns a Boolean object rather than a primitive; showValidationErrorDialog is declared
     * separately so callers decide whether to report failures.
     */
    public Boolean validate();
    public void clearAll();

    public void showValidationErrorDialog();
}
