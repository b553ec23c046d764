/*
 * Fragment counterpart of the form dialog. It places a FormView in its inflated root view and
 * calls the loadForm hook so subclasses can add fields. Every form operation is then forwarded to
 * that view. It also offers the same three button handlers, which only dismiss the AlertDialog
 * they are given. The forwarding calls need onCreateView to have run first, because mFormView is
 * null before that.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FormFragment extends BaseFragment implements FormInterface {
    /**
     * Package-private, so classes in this package can reach the form directly; set in onCreateView
     * and replaced each time the view is rebuilt.
     */
    FormView mFormView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be a ViewGroup for this cast and the addView below; attachToRoot is
        // false because the fragment manager adds the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_form, container, false);
        mFormView = new FormView(rootView.getContext(), getChildFragmentManager());
        rootView.addView(mFormView);
        // Called after the FormView is in the hierarchy, so overrides can add fields and values
        // right away.
        loadForm();
        return rootView;
    }

    /**
     * Empty hook that subclasses override to build the form.
     */
    protected void loadForm() {

    }

    /**
     * This class never creates a dialog; these handlers just dismiss the one passed in and can be
     * overridden to do more first.
     */
    public void onPositiveButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

    public void onNegativeButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

    public void onNeutralButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

    /**
     * Every method from here forwards its arguments unchanged to mFormView.
     */
    public void addHeader(String text) {
        mFormView.addHeader(text);
    }

    public void addText(String text) {
        mFormView.addText(text);
    }

    public void addField(FormView.Field field) {
        mFormView.addField(field);
    }

    public void addValidator(String fieldName, FormView.Field.Validator validator) {
        mFormView.addValidator(fieldName, validator);
    }

    public void addValidator(Object fieldTag, FormView.Field.Validator validator) {
        mFormView.addValidator(fieldTag, validator);
    }

    public void addValidator(FormView.Field field, FormView.Field.Validator validator) {
        mFormView.addValidator(field, validator);
    }

    public void addWatcher(String fieldName, FormView.Field.Watcher watcher) {
        mFormView.addWatcher(fieldName, watcher);
    }

    public void addWatcher(Object fieldTag, FormView.Field.Watcher watcher) {
        mFormView.addWatcher(fieldTag, watcher);
    }

    public void addWatcher(FormView.Field field, FormView.Field.Watcher watcher) {
        mFormView.addWatcher(field, watcher);
    }

    public void addError(FormView.Field.Error error) {
        mFormView.addError(error);
    }

    public void setFieldValue(String fieldName, Object value) {
        mFormView.setFieldValue(fieldName, value);
    }

    public void setFieldValue(Object fieldTag, Object value) {
        mFormView.setFieldValue(fieldTag, value);
    }

    public void setFieldValue(FormView.Field field, Object value) {
        mFormView.setFieldValue(field, value);
    }

    public void setFieldValues(String fieldName, ArrayList values) {
        mFormView.setFieldValues(fieldName, values);
    }

    public void setFieldValues(Object fieldTag, ArrayList values) {
        mFormView.setFieldValues(fieldTag, values);
    }

    public void setFieldValues(FormView.Field field, ArrayList values) {
        mFormView.setFieldValues(field, values);
    }

    public void setFieldVisible(String fieldName, Boolean visible) {
        mFormView.setFieldVisible(fieldName, visible);
    }

    public void setFieldVisible(Object fieldTag, Boolean visible) {
        mFormView.setFieldVisible(fieldTag, visible);
    }

    public void setFieldVisible(FormView.Field field, Boolean visible) {
        mFormView.setFieldVisible(field, visible);
    }

    public void setFieldError(String fieldName, String error) {
        mFormView.setFieldError(fieldName, error);
    }

    public void setFieldError(Object fieldTag, String error) {
        mFormView.setFieldError(fieldTag, error);
    }

    public void setFieldError(FormView.Field field, String error) {
        mFormView.setFieldError(field, error);
    }

    public Boolean validate() {
        return mFormView.validate();
    }

    public void showValidationErrorDialog() {
        mFormView.showValidationErrorDialog();
    }

    public void removeField(FormView.Field field) {
        mFormView.removeField(field);
    }

    public void clearAll() {
        mFormView.clearAll();
    }

    public FormView.Field getField(String fieldName) {
        return mFormView.getField(fieldName);
    }

    public FormView.Field getFieldWithTag(Object fieldTag) {
        return mFormView.getFieldWithTag(fieldTag);
    }
}
