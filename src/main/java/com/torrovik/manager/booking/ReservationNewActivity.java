/*
 * Runs the multi-step screen that creates a reservation. A static launcher first fetches booking
 * defaults, then the activity reads its intent extras and builds ordered tab fragments: customer,
 * services, availability or weekly schedule, and confirmation. The tabs share state only through
 * the hosting activity. The services tab fills its AvailabilityRequest, the availability tab or
 * manual-time dialog stores a Slot, the schedule tab stores a weekday and minute time, and the
 * customer tab stores a Customer. Each selection calls back into the activity, which stores the
 * value and advances a tab; the confirmation tab then packs everything into a ConfirmationRequest,
 * sends it and finishes the activity on success.
 */
package com.torrovik.manager.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormFragment;
import com.torrovik.manager.FormView;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.CheckboxFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.LongTextFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.NumberFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItemHandler;
import com.torrovik.manager.MultiStepActivity;
import com.torrovik.manager.MultiStepFragmentAdapter;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.PreferencesUtil;
import com.torrovik.manager.R;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.customer.CustomerSelectorFragment;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationCustomer;
import com.torrovik.manager.service.ReservationService;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Holds the whole in-progress booking as fields. Each nested fragment reaches this state through
 * getMultiStepParent(), which just casts getActivity(). That cast is only meaningful while the
 * fragment is attached, which is why several fragment methods return early when the parent is
 * null.
 */
public class ReservationNewActivity extends MultiStepActivity {
    private static final String TAG = "Torrovik::" + "ReservationNewActivity";

    /**
     * Intent extra keys shared by startNewInstance and onCreate. ARG_MODE carries one of the MODE_
     * constants below, and every other key carries a Serializable object.
     */
    public static final String ARG_MODE = "groupMode";
    public static final String ARG_RESERVATION = "reservation";
    public static final String ARG_RESERVATION_CUSTOMER = "reservationCustomer";
    public static final String ARG_CUSTOMER = "customer";
    public static final String ARG_DATE = "date";
    public static final String ARG_REBOOK_RESERVATION = "rebookReservation";
    public static final String ARG_REBOOK_RESERVATION_CUSTOMER = "rebookReservationCustomer";
    public static final String ARG_BOOKING_DEFAULTS = "bookingDefaults";
    public static final String ARG_EMPLOYEE = "employee";

    /**
     * The mode decides which tabs exist (loadTabs), how many services may be picked
     * (canAddMoreServices), which groupMode and resource assignment each request gets, and which
     * branch the confirmation tab builds and sends. Only MODE_TIMETABLE swaps the Availability tab
     * for the weekday/time Schedule tab.
     */
    public static final int MODE_SERVICE = 0;
    public static final int MODE_CLASS = 1;
    public static final int MODE_TIMETABLE = 2;

    protected int mMode;
    protected Customer mSelectedCustomer;
    /**
     * Created eagerly so rebookExistingReservation can append services before super.onCreate runs.
     * It is the one shared request: the services tab rewrites its services list, the availability
     * tab re-dates and sends it, and the confirmation tab reads its first service in timetable
     * mode.
     */
    protected Booking.AvailabilityRequest mAvailabilityRequest = new Booking.AvailabilityRequest();
    /**
     * Written only by selectSlot. The confirmation tab dereferences it in every non-timetable
     * mode, so the availability step must have run before confirmation is shown or confirmed.
     */
    protected Booking.AvailabilityResponse.Slot mSelectedSlot;
    /**
     * Comes from ARG_DATE or the current time. The availability tab resets its browsing window to
     * this date on every onStart, and the timetable confirmation sends it as the request date.
     */
    protected Date mSelectedDate;
    /**
     * Default day 1 matches the "Monday" entry (value 1) in the Schedule form. The start time 540
     * is a minute count passed to DateUtils.dateFromMinuteTime, the same unit that
     * continueSelected writes back through dateToMinuteTime.
     */
    protected Integer mSelectedTimetableDay = 1;
    protected Integer mSelectedTimetableStartTime = 540;
    protected Reservation mReservation;
    protected ReservationCustomer mReservationCustomer;
    protected Reservation mRebookReservation;
    protected ReservationCustomer mRebookReservationCustomer;
    /**
     * Set to true only in onCreate, when an ARG_REBOOK_RESERVATION extra is present. When true,
     * confirm attaches both rebook objects to the request, and the services tab hides recent
     * reservations.
     */
    private Boolean mIsRebooking;
    protected Booking.BookingDefaults mBookingDefaults;
    /**
     * Stays false unless the slot came from the manual-time dialog, which calls selectSlot(slot,
     * true). confirm forwards it unchanged as confirmationRequest.overrideTime.
     */
    protected Boolean mOverrideTime;
    protected Employee mEmployee;
    /**
     * Filled by the multi-services tab once its service list has loaded. The manual-time dialog
     * uses it to look up employees by ID, so it stays null until that tab has finished loading.
     */
    protected Booking.ServicesEmployees mServicesEmployees;

    /**
     * Fetches booking defaults from the service behind a progress dialog that the user can't
     * cancel. Only then does it start the activity with the defaults and whichever optional
     * arguments are non-null. Arguments left out fall back to the defaults chosen in onCreate: the
     * current time for the date and MODE_SERVICE for the mode.
     */
    public static void startNewInstance(final Activity context, final int mode, final Date date, final Employee employee, final Customer customer, final Reservation rebookReservation, final ReservationCustomer rebookReservationCustomer) {
        final ProgressDialog dialog = ProgressDialog.show(context, null, "Loading defaults", true);
        Booking booking = new Booking();

        booking.bookingDefaults(new ServiceTaskResponseHandler<ServiceGetResponse<Booking.BookingDefaults>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Booking.BookingDefaults> response) {
                // The activity is launched only while the dialog is still showing. If the dialog
                // was dismissed before the response arrived, the defaults are dropped and nothing
                // starts. response.item is passed as-is, and a null item simply leaves
                // mBookingDefaults null, which the confirmation tab checks before adding custom
                // fields.
                if(dialog != null && dialog.isShowing()) {
                    dialog.dismiss();

                    Booking.BookingDefaults defaults = response.item;

                    Intent intent = new Intent(context, ReservationNewActivity.class);
                    intent.putExtra(ARG_MODE, mode);
                    intent.putExtra(ARG_BOOKING_DEFAULTS, defaults);
                    if (date != null) {
                        intent.putExtra(ARG_DATE, date);
                    }
                    if (employee != null) {
                        intent.putExtra(ARG_EMPLOYEE, employee);
                    }
                    if (customer != null) {
                        intent.putExtra(ARG_CUSTOMER, customer);
                    }
                    if (rebookReservation != null) {
                        intent.putExtra(ARG_REBOOK_RESERVATION, rebookReservation);
                    }
                    if (rebookReservationCustomer != null) {
                        intent.putExtra(ARG_REBOOK_RESERVATION_CUSTOMER, rebookReservationCustomer);
                    }
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the dialog is closed, the error goes to ServiceException.handle, and
                // no activity is started.
                dialog.dismiss();
                ServiceException.handle(TAG, context, e);
            }
        });
    }

    /**
     * The Boolean flags start as false so that isRebooking and getOverrideTime never return null,
     * even before onCreate has read the extras.
     */
    public ReservationNewActivity() {
        mIsRebooking = false;
        mOverrideTime = false;
    }

    public Boolean isRebooking() {
        return mIsRebooking;
    }

    public Reservation getRebookReservation() {
        return mRebookReservation;
    }

    public ReservationCustomer getRebookReservationCustomer() {
        return mRebookReservationCustomer;
    }

    /**
     * Returns false in this class. The multi-services tab consults it to hide recent reservations
     * and to choose service mode 2, so those branches only change behaviour in a subclass that
     * overrides it.
     */
    public Boolean isMoving() {
        return false;
    }

    public Booking.AvailabilityRequest getAvailabilityRequest() {
        return mAvailabilityRequest;
    }

    public Booking.AvailabilityResponse.Slot getSelectedSlot() {
        return mSelectedSlot;
    }

    public Customer getSelectedCustomer() {
        return mSelectedCustomer;
    }

    public Employee getEmployee() { return mEmployee; }

    public Date getSelectedDate() { return mSelectedDate; }

    public Boolean getOverrideTime() { return mOverrideTime; }

    public Integer getSelectedTimetableDay() {
        return mSelectedTimetableDay;
    }

    public Integer getSelectedTimetableStartTime() {
        return mSelectedTimetableStartTime;
    }

    public void setSelectedTimetableDay(Integer selectedTimetableDay) {
        mSelectedTimetableDay = selectedTimetableDay;
    }

    public void setSelectedTimetableStartTime(Integer selectedTimetableStartTime) {
        mSelectedTimetableStartTime = selectedTimetableStartTime;
    }

    public void setServicesEmployees(Booking.ServicesEmployees servicesEmployees) { mServicesEmployees = servicesEmployees; }

    public Booking.ServicesEmployees getServicesEmployees() { return mServicesEmployees; }

    public Reservation getReservation() {
        return mReservation;
    }

    public ReservationCustomer getReservationCustomer() {
        return mReservationCustomer;
    }

    public Booking.BookingDefaults getBookingDefaults() { return mBookingDefaults; }

    public int getMode() { return mMode; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every extra is read, and any rebooked services are appended to the request, before
        // super.onCreate. loadTabs depends on mMode and mSelectedCustomer, and the multi-services
        // tab later preselects whatever mAvailabilityRequest already holds, so both must be set
        // before any tab is built.
        if(getIntent().getSerializableExtra(ARG_DATE) != null) {
            mSelectedDate = (Date)getIntent().getSerializableExtra(ARG_DATE);
        } else {
            mSelectedDate = new Date();
        }
        // Seeds the request's dates with the one-argument variant. The availability tab re-seeds
        // them with NUMBER_OF_DAYS each time it starts.
        mAvailabilityRequest.setDatesFromStartDate(mSelectedDate);

        mMode = getIntent().getIntExtra(ARG_MODE, MODE_SERVICE);
        mSelectedCustomer = (Customer)getIntent().getSerializableExtra(ARG_CUSTOMER);
        mReservation = (Reservation)getIntent().getSerializableExtra(ARG_RESERVATION);
        mReservationCustomer = (ReservationCustomer)getIntent().getSerializableExtra(ARG_RESERVATION_CUSTOMER);
        mBookingDefaults = (Booking.BookingDefaults)getIntent().getSerializableExtra(ARG_BOOKING_DEFAULTS);
        mEmployee = (Employee)getIntent().getSerializableExtra(ARG_EMPLOYEE);

        mRebookReservation = (Reservation)getIntent().getSerializableExtra(ARG_REBOOK_RESERVATION);
        mRebookReservationCustomer = (ReservationCustomer)getIntent().getSerializableExtra(ARG_REBOOK_RESERVATION_CUSTOMER);

        // Rebooking copies the old reservation's services into the request but not its customer.
        // The customer comes only from ARG_CUSTOMER or the Customer tab.
        if(mRebookReservation != null) {
            mIsRebooking = true;
            rebookExistingReservation(mRebookReservation);
        }

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Reservation");
    }

    /**
     * Reads the "booking.select-customer-first" preference, which defaults to true when unset. It
     * decides whether the Customer tab comes before Services or after Availability/Schedule.
     */
    public boolean selectCustomerFirst() {
        return PreferencesUtil.getBoolean("booking.select-customer-first", true);
    }

    @Override
    public void loadTabs() {
        // Customer tab when mode select customer is first
        if (selectCustomerFirst()) {
            // The Customer tab exists only in MODE_SERVICE when no customer was passed in. For
            // example: preference true, MODE_SERVICE and no customer gives Customer, Services,
            // Availability, Confirmation. Preference false gives Services, Availability, Customer,
            // Confirmation. MODE_CLASS gives Services, Availability, Confirmation, and
            // MODE_TIMETABLE gives Services, Schedule, Confirmation.
            if(getMode() == MODE_SERVICE && mSelectedCustomer == null) {
                addTab(new MultiStepFragmentAdapter.Tab("Customer", new ReservationNewCustomerFragment()));
            }
        }

        // Every mode uses the multi-services selector; ReservationNewServicesFragment is not added
        // here.
        addTab(new MultiStepFragmentAdapter.Tab("Services", new ReservationNewMultiServicesFragment()));
        if(getMode() == MODE_TIMETABLE) {
            addTab(new MultiStepFragmentAdapter.Tab("Schedule", new ReservationNewTimetableScheduleFragment()));
        } else {
            addTab(new MultiStepFragmentAdapter.Tab("Availability", new ReservationNewAvailabilityFragment()));
        }

        // Customer tab when mode select customer is last
        if (!selectCustomerFirst()) {
            if (getMode() == MODE_SERVICE && mSelectedCustomer == null) {
                addTab(new MultiStepFragmentAdapter.Tab("Customer", new ReservationNewCustomerFragment()));
            }
        }

        addTab(new MultiStepFragmentAdapter.Tab("Confirmation", new ReservationNewConfirmationFragment()));
    }

    /**
     * A serviceType of 0 copies the reservation's own service, employee, times and resources. A
     * serviceType of 1 copies each ReservationService entry in order. Any other value, or a null
     * services list, adds nothing. A null reservation is ignored.
     */
    protected void rebookExistingReservation(Reservation reservation) {
        if(reservation == null) {
            return;
        }

        if(reservation.serviceType == 0) {
            addExistingService(reservation.service, reservation.employee, reservation.duration, reservation.processing, reservation.finishing, reservation.resources);
        } else if(reservation.serviceType == 1) {
            if(reservation.services != null) {
                for (ReservationService reservationService : reservation.services) {
                    addExistingService(reservationService.service, reservationService.employee, reservationService.duration, reservationService.processing, reservationService.finishing, reservationService.resources);
                }
            }
        }
    }

    /**
     * Rebuilds an availability service request from stored booking data. The service must be
     * non-null, because its customerType is read below. Durations and employee are copied as
     * given, and no buffer times are set here.
     */
    protected void addExistingService(Service service, Employee employee, Integer duration, Integer processing, Integer finishing, ArrayList<Reservation.ReservationResource> resources) {
        Booking.AvailabilityRequest.ServiceRequest serviceRequest = new Booking.AvailabilityRequest.ServiceRequest();
        serviceRequest.employee = employee;
        serviceRequest.service = service;
        serviceRequest.duration = duration;
        serviceRequest.processing = processing;
        serviceRequest.finishing = finishing;

        // Services with customerType 1 get groupMode 0 in MODE_CLASS and 1 in every other mode.
        // All other customer types get groupMode 0.
        if(serviceRequest.service.customerType == 1) {
            if(mMode == ReservationNewActivity.MODE_CLASS) {
                serviceRequest.groupMode = 0;
            } else {
                serviceRequest.groupMode = 1;
            }
        } else {
            serviceRequest.groupMode = 0;
        }

        // Regroups flat reservation resources by their service resource. For example, entries
        // (service resource 5, X), (5, Y) and (7, Z) become two request resources: 5 with [X, Y]
        // and 7 with [Z]. The order follows each service resource's first appearance. A null
        // resources list leaves serviceRequest.resources unset rather than empty.
        if (resources != null) {
            serviceRequest.resources = new ArrayList<>();

            ArrayList<Service.ServiceResource> newServiceResources = new ArrayList<>();
            HashMap<Integer, ArrayList<Employee>> employeesMap = new HashMap<>();

            for (Reservation.ReservationResource resource : resources) {
                // Entries with no assigned resource are dropped before grouping, so they never
                // create an empty group.
                if (resource == null || resource.resource == null) {
                    continue;
                }

                // The map doubles as a seen-set: a service resource is added to
                // newServiceResources only on its first occurrence, which keeps the output free of
                // duplicate groups.
                if (employeesMap.get(resource.serviceResource.idServiceResource) == null) {
                    newServiceResources.add(resource.serviceResource);
                    employeesMap.put(resource.serviceResource.idServiceResource, new ArrayList<>());
                }
                employeesMap.get(resource.serviceResource.idServiceResource).add(resource.resource);
            }

            for (Service.ServiceResource newServiceResource : newServiceResources) {
                Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource newServiceRequestResource = new Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource();
                newServiceRequestResource.serviceResource = newServiceResource;
                newServiceRequestResource.resources = employeesMap.get(newServiceResource.idServiceResource);

                serviceRequest.resources.add(newServiceRequestResource);
            }
        }


        // Appends rather than replaces, so repeated calls accumulate requests in the order the
        // reservation listed them.
        getAvailabilityRequest().services.add(serviceRequest);
    }

    /**
     * Only advances the tab; the calling fragment must already have written its requests into the
     * shared AvailabilityRequest.
     */
    public void selectedServices() {
        moveToNextTab(true);
    }

    /**
     * Stores the customer, then advances. The confirmation tab sends whatever is stored here,
     * which may still be null in modes that have no Customer tab.
     */
    public void selectCustomer(Customer customer) {
        mSelectedCustomer = customer;
        moveToNextTab(true);
    }

    /**
     * Day and startTime are stored in the same units the Schedule form uses: the weekday values 1
     * to 7, and minute time from DateUtils.
     */
    public void selectTimetableDayTime(Integer day, Integer startTime) {
        mSelectedTimetableDay = day;
        mSelectedTimetableStartTime = startTime;

        moveToNextTab(true);
    }

    /**
     * Slots picked from the availability list never override the time, so this overload always
     * passes false.
     */
    public void selectSlot(Booking.AvailabilityResponse.Slot slot) {
        selectSlot(slot, false);
    }

    public void selectSlot(Booking.AvailabilityResponse.Slot slot, Boolean overrideTime) {
        mSelectedSlot = slot;
        mOverrideTime = overrideTime;
        moveToNextTab(true);
    }

    /**
     * Wraps the shared customer picker as a tab; picking a customer forwards it to the activity,
     * which stores it and advances.
     */
    public static class ReservationNewCustomerFragment extends CustomerSelectorFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationNewActivity> {

        @Override
        public void onPageEntered() {
            // Customers are requested again every time the tab is entered, with false passed to
            // loadCustomersFromService.
            loadCustomersFromService(false);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Each tab fragment reports its start to the activity through onTabFragmentStart,
            // right after super.onStart.
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public ReservationNewActivity getMultiStepParent() {
            return (ReservationNewActivity)getActivity();
        }

        @Override
        public void onSelectedCustomer(Customer customer) {
            getMultiStepParent().selectCustomer(customer);
        }
    }

    /**
     * Lets staff build a slot by hand, choosing the date, start time, employees and resources.
     * setAvailabilityRequest must be called before the dialog is shown, because loadTable and
     * onPositiveButtonClicked dereference mAvailabilityResponseSlot. The edited slot goes back
     * through Callbacks.onSave.
     */
    public static class ReservationNewManualTimeDialog extends GroupedTableDialog {
        private static final String TAG = "Torrovik::" + ReservationNewManualTimeDialog.class.getSimpleName();

        public static interface Callbacks {
            public void onSave(Booking.AvailabilityResponse.Slot slot);
        }

        private Booking.AvailabilityRequest mAvailabilityRequest;
        private Booking.AvailabilityResponse.Slot mAvailabilityResponseSlot;
        private Booking.ServicesEmployees mServicesEmployees;
        private Callbacks mCallbacks;

        /**
         * Builds the editable slot from the current request and resolves placeholder resources.
         * The slot comes from getResponseSlotForDate, given the browsed date plus 60 * 12 = 720
         * minutes.
         */
        public void setAvailabilityRequest(Booking.AvailabilityRequest request, Date date, Booking.ServicesEmployees servicesEmployees) {
            mServicesEmployees = servicesEmployees;
            mAvailabilityRequest = request;

            mAvailabilityResponseSlot = mAvailabilityRequest.getResponseSlotForDate(DateUtils.addMinutes(date, 60 * 12));

            // resolve any AS_PER_SERVICE resource/employee
            for(Booking.AvailabilityResponse.Slot.SlotService slotService : mAvailabilityResponseSlot.services) {
                if(slotService.resources != null && slotService.resources.size() > 0) {
                    for(Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource slotServiceResource : slotService.resources) {
                        for(Employee employee : slotServiceResource.resources) {
                            // list.set keeps the list size unchanged, so the for-each loop keeps
                            // iterating. indexOf returns the first equal element. With
                            // [AS_PER_SERVICE, AS_PER_SERVICE], the first pass replaces index 0,
                            // and the second pass then finds index 1, because index 0 no longer
                            // matches.
                            Integer employeeIndex = slotServiceResource.resources.indexOf(employee);
                            if(employee.equals(Employee.RESOURCE_AS_PER_SERVICE)) {
                                if(slotServiceResource.serviceResource.resourceIDs.size() > 0) {
                                    Employee newEmployee = servicesEmployees.employeeForID(slotServiceResource.serviceResource.resourceIDs.get(0));
                                    slotServiceResource.resources.set(employeeIndex, newEmployee);
                                } else {
                                    slotServiceResource.resources.set(employeeIndex, Employee.RESOURCE_NONE);
                                }
                            }

                        }
                    }
                }
            }
        }

        /**
         * Configures a Cancel and a Save button; Save is handled in onPositiveButtonClicked.
         */
        public ReservationNewManualTimeDialog() {
            setShowNegativeButton(true);
            setNegativeButtonTitle("Cancel");

            setShowPositiveButton(true);
            setPositiveButtonTitle("Save");
        }

        @Override
        public void onPositiveButtonClicked(AlertDialog alertDialog) {
            // Every service in the slot needs an employee. The first one without an employee shows
            // an error naming its service and returns before the callback runs, so nothing is
            // saved.
            for(Booking.AvailabilityResponse.Slot.SlotService slotService : mAvailabilityResponseSlot.services) {
                if(slotService.employee == null) {
                    AlertDialog.Builder a_builder = new AlertDialog.Builder(getContext());
                    a_builder.setTitle("Error").setMessage("Please select an employee for " + slotService.service.title).setCancelable(false)
                            .setPositiveButton("OK", null);
                    AlertDialog alert = a_builder.create();
                    alert.show();
                    return;
                }
            }

            // Hands over the same slot object that was edited in place; the caller decides whether
            // to dismiss the dialog.
            if(mCallbacks != null) {
                mCallbacks.onSave(mAvailabilityResponseSlot);
            }
        }

        @Override
        public void loadTable() {
            // The table is rebuilt from scratch. Every picker below edits the slot and then calls
            // loadTable again, so the rows always show the slot's current values.
            getAdapter().removeAllItems();

            getAdapter().addItem(new GroupedTableAdapter.SectionItem("Time"));
            getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Date", DateUtils.formatDate(mAvailabilityResponseSlot.date), new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem item) {
                    // The picker opens on the slot's current date, split into year, month and day
                    // parts by DateUtils.
                    int[] dateParts = DateUtils.dateToDateParts(mAvailabilityResponseSlot.date);
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The picked day replaces the slot date. The start minute stays the
                            // same, and each service's time is then recomputed.
                            Calendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            date.setTimeZone(DateUtils.getUTCTimeZone());

                            mAvailabilityResponseSlot.date = date.getTime();

                            // update slot dates
                            Date slotDate = DateUtils.addMinutes(DateUtils.startOfDay(mAvailabilityResponseSlot.date), mAvailabilityResponseSlot.start);
                            for(Booking.AvailabilityResponse.Slot.SlotService slotService : mAvailabilityResponseSlot.services) {
                                slotService.time = DateUtils.dateToMinuteTime(slotDate);
                                slotService.slot = slotDate;
                                slotDate = DateUtils.addMinutes(slotDate, slotService.duration + slotService.processing + slotService.finishing);
                            }

                            loadTable();
                        }
                    }, dateParts[0], dateParts[1], dateParts[2]);
                    dialog.show();
                }
            }));
            getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Time", DateUtils.formatTime(DateUtils.dateFromMinuteTime(mAvailabilityResponseSlot.start)), new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem item) {
                    // The time picker opens on the current start, which is converted to hour and
                    // minute parts in UTC.
                    int[] timeParts = DateUtils.dateToTimeParts(DateUtils.dateFromMinuteTime(mAvailabilityResponseSlot.start), DateUtils.getUTCTimeZone());

                    TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The new start is the slot day plus hour * 60 + minute. For example,
                            // 14:30 gives 870. The date keeps only its day part, start becomes the
                            // minute time, and the services are re-chained from that start exactly
                            // as after a date change.
                            Date date = DateUtils.addMinutes(DateUtils.startOfDay(mAvailabilityResponseSlot.date), (hourOfDay*60) + minute);
                            mAvailabilityResponseSlot.date = DateUtils.startOfDay(date);
                            mAvailabilityResponseSlot.start = DateUtils.dateToMinuteTime(date);

                            Date slotDate = date;
                            for(Booking.AvailabilityResponse.Slot.SlotService slotService : mAvailabilityResponseSlot.services) {
                                slotService.time = DateUtils.dateToMinuteTime(slotDate);
                                slotService.slot = slotDate;
                                slotDate = DateUtils.addMinutes(slotDate, slotService.duration + slotService.processing + slotService.finishing);
                            }

                            loadTable();
                        }
                    }, timeParts[0], timeParts[1], false);
                    dialog.show();
                }
            }));

            // Adds one section per service in the slot, with its employee, its time and any
            // resource rows.
            if(mAvailabilityResponseSlot != null) {
                for (Booking.AvailabilityResponse.Slot.SlotService slotService : mAvailabilityResponseSlot.services) {
                    getAdapter().addItem(new GroupedTableAdapter.SectionItem(slotService.service.title));

                    getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Employee", slotService.employee != null ? slotService.employee.displayName : "Select Employee", new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            // A picker opens only when the service lists employeeIDs. IDs whose
                            // lookup returns null are skipped. The labels and employees lists are
                            // appended together, so index i in the dialog maps to
                            // employees.get(i).
                            if (slotService.service.employeeIDs != null && slotService.service.employeeIDs.size() > 0) {
                                final ArrayList<CharSequence> employeeOptions = new ArrayList<>();
                                final ArrayList<Employee> employees = new ArrayList<>();
                                for (Integer id : slotService.service.employeeIDs) {
                                    Employee employee = mServicesEmployees.employeeForID(id);
                                    if (employee != null) {
                                        employees.add(employee);
                                        employeeOptions.add(employee.displayName);
                                    }
                                }

                                CharSequence[] employeesArray = employeeOptions.toArray(new CharSequence[employeeOptions.size()]);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Employee")
                                        .setItems(employeesArray, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                // The index guard keeps a click from going past the
                                                // employees list.
                                                if (i < employees.size()) {
                                                    slotService.employee = employees.get(i);
                                                    // Choosing an employee recomputes duration,
                                                    // processing, finishing and price for that employee,
                                                    // and copies the buffer settings from the service.
                                                    // The shown Time row comes from slotService.slot,
                                                    // which this selection does not change.
                                                    slotService.duration = slotService.service.durationForEmployee(slotService.employee);
                                                    slotService.processing = slotService.service.processingForEmployee(slotService.employee);
                                                    slotService.finishing = slotService.service.finishingForEmployee(slotService.employee);
                                                    slotService.price = slotService.service.priceForEmployee(slotService.employee);
                                                    Log.d(TAG, "update price: " + slotService.price);

                                                    slotService.bufferTimePre = slotService.service.bufferTimePre;
                                                    slotService.bufferTimePost = slotService.service.bufferTimePost;
                                                    slotService.bufferTimeMode = slotService.service.bufferTimeMode;
                                                }

                                                loadTable();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    }));

                    // The per-service Time row is read-only (its handler is null); it changes only
                    // through the slot-level Date and Time rows above.
                    getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Time", DateUtils.formatTime(slotService.slot), null));

                    if (slotService.resources != null && slotService.resources.size() > 0) {
                        for (Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource slotServiceResource : slotService.resources) {
                            for (Employee employee : slotServiceResource.resources) {
                                // Null entries, such as unresolved placeholders, are skipped
                                // instead of drawn.
                                if (employee == null) {
                                    continue;
                                }

                                getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, slotServiceResource.serviceResource.name, employee.displayName, new GroupedTableAdapter.TableItemHandler() {
                                    @Override
                                    public void onSelected(GroupedTableAdapter.TableItem item) {
                                        // Index 0 of the options is always Employee.NONE. The
                                        // service resource's resourceIDs follow it, with unknown
                                        // IDs skipped, so the labels and employees lists stay
                                        // index-aligned.
                                        final ArrayList<CharSequence> employeeOptions = new ArrayList<>();
                                        final ArrayList<Employee> employees = new ArrayList<>();
                                        employees.add(Employee.NONE);
                                        employeeOptions.add(Employee.NONE.displayName);
                                        for (Integer id : slotServiceResource.serviceResource.resourceIDs) {
                                            Employee employee = mServicesEmployees.employeeForID(id);
                                            if (employee != null) {
                                                employees.add(employee);
                                                employeeOptions.add(employee.displayName);
                                            }
                                        }

                                        CharSequence[] employeesArray = employeeOptions.toArray(new CharSequence[employeeOptions.size()]);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Employee")
                                                .setItems(employeesArray, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        if (i < employees.size()) {
                                                            Employee newEmployee = employees.get(i);
                                                            // Replaces the first entry equal to the employee
                                                            // this row was built for. The list keeps its
                                                            // position and length, so the other resource rows
                                                            // are unaffected.
                                                            Integer employeeIndex = slotServiceResource.resources.indexOf(employee);
                                                            slotServiceResource.resources.set(employeeIndex, newEmployee);
                                                        }

                                                        loadTable();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }));
                            }
                        }
                    }
                }
            }
        }

        /**
         * The callbacks are stored before super.show, so they are in place before the dialog can
         * be used.
         */
        public void show(FragmentManager manager, String fragment, Callbacks callbacks) {
            mCallbacks = callbacks;
            super.show(manager, fragment);
        }
    }

    /**
     * Lists bookable slots for one day at a time, fetched with the shared AvailabilityRequest. It
     * offers previous, next, today and calendar navigation, and a manual entry row when
     * showEnterManuallyButton allows it. Tapping a slot sends it to the activity.
     */
    public static class ReservationNewAvailabilityFragment extends GroupedTableFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationNewActivity> {
        /**
         * The length of the browsing window in days. Navigation steps by this many days, and
         * setDatesFromStartDate receives it as the window length.
         */
        private static int NUMBER_OF_DAYS = 1;

        /**
         * Holds the last successful availability response; loadTable renders only this.
         */
        private Booking.AvailabilityResponse mAvailabilityResponse;

        Button mNextButton;
        Button mPreviousButton;
        Button mTodayButton;
        ImageButton mCalendarButton;

        @Override
        public void onPageEntered() {
            loadAvailability();
        }

        @Override
        public void onStart() {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
            // Re-seeds the request dates from the activity's selected date on every start. A day
            // reached with the navigation buttons therefore does not survive a stop and restart of
            // this fragment.
            getMultiStepParent().getAvailabilityRequest().setDatesFromStartDate(getMultiStepParent().getSelectedDate(), NUMBER_OF_DAYS);
        }

        @Override
        public ReservationNewActivity getMultiStepParent() {
            return (ReservationNewActivity)getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setSwipeRefreshEnabled(true);
        }

        @Override
        public void onRefresh() {
            // The refresh spinner is ended straight away; progress for the reload is shown through
            // setLoading instead.
            loadAvailability();
            endRefresh();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_reservation_new_availability, container, false);

            mPreviousButton = (Button)v.findViewById(R.id.previous);
            mNextButton = (Button)v.findViewById(R.id.next);
            mCalendarButton = (ImageButton)v.findViewById(R.id.calendar);
            mTodayButton = (Button)v.findViewById(R.id.today);

            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each navigation button first moves the request window and then reloads, so
                    // the fetch always uses the new dates.
                    setCurrentDate(nextDate());
                    loadAvailability();
                }
            });

            mPreviousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentDate(previousDate());
                    loadAvailability();
                }
            });

            mTodayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Today button uses today's date in the UTC time zone, while next and
                    // previous step with a default-zone calendar.
                    setCurrentDate(DateUtils.todayInUTCTimeZone());
                    loadAvailability();
                }
            });

            mCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The calendar dialog opens on the current window start, read in UTC, and
                    // writes the picked day back through the same calendar.
                    final Calendar cal = new GregorianCalendar(DateUtils.getUTCTimeZone());
                    cal.setTime(getCurrentDate());

                    DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            cal.set(year, monthOfYear, dayOfMonth);
                            setCurrentDate(cal.getTime());
                            loadAvailability();
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            });


            return v;
        }

        /**
         * Returns the first date of the request window. It relies on setDatesFromStartDate having
         * filled dates, which onCreate and onStart both do.
         */
        public Date getCurrentDate() {
            return getMultiStepParent().getAvailabilityRequest().dates.get(0);
        }

        public void setCurrentDate(Date date) {
            getMultiStepParent().getAvailabilityRequest().setDatesFromStartDate(date, NUMBER_OF_DAYS);
        }

        public Date nextDate() {
            // Adds NUMBER_OF_DAYS calendar days to the window start. With the window length of 1,
            // a window starting on the 14th moves to the 15th, and previousDate moves it to the
            // 13th.
            Calendar cal = new GregorianCalendar();
            cal.setTime(getCurrentDate());
            cal.add(Calendar.DATE, NUMBER_OF_DAYS);
            return cal.getTime();
        }

        public Date previousDate() {
            Calendar cal = new GregorianCalendar();
            cal.setTime(getCurrentDate());
            cal.add(Calendar.DATE, -NUMBER_OF_DAYS);
            return cal.getTime();
        }

        /**
         * Sends the shared request and renders the response. It does nothing when the fragment has
         * no activity.
         */
        public void loadAvailability() {
            if(getMultiStepParent() == null) {
                return;
            }

            Booking.AvailabilityRequest availabilityRequest = getMultiStepParent().getAvailabilityRequest();
            setLoading(true);

            Booking booking = new Booking();
            booking.availability(availabilityRequest, new ServiceTaskResponseHandler<ServiceGetResponse<Booking.AvailabilityResponse>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Booking.AvailabilityResponse> response) {
                    setLoading(false);
                    // A response with errors is ignored silently: mAvailabilityResponse and the
                    // table keep their previous contents, and only the loading state is cleared.
                    if(response != null && !response.hasErrors()) {
                        mAvailabilityResponse = response.item;
                        loadTable();
                    }
                }

                @Override
                public void onError(Exception e) {
                    setLoading(false);
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }

        /**
         * The answer depends only on customerType. The manual row is hidden as soon as any
         * requested service has customerType 1, and shown otherwise, including when no services
         * are requested.
         */
        public boolean showEnterManuallyButton() {
            Booking.AvailabilityRequest availabilityRequest = getMultiStepParent().getAvailabilityRequest();

            Boolean manualTime = false;
            Boolean manualTimeEnabled = false;

            for(Booking.AvailabilityRequest.ServiceRequest serviceRequest : availabilityRequest.services) {
                if(serviceRequest.employee == null) {
                    manualTime = true;
                }

                if(serviceRequest.service.customerType == 1) {
                    manualTimeEnabled = true;
                }
            }

            if (manualTimeEnabled) {
                return false;
            }

            return true;
        }

        public void loadTable() {
            if(getMultiStepParent() == null) {
                return;
            }

            removeAllItems();

            // The manual row comes before the availability sections, so it is shown even before
            // the first response arrives.
            if(showEnterManuallyButton()) {
                addSectionHeaderItem("");
                addItem(new TableItem<Object>(TableItem.Style.Subtitle, "Enter Manually", null, new TableItemHandler() {
                    @Override
                    public void onSelected(final TableItem tableItem) {
                        final ReservationNewManualTimeDialog dialog = new ReservationNewManualTimeDialog();
                        // The dialog edits a slot built from the shared request for the browsed
                        // date. It needs the activity's servicesEmployees to look up employees and
                        // resources.
                        dialog.setAvailabilityRequest(getMultiStepParent().getAvailabilityRequest(), getCurrentDate(), getMultiStepParent().getServicesEmployees());
                        dialog.show(getActivity().getSupportFragmentManager(), "ReservationNewManualTimeDialog", new ReservationNewManualTimeDialog.Callbacks() {
                            @Override
                            public void onSave(Booking.AvailabilityResponse.Slot slot) {
                                dialog.dismiss();
                                // A manually entered slot advances with overrideTime true, and
                                // confirm forwards that flag to the service.
                                getMultiStepParent().selectSlot(slot, true);
                            }
                        });
                    }
                }));
            }

            // Until a response with dates arrives, only the manual row (if any) is shown.
            if(mAvailabilityResponse == null || mAvailabilityResponse.dates == null) {
                return;
            }

            // Each returned date gets a header with its server-provided label, followed by its
            // slots or a placeholder row.
            for(Booking.AvailabilityResponse.AvailabilityDate availabilityDate : mAvailabilityResponse.dates) {
                addSectionHeaderItem(availabilityDate.dateLabel);

                if(availabilityDate.slots.size() > 0) {
                    for (final Booking.AvailabilityResponse.Slot slot : availabilityDate.slots) {
                        String imageUrl = null;

                        ArrayList<String> serviceEmployees = new ArrayList<String>();
                        for (Booking.AvailabilityResponse.Slot.SlotService slotService : slot.services) {
                            // Each service reads as "title with employee". Its assigned resources
                            // are appended in parentheses as "name: employee", joined by commas,
                            // for example "Cut with Ana (Chair: Room 2)".
                            String serviceString = slotService.service.title + " with " + slotService.employee.displayName;
                            if (slotService.resources != null) {
                                ArrayList<String> resources = new ArrayList<>();
                                for (Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource serviceResource : slotService.resources) {
                                    for (Employee employee : serviceResource.resources) {
                                        resources.add(serviceResource.serviceResource.name + ": " + employee.displayName);
                                    }
                                }
                                if (resources.size() > 0) {
                                    serviceString += " (" + StringUtils.componentsJoinedByString(resources, ", ") + ")";
                                }
                            }
                            serviceEmployees.add(serviceString);
                            // The image is the first one found scanning the slot's services in
                            // order: the employee's square image, or else the service's square
                            // image.
                            if (imageUrl == null) {
                                if (slotService.employee != null && slotService.employee.images != null && slotService.employee.images.square != null) {
                                    imageUrl = slotService.employee.images.square;
                                } else if (slotService.service.images != null && slotService.service.images.square != null) {
                                    imageUrl = slotService.service.images.square;
                                }
                            }
                        }

                        // The length shown is finish minus start, in minutes. For example, start
                        // 600 and finish 690 give "(90 minutes)".
                        Integer duration = slot.finish - slot.start;
                        TableItem slotItem = addItem(new TableItem<Object>(TableItem.Style.Subtitle, slot.timeLabel + " (" + duration +" minutes)", slot.totalPriceLabel + ": " + StringUtils.componentsJoinedByString(serviceEmployees, ", "), imageUrl, slot, new TableItemHandler() {
                            @Override
                            public void onSelected(TableItem tableItem) {
                                getMultiStepParent().selectSlot(slot);
                            }
                        }));

                        // A positive totalDelay adds a wait label in the bootstrapDanger colour.
                        if (slot.totalDelay > 0) {
                            slotItem.addLabel(slot.totalDelay + " minute wait", GraphicsUtils.getColor(R.color.bootstrapDanger));
                        }
                    }
                } else {
                    // A date with no slots gets a single placeholder row, so its header is not
                    // left empty.
                    addItem(new TableItem(TableItem.Style.Default, "Nothing available today", ""));
                }
            }
        }
    }

    /**
     * A simpler service list that adds services one at a time through ReservationServiceNewDialog
     * and writes each straight into the shared request. Rows can be deleted from a context menu,
     * and Continue advances.
     */
    public static class ReservationNewServicesFragment extends GroupedTableFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationNewActivity> {
        @Override
        public void onPageEntered() {
            // An empty request opens the add-service dialog straight away, and the list is then
            // drawn.
            if(getMultiStepParent().getAvailabilityRequest().services.size() == 0) {
                addServiceDialog();
            }

            loadTable();
        }

        @Override
        public void onStart() {
            super.onStart();

            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The table is registered for long-press context menus so that service rows can be
            // deleted.
            registerForContextMenu(getTable());

            super.onActivityCreated(savedInstanceState);
        }

        public void loadTable() {
            removeAllItems();

            addSectionHeaderItem("Services");
            for(final Booking.AvailabilityRequest.ServiceRequest serviceRequest : getMultiStepParent().getAvailabilityRequest().services) {
                // A request with no employee is labelled "Any".
                String subtitle = serviceRequest.service.title + " with " + (serviceRequest.employee != null ? serviceRequest.employee.displayName : "Any");

                // get image url
                String imageURL = null;
                if (serviceRequest.employee != null && serviceRequest.employee.images != null && serviceRequest.employee.images.square != null) {
                    imageURL = serviceRequest.employee.images.square;
                } else if (serviceRequest.service.images != null && serviceRequest.service.images.square != null) {
                    imageURL = serviceRequest.service.images.square;
                }

                // The ServiceRequest is the row's userInfo, which the context menu uses to
                // identify and delete it.
                addItem(new TableItem<Object>(TableItem.Style.Subtitle, subtitle, "", imageURL, serviceRequest, null));
            }

            // The "Add Service" row appears only while canAddMoreServices allows another service.
            if(canAddMoreServices()) {
                addItem(new TableItem<Object>(TableItem.Style.Default, "Add Service", "", null, new TableItemHandler() {
                    @Override
                    public void onSelected(TableItem item) {
                        addServiceDialog();
                    }
                }));
            }
        }

        @Override
        public ReservationNewActivity getMultiStepParent() {
            return (ReservationNewActivity)getActivity();
        }

        /**
         * Exactly one service is the limit in two cases. In MODE_SERVICE it applies when that
         * first service has customerType 1, and in MODE_CLASS or MODE_TIMETABLE it always applies.
         * In every other case, including an empty list, more services may be added.
         */
        private boolean canAddMoreServices() {
            ArrayList<Booking.AvailabilityRequest.ServiceRequest> services = getMultiStepParent().getAvailabilityRequest().services;

            if(services.size() == 1 && getMultiStepParent().getMode() == MODE_SERVICE && services.get(0).service.customerType == 1) {
                return false;
            }

            if(services.size() == 1 && (getMultiStepParent().getMode() == MODE_CLASS || getMultiStepParent().getMode() == MODE_TIMETABLE)) {
                return false;
            }
            return true;
        }

        private void addServiceDialog() {

            // The dialog's serviceMode is 2 in MODE_CLASS and MODE_TIMETABLE. In MODE_SERVICE it
            // is 0 for the first service and 1 once a service exists.
            int serviceMode = 0;
            if(getMultiStepParent().getMode() == MODE_CLASS || getMultiStepParent().getMode() == MODE_TIMETABLE) {
                serviceMode = 2;
            } else {
                if(getMultiStepParent().getAvailabilityRequest().services.size() > 0) {
                    serviceMode = 1;
                }
            }

            final ReservationServiceNewDialog serviceEditDialog = new ReservationServiceNewDialog();
            serviceEditDialog.mode = getMultiStepParent().getMode();
            serviceEditDialog.setServiceMode(serviceMode);

            // The employee passed to the activity is preselected only for the first service.
            if (getMultiStepParent().getAvailabilityRequest().services.size() == 0 && getMultiStepParent().getEmployee() != null) {
                serviceEditDialog.setEmployee(getMultiStepParent().getEmployee());
            }
            // The timetable mode never offers "any employee".
            if(getMultiStepParent().getMode() == MODE_TIMETABLE) {
                serviceEditDialog.showAnyEmployee = false;
            }

            Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
            if (authInfo != null) {
                // A signed-in employee without allowTeamScheduling is forced to themselves and
                // cannot pick "any". This is applied last, so it overrides the preset employee
                // above.
                if (authInfo.employee != null && !authInfo.employee.allowTeamScheduling) {
                    serviceEditDialog.setEmployee(authInfo.employee);
                    serviceEditDialog.showAnyEmployee = false;
                }
            }

            serviceEditDialog.show(getChildFragmentManager(), "ReservationServiceNewDialog", new ReservationServiceNewDialog.Callbacks() {
                @Override
                public void onSave(Service service, Employee employee, Integer duration, Integer processing, Integer finishing) {
                    // The saved values become a new request. Its buffer settings come from the
                    // service, and it gets the same groupMode rule as continueWithServices.
                    serviceEditDialog.dismiss();
                    Booking.AvailabilityRequest.ServiceRequest serviceRequest = new Booking.AvailabilityRequest.ServiceRequest();
                    serviceRequest.employee = employee;
                    serviceRequest.service = service;
                    serviceRequest.duration = duration;
                    serviceRequest.processing = processing;
                    serviceRequest.finishing = finishing;
                    serviceRequest.bufferTimePre = service.bufferTimePre;
                    serviceRequest.bufferTimePost = service.bufferTimePost;
                    serviceRequest.bufferTimeMode = service.bufferTimeMode;

                    if(serviceRequest.service.customerType == 1) {
                        if(getMultiStepParent().getMode() == MODE_SERVICE) {
                            serviceRequest.groupMode = 1;
                        } else {
                            serviceRequest.groupMode = 0;
                        }
                    } else {
                        serviceRequest.groupMode = 0;
                    }

                    getMultiStepParent().getAvailabilityRequest().services.add(serviceRequest);

                    loadTable();

                    // When the new service reaches the limit, the tab advances on its own, without
                    // waiting for Continue.
                    if(!canAddMoreServices()) {
                        getMultiStepParent().selectedServices();
                    }
                }
            });
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.action_continue:
                    // Continue only advances. The requests were already written by each dialog
                    // save.
                    getMultiStepParent().selectedServices();
                    break;
                default:
                    break;
            }

            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // A menu is shown only for rows with userInfo. The "Add Service" row and section
            // headers get none.
            int position = info.position;

            TableItem item = getGroupedTableAdapter().getItem(position);
            if(item == null || item.userInfo == null) {
                return;
            }
            getActivity().getMenuInflater().inflate(R.menu.reservation_service_single, menu);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TableItem tableItem = getGroupedTableAdapter().getItem(info.position);

            switch (item.getItemId()) {
                case R.id.action_delete:
                    // Deletion removes the row's ServiceRequest from the shared list and redraws
                    // the table. Items that are not ServiceRequest rows do not return here and
                    // fall through to the default branch.
                    if(tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == Booking.AvailabilityRequest.ServiceRequest.class) {
                        getMultiStepParent().getAvailabilityRequest().services.remove(tableItem.userInfo);
                        loadTable();
                        return true;
                    }

                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * The selector used by every mode's Services tab. It configures itself from the mode, the
     * preset employee and the signed-in employee. It preselects any services already in the
     * request, then rewrites the shared request from the user's selections on Continue.
     */
    public static class ReservationNewMultiServicesFragment extends MultipleEmployeeServiceSelectorFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationNewActivity> {
        /**
         * Makes sure existing requests are loaded into the selector only once per fragment
         * instance. Later service reloads keep the user's edits.
         */
        private Boolean loadedInitialServices = false;

        @Override
        public void onStart() {
            super.onStart();

            Boolean moving = getMultiStepParent().isMoving();
            // Recent reservations are hidden when rebooking, or when isMoving is true.
            if(moving || getMultiStepParent().isRebooking()) {
                setShowRecentReservations(false);
            } else {
                setShowRecentReservations(true);
            }
            setRequestType(getMultiStepParent().getMode());

            if (getMultiStepParent().getEmployee() != null) {
                setDefaultEmployee(getMultiStepParent().getEmployee());
            }
            if (getMultiStepParent().getMode() == MODE_TIMETABLE) {
                setAllowAnyEmployee(false);
            }

            // A signed-in employee without allowTeamScheduling sees only their own services and is
            // the fixed default employee. This overrides the preset employee set just above.
            Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
            if (authInfo != null) {
                if (authInfo.employee != null && !authInfo.employee.allowTeamScheduling) {
                    setFilterEmployee(authInfo.employee);
                    setDefaultEmployee(authInfo.employee);
                    setAllowAnyEmployee(false);
                }
            }

            int serviceMode = ReservationNewActivity.MODE_SERVICE;
            // Service mode is 2 for class and timetable modes, and also when isMoving is true and
            // a reservation customer exists; otherwise it is MODE_SERVICE (0).
            if(getMultiStepParent().getMode() == ReservationNewActivity.MODE_CLASS || getMultiStepParent().getMode() == ReservationNewActivity.MODE_TIMETABLE || (getMultiStepParent().isMoving() && getMultiStepParent().getReservationCustomer() != null)) {
                serviceMode = 2;
            }
            setServiceMode(serviceMode);

            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public void didLoadServices() {
            super.didLoadServices();

            if(getMultiStepParent() == null) {
                return;
            }

            // Shares the loaded services and employees with the activity, which the manual-time
            // dialog needs. This runs on every load, not only the first.
            getMultiStepParent().setServicesEmployees(getServicesEmployees());

            // Turns the existing requests, for example from a rebook, into selections, counting
            // repeats of the same service ID as quantity. For requests [S1, S1, S2], S1's quantity
            // goes to 1 and then 2, and S2 ends at 1. Employee, durations and resources come from
            // the last request seen for each service.
            if(!loadedInitialServices) {
                clearServiceSelections();

                HashMap<Integer, Integer> serviceIdsAndQuantities = new HashMap<Integer, Integer>();

                for(Booking.AvailabilityRequest.ServiceRequest serviceRequest : getMultiStepParent().getAvailabilityRequest().services) {
                    if(serviceIdsAndQuantities.get(serviceRequest.service.idService) == null) {
                        serviceIdsAndQuantities.put(serviceRequest.service.idService, 0);
                    }

                    // The map starts each service ID at 0 the first time it is seen, so this
                    // increment always has a value to add to.
                    serviceIdsAndQuantities.put(serviceRequest.service.idService, serviceIdsAndQuantities.get(serviceRequest.service.idService) + 1);

                    MultiServiceSelection sel = selectionForService(serviceRequest.service);
                    sel.quantity = serviceIdsAndQuantities.get(serviceRequest.service.idService);
                    sel.employee = serviceRequest.employee;
                    sel.duration = serviceRequest.duration;
                    sel.processing = serviceRequest.processing;
                    sel.finishing = serviceRequest.finishing;

                    if (serviceRequest.resources != null) {
                        for (Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource requestResource : serviceRequest.resources) {
                            // Each service resource's chosen resources are copied into a new list
                            // keyed by idServiceResource. A later request for the same service
                            // replaces that key's list.
                            sel.resourceSelections.put(requestResource.serviceResource.idServiceResource, new ArrayList<Employee>());
                            sel.resourceSelections.get(requestResource.serviceResource.idServiceResource).addAll(requestResource.resources);
                        }
                    }

                    setServiceSelection(sel, true);
                }

                loadedInitialServices = true;
            }
        }

        @Override
        public void onPageEntered() {
            if(getMultiStepParent() == null) {
                return;
            }

            // The selector gets the current customer before services load, so a customer picked on
            // an earlier Customer tab is applied.
            setCustomer(getMultiStepParent().getSelectedCustomer());
            loadServices();
        }

        @Override
        public ReservationNewActivity getMultiStepParent() {
            return (ReservationNewActivity)getActivity();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.action_continue:
                    continueWithServices();
                    break;
                default:
                    break;
            }

            return super.onOptionsItemSelected(item);
        }

        public void continueWithServices() {
            // With nothing selected, Continue does nothing and the existing request stays as it
            // was.
            ArrayList<MultiServiceSelection> servicesSelections = selectedServices();
            if(servicesSelections.size() == 0) {
                return;
            }

            // The request's services are rebuilt completely from the selections, so requests from
            // a rebook or an earlier visit are replaced.
            getMultiStepParent().getAvailabilityRequest().services.clear();

            for(MultiServiceSelection selection : servicesSelections) {
                // Each selection becomes quantity identical requests. For example, quantity 2 adds
                // two requests with the same service, employee, times and resource lists.
                for (int i = 0; i < selection.quantity; i++) {
                    Booking.AvailabilityRequest.ServiceRequest serviceRequest = new Booking.AvailabilityRequest.ServiceRequest();
                    serviceRequest.employee = selection.employee;
                    serviceRequest.service = selection.service;
                    serviceRequest.duration = selection.duration;
                    serviceRequest.processing = selection.processing;
                    serviceRequest.finishing = selection.finishing;
                    serviceRequest.bufferTimePre = selection.service.bufferTimePre;
                    serviceRequest.bufferTimePost = selection.service.bufferTimePost;
                    serviceRequest.bufferTimeMode = selection.service.bufferTimeMode;

                    // groupMode is 1 only for customerType 1 in MODE_SERVICE; every other case
                    // gets 0.
                    if (selection.service.customerType == 1) {
                        if (getMultiStepParent().getMode() == MODE_SERVICE) {
                            serviceRequest.groupMode = 1;
                        } else {
                            serviceRequest.groupMode = 0;
                        }
                    } else {
                        serviceRequest.groupMode = 0;
                    }

                    // Services with customerType 1 in MODE_SERVICE take their resources from the
                    // ASSIGNMENT_CUSTOMER set. Everything else uses ASSIGNMENT_RESERVATION.
                    Integer assignment = Service.ServiceResource.ASSIGNMENT_RESERVATION;
                    if (selection.service.customerType == 1 && getMultiStepParent().getMode() == MODE_SERVICE) {
                        assignment = Service.ServiceResource.ASSIGNMENT_CUSTOMER;
                    }
                    serviceRequest.resources = new ArrayList<>();
                    for (Service.ServiceResource serviceResource : selection.service.resourcesForAssignment(assignment)) {
                        Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource requestResource = new Booking.AvailabilityRequest.ServiceRequest.ServiceRequestResource();
                        requestResource.serviceResource = serviceResource;
                        // The chosen resources are looked up by idServiceResource and may be null
                        // when nothing was chosen for that service resource. The same list object
                        // is shared by all copies made for one quantity.
                        requestResource.resources = selection.resourceSelections.get(serviceResource.idServiceResource);
                        serviceRequest.resources.add(requestResource);
                    }

                    getMultiStepParent().getAvailabilityRequest().services.add(serviceRequest);
                }
            }

            // Advances only after the request has been fully rebuilt.
            getMultiStepParent().selectedServices();
        }
    }

    /**
     * The timetable-mode Schedule tab: a form with a weekday and a start time. Continue converts
     * them into the activity's timetable day and minute time.
     */
    public static class ReservationNewTimetableScheduleFragment  extends FormFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationNewActivity> {

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The retained instance keeps the form fragment across configuration changes.
            setRetainInstance(true);
        }

        @Override
        public void loadForm() {
            clearAll();

            // Day values run from 1 for Monday to 7 for Sunday. These values are stored in the
            // activity and sent as timetableDay.
            ArrayList<FormView.Field.MultiDisplayValue> days = new ArrayList<FormView.Field.MultiDisplayValue>();
            days.add(new FormView.Field.MultiDisplayValue("Monday", 1));
            days.add(new FormView.Field.MultiDisplayValue("Tuesday", 2));
            days.add(new FormView.Field.MultiDisplayValue("Wednesday", 3));
            days.add(new FormView.Field.MultiDisplayValue("Thursday", 4));
            days.add(new FormView.Field.MultiDisplayValue("Friday", 5));
            days.add(new FormView.Field.MultiDisplayValue("Saturday", 6));
            days.add(new FormView.Field.MultiDisplayValue("Sunday", 7));

            addHeader("Weekday");
            // The form is prefilled from the activity, so returning to the tab shows the last
            // values chosen.
            addField(new FormView.Field("timetableDay", null, "", FormView.Field.TYPE_MULTIPLE, getMultiStepParent().getSelectedTimetableDay(), days));

            addHeader("Time");
            addField(new FormView.Field("startTime", null, "", FormView.Field.TYPE_TIME, DateUtils.dateFromMinuteTime(getMultiStepParent().getSelectedTimetableStartTime())));
        }

        @Override
        public ReservationNewActivity getMultiStepParent() {
            return (ReservationNewActivity)getActivity();
        }

        @Override
        public void onStart() {
            super.onStart();

            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public void onPageEntered() {
            loadForm();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.action_continue:
                    continueSelected();
                    break;
                default:
                    break;
            }

            return super.onOptionsItemSelected(item);
        }

        protected void continueSelected() {
            // The field identifiers here must match the ones used in loadForm. The time is
            // converted back to minute time before it is stored.
            Integer day = (Integer)getField("timetableDay").getValue();
            Integer startTime = DateUtils.dateToMinuteTime(getField("startTime").getDateValue());

            getMultiStepParent().selectTimetableDayTime(day, startTime);
        }
    }

    /**
     * Edits the price of one service in the chosen slot and shows its service, employee, date,
     * time and resources read-only. setResponseSlotService must be called before show.
     */
    public static class ReservationNewConfirmationEditServiceDialog extends GroupedTableDialog {
        private static final String TAG = "Torrovik::" + ReservationNewConfirmationEditServiceDialog.class.getSimpleName();

        public static interface Callbacks {
            public void onSave();
        }
        private Booking.AvailabilityResponse.Slot.SlotService mSlotService;
        private Callbacks mCallbacks;

        public void setResponseSlotService(Booking.AvailabilityResponse.Slot.SlotService slotService) {
            mSlotService = slotService;
        }

        public ReservationNewConfirmationEditServiceDialog() {
            setShowNegativeButton(true);
            setNegativeButtonTitle("Cancel");

            setShowPositiveButton(true);
            setPositiveButtonTitle("Save");
        }

        @Override
        public void onPositiveButtonClicked(AlertDialog alertDialog) {
            // Save writes the entered price straight into the shared SlotService, which is the
            // object in the activity's selected slot. When the price field is missing, the price
            // is left as it was.
            NumberFieldTableItem priceItem = (NumberFieldTableItem) getAdapter().getFieldItemForIdentifier("price", NumberFieldTableItem.class);
            if(priceItem != null) {
                mSlotService.price = priceItem.getDoubleValue();
            }

            if(mCallbacks != null) {
                mCallbacks.onSave();
            }
        }

        @Override
        public void loadTable() {
            // Items are added without clearing first, so this relies on loadTable running once for
            // the dialog.
            getAdapter().addItem(new GroupedTableAdapter.SectionItem("Price"));
            getAdapter().addItem(new GroupedTableAdapter.NumberFieldTableItem("Price", "price", mSlotService.price, null));

            getAdapter().addItem(new GroupedTableAdapter.SectionItem("Info"));
            getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Service", mSlotService.service.title, null));
            getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Employee", mSlotService.employee.displayName, null));
            getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Date", DateUtils.formatDate(mSlotService.slot), null));
            getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, "Time", DateUtils.formatTime(mSlotService.slot), null));

            if(mSlotService.resources != null && mSlotService.resources.size() > 0) {
                getAdapter().addItem(new GroupedTableAdapter.SectionItem("Resources"));

                for(Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource serviceResource : mSlotService.resources) {
                    for(Employee employee : serviceResource.resources) {
                        getAdapter().addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value2, serviceResource.serviceResource.name, employee.displayName, null));
                    }
                }
            }
        }

        public void show(FragmentManager manager, String fragment, Callbacks callbacks) {
            mCallbacks = callbacks;
            super.show(manager, fragment);
        }
    }

    /**
     * The final step. It shows editable fields for notes, email, capacity, request type, custom
     * fields and prices. confirm reads them back by identifier into a ConfirmationRequest. The
     * identifiers and conditions used in loadTable and confirm must match, otherwise values come
     * back missing.
     */
    public static class ReservationNewConfirmationFragment extends GroupedTableFragment implements MultiStepFragmentAdapter.TabFragmentListener<ReservationNewActivity> {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        public boolean isModeTimetable() {
            return getMultiStepParent().getMode() == MODE_TIMETABLE;
        }

        public boolean isModeService() {
            return getMultiStepParent().getMode() == MODE_SERVICE;
        }

        public boolean isModeClass() {
            return getMultiStepParent().getMode() == MODE_CLASS;
        }

        /**
         * Defaults to true with no sign-in info. Otherwise it uses the location's
         * sendInternalReservationCreateNotifications setting.
         */
        public Boolean sendEmailDefault() {
            Boolean sendEmailDefault = true;

            Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
            if(authInfo != null) {
                sendEmailDefault = authInfo.location.sendInternalReservationCreateNotifications;
            }

            return sendEmailDefault;
        }

        /**
         * Draws one of two layouts: slot-based for service and class modes, or a single timetable
         * service for timetable mode. It returns early when detached.
         */
        public void loadTable() {
            if(getMultiStepParent() == null) {
                return;
            }

            removeAllItems();

            Booking.BookingDefaults bookingDefaults = getMultiStepParent().getBookingDefaults();

            if(!isModeTimetable()) {
                Booking.AvailabilityResponse.Slot slot = getMultiStepParent().getSelectedSlot();

                addSectionHeaderItem("Info");
                addItem(new TableItem<Object>(TableItem.Style.Value1, "Date", DateUtils.formatDate(slot.date), null));

                // Only a single-service slot gets an editable price field, with identifier
                // "service[0]price". With several services, the read-only total is shown, and each
                // price is edited through the per-service dialog instead.
                if(slot.services.size() == 1) {
                    GroupedTableAdapter.NumberFieldTableItem priceItem = (GroupedTableAdapter.NumberFieldTableItem)addItem(new GroupedTableAdapter.NumberFieldTableItem("Price", "service[0]price", slot.services.get(0).price, null));
                } else {
                    // For example, service prices 25.0 and 40.0 show a total of 65.00 in currency
                    // format.
                    Double totalPrice = 0.0;
                    for(Booking.AvailabilityResponse.Slot.SlotService slotService : slot.services) {
                        totalPrice += slotService.price;
                    }
                    addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Value1, "Price", NumberUtils.formatCurrency(totalPrice), null));
                }
                addItem(new GroupedTableAdapter.LongTextFieldTableItem("Notes", "notes", "", null));

                addItem(new CheckboxFieldTableItem("Send Email", "sendEmail", sendEmailDefault(), null));
                // Customer Max is offered outside service mode, starting from the first service's
                // customerMax.
                if(!isModeService() && slot != null && slot.services.size() > 0) {
                    addItem(new GroupedTableAdapter.NumberFieldTableItem("Customer Max", "customerMax", Double.valueOf(slot.services.get(0).service.customerMax), null));
                }

                // In service mode, when the first slot service carries a reservation, the
                // reservationCustomerCustomFields are used; otherwise the reservationCustomFields.
                // confirm repeats this exact condition so that it reads values back from the same
                // field set.
                if(isModeService() && (slot != null && slot.services.size() > 0) && slot.services.get(0).reservation != null) {
                    if (bookingDefaults != null && bookingDefaults.reservationCustomerCustomFields != null && bookingDefaults.reservationCustomerCustomFields.size() > 0) {
                        addSectionHeaderItem("Custom Fields");
                        for (CustomField customField : bookingDefaults.reservationCustomerCustomFields) {
                            customField.addToTable(getGroupedTableAdapter());
                        }
                    }
                } else {
                    if (bookingDefaults != null && bookingDefaults.reservationCustomFields != null && bookingDefaults.reservationCustomFields.size() > 0) {
                        addSectionHeaderItem("Custom Fields");
                        for (CustomField customField : bookingDefaults.reservationCustomFields) {
                            customField.addToTable(getGroupedTableAdapter());
                        }
                    }
                }

                // The four request-type options use values 1 to 4 with labels from
                // Reservation.requestTypeLabel. The default selection is 1.
                ArrayList<GroupedTableAdapter.MultiSelectFieldTableItem.Item> items = new ArrayList<>();
                items.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(Reservation.requestTypeLabel(1), 1));
                items.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(Reservation.requestTypeLabel(2), 2));
                items.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(Reservation.requestTypeLabel(3), 3));
                items.add(new GroupedTableAdapter.MultiSelectFieldTableItem.Item(Reservation.requestTypeLabel(4), 4));
                addSectionHeaderItem("");
                addItem(new GroupedTableAdapter.MultiSelectFieldTableItem("Request Type", "requestType", 1, items, null));

                if(slot != null) {
                    addSectionHeaderItem("Services");
                    for (final Booking.AvailabilityResponse.Slot.SlotService serviceSlot : slot.services) {
                        // Each service row shows its price and its time range, with the end
                        // computed as slot + duration + processing + finishing. For example, 10:00
                        // with 30 + 15 + 10 ends at 10:55.
                        String timeLabel = NumberUtils.formatCurrency(serviceSlot.price) + ": " + DateUtils.formatTime(serviceSlot.slot) + " - " + DateUtils.formatTime(DateUtils.addMinutes(serviceSlot.slot, serviceSlot.duration + serviceSlot.processing + serviceSlot.finishing));

                        if(serviceSlot.resources != null) {
                            ArrayList<String> resources = new ArrayList<String>();
                            for (Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource serviceResource : serviceSlot.resources) {
                                for(Employee employee : serviceResource.resources) {
                                    if(employee == null) {
                                        continue;
                                    }

                                    resources.add(serviceResource.serviceResource.name + ": " + employee.displayName);
                                }
                            }
                            if(resources.size() > 0) {
                                timeLabel += " (" + StringUtils.componentsJoinedByString(resources, ", ") + ")";
                            }
                        }

                        addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Subtitle, serviceSlot.service.title + " with " + serviceSlot.employee.displayName, timeLabel, new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item) {
                                final ReservationNewConfirmationEditServiceDialog dialog = new ReservationNewConfirmationEditServiceDialog();
                                dialog.setResponseSlotService(serviceSlot);
                                // Tapping a service opens the price editor. On save, the dialog is
                                // dismissed and the table is redrawn to show the new price.
                                dialog.show(getActivity().getSupportFragmentManager(), "ReservationNewConfirmationEditServiceDialog", new ReservationNewConfirmationEditServiceDialog.Callbacks() {
                                    @Override
                                    public void onSave() {
                                        dialog.dismiss();
                                        loadTable();
                                    }
                                });
                            }
                        }));

                    }
                }
            } else {
                // The timetable layout has no slot. It reads the first service request directly,
                // so the Services tab must have added one.
                addSectionHeaderItem("Info");
                addItem(new GroupedTableAdapter.LongTextFieldTableItem("Notes", "notes", "", null));

                ArrayList<Booking.AvailabilityRequest.ServiceRequest> services = getMultiStepParent().getAvailabilityRequest().services;
                if(services != null && services.size() > 0) {
                    Booking.AvailabilityRequest.ServiceRequest serviceRequest = getMultiStepParent().getAvailabilityRequest().services.get(0);
                    Service service = serviceRequest.service;
                    Employee employee = serviceRequest.employee;

                    addSectionHeaderItem(service.title + " with " + employee.displayName);

                    addItem(new GroupedTableAdapter.NumberFieldTableItem("Customer Max", "customerMax", Double.valueOf(service.customerMax), null));
                    // The price field starts at the service's own price, not an employee-specific
                    // one.
                    addItem(new GroupedTableAdapter.NumberFieldTableItem("Price", "price", service.price, null));
                    
                    if (bookingDefaults != null && bookingDefaults.reservationCustomFields != null && bookingDefaults.reservationCustomFields.size() > 0) {
                        addSectionHeaderItem("Custom Fields");
                        for (CustomField customField : bookingDefaults.reservationCustomFields) {
                            customField.addToTable(getGroupedTableAdapter());
                        }
                    }
                }
            }

            // A spacer item is always appended last in both layouts.
            addItem(new BottomSpacerItem());
        }

        @Override
        public ReservationNewActivity getMultiStepParent() {
            return (ReservationNewActivity)getActivity();
        }

        @Override
        public void onStart() {
            super.onStart();

            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override
        public void onPageEntered() {
            loadTable();
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(R.menu.menu_confirm, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
                case R.id.action_confirm:
                    confirm();
                    break;
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Gathers the activity state and the table fields into one ConfirmationRequest. Slot modes
         * send one service request per slot service, and timetable mode sends the single request
         * with a weekday and start time. The request is sent through sendRequest.
         */
        public void confirm() {
            Booking.AvailabilityResponse.Slot slot = getMultiStepParent().getSelectedSlot();
            Customer customer = getMultiStepParent().getSelectedCustomer();
            Booking.BookingDefaults bookingDefaults = getMultiStepParent().getBookingDefaults();

            Booking.ConfirmationRequest confirmationRequest = new Booking.ConfirmationRequest();
            confirmationRequest.customer = customer;

            // The total price starts at 0.0, and each service's final price is added to it below.
            confirmationRequest.price = 0.0;
            confirmationRequest.overrideTime = getMultiStepParent().getOverrideTime();

            // The rebook objects are attached only when the activity was started with a
            // reservation to rebook.
            if(getMultiStepParent().isRebooking()) {
                confirmationRequest.rebookReservation = getMultiStepParent().getRebookReservation();
                confirmationRequest.rebookReservationCustomer = getMultiStepParent().getRebookReservationCustomer();
            }

            LongTextFieldTableItem notesItem = (GroupedTableAdapter.LongTextFieldTableItem)getGroupedTableAdapter().getFieldItemForIdentifier("notes", GroupedTableAdapter.LongTextFieldTableItem.class);
            if(notesItem != null) {
                confirmationRequest.notes = notesItem.getValue();
            }

            if(!isModeTimetable()) {
                confirmationRequest.date = DateUtils.dateToYMD(slot.date);
                CheckboxFieldTableItem sendEmailItem = (GroupedTableAdapter.CheckboxFieldTableItem)getGroupedTableAdapter().getFieldItemForIdentifier("sendEmail", GroupedTableAdapter.CheckboxFieldTableItem.class);
                confirmationRequest.sendEmail = sendEmailItem.getValue();

                // customerType is 1 in MODE_CLASS and 0 in MODE_SERVICE.
                confirmationRequest.customerType = 0;
                if(isModeClass()) {
                    confirmationRequest.customerType = 1;
                }

                NumberFieldTableItem customerMaxItem = (GroupedTableAdapter.NumberFieldTableItem)getGroupedTableAdapter().getFieldItemForIdentifier("customerMax", GroupedTableAdapter.NumberFieldTableItem.class);
                if(!isModeService() && customerMaxItem != null) {
                    confirmationRequest.customerMax = customerMaxItem.getDoubleValue().intValue();
                }

                GroupedTableAdapter.MultiSelectFieldTableItem requestTypeItem = (GroupedTableAdapter.MultiSelectFieldTableItem)getGroupedTableAdapter().getFieldItemForIdentifier("requestType", GroupedTableAdapter.MultiSelectFieldTableItem.class);
                if(requestTypeItem != null) {
                    confirmationRequest.customerRequestType = (Integer)requestTypeItem.getValue();
                }

                // Each slot service becomes one request that carries its time, durations, buffers,
                // price and existing reservation.
                for(Booking.AvailabilityResponse.Slot.SlotService serviceSlot : slot.services) {
                    Integer serviceSlotIndex = slot.services.indexOf(serviceSlot);
                    Booking.ConfirmationRequest.ServiceRequest serviceRequest = new Booking.ConfirmationRequest.ServiceRequest();

                    serviceRequest.service = serviceSlot.service;
                    serviceRequest.employee = serviceSlot.employee;
                    serviceRequest.slot = serviceSlot.slot;
                    serviceRequest.duration = serviceSlot.duration;
                    serviceRequest.processing = serviceSlot.processing;
                    serviceRequest.finishing = serviceSlot.finishing;
                    serviceRequest.bufferTimePre = serviceSlot.bufferTimePre;
                    serviceRequest.bufferTimePost = serviceSlot.bufferTimePost;
                    serviceRequest.bufferTimeMode = serviceSlot.bufferTimeMode;
                    serviceRequest.price = serviceSlot.price;
                    serviceRequest.reservation = serviceSlot.reservation;

                    // The resources are flattened back to one entry per assigned resource,
                    // skipping null entries.
                    if(serviceSlot.resources != null) {
                        ArrayList<Booking.ConfirmationRequest.ServiceRequest.ServiceRequestResource> serviceRequestResources = new ArrayList<Booking.ConfirmationRequest.ServiceRequest.ServiceRequestResource>();
                        for (Booking.AvailabilityResponse.Slot.SlotService.SlotServiceResource serviceResource : serviceSlot.resources) {
                            for(Employee employee : serviceResource.resources) {
                                if(employee == null) {
                                    continue;
                                }

                                Booking.ConfirmationRequest.ServiceRequest.ServiceRequestResource serviceRequestResource = new Booking.ConfirmationRequest.ServiceRequest.ServiceRequestResource();
                                serviceRequestResource.resource = employee;
                                serviceRequestResource.serviceResource = serviceResource.serviceResource;
                                serviceRequestResources.add(serviceRequestResource);
                            }
                        }

                        serviceRequest.resources = serviceRequestResources;
                    }

                    // The price field is looked up by index, but only "service[0]price" exists,
                    // and only for single-service slots. For example, a single service priced 50
                    // whose field was changed to 45 sends 45 with a total of 45. With several
                    // services, each slot price, possibly edited in the dialog, is used unchanged.
                    GroupedTableAdapter.NumberFieldTableItem numberFieldTableItem = (GroupedTableAdapter.NumberFieldTableItem)getGroupedTableAdapter().getFieldItemForIdentifier("service["+serviceSlotIndex+"]price", GroupedTableAdapter.NumberFieldTableItem.class);
                    Double price = null;
                    if(numberFieldTableItem != null) {
                        price = numberFieldTableItem.getDoubleValue();
                    }
                    if(price != null) {
                        serviceRequest.price = price;
                    }

                    // The total is the sum of the final per-service prices; no separate total
                    // field is read.
                    confirmationRequest.price = confirmationRequest.price + serviceRequest.price;

                    confirmationRequest.services.add(serviceRequest);
                }

                if(isModeService() && (slot != null && slot.services.size() > 0) && slot.services.get(0).reservation != null) {
                    if (bookingDefaults != null && bookingDefaults.reservationCustomerCustomFields != null && bookingDefaults.reservationCustomerCustomFields.size() > 0) {
                        for (CustomField customField : bookingDefaults.reservationCustomerCustomFields) {
                            // loadFromTable writes the entered values into the CustomField objects
                            // held by the activity's booking defaults. That same list is then
                            // attached to the request.
                            customField.loadFromTable(getGroupedTableAdapter());
                        }

                        confirmationRequest.customFields = bookingDefaults.reservationCustomerCustomFields;
                    }
                } else {
                    if (bookingDefaults != null && bookingDefaults.reservationCustomFields != null && bookingDefaults.reservationCustomFields.size() > 0) {
                        for (CustomField customField : bookingDefaults.reservationCustomFields) {
                            customField.loadFromTable(getGroupedTableAdapter());
                        }
                        confirmationRequest.customFields = bookingDefaults.reservationCustomFields;
                    }
                }
            } else {
                // The timetable request uses the activity's selected date, scheduleType 1,
                // customerType 1 and the chosen weekday. Its single service carries the chosen
                // start minute.
                confirmationRequest.date = DateUtils.dateToYMD(getMultiStepParent().getSelectedDate());
                confirmationRequest.scheduleType = 1;
                confirmationRequest.customerType = 1;
                confirmationRequest.timetableDay = getMultiStepParent().getSelectedTimetableDay();

                NumberFieldTableItem customerMaxItem = (GroupedTableAdapter.NumberFieldTableItem)getGroupedTableAdapter().getFieldItemForIdentifier("customerMax", GroupedTableAdapter.NumberFieldTableItem.class);
                if(!isModeService() && customerMaxItem != null) {
                    confirmationRequest.customerMax = customerMaxItem.getDoubleValue().intValue();
                }

                // Only the first requested service is sent in timetable mode.
                Booking.AvailabilityRequest.ServiceRequest serviceRequest = getMultiStepParent().getAvailabilityRequest().services.get(0);
                Service service = serviceRequest.service;
                Employee employee = serviceRequest.employee;

                Booking.ConfirmationRequest.ServiceRequest confirmationServiceRequest = new Booking.ConfirmationRequest.ServiceRequest();
                confirmationServiceRequest.service = service;
                confirmationServiceRequest.employee = employee;
                confirmationServiceRequest.duration = serviceRequest.duration;
                confirmationServiceRequest.processing = serviceRequest.processing;
                confirmationServiceRequest.finishing = serviceRequest.finishing;
                confirmationServiceRequest.bufferTimePre = serviceRequest.bufferTimePre;
                confirmationServiceRequest.bufferTimePost = serviceRequest.bufferTimePost;
                confirmationServiceRequest.bufferTimeMode = serviceRequest.bufferTimeMode;
                confirmationServiceRequest.startTime = getMultiStepParent().getSelectedTimetableStartTime();

                // The price comes from the "price" field that the timetable layout adds, and that
                // value also becomes the request total.
                NumberFieldTableItem priceItem = (GroupedTableAdapter.NumberFieldTableItem)getGroupedTableAdapter().getFieldItemForIdentifier("price", GroupedTableAdapter.NumberFieldTableItem.class);
                if(priceItem != null) {
                    confirmationServiceRequest.price = priceItem.getDoubleValue();
                }
                confirmationRequest.price = confirmationRequest.price + confirmationServiceRequest.price;

                if (bookingDefaults != null && bookingDefaults.reservationCustomFields != null && bookingDefaults.reservationCustomFields.size() > 0) {
                    for (CustomField customField : bookingDefaults.reservationCustomFields) {
                        customField.loadFromTable(getGroupedTableAdapter());
                    }
                    confirmationRequest.customFields = bookingDefaults.reservationCustomFields;
                }

                confirmationRequest.services.add(confirmationServiceRequest);
            }

            // One request is sent for both layouts.
            sendRequest(confirmationRequest);
        }

        protected void sendRequest(Booking.ConfirmationRequest confirmationRequest) {
            // The progress dialog stays up until the service responds or fails.
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Confirming", true);
            Booking booking = new Booking();
            booking.confirm(confirmationRequest, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                    dialog.dismiss();
                    // On success the whole activity closes. Errors returned by the service are
                    // shown in an alert built from the response, and the user stays on the
                    // Confirmation tab.
                    if (!response.hasErrors()) {
                        getActivity().finish();
                    } else {
                        AlertDialog alert = response.getErrorAlertDialog(getActivity());
                        alert.show();
                    }
                }

                @Override
                public void onError(Exception e) {
                    dialog.dismiss();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }
    }
}
