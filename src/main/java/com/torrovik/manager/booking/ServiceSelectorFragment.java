/*
 * Lists services grouped by category in a searchable table and reports a tapped service through
 * onServiceSelected, which subclasses override. loadServices fetches the categorised list from the
 * shared DataManager and caches it. loadTable then rebuilds the table from that cache, and it runs
 * again whenever the search text or the employee filter changes. shouldIncludeService combines the
 * search match with an optional employee check, and it is the hook subclasses extend to narrow the
 * list further.
 */
package com.torrovik.manager.booking;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;

import java.util.ArrayList;

public class ServiceSelectorFragment extends GroupedTableFragment {

    /**
     * Tag passed to ServiceException.handle when loading fails.
     */
    private static final String TAG = "Torrovik::" + "ServiceSelectorFragment";
    
    /**
     * Null until the first successful load; loadTable does nothing before then.
     */
    ArrayList<Service.Categorised> mServices;
    /**
     * When set, only services whose employeeIDs contain this employee's id are listed.
     */
    Employee mEmployee;

    private SearchView mSearchView;
    private String currentSearchQuery = null;
    private ArrayList<Customer>currentSearchResults = null;

    public void setEmployee(Employee employee) {
        mEmployee = employee;
        loadTable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_search, container, false);

        mSearchView = (SearchView)view.findViewById(R.id.search);
        mSearchView.setOnQueryTextListener(queryListener);

        return view;
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            boolean hasChanged;

            // Empty text is stored as null. Example: with the query already null, clearing the
            // field counts as no change and skips the rebuild; typing "cut" after "cu" is a change
            // and rebuilds.
            if (TextUtils.isEmpty(newText)) {
                hasChanged = currentSearchQuery != null;
                currentSearchQuery = null;
            } 
            else {
                hasChanged = (currentSearchQuery == null || !currentSearchQuery.equals(newText));
                currentSearchQuery = newText;
            }
            
            if (hasChanged) loadTable();
            
            // Returning false leaves the SearchView's default handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    public void loadServices() {
        // The loading flag is cleared on both success and error.
        setLoading(true);

        DataManager.getInstance().getServices(new DataManager.DataHandler<ArrayList<Service.Categorised>>() {

            @Override
            public void onSuccess(ArrayList<Service.Categorised> services) {
                setLoading(false);
                mServices = services;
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
        if (mServices == null) return;

        removeAllItems();

        for (Service.Categorised info : mServices) {
            // Services without a category are grouped under an empty header.
            String name = info.category != null ? info.category.name : "";

            ArrayList<Service>services = new ArrayList<Service>();

            for (Service service : info.services) {
                if (shouldIncludeService(service)) {
                    services.add(service);
                }
            }

            // A category with no remaining services is left out together with its header.
            if (services.size() > 0) {
                addItem(new GroupedTableAdapter.SectionItem(name, ""));

                for (final Service service : services) {
                    String servicePic = null;
                    if (service.images != null && service.images.square != null) {
                        servicePic = service.images.square;
                    }

                    addItem(new GroupedTableAdapter.TableItem<Service>(GroupedTableAdapter.TableItem.Style.Subtitle, service.title, "", servicePic, service, new GroupedTableAdapter.TableItemHandler() {
        
                        @SuppressWarnings("unchecked")
                        @Override public void onSelected(GroupedTableAdapter.TableItem item) {

                            onServiceSelected((Service)item.userInfo);
                        }
                    }));
                }
            }
        }

        // The index is rebuilt after all sections are added, so it matches the new rows.
        buildIndex();
        
    }

    public boolean shouldIncludeService(Service service) {
        // A null query matches every service; the employee check below can only narrow the result.
        boolean shouldInclude = (currentSearchQuery == null || service.matchesQuery(currentSearchQuery));

        if (mEmployee != null) {
            shouldInclude = shouldInclude && service.employeeIDs.contains(mEmployee.idEmployee);
        }
        
        return shouldInclude;
    }

    /**
     * Empty hook; subclasses override it to act on the tapped service.
     */
    public void onServiceSelected(Service service) {

    }

    
}
