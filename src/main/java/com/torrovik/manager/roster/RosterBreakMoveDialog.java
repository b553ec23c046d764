/*
 * Dialog for editing an existing break. The caller fills in the break, the source and target
 * dates, the employee list and the defaults through the setters before showing it. loadTable turns
 * these into editable rows plus a delete button, and the Move button sends the edited values to
 * the Roster service. Either service call shows a progress dialog and, when the response has
 * errors, keeps the dialog open behind an error alert. On success it dismisses the dialog and
 * posts a notification that other screens can observe.
 */
package com.torrovik.manager.roster;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.EmployeeBreak;
import com.torrovik.manager.service.Roster;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Date;

public class RosterBreakMoveDialog extends GroupedTableDialog {
    static private final String TAG = "Torrovik::RosterBreakMoveDialog";

    private Callbacks mCallbacks;

    /**
     * mFromDate is the day the break currently sits on and identifies it to moveBreak and
     * deleteBreak; mToDate only seeds the date row.
     */
    private EmployeeBreak mEmployeeBreak;
    private Integer mToDate;
    private Integer mFromDate;
    private Integer mStartTime;
    private Integer mDuration;
    private Employee mEmployee;
    private ArrayList<Employee> mEmployees;

    private GroupedTableAdapter.DateFieldTableItem dateItem;
    private GroupedTableAdapter.TimeFieldTableItem timeItem;
    private GroupedTableAdapter.NumberFieldTableItem durationItem;
    private GroupedTableAdapter.TextFieldTableItem labelItem;
    private GroupedTableAdapter.MultiSelectFieldTableItem employeeItem;

    public RosterBreakMoveDialog() {
        super();

        setTitle("Move Break");

        setPositiveButtonTitle("Move");
        setShowPositiveButton(true);

        setNegativeButtonTitle("Cancel");
        setShowNegativeButton(true);
    }

    /**
     * Seeds the start time and duration from the break, so a later setStartTime or setDuration
     * call overrides them, while calling this after those setters undoes them.
     */
    public void setEmployeeBreak(EmployeeBreak employeeBreak) {
        mEmployeeBreak = employeeBreak;
        mStartTime = employeeBreak.time;
        mDuration = employeeBreak.duration;
    }

    public void setToDate(Integer date) {
        mToDate = date;
    }

    public void setFromDate(Integer date) {
        mFromDate = date;
    }

    public void setStartTime(Integer startTime) {
        mStartTime = startTime;
    }

    public void setDuration(Integer duration) {
        mDuration = duration;
    }

    public void setEmployee(Employee employee) {
        mEmployee = employee;
    }

    public void setEmployees(ArrayList<Employee> employees) {
        mEmployees = employees;
    }

    /**
     * The setters must have run first: mEmployees, mDuration and mEmployeeBreak are dereferenced
     * without null checks, and each employee needs a non-null type.
     */
    @Override
    protected void loadTable() {
        super.loadTable();

        GroupedTableAdapter adapter = getAdapter();
        // The adapter is cleared first so a reload rebuilds the rows instead of appending a second
        // set.
        adapter.removeAllItems();

        ArrayList<GroupedTableAdapter.MultiSelectFieldTableItem.Item> employeeItems = new ArrayList<GroupedTableAdapter.MultiSelectFieldTableItem.Item>();

        // Two passes list all TYPE_EMPLOYEE entries before all TYPE_RESOURCE entries, each in list
        // order; an employee of any other type is not offered.
        for (Employee employee : mEmployees) {
            Log.d("RosterBreakMoveDialog", "employee info: " + employee.toString());
            if (employee.type.equals(Employee.TYPE_EMPLOYEE)) {
                employeeItems.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(employee.displayName, employee));
            }
        }

        for (Employee employee : mEmployees) {
            if (employee.type.equals(Employee.TYPE_RESOURCE)) {
                employeeItems.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(employee.displayName, employee));
            }
        }

        // The handlers are empty subclasses, so the rows keep the default field behaviour and
        // their values are only read back when Move is pressed.
        employeeItem = adapter.addItem(new GroupedTableAdapter.MultiSelectFieldTableItem("Employee", "employee", mEmployee, employeeItems, new GroupedTableAdapter.FieldTableItem.FieldItemHandler() {
        }));

        dateItem = adapter.addItem(new GroupedTableAdapter.DateFieldTableItem("Date", "date", DateUtils.dateFromYMD(mToDate), new GroupedTableAdapter.FieldTableItem.FieldItemHandler<Date>() {
        }));

        timeItem = adapter.addItem(new GroupedTableAdapter.TimeFieldTableItem("Time", "time", DateUtils.dateFromMinuteTime(mStartTime), new GroupedTableAdapter.FieldTableItem.FieldItemHandler<Date>() {
        }));

        // Duration is edited as a double and truncated by intValue on save, so 45.9 is sent as 45.
        durationItem = adapter.addItem(new GroupedTableAdapter.NumberFieldTableItem("Duration", "duration", mDuration.doubleValue(), new GroupedTableAdapter.FieldTableItem.FieldItemHandler<Double>() {
        }));
        labelItem = adapter.addItem(new GroupedTableAdapter.TextFieldTableItem("Label", "label", mEmployeeBreak.label, new GroupedTableAdapter.FieldTableItem.FieldItemHandler<String>() {
        }));

        // An untitled section sets the delete button apart from the edit fields.
        adapter.addItem(new GroupedTableAdapter.SectionItem(""));

        adapter.addItem(new GroupedTableAdapter.ButtonItem("Delete Break", GraphicsUtils.getColor(R.color.bootstrapDanger), new GroupedTableAdapter.FieldTableItem.FieldItemHandler<String>() {
            public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                super.onSelected(tableItem);

                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Deleting Break", false);
                // Deleting uses mFromDate, the day the break is stored on, not the date chosen in
                // the row.
                new Roster().deleteBreak(mEmployeeBreak, DateUtils.dateFromYMD(mFromDate), new ServiceTaskResponseHandler<ServiceResponse>() {
                    @Override
                    public void onTaskCompleted(ServiceResponse response) {
                        progressDialog.dismiss();

                        // On errors the dialog stays open so the user can retry or cancel; only
                        // success dismisses it.
                        if (response.hasErrors()) {
                            response.getErrorAlertDialog(getActivity()).show();
                        } else {
                            dismiss();
                            NotificationCenter.getInstance().postNotification("BreakDeletedNotification", null);
                        }
                    }

                    @Override

                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        ServiceException.handle(TAG, getActivity(), e);
                    }
                });
            }
        }));

        adapter.addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        Log.d("RosterBreakMoveDialog", "break info: " + mEmployeeBreak.jsonObject().toString());
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Moving Break", false);
        // Reads each row's current value: the new date, the selected employee, the start time
        // converted by dateToMinuteTime and the truncated duration, together with mFromDate to
        // locate the break.
        new Roster().moveBreak(mEmployeeBreak, DateUtils.dateFromYMD(mFromDate), dateItem.getValue(), (Employee) employeeItem.getValue(), DateUtils.dateToMinuteTime(timeItem.getValue()), durationItem.getDoubleValue().intValue(), labelItem.getValue(), new ServiceTaskResponseHandler<ServiceResponse>() {
            @Override
            public void onTaskCompleted(ServiceResponse response) {
                progressDialog.dismiss();

                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                } else {
                    dismiss();
                    NotificationCenter.getInstance().postNotification("BreakMovedNotification", null);
                }
            }

            @Override

            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    /**
     * Keeps the callbacks on the instance, then shows the dialog under the given tag.
     */
    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

    public interface Callbacks {
        public void onAdd(EmployeeBreak employeeBreak);
    }
}
