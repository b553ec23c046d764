/*
 * Shows a searchable list of bookable services, grouped by category and optionally preceded by the
 * customer's recent reservations, and lets the user pick several services, each with an employee,
 * durations, a quantity and resource slots. loadServices fetches a Booking.ServicesEmployees
 * payload. loadTable then filters it by service mode, search text and filter employee into
 * mFilteredServices and builds a new ServicesAdapter over that list. Per-service choices live in
 * MultiServiceSelection objects cached by service ID in mServiceSelections; selectionForService
 * creates them lazily, and they are kept across searches and reloads. Row taps and picker dialogs
 * in the adapter call back into the fragment, which changes those selections, renumbers the
 * selected ones 1..n, recomputes which services are disabled and refreshes the list. Most
 * selection and lookup methods read mServicesEmployees, so they expect loadServices to have
 * completed first.
 */
package com.torrovik.manager.booking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrovik.manager.DurationPickerDialog;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.NumberPickerDialog;
import com.torrovik.manager.R;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationService;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceCategory;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class MultipleEmployeeServiceSelectorFragment extends Fragment {
    /**
     * Log tag, also passed to ServiceException.handle when the service request fails.
     */
    private static final String TAG = "Torrovik::" + MultipleEmployeeServiceSelectorFragment.class.getSimpleName();

    /**
     * Service modes read by shouldIncludeService: SINGLE keeps only single-customer services,
     * GROUP keeps only group services, and any other value, including ALL, keeps every service.
     */
    public static final int SERVICE_MODE_ALL = 0;
    public static final int SERVICE_MODE_SINGLE = 1;
    public static final int SERVICE_MODE_GROUP = 2;

    // ----------------------------------------------------------------------------------------------------------------
    private Customer mCustomer;
    /**
     * Preferred employee for newly created selections; selectionForService uses it only when the
     * service's employeeIDs contain this employee's ID.
     */
    private Employee mDefaultEmployee;
    /**
     * When set, shouldIncludeService hides services this employee does not offer, and the employee
     * picker lists only this employee; it is read live, so a change shows on the next loadTable.
     */
    private Employee mFilterEmployee;

    /**
     * Loaded payload (categorised services, employees, recents); null until the first successful
     * loadServices callback, and replaced wholesale on each reload.
     */
    private Booking.ServicesEmployees mServicesEmployees;
    /**
     * Filtered copy of the loaded categories that the adapter indexes into; filterServices clears
     * and refills this same list instance, and loadTable hands it to each new adapter.
     */
    private ArrayList<Service.Categorised> mFilteredServices = new ArrayList<>();
    /**
     * Kept so fillWithReservation can map a service to its row position; a new instance replaces
     * it on every loadTable.
     */
    private ServicesAdapter mAdapter;

    private ProgressBar mProgressBar;
    private SearchView mSearchView;
    private RecyclerView mRecyclerView;

    /**
     * Copied into each MultiServiceSelection at creation; the employee picker also reads it live
     * through getAllowAnyEmployee to decide whether to offer "Any".
     */
    private Boolean mAllowAnyEmployee = true;
    /**
     * Decides whether loadServices sends mCustomer with the request or sends null instead.
     */
    private Boolean mShowRecentReservations = true;
    /**
     * Copied into each MultiServiceSelection when it is first created; the resource picker also
     * reads it live and drops the as-per-service entry when it is 2.
     */
    private Integer mRequestType = 0;

    private int mServiceMode = SERVICE_MODE_ALL;

    /**
     * Held so fillWithReservation can call the top-snapping smoothScrollToPosition directly.
     */
    private SnappingLinearLayoutManager mLayoutManager;

    /**
     * When non-null, onRefresh leaves stopping the pull-to-refresh spinner to this listener
     * instead of stopping it at once.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Selections keyed by idService; selectionForService fills it lazily, and the map outlives
     * searches and reloads, so choices persist while rows are hidden by a filter. Only
     * clearServiceSelections empties it, by swapping in a new map.
     */
    private HashMap<Integer, MultiServiceSelection> mServiceSelections = new HashMap<>();

    /**
     * Null means no search is active. Non-null both filters services by text and makes
     * getRecentOffset return 0, which removes the recent reservations section from the list.
     */
    private String currentSearchQuery = null;
    private ArrayList<Customer> currentSearchResults = null;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * configuration is applied through the setters instead.
     */
    public MultipleEmployeeServiceSelectorFragment() {
    }

    // ----------------------------------------------------------------------------------------------------------------
    public void setCustomer(Customer customer) {
        // Only used by loadServices, and only while mShowRecentReservations is true.
        mCustomer = customer;
    }
    public void setDefaultEmployee(Employee defaultEmployee) {
        // Consulted only when a selection is first created, so set it before the list is loaded.
        mDefaultEmployee = defaultEmployee;
    }
    public void setFilterEmployee(Employee filterEmployee) {
        // Takes effect on the next filterServices or picker opening; this setter does not refresh
        // the list itself.
        mFilterEmployee = filterEmployee;
    }
    public void setAllowAnyEmployee(Boolean allowAnyEmployee) {
        // Copied into selections only when they are created; existing selections keep their old
        // allowAnyEmployee value.
        mAllowAnyEmployee = allowAnyEmployee;
    }
    public void setShowRecentReservations(Boolean showRecentReservations) {
        // Read at the next loadServices call; the list is not reloaded here.
        mShowRecentReservations = showRecentReservations;
    }
    public void setRequestType(Integer requestType) {
        // Stored on each selection at creation, so changing it later affects only services not yet
        // touched by selectionForService.
        mRequestType = requestType;
    }

    public Boolean getAllowAnyEmployee() {
        return mAllowAnyEmployee;
    }
    public Booking.ServicesEmployees getServicesEmployees() {
        return mServicesEmployees;
    }
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /* SERVICE MODE */
    public void setServiceMode(int serviceMode) {
        // Applied by the next filterServices run, which happens in loadTable; nothing is redrawn
        // here.
        mServiceMode = serviceMode;
    }
    public int getServiceMode() {
        return mServiceMode;
    }

    // ----------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_multi_service_employee_selector, container, false);

        /* HOOK UP VIEWS */
        mSearchView = (SearchView) rootView.findViewById(R.id.search);
        // queryListener is a field initialised when the fragment is constructed, so it is already
        // set by the time the view is created.
        mSearchView.setOnQueryTextListener(queryListener);
        // The progress bar uses the id empty; setLoading shows it in place of the list while a
        // request is running.
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.empty);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);

        // The snapping manager makes smooth scrolls put the target row at the top of the list,
        // which fillWithReservation relies on.
        mLayoutManager = new SnappingLinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        // The refresh layout is optional in the layout, so this and endRefresh both guard against
        // its absence.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Qualified with the fragment so it calls the fragment's onRefresh; an
                    // unqualified call here would invoke this listener's own method and recurse.
                    MultipleEmployeeServiceSelectorFragment.this.onRefresh();
                }
            });
            // The two greens alternate in the spinner's colour cycle.
            mSwipeRefreshLayout.setColorSchemeResources(R.color.TorrovikGreen, R.color.TorrovikGreenDark, R.color.TorrovikGreen, R.color.TorrovikGreenDark);
        }

        rootView.setBackgroundColor(GraphicsUtils.getColor(R.color.tableBackground));

        return rootView;
    }

    public void onRefresh() {
        // Starts the reload, which shows the central progress bar. Without an external listener
        // the pull spinner is stopped at once, and setLoading(false) stops it again when the
        // request ends.
        loadServices();

        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh();
        } else {
            endRefresh();
        }
    }

    public void endRefresh() {
        // The pull-to-refresh layout may be missing from the view, so it is checked before use.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    public void setLoading(Boolean isLoading) {
        // The service callback can arrive after the view is gone; without this check the calls
        // below would act on views from a destroyed layout.
        if (getView() == null) return;

        if (isLoading) {
            // While loading, the list is hidden so stale rows cannot be tapped.
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            // A finished load also stops any pull-to-refresh spinner that started it.
            endRefresh();

            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        // No extra start-up work; loading is driven by callers through loadServices or onRefresh.
        super.onStart();
    }

    /* FILTER SERVICES */
    public void filterServices() {
        // Rebuilds mFilteredServices from the full loaded list, keeping category order and
        // dropping any category left with no services, so the adapter never shows an empty header.
        // Example: a category of three services with only one passing shouldIncludeService becomes
        // a one-service category. It reads mServicesEmployees without a null check; loadTable
        // guards that before calling.
        mFilteredServices.clear();
        Iterator it = mServicesEmployees.services.iterator();
        while (it.hasNext()) {
            Service.Categorised category = (Service.Categorised) it.next();
            ArrayList<Service> filteredServices = new ArrayList<>();
            Iterator it2 = category.services.iterator();
            while(it2.hasNext()) {
                Service service = (Service) it2.next();
                if (!shouldIncludeService(service)) continue;
                filteredServices.add(service);
            }
            if (filteredServices.size() > 0) {
                // A new Categorised object is built, so the categories in mServicesEmployees keep
                // their full service lists; selectedServices and disableServices walk those
                // unfiltered lists.
                Service.Categorised categorised = new Service.Categorised();
                categorised.category = category.category;
                categorised.services = new ArrayList<>();
                categorised.services.addAll(filteredServices);
                mFilteredServices.add(categorised);
            }
        }
    }
    /**
     * Applies three checks in turn, each only while the service is still included: the mode's
     * customer type, the search text, then the filter employee. Example: in GROUP mode with query
     * "cut", a group service whose matchesQuery("cut") is false is dropped before the employee
     * check runs.
     */
    public boolean shouldIncludeService(Service service) {
        boolean includeService = false;
        if (mServiceMode == SERVICE_MODE_SINGLE) {
            includeService = (service.customerType == Service.CUSTOMER_TYPE_SINGLE);
        } else if (mServiceMode == SERVICE_MODE_GROUP) {
            includeService = (service.customerType == Service.CUSTOMER_TYPE_GROUP);
        } else {
            includeService = true;
        }

        // check search
        if (includeService && currentSearchQuery != null) {
            // Matching itself is done by Service.matchesQuery on the raw query text.
            includeService = includeService && service.matchesQuery(currentSearchQuery);
        }

        // check employee
        if (includeService && mFilterEmployee != null) {
            // The service is kept only if the filter employee's ID appears in its employeeIDs
            // list.
            includeService = service.employeeIDs.contains(mFilterEmployee.idEmployee);
        }
        
        return includeService;
    }

    /* GET SERVICES */
    public void loadServices() {
        // Shows the progress bar, requests services and employees, and on success stores the
        // payload, runs the didLoadServices hook and rebuilds the table. On error it hides the
        // progress bar and hands the exception to ServiceException.handle; the previous payload
        // and selections stay as they were.
        setLoading(true);
        Booking books = new Booking();
        // The customer goes with the request only when recent reservations are wanted; otherwise
        // null is sent.
        books.servicesEmployees(mShowRecentReservations ? mCustomer : null, new ServiceTaskResponseHandler<ServiceGetResponse<Booking.ServicesEmployees>>() {

            @Override
            public void onTaskCompleted(ServiceGetResponse<Booking.ServicesEmployees> response) {
                setLoading(false);
                // Existing selections are kept and still reference the Service objects from the
                // previous payload; selectionForService only looks up fresh data for IDs not yet
                // in the map.
                mServicesEmployees = response.item;
                // Runs before loadTable, so an override sees the new payload before the adapter is
                // rebuilt; it is empty in this class.
                didLoadServices();
                loadTable();
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), e);

            }
        });

        return;
    }

    /* SELECTIONS */
    public static class MultiServiceSelection {
        /**
         * Full Service from the loaded payload, looked up by ID in selectionForService; null if
         * that ID is not in the payload.
         */
        public Service service;
        public ReservationService reservationService;
        public Employee employee;
        /**
         * Copied from the fragment's mRequestType at creation. A value of 0 hides the duration
         * fields for selected customerType 1 services; 2 changes how resource slots get their
         * defaults.
         */
        public Integer requestType = 0;
        public Double price = 0.0;
        /**
         * Duration, processing and finishing are null when no employee is chosen ("Any"); the rows
         * then show them blank.
         */
        public Integer duration = 0;
        public Integer processing = 0;
        public Integer finishing = 0;
        /**
         * Set to 1 on creation; fillWithReservation raises it by counting repeated services.
         */
        public Integer quantity = 0;
        public Boolean selected = false;
        public Boolean disabled = false;
        public Boolean showingAdvanced = false;
        /**
         * -1 until the service is first selected; reorderServiceSelections renumbers selected
         * entries 1..n, while unselected entries keep whatever value they last had.
         */
        public Integer order = 0;
        public Boolean allowAnyEmployee = false;
        /**
         * Maps each idServiceResource to one chosen Employee per slot; the list length is the slot
         * count worked out in selectionForService and relied on by onBindViewHolder.
         */
        public HashMap<Integer, ArrayList<Employee>> resourceSelections;
    }
    /**
     * Returns the selected service with the lowest order, or null when nothing is selected.
     */
    public MultiServiceSelection firstServiceSelection() {
        ArrayList<MultiServiceSelection> selections = selectedServices();
        if (selections.size() > 0) {
            return selections.get(0);
        }
        return null;
    }
    /**
     * Toggles a selection and gives it an order past every existing one, then compacts the
     * numbering, recomputes disabled rows and redraws. The adapter is refreshed only if one is
     * set.
     */
    protected void setServiceSelection(MultiServiceSelection selection, Boolean selected) {
        selection.selected = selected;
        // getMaxSelectionOrder already returns max+1, so this gives max+2; the gap does not matter
        // because reorderServiceSelections compacts it. Example: selected orders 1 and 2 give 4
        // here, then 1, 2, 3 after reordering.
        selection.order = getMaxSelectionOrder() + 1;
        reorderServiceSelections();
        // Must follow the flag change, because whether other services are disabled depends on what
        // is now selected.
        disableServices();
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Returns the cached selection for the service's ID, creating and caching one with defaults on
     * first access. The argument may be any Service with the right ID, such as one taken from a
     * reservation; the stored selection always points at the full service from the loaded payload.
     */
    public MultiServiceSelection selectionForService(Service service) {
        if (mServiceSelections.get(service.idService) == null) {
            Service fullService = getServiceForID(service.idService);
            MultiServiceSelection selection = new MultiServiceSelection();
            selection.requestType = mRequestType;
            selection.selected = false;
            selection.disabled = false;
            selection.service = fullService;
            if (fullService != null) {
                // Employee default: the default employee if this service offers them, else the
                // service's only employee, else none, which means "Any".
                if (mDefaultEmployee != null && fullService.employeeIDs != null && fullService.employeeIDs.contains(mDefaultEmployee.idEmployee)) {
                    selection.employee = getEmployeeForID(mDefaultEmployee.idEmployee);
                } else if (fullService.employeeIDs != null && fullService.employeeIDs.size() == 1) {
                    selection.employee = getEmployeeForID(fullService.employeeIDs.get(0));
                }
            }
            if (selection.employee != null) {
                // The employee is only set when fullService is non-null, so selection.service is
                // safe to use here.
                selection.duration = selection.service.durationForEmployee(selection.employee);
                selection.processing = selection.service.processingForEmployee(selection.employee);
                selection.finishing = selection.service.finishingForEmployee(selection.employee);
            } else {
                selection.duration = null;
                selection.processing = null;
                selection.finishing = null;
            }
            selection.quantity = 1;
            // -1 marks a selection that has never been ordered; it stays below every real order.
            selection.order = -1;

            selection.allowAnyEmployee = mAllowAnyEmployee;

            if (fullService != null) {
                // When "Any" is not allowed and no employee was picked above, the first listed
                // employee is used.
                if (mAllowAnyEmployee == false && selection.employee == null && fullService.employeeIDs != null && fullService.employeeIDs.size() > 0) {
                    selection.employee = getEmployeeForID(fullService.employeeIDs.get(0));
                }

                // resources
                selection.resourceSelections = new HashMap<>();
                // Customer-type 1 services on request type 0 take their customer-assigned
                // resources; every other case takes reservation-assigned resources.
                // onBindViewHolder makes the same choice when drawing the slots.
                Boolean showOnAccept = fullService.customerType == 1 && selection.requestType == 0;
                Integer assignment = showOnAccept ? Service.ServiceResource.ASSIGNMENT_CUSTOMER : Service.ServiceResource.ASSIGNMENT_RESERVATION;
                ArrayList<Service.ServiceResource> serviceResources = fullService.resourcesForAssignment(assignment);
                for (Service.ServiceResource serviceResource : serviceResources) {
                    selection.resourceSelections.put(serviceResource.idServiceResource, new ArrayList<Employee>());
                    ArrayList<Integer> resourceIDs = serviceResource.resourceIDs;
                    // A resource-type requirement gets one slot per required quantity; any other
                    // type gets a single slot.
                    Integer selectionQty = serviceResource.type.equals(Service.ServiceResource.TYPE_RESOURCE_TYPE) ? serviceResource.quantity : 1;
                    for (int q = 0; q < selectionQty; q++) {
                        Employee defaultResource = serviceResource.defaultSelectionResource();
                        if (selection.requestType.equals(2)) {
                            // On request type 2, slot q is filled with the q-th listed resource,
                            // or RESOURCE_NONE once the list runs out. Example: quantity 3 with
                            // two listed resource IDs gives the two matching employees, then
                            // RESOURCE_NONE.
                            defaultResource = resourceIDs.size() > q ? mServicesEmployees.employeeForID(resourceIDs.get(q)) : Employee.RESOURCE_NONE;
                        }
                        selection.resourceSelections.get(serviceResource.idServiceResource).add(defaultResource);
                    }
                }
            }

            // Cached under the argument's ID, so later calls with any Service of that ID return
            // this same object.
            mServiceSelections.put(service.idService, selection);
        }
        return mServiceSelections.get(service.idService);
    }
    /**
     * Linear search of the loaded employees by ID using equals, so boxed Integers compare by
     * value. Returns null when the ID is unknown or the employee list is null; mServicesEmployees
     * itself must already be loaded.
     */
    public Employee getEmployeeForID(Integer idEmployee) {
        if (mServicesEmployees.employees != null) {
            Iterator employeeIt = mServicesEmployees.employees.iterator();
            while(employeeIt.hasNext()) {
                Employee iEmployee = (Employee) employeeIt.next();
                if (iEmployee.idEmployee.equals(idEmployee)) {
                    return iEmployee;
                }
            }
        }
        return null;
    }
    public Service getServiceForID(Integer idService) {
        return mServicesEmployees.serviceForID(idService);
    }
    /**
     * Returns the highest stored order plus one, with 0 as the floor, so the result is at least 1.
     * Unselected entries count too. Example: an empty map or only -1 entries gives 1.
     */
    public Integer getMaxSelectionOrder() {
        Integer maxOrder = 0;
        Iterator selectionsIterator = mServiceSelections.values().iterator();
        while (selectionsIterator.hasNext()) {
            MultiServiceSelection iSelection = (MultiServiceSelection) selectionsIterator.next();
            maxOrder = Math.max(maxOrder, iSelection.order);
        }
        return maxOrder + 1;
    }
    /**
     * Walks the full unfiltered payload rather than the filtered list, so selections hidden by
     * search or mode still count. Calling selectionForService on every service creates a default
     * entry for each as a side effect. The result is sorted by order.
     */
    public ArrayList<MultiServiceSelection> selectedServices() {
        ArrayList<MultiServiceSelection> selections = new ArrayList<>();
        if (mServicesEmployees != null && mServicesEmployees.services != null) {
            Iterator categoryIt = mServicesEmployees.services.iterator();
            while(categoryIt.hasNext()) {
                Service.Categorised category = (Service.Categorised) categoryIt.next();
                Iterator servicesIt = category.services.iterator();
                while (servicesIt.hasNext()) {
                    Service iService = (Service) servicesIt.next();
                    MultiServiceSelection selection = selectionForService(iService);
                    if (selection.selected) {
                        selections.add(selection);
                    }
                }
            }
        }
        Collections.sort(selections, new Comparator<MultiServiceSelection>() {
            @Override
            public int compare(MultiServiceSelection lhs, MultiServiceSelection rhs) {
                // Plain subtraction is enough here because orders are small positive or -1 values
                // and cannot overflow.
                return lhs.order - rhs.order;
            }
        });
        return selections;
    }
    /**
     * Stores each given selection under its service's ID, replacing any existing entry. It neither
     * reorders nor recomputes disabled rows, and it expects the adapter to be set already, that
     * is, after loadTable.
     */
    public void setSelectedServices(ArrayList<MultiServiceSelection> selections) {
        Iterator selectionsIt = selections.iterator();
        while(selectionsIt.hasNext()) {
            MultiServiceSelection selection = (MultiServiceSelection) selectionsIt.next();
            mServiceSelections.put(selection.service.idService, selection);
        }

        mRecyclerView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Renumbers selected entries 1, 2, 3... in their current order, so row order labels have no
     * gaps. Unselected entries are left untouched.
     */
    public void reorderServiceSelections() {
        ArrayList<MultiServiceSelection> sortedSelections = selectedServices();
        int sortedIdx = 1;
        Iterator it = sortedSelections.iterator();
        while(it.hasNext()) {
            MultiServiceSelection selection = (MultiServiceSelection) it.next();
            selection.order = sortedIdx;
            sortedIdx++;
        }
    }
    public void clearServiceSelections() {
        // A fresh map means the next selectionForService call rebuilds defaults, including
        // selected=false and disabled=false, for every service.
        mServiceSelections = new HashMap<>();
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Two passes: the first notes whether any customerType 1 service and any customerType 0
     * service is selected; the second sets the disabled flag on every unselected service. A
     * selected type 1 service disables all others, while selected type 0 services disable only
     * type 1 services. Example: with one type 0 service selected, other type 0 rows stay enabled
     * and type 1 rows are dimmed.
     */
    public void disableServices() {
        if (mServicesEmployees != null && mServicesEmployees.services != null) {
            Boolean customerSelected = false;
            Boolean anySelected = false;
            for (Iterator<Service.Categorised> it = mServicesEmployees.services.iterator(); it.hasNext(); ) {
                for (Iterator<Service> it2 = it.next().services.iterator(); it2.hasNext(); ) {
                    Service service = it2.next();
                    MultiServiceSelection selection = selectionForService(service);
                    if (selection.selected) {
                        if (service.customerType.equals(1)) {
                            customerSelected = true;
                        } else if (service.customerType.equals(0)) {
                            anySelected = true;
                        }
                    }
                }
            }
            for (Iterator<Service.Categorised> it = mServicesEmployees.services.iterator(); it.hasNext(); ) {
                for (Iterator<Service> it2 = it.next().services.iterator(); it2.hasNext(); ) {
                    Service service = it2.next();
                    MultiServiceSelection selection = selectionForService(service);
                    // Selected entries are skipped, so a service that is already chosen keeps its
                    // current flag and can still be tapped to deselect it.
                    if (!selection.selected) {
                        if (customerSelected) {
                            selection.disabled = true;
                        } else if (anySelected && service.customerType.equals(1)) {
                            selection.disabled = true;
                        } else {
                            selection.disabled = false;
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    public void didLoadServices() {

    }

    // ----------------------------------------------------------------------------------------------------------------
    public void onServiceSelected(Service service) {

    }

    // ----------------------------------------------------------------------------------------------------------------
    public void loadTable() {
        // Nothing is drawn until a payload has loaded.
        if (mServicesEmployees == null) return;

        filterServices();

        // Recents may be null, which getRecentCount treats as zero; during a search
        // getRecentOffset hides them.
        mAdapter = new ServicesAdapter(mFilteredServices, mServicesEmployees.recents, this);
        mRecyclerView.setAdapter(mAdapter);

        // Run after the adapter is built, so the rows it binds show compacted order numbers and
        // the current disabled state.
        reorderServiceSelections();
        disableServices();
    }

    // ----------------------------------------------------------------------------------------------------------------
    public void fillWithReservation(Reservation reservation) {
        // Replaces all selections with the services of a past reservation. Services missing from
        // the loaded payload are skipped, and a service that appears several times becomes one
        // selection whose quantity is its count and whose employee and durations come from its
        // last entry.
        clearServiceSelections();

        HashMap<Integer, Integer> serviceQuantities = new HashMap<>();

        // serviceType 0 holds one service on the reservation itself; serviceType 1 holds a list in
        // reservation.services.
        if (reservation.serviceType.equals(0)) {
            if (getServiceForID(reservation.service.idService) != null) {
                MultiServiceSelection selection = selectionForService(reservation.service);
                selection.quantity = 1;
                selection.employee = reservation.employee;
                selection.duration = reservation.duration;
                selection.processing = reservation.processing;
                selection.finishing = reservation.finishing;
                setServiceSelection(selection, true);
            }
        } else if (reservation.serviceType.equals(1)) {
            for (Iterator<ReservationService> it = reservation.services.iterator(); it.hasNext(); ) {
                ReservationService reservationService = it.next();
                if (getServiceForID(reservationService.service.idService) != null) {
                    if (serviceQuantities.get(reservationService.service.idService) == null) {
                        serviceQuantities.put(reservationService.service.idService, 0);
                    }
                    // Counts occurrences so far. Example: services A, B, A give A a quantity of 1
                    // and then 2, and B a quantity of 1.
                    serviceQuantities.put(reservationService.service.idService, serviceQuantities.get(reservationService.service.idService) + 1);
                    MultiServiceSelection selection = selectionForService(reservationService.service);
                    selection.quantity = serviceQuantities.get(reservationService.service.idService);
                    selection.employee = reservationService.employee;
                    selection.duration = reservationService.duration;
                    selection.processing = reservationService.processing;
                    selection.finishing = reservationService.finishing;
                    // Each call pushes the service to the end of the order. Example: A, B, A ends
                    // with B as 1 and A as 2, because the second A gets a fresh order after B.
                    setServiceSelection(selection, true);
                }
            }
        }

        // Also covers the case where nothing matched: setServiceSelection never ran, the map is
        // empty, and this recreates default, enabled entries.
        reorderServiceSelections();
        disableServices();
        // Expects loadTable to have set an adapter already; mAdapter is used below for the same
        // reason.
        mRecyclerView.getAdapter().notifyDataSetChanged();

        MultiServiceSelection firstService = firstServiceSelection();
        if (firstService != null) {
            // Returns -1 when the service is hidden by the current search, mode or filter
            // employee, in which case no scroll happens.
            int pos = mAdapter.getPositionForService(firstService.service);
            Log.d(TAG, "pos: " + pos);
            if (pos >= 0) {
                // The state argument may be null because the override below ignores it.
                mLayoutManager.smoothScrollToPosition(mRecyclerView, null, pos);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    public class SnappingLinearLayoutManager extends LinearLayoutManager {
        /**
         * Layout manager whose smooth scrolls finish with the target row aligned to the top,
         * instead of the default of scrolling only until the row is in view.
         */
        public SnappingLinearLayoutManager(Context context) {
            super(context);
        }

        public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            // A new scroller is built for each request, since a smooth scroller is started for a
            // single target.
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        // ------------------------------------------------------------------------------------------------------------
        private class TopSnappedSmoothScroller extends LinearSmoothScroller {
            public TopSnappedSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // LinearSmoothScroller asks for the scroll direction before the target is laid
                // out; the layout manager's own implementation supplies it.
                return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START aligns the target's top edge with the top of the list.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    public static class ServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types. Positions run: when recents are shown, a recents header then one row per
         * reservation, then for each category a header followed by its services. Example: 2
         * recents and categories of 3 and 1 services give header 0, reservations 1-2, header 3,
         * services 4-6, header 7, service 8.
         */
        private static final Integer SECTION_TYPE = 0;
        private static final Integer SERVICE_TYPE = 1;
        private static final Integer RESERVATION_TYPE = 2;

        /**
         * The fragment's mFilteredServices list; every position lookup below walks it.
         */
        private ArrayList<Service.Categorised> mServices;
        private ArrayList<Reservation> mRecents;
        /**
         * Back-reference used for selections, lookups, dialogs and reading the fragment's search
         * query, filter employee and request type.
         */
        private MultipleEmployeeServiceSelectorFragment mSelectorFragment;

        // ------------------------------------------------------------------------------------------------------------
        public ServicesAdapter(ArrayList<Service.Categorised> services, ArrayList<Reservation> recents, MultipleEmployeeServiceSelectorFragment selectorFragment) {
            mServices = services;
            mRecents = recents;
            mSelectorFragment = selectorFragment;
        }

        // ------------------------------------------------------------------------------------------------------------
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int sectionType) {
            // The sectionType parameter is the view type from getItemViewType; only the three
            // constants are ever produced, so vh is set in every case.
            RecyclerView.ViewHolder vh = null;

            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View v = null;
            if (sectionType == SECTION_TYPE) {
                v = inflater.inflate(R.layout.services_section_cell, viewGroup, false);
                vh = new SectionViewHolder(v);
            } else if (sectionType == RESERVATION_TYPE) {
                v = inflater.inflate(R.layout.services_reservation_cell, viewGroup, false);
                vh = new ReservationViewHolder(v, new ReservationViewHolder.Clicks() {
                    @Override
                    public void onOtherClick(View v) {
                        // The clicked view is a direct child of the RecyclerView, which is what
                        // getChildPosition needs to return its position.
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            // Only positions inside the recents section reach here, because only
                            // those rows are built with this listener.
                            Reservation reservation = adapter.getReservationForPosition(position);
                            if (reservation != null) {
                                mSelectorFragment.fillWithReservation(reservation);
                            }
                        }
                    }
                });
            } else if (sectionType == SERVICE_TYPE) {
                v = inflater.inflate(R.layout.services_service_cell, viewGroup, false);
                vh = new ServiceViewHolder(v, new ServiceViewHolder.Clicks() {
                    @Override
                    public void onEmployeeButtonPressed(View v) {
                        // Opens a picker listing the service's employees that exist in the payload
                        // and, when a filter employee is set, only that one, with "Any" appended
                        // last when allowed. Names and employees are added together, so the tapped
                        // index maps directly into employees.
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {
                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);
                                ArrayList<String> employeeNames = new ArrayList<>();
                                final ArrayList<Employee> employees = new ArrayList<>();

                                Iterator empIt = service.employeeIDs.iterator();
                                while (empIt.hasNext()) {
                                    Integer idEmployee = (Integer) empIt.next();
                                    Employee employee = mSelectorFragment.getEmployeeForID(idEmployee);
                                    if (employee != null && (mSelectorFragment.mFilterEmployee == null || mSelectorFragment.mFilterEmployee.idEmployee.equals(idEmployee))) {
                                        employees.add(employee);
                                        employeeNames.add(employee.displayName);
                                    }
                                }
                                if (mSelectorFragment.getAllowAnyEmployee()) {
                                    employeeNames.add("Any");
                                }

                                CharSequence[] selectionItems = employeeNames.toArray(new CharSequence[employeeNames.size()]);

                                AlertDialog.Builder builder = new AlertDialog.Builder(mSelectorFragment.getActivity());
                                builder.setTitle("Employee")
                                        .setItems(selectionItems, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // An index past the employee list can only be the
                                                // trailing "Any" entry. Example: two employees plus
                                                // Any, tapping index 2 clears the employee and
                                                // durations.
                                                if (which < employees.size()) {
                                                    Employee employee = employees.get(which);
                                                    selection.employee = employee;
                                                    // Durations are recalculated for the newly chosen
                                                    // employee, replacing any values typed in earlier.
                                                    selection.duration = selection.service.durationForEmployee(selection.employee);
                                                    selection.processing = selection.service.processingForEmployee(selection.employee);
                                                    selection.finishing = selection.service.finishingForEmployee(selection.employee);
                                                } else {
                                                    selection.employee = null;
                                                    selection.duration = null;
                                                    selection.processing = null;
                                                    selection.finishing = null;
                                                }
                                                recyclerView.getAdapter().notifyDataSetChanged();
                                            }
                                        });
                                builder.create().show();
                            }
                        }
                    }

                    @Override
                    public void onResourceButtonPressed(View v, final Service.ServiceResource serviceResource, final Integer i) {
                        // Builds the choice list in a fixed order: as-per-service (except on
                        // request type 2), none, the service's listed resources, then other
                        // resource-type employees, then other employee-type employees. The label
                        // array is built from the same list, so the tapped index picks the
                        // matching entry.
                        Log.d(TAG, "onResourceButtonPressed(serviceResource: " + serviceResource + ", i: " + i + ")");
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {

                                final ArrayList<Employee> resources = new ArrayList<>();

                                if (mSelectorFragment.mRequestType != 2) {
                                    resources.add(Employee.RESOURCE_AS_PER_SERVICE);
                                }
                                resources.add(Employee.RESOURCE_NONE);
                                for (Integer resourceID : serviceResource.resourceIDs) {
                                    resources.add(mSelectorFragment.getEmployeeForID(resourceID));
                                }
                                for (Employee employee : mSelectorFragment.mServicesEmployees.employees) {
                                    if (!serviceResource.resourceIDs.contains(employee.idEmployee) && employee.type == Employee.TYPE_RESOURCE) {
                                        resources.add(employee);
                                    }
                                }
                                for (Employee employee : mSelectorFragment.mServicesEmployees.employees) {
                                    if (!serviceResource.resourceIDs.contains(employee.idEmployee) && employee.type == Employee.TYPE_EMPLOYEE) {
                                        resources.add(employee);
                                    }
                                }

                                String[] resourcesArray = new String[resources.size()];
                                for (Employee resource : resources) {
                                    resourcesArray[resources.indexOf(resource)] = resource.displayName;
                                }

                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);

                                AlertDialog.Builder builder = new AlertDialog.Builder(mSelectorFragment.getActivity());
                                builder.setTitle("Select Resource").setItems(resourcesArray, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                Employee resource = resources.get(which);
                                                // Replaces only slot i of this requirement's list;
                                                // the slot count set when the selection was created
                                                // stays the same.
                                                selection.resourceSelections.get(serviceResource.idServiceResource).set(i, resource);

                                                recyclerView.getAdapter().notifyDataSetChanged();
                                            }
                                        });

                                builder.create().show();
                            }
                        }
                    }

                    @Override
                    public void onDurationButtonPressed(View v) {
                        // Edits the duration with DurationPickerDialog, which starts at the
                        // current value (null when "Any"). It is shown on the child fragment
                        // manager so the dialog belongs to this fragment.
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {
                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);

                                DurationPickerDialog numberPicker = new DurationPickerDialog();
                                numberPicker.show(mSelectorFragment.getChildFragmentManager(), "NumberPickerDialog", "Duration", selection.duration, new NumberPickerDialog.Callback() {
                                    @Override
                                    public void onNumberSelected(Integer number) {
                                        // A value set here stays until the employee is changed,
                                        // which recalculates durations.
                                        selection.duration = number;
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onProcessingButtonPressed(View v) {
                        // Same flow as the duration picker, but for the processing time.
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {
                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);

                                DurationPickerDialog numberPicker = new DurationPickerDialog();
                                numberPicker.show(mSelectorFragment.getChildFragmentManager(), "NumberPickerDialog", "Processing", selection.processing, new NumberPickerDialog.Callback() {
                                    @Override
                                    public void onNumberSelected(Integer number) {
                                        selection.processing = number;
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFinishingButtonPressed(View v) {
                        // Same flow as the duration picker, but for the finishing time.
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {
                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);

                                DurationPickerDialog numberPicker = new DurationPickerDialog();
                                numberPicker.show(mSelectorFragment.getChildFragmentManager(), "NumberPickerDialog", "Finishing", selection.finishing, new NumberPickerDialog.Callback() {
                                    @Override
                                    public void onNumberSelected(Integer number) {
                                        selection.finishing = number;
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onQuantityButtonPressed(View v) {
                        // Quantity uses the plain NumberPickerDialog rather than the duration
                        // picker.
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {
                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);

                                NumberPickerDialog numberPicker = new NumberPickerDialog();
                                numberPicker.show(mSelectorFragment.getChildFragmentManager(), "NumberPickerDialog", "Quantity", selection.quantity, new NumberPickerDialog.Callback() {
                                    @Override
                                    public void onNumberSelected(Integer number) {
                                        selection.quantity = number;
                                        recyclerView.getAdapter().notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onAdvancedButtonPressed(View v) {
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {
                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);
                                // Expands or collapses the advanced section for this row only; the
                                // state is kept on the selection, so it survives view recycling.
                                selection.showingAdvanced = !selection.showingAdvanced;
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onOtherClick(View v) {
                        final RecyclerView recyclerView = mSelectorFragment.getRecyclerView();
                        int position = recyclerView.getChildPosition(v);
                        ServicesAdapter adapter = (ServicesAdapter) recyclerView.getAdapter();
                        if (!adapter.isSectionHeaderPosition(position)) {
                            Service service = adapter.getServiceForPosition(position);
                            if (service != null) {
                                final MultiServiceSelection selection = mSelectorFragment.selectionForService(service);
                                // Disabled rows ignore taps; otherwise the tap toggles the
                                // selection, which reorders, recomputes disabled rows and redraws.
                                if (selection.disabled) return;
                                mSelectorFragment.setServiceSelection(selection, !selection.selected);
                            }
                        }
                    }
                });

            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            // Holders are recycled, so every bind sets every visibility and text again rather than
            // relying on what a previous row left behind.
            int itemViewType = getItemViewType(position);
            if (itemViewType == RESERVATION_TYPE) {
                ReservationViewHolder mViewHolder = (ReservationViewHolder) viewHolder;
                Reservation reservation = getReservationForPosition(position);

                ArrayList<String> items = new ArrayList<>();
                if (reservation.serviceType.equals(0)) {
                    // Reservation rows show their service titles joined by ", "; a serviceType
                    // other than 0 or 1 gives an empty title.
                    items.add(reservation.service.title);
                } else if (reservation.serviceType.equals(1)) {
                    for (Iterator<ReservationService> it = reservation.services.iterator(); it.hasNext(); ) {
                        items.add(it.next().service.title);
                    }
                }
                mViewHolder.titleView.setText(StringUtils.componentsJoinedByString(items, ", "));

            } else if (itemViewType == SERVICE_TYPE) {
                final ServiceViewHolder mViewHolder = (ServiceViewHolder) viewHolder;
                Service service = getServiceForPosition(position);
                if (service != null) {
                    mViewHolder.titleView.setText(service.title);

                    MultiServiceSelection selection = mSelectorFragment.selectionForService(service);
                    // The order number is shown only for selected rows, as set further down.
                    mViewHolder.orderView.setText("" + selection.order);

                    if (selection.selected) {
                        mViewHolder.itemView.setBackgroundColor(GraphicsUtils.getColor(R.color.multi_service_selector_selected));
                    } else {
                        mViewHolder.itemView.setBackgroundColor(GraphicsUtils.getColor(R.color.multi_service_selector_unselected));
                    }

                    // A null employee is shown as "Any", and null durations are shown blank.
                    String employeeText = selection.employee != null ? selection.employee.displayName : "Any";
                    mViewHolder.employeeView.setText("Employee: " + employeeText);
                    mViewHolder.durationView.setText("Dur: " + (selection.duration != null ? selection.duration : ""));
                    mViewHolder.processingView.setText("Proc: " + (selection.processing != null ? selection.processing : ""));
                    mViewHolder.finishingView.setText("Fin: " + (selection.finishing != null ? selection.finishing : ""));
                    mViewHolder.quantityView.setText("Quantity: " + selection.quantity);

                    mViewHolder.orderView.setVisibility(selection.selected ? View.VISIBLE : View.GONE);
                    mViewHolder.selectedContainer.setVisibility(selection.selected ? View.VISIBLE : View.GONE);

                    // Chooses between customer-assigned and reservation-assigned resources from
                    // the customer type and request type, as selectionForService did when it sized
                    // the slots.
                    Boolean showOnAccept = selection.service.customerType == Service.CUSTOMER_TYPE_GROUP && selection.requestType == 0;
                    Integer assignment = showOnAccept ? Service.ServiceResource.ASSIGNMENT_CUSTOMER : Service.ServiceResource.ASSIGNMENT_RESERVATION;
                    ArrayList<Service.ServiceResource> serviceResources = selection.service.resourcesForAssignment(assignment);
                    Boolean showResources = serviceResources != null && serviceResources.size() > 0;

                    mViewHolder.resourcesContainer.setVisibility((selection.selected && showResources) ? View.VISIBLE : View.GONE);
                    // Cleared first because a recycled row would otherwise keep the previous
                    // service's resource lines.
                    mViewHolder.resourcesList.removeAllViews();
                    if (showResources) {
                        for (final Service.ServiceResource serviceResource : serviceResources) {
                            // Same slot count as selectionForService used, so get(i) stays inside
                            // the stored list.
                            Integer qty = serviceResource.type.equals(Service.ServiceResource.TYPE_RESOURCE_TYPE) ? serviceResource.quantity : 1;
                            // add resources
                            for (int i = 0; i < qty; i++) {
                                String resourceText = selection.resourceSelections.get(serviceResource.idServiceResource).get(i).displayName;

                                TextView resourceView = new TextView(mViewHolder.resourcesList.getContext());
                                resourceView.setText(serviceResource.name + ": " + resourceText);
                                resourceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                resourceView.setTextAppearance(mViewHolder.resourcesList.getContext(), R.style.TextAppearance_AppCompat_Body1);
                                resourceView.setPadding(0, GraphicsUtils.dpToPx(10.0f), GraphicsUtils.dpToPx(10.0f), GraphicsUtils.dpToPx(10.0f));

                                // The loop variable is copied into a final local so the click
                                // listener can capture it.
                                final int idx = i;
                                resourceView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mViewHolder.mListener != null) {
                                            // The row's root view is passed, not resourceView,
                                            // because only the RecyclerView's direct child
                                            // resolves to an adapter position.
                                            mViewHolder.mListener.onResourceButtonPressed(mViewHolder.itemView, serviceResource, idx);
                                        }
                                    }
                                });

                                mViewHolder.resourcesList.addView(resourceView);
                            }
                        }
                    }

                    // Only the title is dimmed; the tap is blocked in onOtherClick through the
                    // disabled flag.
                    if (selection.disabled) {
                        mViewHolder.titleView.setAlpha(0.2f);
                    } else {
                        mViewHolder.titleView.setAlpha(1.0f);
                    }

                    // Defaults for every row, which the block below narrows for selected
                    // customerType 1 services.
                    mViewHolder.moreButtonView.setText(selection.showingAdvanced ? "Less" : "More");
                    mViewHolder.moreButtonView.setVisibility(View.VISIBLE);
                    mViewHolder.advancedContainer.setVisibility(selection.showingAdvanced ? View.VISIBLE : View.GONE);
                    mViewHolder.durationView.setVisibility(View.VISIBLE);
                    mViewHolder.processingView.setVisibility(View.VISIBLE);
                    mViewHolder.finishingView.setVisibility(View.VISIBLE);
                    mViewHolder.quantityView.setVisibility(View.VISIBLE);

                    // For selected customerType 1 services the quantity is always hidden, and the
                    // durations are hidden on request type 0. With no resources to show, the More
                    // button and advanced section are removed entirely.
                    if (selection.selected && selection.service.customerType.equals(1)) {
                        mViewHolder.durationView.setVisibility(selection.requestType.equals(0) ? View.GONE : View.VISIBLE);
                        mViewHolder.processingView.setVisibility(selection.requestType.equals(0) ? View.GONE : View.VISIBLE);
                        mViewHolder.finishingView.setVisibility(selection.requestType.equals(0) ? View.GONE : View.VISIBLE);
                        mViewHolder.quantityView.setVisibility(View.GONE);
                        if (showResources == false) {
                            mViewHolder.advancedContainer.setVisibility(View.GONE);
                            mViewHolder.moreButtonView.setVisibility(View.GONE);
                        }
                    }
                }

            } else {
                // SECTION HEADER
                SectionViewHolder mViewHolder = (SectionViewHolder) viewHolder;
                // A header inside the recents range can only be the "Recent Reservations" header
                // at position 0.
                if (getSectionHeaderType(position) == RESERVATION_TYPE) {
                    mViewHolder.titleView.setText("Recent Reservations");
                } else {
                    // Null categories are labelled "No Category".
                    ServiceCategory category = getCategoryForPosition(position);
                    if (category != null) {
                        mViewHolder.titleView.setText(category.name);
                    } else {
                        mViewHolder.titleView.setText("No Category");
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // Total is the recents block (header plus rows, or 0) plus one header and the services
            // for each filtered category. Example: 2 recents and categories of 3 and 1 services
            // give 3 + 4 + 2 = 9.
            int itemCount = 0;
            itemCount += getRecentOffset();
            Iterator it = mServices.iterator();
            while (it.hasNext()) {
                Service.Categorised category = (Service.Categorised) it.next();
                itemCount += category.services.size() + 1;
            }
            return itemCount;
        }
        public int getRecentCount() {
            int offset = 0;
            // Null recents count as zero.
            if (mRecents != null) {
                offset = mRecents.size();
            }
            return offset;
        }
        public int getRecentOffset() {
            int offset = 0;
            // A search hides the recents section, so every position shifts down by the section's
            // size.
            if (mSelectorFragment.currentSearchQuery != null) return offset;
            if (getRecentCount() > 0) {
                // One header row plus one row per reservation.
                offset = 1 + getRecentCount();
            }
            return offset;
        }

        // ------------------------------------------------------------------------------------------------------------
        @Override
        public int getItemViewType(int position) {
            // Positions below the recents offset belong to the recents block; the rest are
            // category headers or services.
            if (position < getRecentOffset()) {
                      // RECENT
                return isSectionHeaderPosition(position) ? SECTION_TYPE : RESERVATION_TYPE;
            } else {
                      // NORMAL
                return isSectionHeaderPosition(position) ? SECTION_TYPE : SERVICE_TYPE;
            }
        }
        /**
         * Used only for header rows, to tell the recents header from a category header.
         */
        public int getSectionHeaderType(int position) {
            if (position < getRecentOffset()) {
                      // RECENT
                return RESERVATION_TYPE;
            } else {
                      // NORMAL
                return SERVICE_TYPE;
            }
        }
        /**
         * Position 0 is a header when recents are shown. Category headers sit at the offset plus
         * the running size of the earlier categories. Example: offset 3 and categories of 3 and 1
         * services give headers at 3 and 7.
         */
        public boolean isSectionHeaderPosition(int position) {
            int index = 0;
            int offset = getRecentOffset();

            if (offset > 0 && position == 0) return true;

            for (Iterator<Service.Categorised> it = mServices.iterator(); it.hasNext(); ) {
                Service.Categorised category = it.next();
                if (index == position - offset) {
                    return true;
                }
                index += 1 + category.services.size();
            }
            return false;
        }
        public Reservation getReservationForPosition(int position) {
            if (getRecentOffset() > 0) {
                // Reservation rows start at position 1, right after the recents header, so
                // position 1 maps to index 0; only valid for positions 1 through the recents
                // count.
                return mRecents.get(position - 1);
            }
            return null;
        }
        /**
         * Returns the category whose header is at this position, or null if the position is not a
         * category header.
         */
        public ServiceCategory getCategoryForPosition(int position) {
            int index = 0;
            int offset = getRecentOffset();
            for (Iterator<Service.Categorised> it = mServices.iterator(); it.hasNext(); ) {
                Service.Categorised category = it.next();
                if (index == position - offset) {
                    return category.category;
                }
                index += 1 + category.services.size();
            }
            return null;
        }
        /**
         * Walks the categories, counting each header and then each service until the relative
         * position is reached. Example: offset 3 and position 5 give relative position 2, the
         * second service of the first category. Returns null for header or out-of-range positions.
         */
        public Service getServiceForPosition(int position) {
            int index = 0;
            int offset = getRecentOffset();
            for (Iterator<Service.Categorised> it = mServices.iterator(); it.hasNext(); ) {
                Service.Categorised category = it.next();
                index += 1;
                for (Iterator<Service> it2 = category.services.iterator(); it2.hasNext(); ) {
                    Service service = it2.next();
                    if (index == position - offset) {
                        return service;
                    }
                    index += 1;
                }
            }
            return null;
        }
        /**
         * Reverse of getServiceForPosition, matching with Service.equals; returns -1 when the
         * service is not in the filtered list.
         */
        public int getPositionForService(Service service) {
            int index = 0;
            int offset = getRecentOffset();
            for (Iterator<Service.Categorised> it = mServices.iterator(); it.hasNext(); ) {
                Service.Categorised category = it.next();
                index += 1;
                for (Iterator<Service> it2 = category.services.iterator(); it2.hasNext(); ) {
                    Service iService = it2.next();
                    if (service.equals(iService)) {
                        return offset + index;
                    }
                    index += 1;
                }
            }
            return -1;
        }

        // ------------------------------------------------------------------------------------------------------------
        // VIEW HOLDER
        public static class SectionViewHolder extends RecyclerView.ViewHolder {
            /**
             * Title shows either "Recent Reservations" or a category name.
             */
            public TextView titleView;

            public SectionViewHolder(View v) {
                super(v);

                titleView = (TextView) v.findViewById(R.id.title);
            }
        }
        public static class ReservationViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            /**
             * Set once in the constructor; the whole-row click reads it at click time.
             */
            public Clicks mListener;

            public interface Clicks {
                void onOtherClick(View v);
            }

            public ReservationViewHolder(final View v, Clicks listener) {
                super(v);
                titleView = (TextView) v.findViewById(R.id.title);
                this.mListener = listener;

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked view here is the row root itself, so the listener can
                        // resolve its position directly.
                        mListener.onOtherClick(v);
                    }
                });
            }
        }
        public static class ServiceViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView employeeView;
            public TextView orderView;
            public LinearLayout selectedContainer;
            public LinearLayout advancedContainer;
            public LinearLayout resourcesContainer;
            public LinearLayout resourcesList;
            /**
             * Assigned in the constructor; the click lambdas read the field when tapped, so it is
             * set before any click can reach them.
             */
            public Clicks mListener;
            public TextView moreButtonView;
            public TextView durationView;
            public TextView processingView;
            public TextView finishingView;
            public TextView quantityView;

            public interface Clicks {
                void onEmployeeButtonPressed(View v);
                void onResourceButtonPressed(View v, Service.ServiceResource serviceResource, Integer i);
                void onAdvancedButtonPressed(View v);
                void onDurationButtonPressed(View v);
                void onProcessingButtonPressed(View v);
                void onFinishingButtonPressed(View v);
                void onQuantityButtonPressed(View v);
                void onOtherClick(View v);
            }

            public ServiceViewHolder(final View v, Clicks listener) {
                super(v);

                titleView = (TextView) v.findViewById(R.id.title);

                employeeView = (TextView) v.findViewById(R.id.employee);
                // Each sub-view handler forwards the captured row root v rather than the tapped
                // child, because getChildPosition only works on direct children of the
                // RecyclerView.
                employeeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onEmployeeButtonPressed(v);
                    }
                });

                orderView = (TextView) v.findViewById(R.id.order);
                selectedContainer = (LinearLayout) v.findViewById(R.id.selected_container);
                advancedContainer = (LinearLayout) v.findViewById(R.id.advanced_container);
                resourcesContainer = (LinearLayout) v.findViewById(R.id.resources_container);
                resourcesList = (LinearLayout) v.findViewById(R.id.resources_list);

                this.mListener = listener;

                moreButtonView = (TextView) v.findViewById(R.id.more);
                moreButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onAdvancedButtonPressed(v);
                    }
                });

                durationView = (TextView) v.findViewById(R.id.duration);
                processingView = (TextView) v.findViewById(R.id.processing);
                finishingView = (TextView) v.findViewById(R.id.finishing);
                quantityView = (TextView) v.findViewById(R.id.quantity);

                durationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onDurationButtonPressed(v);
                    }
                });

                processingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onProcessingButtonPressed(v);
                    }
                });

                finishingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onFinishingButtonPressed(v);
                    }
                });

                quantityView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onQuantityButtonPressed(v);
                    }
                });

                // Taps anywhere else on the row toggle the service's selection.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onOtherClick(v);
                    }
                });
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView; filtering happens as the
            // text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Empty text clears the query; otherwise the query is stored. The table is rebuilt
            // only when the query actually changed. Example: an empty text while no query is
            // active causes no reload.
            boolean reloadResults = false;
            if (TextUtils.isEmpty(newText)) {
                reloadResults = (currentSearchQuery != null);
                currentSearchQuery = null;
            } else {
                reloadResults = (currentSearchQuery == null || !currentSearchQuery.equals(newText));
                currentSearchQuery = newText;
            }

            if (reloadResults) {
                // Rebuilding the adapter both applies the text filter and shows or hides the
                // recent reservations section.
                loadTable();
            }
            // False lets the SearchView carry on with its default handling of the change.
            return false;
        }
    };
}
