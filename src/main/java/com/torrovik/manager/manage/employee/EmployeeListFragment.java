/*
 * Loads the full employee list, splits it into employees and resources, and feeds the grouped
 * table its rows, section titles and section membership. loadItems stores each group in items,
 * keyed by its type constant, and then redraws the list with reloadItemsList. The loading
 * indicator is cleared in both callbacks, and errors are passed to ServiceException.handle.
 */
package com.torrovik.manager.manage.employee;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class EmployeeListFragment extends SettingItemListFragment<Employee> {

    private static final String TAG = "Manager::" + "EmployeeListFragment";

    @Override
    protected void loadItems() {
        setLoading(true);
        model.list(new ServiceTaskResponseHandler<ServiceListResponse<Employee>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<Employee> response) {
                ArrayList<Employee> typeEmployees = new ArrayList<>();
                ArrayList<Employee> typeResources = new ArrayList<>();

                // An item whose type matches neither constant ends up in neither group. The type
                // must be non-null, because equals is called on it.
                for(Employee item : response.items) {
                    if(item.type.equals(Employee.TYPE_EMPLOYEE))
                        typeEmployees.add(item);

                    if(item.type.equals(Employee.TYPE_RESOURCE))
                        typeResources.add(item);
                }

                // Both groups are stored even when empty, so both sections are always keyed.
                items.put(Employee.TYPE_EMPLOYEE, typeEmployees);
                items.put(Employee.TYPE_RESOURCE, typeResources);

                reloadItemsList();
                setLoading(false);
            }

            @Override
            public void onError(Exception error) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    @Override
    protected GroupedTableFragment.GroupedTableAdapter.TableItem getTableItemForItem(Employee item) {
        // The square image value is used when both images and its square entry exist; otherwise
        // the row gets null.
        String image = item.images != null && item.images.square != null ? item.images.square : null;

        // The row shows displayName as its title and bio as its subtitle, and carries the Employee
        // object itself.
        return new GroupedTableFragment.GroupedTableAdapter.TableItem<>(
                GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle,
                item.displayName,
                item.bio,
                image,
                item,
                null
        );
    }

    @Override
    protected String getTitleForSectionObject(Object section) {
        if(section.equals(Employee.TYPE_EMPLOYEE))
            return "Employees";

        if(section.equals(Employee.TYPE_RESOURCE))
            return "Resources";

        // Any section other than the two type constants gets an empty title.
        return "";
    }

    @Override
    protected Boolean itemBelongsToSection(Employee item, Object section) {
        // A null section matches every item.
        if(section == null)
           return true;

        // Membership is decided by equals between the item's type and the section object.
        return item.type.equals(section);
    }
}
