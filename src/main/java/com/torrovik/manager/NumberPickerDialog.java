/*
 * Shows a modal dialog with one NumberPicker wheel and hands the chosen number to a Callback. The
 * show overload stores the title, start value and callback in fields before the fragment is shown,
 * and onCreateDialog builds the wheel from them. The wheel's change listener keeps mValue current,
 * and Ok passes getValue() to the callback, while Cancel only closes the dialog.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Asks for a whole number on one wheel. The choice is reported through mCallback only when Ok is
 * pressed.
 */
public class NumberPickerDialog extends DialogFragment {
    public interface Callback {
        void onNumberSelected(Integer number);
    }

    /**
     * The number on the wheel; it may be null until the dialog is built, which turns null into 0.
     */
    protected Integer mValue;
    protected String mTitle;
    protected Callback mCallback;

    public Integer getValue() {
        return mValue;
    }

    public void show(FragmentManager manager, String tag, String title, Integer value, Callback callback) {
        mTitle = title;
        mValue = value;
        mCallback = callback;
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mValue == null) mValue = 0;

        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        // The top is 999 unless the start value is larger, so a start of 1200 gives a range of 0
        // to 1200 and is still shown as it is.
        picker.setMaxValue(Math.max(999, mValue));
        picker.setValue(mValue);
        // With wrapping off, scrolling stops at 0 or at the top instead of jumping to the other
        // end.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                mValue = newValue;
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setView(picker)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mCallback != null) mCallback.onNumberSelected(getValue());
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
