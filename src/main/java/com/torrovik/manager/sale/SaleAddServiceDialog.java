/*
 * Lists the order helper's services, either grouped by category or filtered by the search text,
 * and reports the service the user picks, optionally together with an employee, to a
 * caller-supplied callback. Typing in the search box stores the query and calls reloadServices,
 * which rebuilds the adapter. Every row uses newServiceHandler. When the order helper has
 * employees, that handler opens a second list limited to the employees assigned to the service,
 * with "None" first, and reports the choice; otherwise it reports the service with no employee
 * straight away.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SearchView;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Service;

import java.util.ArrayList;

public class SaleAddServiceDialog extends SaleDialog {

    private final static String TAG = "Torrovik::" + "SaleAddServiceDialog";

    public interface Callbacks {
        void onSelectedService(Service selectedService, Employee employee);
    }

    private Callbacks mCallbacks;

    /**
     * Null means browse by category; any non-empty text switches reloadServices to flat search
     * results.
     */
    private String currentSearchQuery = null;
    private ArrayList<Customer> currentSearchResults = null;
    private GroupedTableFragment.GroupedTableAdapter mAdapter;

    /**
     * An empty query is stored as null, so clearing the search restores the categorised list.
     * Returning false leaves the SearchView's default handling in place.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            if (TextUtils.isEmpty(query)) {
                currentSearchQuery = null;
            } else {
                currentSearchQuery = query;
            }
            reloadServices();
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle b) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.dialog_sale_add_service, null);

        GroupedTableListView tableView = (GroupedTableListView) dialogView.findViewById(R.id.list_services);
        mAdapter = tableView.getTableAdapter();

        // The first fill always shows categories, since no query has been set yet.
        reloadServices();

        SearchView search = (SearchView) dialogView.findViewById(R.id.search_services);
        search.setOnQueryTextListener(queryListener);

        builder.setTitle("Add Service");
        builder.setView(dialogView);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    public void show(FragmentManager fm, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fm, tag);
    }

    /**
     * Clears and refills the adapter from mOrderHelper.services. It shows a section header and
     * rows for each group when there is no query, and only the matching services, without headers,
     * when there is one. The square image is passed when present, or null otherwise.
     */
    protected void reloadServices() {

        if (currentSearchQuery == null) {
            if (mOrderHelper != null) {
                mAdapter.removeAllItems();

                for (Service.Categorised serviceCategorised : mOrderHelper.services) {
                    // A group with no category still gets a header, with an empty title.
                    mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem(serviceCategorised.category != null ? serviceCategorised.category.name : ""));

                    if (serviceCategorised.services != null) {
                        for(final Service service : serviceCategorised.services) {

                            String imageURI = null;
                            if (service.images != null) {
                                if (service.images.square != null) {
                                    imageURI = service.images.square;
                                }
                            }

                            mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                                    service.title, service.priceLabel, imageURI, service, newServiceHandler(service)));
                        }
                    }

                }
            }
        } else {
            // The adapter is cleared before the null check, so a search with no order helper shows
            // an empty list.
            mAdapter.removeAllItems();
            if (mOrderHelper == null) {
                return;
            }

            // Filter the services by the user's search query
            for (Service.Categorised serviceCategorised : mOrderHelper.services) {
                // Groups with no service list are skipped.
                if (serviceCategorised.services == null) {
                    continue;
                }
                for (final Service service : serviceCategorised.services) {
                    if (service.matchesQuery(currentSearchQuery)) {
                        //we have a match
                        String imageURI = null;
                        if (service.images != null) {
                            if (service.images.square != null) {
                                imageURI = service.images.square;
                            }
                        }

                        mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1,
                                service.title, service.priceLabel, imageURI, service, newServiceHandler(service)));
                    }
                }
            }
        }
    }

    // Shared by the category list and the search results, so a searched service can be picked too.
    private GroupedTableFragment.GroupedTableAdapter.TableItemHandler newServiceHandler(final Service service) {
        return new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {

                // The employee picker appears only when the order helper has at least one
                // employee; it shows even if no employee is assigned to this service, leaving just
                // "None".
                if ((mOrderHelper.employees != null) && mOrderHelper.employees.size() > 0) {
                    ArrayList<Employee> employeesForService = new ArrayList<>();
                    // Employee.NONE is always at index 0, so the first choice in the picker
                    // reports a null employee.
                    employeesForService.add(Employee.NONE);
                    for (Employee employee : mOrderHelper.employees) {
                        // Only entries whose type is TYPE_EMPLOYEE and whose id is in the
                        // service's employeeIDs are offered. Example: employees A (assigned) and B
                        // (not assigned) give the list [NONE, A].
                        if (employee.type.equals(Employee.TYPE_EMPLOYEE)) {
                            // Skip employee if he or she is not in list of service's employees
                            if (!service.employeeIDs.contains(employee.idEmployee)) continue;
                            employeesForService.add(employee);
                        }
                    }
                    // The names array matches the list position for position, e.g. ["None", A's
                    // displayName], so the tapped index can be mapped back to an employee.
                    String[] arr = new String[employeesForService.size()];
                    for (Employee e : employeesForService) {
                        int idx = employeesForService.indexOf(e);
                        arr[idx] = e.equals(Employee.NONE) ? "None" : e.displayName;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Employee")
                            .setItems(arr, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Employee selectedEmployee = null;

                                    // An index outside the list leaves the employee null, the same
                                    // result as choosing "None".
                                    if (which < employeesForService.size()) {
                                        Employee employee = employeesForService.get(which);

                                        if (!employee.equals(Employee.NONE)) {
                                            selectedEmployee = employee;
                                        }
                                    }

                                    if (mCallbacks != null) {
                                        mCallbacks.onSelectedService(service, selectedEmployee);
                                    }
                                }
                            });

                    AlertDialog dialog = builder.create();
                    // The picker opens on top of this dialog, and the service is reported only
                    // when a name in it is tapped.
                    dialog.show();
                } else {
                    // With no employees loaded, the service is reported at once with no employee.
                    if (mCallbacks != null) {
                        mCallbacks.onSelectedService(service, null);
                    }
                }
            }
        };
    }
}
