/*
 * Dialog for creating a break or task. The caller supplies the date, the employee list and
 * optionally an employee, and loadTable builds editable rows from them with a preset time and
 * duration. Save calls Roster.newBreak. On success it dismisses the dialog, posts
 * BreakAddedNotification with the created break and passes that break to the stored callbacks; on
 * errors the dialog stays open behind an error alert.
 */
package com.torrovik.manager.roster;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.EmployeeBreak;
import com.torrovik.manager.service.Roster;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Date;

public class RosterBreakNewTaskDialog extends GroupedTableDialog {
    static private final String TAG = "Torrovik::RosterBreakNewTaskDialog";

    private RosterBreakMoveDialog.Callbacks mCallbacks;

    private EmployeeBreak mEmployeeBreak;
    private Date mDate;
    /**
     * Defaults for the time and duration rows, since no setter exists for them.
     */
    private Integer mStartTime = 720;
    private Integer mDuration = 30;
    /**
     * Null means no preselected employee; loadTable then picks one.
     */
    private Employee mEmployee = null;
    private ArrayList<Employee> mEmployees;

    private GroupedTableAdapter.DateFieldTableItem dateItem;
    private GroupedTableAdapter.TimeFieldTableItem timeItem;
    private GroupedTableAdapter.NumberFieldTableItem durationItem;
    private GroupedTableAdapter.TextFieldTableItem labelItem;
    private GroupedTableAdapter.MultiSelectFieldTableItem employeeItem;

    public RosterBreakNewTaskDialog() {
        super();

        setTitle("Add Break / Task");

        setPositiveButtonTitle("Save");
        setShowPositiveButton(true);

        setNegativeButtonTitle("Cancel");
        setShowNegativeButton(true);
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public void setEmployees(ArrayList<Employee> employees) {
        mEmployees = employees;
    }

    public void setEmployee(Employee employee) {
        mEmployee = employee;
    }

    @Override
    protected void loadTable() {
        super.loadTable();

        GroupedTableAdapter adapter = getAdapter();
        // Cleared first so a reload replaces the rows.
        adapter.removeAllItems();

        ArrayList<GroupedTableAdapter.MultiSelectFieldTableItem.Item> employeeItems = new ArrayList<GroupedTableAdapter.MultiSelectFieldTableItem.Item>();

        // When no employee was preset, the first TYPE_EMPLOYEE entry in list order becomes the
        // selection, and mEmployee keeps it for later reloads; with no such entry the selector
        // starts empty. Resource entries are listed after employees but are not preselected.
        for (Employee employee : mEmployees) {
            Log.d("RosterBreakMoveDialog", "employee info: " + employee.toString());
            if (employee.type.equals(Employee.TYPE_EMPLOYEE)) {
                employeeItems.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(employee.displayName, employee));

                if (mEmployee == null) {
                    mEmployee = employee;
                }
            }
        }

        for (Employee employee : mEmployees) {
            if (employee.type.equals(Employee.TYPE_RESOURCE)) {
                employeeItems.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(employee.displayName, employee));
            }
        }

        employeeItem = adapter.addItem(new GroupedTableAdapter.MultiSelectFieldTableItem("Employee", "employee", mEmployee, employeeItems, new GroupedTableAdapter.FieldTableItem.FieldItemHandler() {
        }));

        // mDate is passed through unchanged as the row's starting date.
        dateItem = adapter.addItem(new GroupedTableAdapter.DateFieldTableItem("Date", "date", mDate, new GroupedTableAdapter.FieldTableItem.FieldItemHandler<Date>() {
        }));

        timeItem = adapter.addItem(new GroupedTableAdapter.TimeFieldTableItem("Time", "time", DateUtils.dateFromMinuteTime(mStartTime), new GroupedTableAdapter.FieldTableItem.FieldItemHandler<Date>() {
        }));

        // Duration is edited as a double and cut to an int on save, so 30.0 is sent as 30 and 12.8
        // as 12.
        durationItem = adapter.addItem(new GroupedTableAdapter.NumberFieldTableItem("Duration", "duration", mDuration.doubleValue(), new GroupedTableAdapter.FieldTableItem.FieldItemHandler<Double>() {
        }));
        // The label starts empty, unlike the move dialog, which starts from the existing break's
        // label.
        labelItem = adapter.addItem(new GroupedTableAdapter.TextFieldTableItem("Label", "label", "", new GroupedTableAdapter.FieldTableItem.FieldItemHandler<String>() {
        }));

        adapter.addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Adding Break", false);
        // Values are read from the rows at press time, so edits made after loadTable are what get
        // saved.
        new Roster().newBreak(dateItem.getValue(), (Employee) employeeItem.getValue(), DateUtils.dateToMinuteTime(timeItem.getValue()), durationItem.getDoubleValue().intValue(), labelItem.getValue(), new ServiceTaskResponseHandler<ServiceGetResponse<EmployeeBreak>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<EmployeeBreak> response) {
                progressDialog.dismiss();

                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                } else {
                    dismiss();
                    // The created break from the response goes first to the notification and then
                    // to the callbacks.
                    NotificationCenter.getInstance().postNotification("BreakAddedNotification", response.item);

                    if (mCallbacks != null) {
                        mCallbacks.onAdd(response.item);
                    }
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
     * Takes RosterBreakMoveDialog.Callbacks, the type of mCallbacks, which is invoked with the
     * created break after a successful save.
     */
    public void show(FragmentManager manager, String tag, RosterBreakMoveDialog.Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

    public interface Callbacks {
        public void onAdd(EmployeeBreak employeeBreak);
    }
}
