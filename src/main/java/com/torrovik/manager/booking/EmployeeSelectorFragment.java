/*
 * Lists employees in a grouped table for the user to pick one, optionally with an Any entry first
 * and filtered to those offering a given service. loadEmployees fetches the list asynchronously,
 * stores it, and calls loadTable, which rebuilds every row from that stored list. setService and
 * setShowAny also call loadTable, so their changes show at once. Picking a row calls
 * onEmployeeSelected, which does nothing here; subclasses receive the choice by overriding it.
 */
package com.torrovik.manager.booking;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;

import java.util.ArrayList;

public class EmployeeSelectorFragment extends GroupedTableFragment {
    private static final String TAG = "Torrovik::" + "EmployeeSelectorFragment";

    Service mService;
    ArrayList<Employee> mEmployees;
    /**
     * Shows the Any entry until setShowAny changes this.
     */
    Boolean mShowAny = true;


    /*
     * Setters
     */

    public void setService(Service service) {
        mService = service;
        loadTable();
    }

    public void setShowAny(Boolean showAny) {
        mShowAny = showAny;
        loadTable();
    }

    /*
     * Loading
     */

    public void loadEmployees() {
        setLoading(true);
        DataManager.getInstance().getEmployees(new DataManager.DataHandler<ArrayList<Employee>>() {
            @Override
            public void onSuccess(ArrayList<Employee> employees) {
                setLoading(false);
                mEmployees = employees;
                loadTable();
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    public void loadTable() {
        // Clears the rows first so repeated calls don't stack them; while mEmployees is still
        // null, as before loadEmployees succeeds, the table stays empty.
        removeAllItems();

        if (mEmployees != null) {
            addSectionHeaderItem("");

            // If any can be selected, add the any option
            if (mShowAny) {
                addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Subtitle, "Any", "", null, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                        // Any reports null instead of an employee.
                        onEmployeeSelected(null);
                    }
                }));

                // A second section header keeps Any apart from the employee rows.
                addSectionHeaderItem("");
            }

            // Add a new item for each employee
            for (Employee employee: mEmployees) {
                // If a service has been given and this employee doesn't have the service enabled, skip
                if (mService != null && mService.employeeIDs.contains(employee.idEmployee) == false) {
                    // With a service set, only employees whose idEmployee is in its employeeIDs
                    // are listed; with no service, every employee is.
                    continue;
                }

                // Get the employees image
                String imageURL = null;
                if (employee.images != null && employee.images.square != null) {
                    imageURL = employee.images.square;
                }

                addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Subtitle, employee.displayName, employee.bio, imageURL, employee, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem tableItem) {
                        // The employee was stored as the row's userInfo and is read back and cast
                        // here on selection.
                        onEmployeeSelected((Employee)tableItem.userInfo);
                    }
                }));
            }
        }
    }

    /*
     * Events
     */

    public void onEmployeeSelected(Employee employee) {}
}
