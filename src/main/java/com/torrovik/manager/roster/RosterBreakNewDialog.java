/*
 * Collects a new break's time and duration in a validated form and hands the resulting
 * EmployeeBreak to the caller's callback without contacting any service.
 */
package com.torrovik.manager.roster;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.EmployeeBreak;

public class RosterBreakNewDialog extends FormDialog {
    private Callbacks mCallbacks;

    public RosterBreakNewDialog() {
        super();

        setPositiveButtonTitle("Add");
        setShowPositiveButton(true);

        setNegativeButtonTitle("Cancel");
        setShowNegativeButton(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle("New Break");
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        // Invalid input shows the validation errors and leaves the dialog open.
        if (!validate()) {
            showValidationErrorDialog();
            return;
        }

        // Only time and duration are filled in; the break goes to onAdd, and the dialog closes
        // even when no callbacks were given.
        EmployeeBreak employeeBreak = new EmployeeBreak();

        employeeBreak.time = DateUtils.dateToMinuteTime(getField("time").getDateValue());
        employeeBreak.duration = getField("duration").getIntegerValue();

        if (mCallbacks != null) {
            mCallbacks.onAdd(employeeBreak);
        }

        dismiss();
    }

    /**
     * Rebuilds the form from scratch with fixed defaults, a preset time and a duration of 30; the
     * keys "time" and "duration" must match the getField lookups on save.
     */
    public void loadForm() {
        clearAll();

        addHeader("");

        addField(new FormView.Field("time", null, "Time", FormView.Field.TYPE_TIME, DateUtils.dateFromMinuteTime(750)));
        addField(new FormView.Field("duration", null, "Duration", FormView.Field.TYPE_NUMBER, 30.0));
    }

    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

    public interface Callbacks {
        public void onAdd(EmployeeBreak employeeBreak);
    }
}
