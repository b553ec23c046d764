/*
 * Runs a multi-step dialog for adding a service to a reservation: the user picks a service, then
 * an employee, then adjusts timings, and the result reaches the caller through Callbacks.onSave.
 * The three nested tab fragments keep no selection of their own; each passes its pick up to the
 * dialog through selectService, selectEmployee or selectTimings, which stores it and moves the
 * pager on. When an employee is set before the tabs are built, the employee tab is left out and
 * the service list is narrowed to that employee. In the all-services mode, a group service skips
 * the timings step and saves with null timings.
 */
package com.torrovik.manager.booking;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.FormFragment;
import com.torrovik.manager.FormView;
import com.torrovik.manager.MultiStepDialog;
import com.torrovik.manager.MultiStepFragmentAdapter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Service;

public class ReservationServiceNewDialog extends MultiStepDialog {

    /**
     * Values for setServiceMode and the public mode field: ALL keeps every service, while SINGLE
     * and GROUP keep only services whose customerType matches.
     */
    public static final int SERVICE_MODE_ALL = 0;
    public static final int SERVICE_MODE_SINGLE = 1;
    public static final int SERVICE_MODE_GROUP = 2;
    
    /**
     * Receives the final choice; the three custom timings are null when the timings step was
     * skipped, otherwise they are the integers read from the form.
     */
    public interface Callbacks {
        void onSave(Service service, Employee preselectedEmployee, Integer customDuration, Integer customProcessing, Integer customFinishing);
    }

    /**
     * Handed to the employee fragment's setShowAny on each service pick, so a change only affects
     * later picks.
     */
    public Boolean showAnyEmployee = true;
    /**
     * Read only by selectEmployee to decide whether a group service skips timings; it is separate
     * from mServiceMode, which drives the service list filter.
     */
    public int mode = SERVICE_MODE_ALL;

    private ReservationServiceNewServiceFragment mServicesFragment;
    private ReservationServiceNewEmployeeFragment mEmployeesFragment;
    private ReservationServiceNewTimingsFragment mTimingsFragment;

    /**
     * Filter the service tab reads through getServiceMode each time its table is rebuilt.
     */
    private int mServiceMode = SERVICE_MODE_ALL;

    /**
     * Current selections; mSelectedEmployee may also be preset through setEmployee, which removes
     * the employee step.
     */
    private Service mSelectedService;
    private Employee mSelectedEmployee;
    /**
     * Set only by show; while it is null, no save is reported.
     */
    private Callbacks mCallbacks;
    
    public static class ReservationServiceNewServiceFragment extends ServiceSelectorFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationServiceNewDialog> {

        /**
         * Services are fetched each time this page becomes current.
         */
        @Override public void onPageEntered() { loadServices(); }

        @Override
        public void onStart() {
            super.onStart();
            // getMultiStepParent casts the parent fragment, so these tab fragments must be hosted
            // inside this dialog.
            getMultiStepParent().onTabFragmentStart(this);
        }
        
        @Override 
        public ReservationServiceNewDialog getMultiStepParent() { return (ReservationServiceNewDialog)getParentFragment(); }

        @Override
        public void onServiceSelected(Service service) { getMultiStepParent().selectService(service); }

        @Override
        public boolean shouldIncludeService(Service service) {
            // Example: in SINGLE mode a group service fails the first test, and because &&
            // short-circuits, the search and employee checks are never run for it.
            int serviceMode = getMultiStepParent().getServiceMode();
            if (serviceMode == SERVICE_MODE_SINGLE) {
                return (service.customerType.intValue() == Service.CUSTOMER_TYPE_SINGLE && super.shouldIncludeService(service));
            }
            else if (serviceMode == SERVICE_MODE_GROUP) {
                return (service.customerType.intValue() == Service.CUSTOMER_TYPE_GROUP && super.shouldIncludeService(service));
            }
            else {
                return super.shouldIncludeService(service);
            }
        }
    }

    public static class ReservationServiceNewEmployeeFragment extends EmployeeSelectorFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationServiceNewDialog> {

        @Override public void onPageEntered() {
            // Employees are reloaded on each entry, after selectService has given the fragment the
            // chosen service.
            loadEmployees();
        }
    
        @Override
        public void onStart() {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }
        
        @Override 
        public ReservationServiceNewDialog getMultiStepParent() { return (ReservationServiceNewDialog)getParentFragment(); }
    
        @Override
        public void onEmployeeSelected(Employee employee) {
            getMultiStepParent().selectEmployee(employee);
        }
    }

    public static class ReservationServiceNewTimingsFragment extends FormFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationServiceNewDialog> {

        /**
         * Service whose default timings prefill the form; while it is null the form stays empty.
         */
        Service mService;

        public void setService(Service service) {
            this.mService = service;
            // Rebuilds at once so the defaults follow the latest service pick.
            loadForm();
        }

        @Override public void onPageEntered() {
            loadForm();
        }

        @Override
        public void onStart() {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }
        
        @Override 
        public ReservationServiceNewDialog getMultiStepParent() { return (ReservationServiceNewDialog)getParentFragment(); }

        @Override
        public void loadForm() {
            // Both page entry and setService call this, so clearing first keeps repeated loads
            // from duplicating fields.
            clearAll();

            if (mService != null) {
                addHeader("Timing");
                // Each field starts at the service default; a service with duration 45 shows 45,
                // and unless edited, 45 is passed on.
                addField(new FormView.Field("duration", null, "Duration", FormView.Field.TYPE_NUMBER, mService.duration.doubleValue()));
                addField(new FormView.Field("processing", null, "Processing", FormView.Field.TYPE_NUMBER, mService.processing.doubleValue()));
                addField(new FormView.Field("finishing", null, "Finishing", FormView.Field.TYPE_NUMBER, mService.finishing.doubleValue()));
                
                addValidator("duration", new FormView.Field.RequiredValidator());
                addValidator("processing", new FormView.Field.RequiredValidator());
                addValidator("finishing", new FormView.Field.RequiredValidator());

            }


        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_add, menu);
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The superclass result is returned even after the add action is handled here.
            int itemId = item.getItemId();
            if (itemId == R.id.action_add) {
                add();
            }
            return super.onOptionsItemSelected(item);
        }

        public void add() {
            // On failure nothing reaches the dialog and the user stays on this step.
            if (!validate()) {
                showValidationErrorDialog();
                return;
            }

            Integer duration = getField("duration").getIntegerValue();
            Integer processing = getField("processing").getIntegerValue();
            Integer finishing = getField("finishing").getIntegerValue();
            
            getMultiStepParent().selectTimings(duration, processing, finishing);
        }
    }

    public ReservationServiceNewServiceFragment getServicesFragment() {
        return mServicesFragment;
    }

    public ReservationServiceNewEmployeeFragment getEmployeesFragment() {
        return mEmployeesFragment;
    }

    public ReservationServiceNewTimingsFragment getTimingsFragment() {
        return mTimingsFragment;
    }

    /**
     * Must be set before the service list is built to affect which services appear.
     */
    public void setServiceMode(int mode) {
        mServiceMode = mode;
    }

    /**
     * Only removes the employee tab when called before loadTabs; called later, it still makes
     * selectService skip past the employee step.
     */
    public void setEmployee(Employee employee) {
        mSelectedEmployee = employee;
    }

    public int getServiceMode() {
        return mServiceMode;
    }

    public void onStart() {
        super.onStart();
        getToolbar().setTitle("New Service");
    }

    /**
     * With a preset employee, the employee step is bypassed by calling selectEmployee directly;
     * otherwise the employee tab is given the service and shown next.
     */
    public void selectService(Service service) {
        mSelectedService = service;

        if (mSelectedEmployee != null) {
            selectEmployee(mSelectedEmployee);
        }
        else {
            ReservationServiceNewEmployeeFragment fragment = getEmployeesFragment();
            // This is null when loadTabs left out the employee tab.
            if(fragment != null) {
                fragment.setService(mSelectedService);
                fragment.setShowAny(showAnyEmployee);
            }

            moveToNextTab(true);
        }
    }

    public void selectEmployee(Employee employee) {
        // Requires selectService to have run first, since a null mSelectedService would throw at
        // the customerType check below.
        mSelectedEmployee = employee;

        ReservationServiceNewTimingsFragment fragment = getTimingsFragment();
        if (fragment != null) {
            fragment.setService(mSelectedService);
        }

        // Example: a group service with mode ALL saves at once with null timings and the timings
        // tab is never shown; a single service, or any service when mode is SINGLE or GROUP, moves
        // on to timings.
        if (mSelectedService.customerType.intValue() == Service.CUSTOMER_TYPE_GROUP && mode == SERVICE_MODE_ALL) {
            if (mCallbacks != null) {
                mCallbacks.onSave(mSelectedService, mSelectedEmployee, null, null, null);
            }
        } else {
            moveToNextTab(true);
        }
    }

    /**
     * Completes the flow with the timings the user confirmed; the dialog itself is not closed
     * here.
     */
    public void selectTimings(Integer duration, Integer processing, Integer finishing) {
        if (mCallbacks != null) {
            mCallbacks.onSave(mSelectedService, mSelectedEmployee, duration, processing, finishing);
        }
    }

    /**
     * Tab order is Service, Employee, Timings; with a preset employee only Service and Timings
     * exist, so moving on from the service step lands on Timings.
     */
    public void loadTabs() {
        mServicesFragment = new ReservationServiceNewServiceFragment();
        addTab(new MultiStepFragmentAdapter.Tab("Service", mServicesFragment));

        if (mSelectedEmployee != null) {
            // Narrows the service list to services this employee can perform.
            mServicesFragment.setEmployee(mSelectedEmployee);
        }
        else {
            mEmployeesFragment = new ReservationServiceNewEmployeeFragment();
            addTab(new MultiStepFragmentAdapter.Tab("Employee", mEmployeesFragment));
        }

        mTimingsFragment = new ReservationServiceNewTimingsFragment();
        addTab(new MultiStepFragmentAdapter.Tab("Timings", mTimingsFragment));
    }

    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        // Callbacks are stored before showing so that any save from the steps reaches the caller.
        mCallbacks = callbacks;
        
        super.show(manager, tag);
    }
}
