/*
 * Dialog that lets the user pick a duration as hours and minutes on two number wheels and reports
 * it as a total minute count. It reads and writes the inherited mValue, which both wheel listeners
 * keep equal to hours * 60 + minutes. On Ok it passes getValue() to the inherited callback if one
 * is set, and the title comes from the inherited mTitle.
 */
package com.torrovik.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class DurationPickerDialog extends NumberPickerDialog {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // A missing value starts both wheels at zero and avoids unboxing null in the divisions
        // below.
        if (mValue == null) mValue = 0;

        final NumberPicker hours = new NumberPicker(getActivity());
        hours.setMaxValue(23);
        hours.setMinValue(0);
        // Splits the stored minutes: 95 shows 1h on this wheel and 35m on the other. Hours run 0
        // to 23, so the largest duration the wheels can show is 23h 59m.
        hours.setValue(mValue / 60);
        hours.setWrapSelectorWheel(false);
        // Keeps the wheel's inner text field from taking focus, so values are chosen by scrolling
        // rather than typed.
        hours.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hours.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return i + "h";
            }
        });

        final NumberPicker minutes = new NumberPicker(getActivity());
        minutes.setMaxValue(59);
        minutes.setMinValue(0);
        minutes.setValue(mValue % 60);
        minutes.setWrapSelectorWheel(false);
        minutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minutes.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                // Minutes always show two digits, so 5 appears as 05m.
                return DateUtils.zeroPad(i) + "m";
            }
        });

        hours.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // Each listener rebuilds the total from both wheels, so mValue stays right
                // whichever wheel moved last: with 2h selected, moving minutes to 15 stores 135.
                mValue = newValue * 60 + minutes.getValue();
            }
        });

        minutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                mValue = hours.getValue() * 60 + newValue;
            }
        });

        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(50, 50);
        LinearLayout.LayoutParams numPicerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(params);

        layout.addView(hours, numPicerParams);
        layout.addView(minutes, numPicerParams);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        builder.setView(layout);

        // Back presses do not close the dialog, so only the two buttons do, and Cancel sends
        // nothing to the callback.
        builder.setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mCallback != null) mCallback.onNumberSelected(getValue());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

}
