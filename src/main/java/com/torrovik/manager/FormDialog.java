/*
 * Dialog that hosts a FormView under a toolbar and forwards each form operation to it.
 * onCreateDialog inflates the layout and creates the FormView. It then calls the loadForm hook so
 * a subclass can add fields, and builds the buttons from flags and titles set earlier. Button
 * clicks go to overridable handlers that only dismiss by default, so a subclass can keep the
 * dialog open. The form calls work only after the dialog has been built.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class FormDialog extends BaseDialog implements FormInterface {
    /**
     * Created in onCreateDialog and null until then, so the forwarding methods below need the
     * dialog to have been built first.
     */
    private FormView mFormView;
    private Toolbar mToolbar;
    /**
     * Button titles and show flags are read only in onCreateDialog, so changing them later does
     * not alter a dialog already built.
     */
    private String mPositiveButtonTitle;
    private String mNegativeButtonTitle;
    private String mNeutralButtonTitle;
    /**
     * Kept so setTitle can be called before the toolbar exists; onCreateDialog applies it once the
     * toolbar is inflated.
     */
    private String mTitle;
    private boolean mShowPositiveButton;
    private boolean mShowNegativeButton;
    private boolean mShowNeutralButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies its own container through
        // setView.
        View dialogLayout = inflater.inflate(R.layout.dialog_form, null);
        LinearLayout contentLayout = dialogLayout.findViewById(R.id.form);
        mToolbar = dialogLayout.findViewById(R.id.toolbar);
        mFormView = new FormView(dialogLayout.getContext(), getChildFragmentManager());
        contentLayout.addView(mFormView);
        // Runs after the FormView is attached, so subclass overrides of loadForm can add fields
        // and values directly.
        loadForm();

        builder.setView(dialogLayout);
        // Listeners are null here and replaced in onShow, once the real button views exist.
        if (mShowPositiveButton)
            builder.setPositiveButton(mPositiveButtonTitle, null);
        if (mShowNegativeButton)
            builder.setNegativeButton(mNegativeButtonTitle, null);
        if (mShowNeutralButton)
            builder.setNeutralButton(mNeutralButtonTitle, null);
        if (mTitle != null)
            mToolbar.setTitle(mTitle);

        AlertDialog dialog = builder.create();
        // Makes the DialogFragment non-cancelable, so back presses and outside touches leave the
        // form open.
        setCancelable(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Lets the window shrink when the soft keyboard opens, so lower fields can still
                // be scrolled into view.
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Button clicks are handled here so the dialog is not dismissed automatically
                Button positiveButtons = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPositiveButtonClicked((AlertDialog) dialog);
                    }
                });

                Button negativeButtons = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNegativeButtonClicked((AlertDialog) dialog);
                    }
                });

                Button neutralButtons = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButtons.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNeutralButtonClicked((AlertDialog) dialog);
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Hook for subclasses to build the form; it is empty here, so the base dialog shows an empty
     * form.
     */
    protected void loadForm() {

    }

    /**
     * Applies the same keyboard resize mode as onShow; getDialog() must already be non-null at
     * this point.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public void setShowPositiveButton(boolean visible) {
        mShowPositiveButton = visible;
    }

    public boolean showPositiveButton() {
        return mShowPositiveButton;
    }

    public void setShowNegativeButton(boolean visible) {
        mShowNegativeButton = visible;
    }

    public boolean showNegativeButton() {
        return mShowNegativeButton;
    }

    public void setShowNeutralButton(boolean visible) {
        mShowNeutralButton = visible;
    }

    public boolean showNeutralButton() {
        return mShowNeutralButton;
    }

    public void setPositiveButtonTitle(String title) {
        mPositiveButtonTitle = title;
    }

    public String positiveButtonTitle() {
        return mPositiveButtonTitle;
    }

    public void setNegativeButtonTitle(String title) {
        mNegativeButtonTitle = title;
    }

    public String negativeButtonTitle() {
        return mNegativeButtonTitle;
    }

    public void setNeutralButtonTitle(String title) {
        mNeutralButtonTitle = title;
    }

    public String neutralButtonTitle() {
        return mNeutralButtonTitle;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Updates the toolbar at once if it exists; otherwise the value waits in mTitle until
     * onCreateDialog applies it.
     */
    public void setTitle(String title) {
        mTitle = title;
        if (mToolbar != null) mToolbar.setTitle(title);
    }

    public String title() {
        return mTitle;
    }

    /**
     * Default handlers only close the dialog; an override can call validate() and dismiss only
     * when it returns true.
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
     * Every method from here forwards its arguments unchanged to mFormView, and each overload
     * selects the field by name, tag or Field object as FormView does.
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
