package com.torrovik.manager.booking;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.PreferencesUtil;
import com.torrovik.manager.roster.RosterBreakMoveDialog;
import com.torrovik.manager.roster.RosterBreakNewTaskDialog;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Booking;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.EmployeeBreak;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION_FINISHING;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION_SERVICE;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_RESERVATION_SERVICE_FINISHING;
import static com.torrovik.manager.service.Booking.Section.OverviewBlock.TYPE_BREAK;

/**
 * Week view of a single employee. Each adapter section is one day, so a column index maps to a
 * date and a move never changes the employee.
 */
public class BookingsWeekFragment extends BookingsFragment {

    private static final String TAG = "Torrovik::" + "BookingsWeekFragment";
    public static final String ARG_EMPLOYEE = "employee";
    public static final String ARG_CURRENT_DATE = "current_date";

    private Employee mEmployee;
    private ArrayList<Integer> visibleDates = new ArrayList<>();

    public BookingsWeekFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the employee if given
        if (getArguments().containsKey(ARG_EMPLOYEE)) {
            mEmployee = (Employee)getArguments().getSerializable(ARG_EMPLOYEE);
        }

        // Try get current date
        if (getArguments().containsKey(ARG_CURRENT_DATE)) {
            currentDate = (Date)getArguments().getSerializable(ARG_CURRENT_DATE);
        } else {
            // Set current date
            currentDate = DateUtils.todayInSystemTimeZone();
        }

        // Setup listener for reloading
        try {
            NotificationCenter.getInstance().addObserver("ReloadBookingsForDateNotification", new NotificationCenter.TargetCallback(this) {
                public void notificationPosted(Object object) {
                    // The posted object must be an Integer date in the same form as section.date.
                    // visibleDates only holds days from the last successful load, so nothing
                    // reloads before one completes.
                    Integer date = (Integer) object;

                    // If moved to a visible date, reload
                    if (visibleDates.contains(date))
                        loadBookings();
                }
            });
        } catch (Exception ex) {

        }
    }

    @Override
    public Date nextDate() {
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
        calendar.setTime(currentDate);
        // Calendar arithmetic rolls across month and year ends, so 28 Dec plus 7 days gives 4 Jan
        // of the next year.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return calendar.getTime();
    }

    @Override
    public Date previousDate() {
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault());
        calendar.setTime(currentDate);
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        return calendar.getTime();
    }

    /*
     * Overriden methods
     */

    public void onSectionHeaderClick(View view, int position, BookingsAdapter.Section section) {

    }

    /**
     * Types 0 to 3 are reservation blocks and 4 is an employee break. Any other type cannot move
     * to another day.
     */
    protected boolean blockCanMoveColumn(Booking.Section.OverviewBlock block) {
        // If this is a reservation
        if (block.type == TYPE_RESERVATION || block.type == TYPE_RESERVATION_FINISHING || block.type == TYPE_RESERVATION_SERVICE || block.type == TYPE_RESERVATION_SERVICE_FINISHING) {
            Log.d(TAG, "employeeFunction: " + block.employeeFunction);
            // Blocks with employee function 2 can't be moved to a different day
            if (Integer.valueOf(2).equals(block.employeeFunction))
                return false;
            // Blocks for a single reservation service stay on their day; only whole reservations
            // can change column.
            return (block.reservationService == null);
        } else if (block.type == TYPE_BREAK) {
            // Employee breaks can be moved
            return true;
        }

        return false;
    }

    protected void moveBlockToTimeAndColumn(final Booking.Section.OverviewBlock block, int toTime, int toColumn) {
        // A column outside the loaded days ends the move before the section lookup. For example,
        // column 7 is rejected when days 0 to 6 are loaded.
        if (toColumn < 0 || mBookingsAdapter.sections.size() <= toColumn) {
            return;
        }

        // Get the date for the column being moved to
        Integer toDate = mBookingsAdapter.sections.get(toColumn).section.date;

        // Get the employee
        Employee employee = mEmployee;

        if (block == null) {
            return;
        }

        // If this is a reservation
        if (block.type == TYPE_RESERVATION || block.type == TYPE_RESERVATION_FINISHING || block.type == TYPE_RESERVATION_SERVICE || block.type == TYPE_RESERVATION_SERVICE_FINISHING) {

            // If this is a service booking
            if (block.reservationService != null) {
                moveReservationServicePrompt(block.reservationService, block.reservation, toDate, toTime, employee);
            }

            // If this is a reservation
            else if (block.reservation != null) {
                moveReservationPrompt(block.reservation, toDate, toTime, employee);
            }
        }

        // If this is a break
        else if (block.type == TYPE_BREAK && block.employeeBreak != null) {
            // A break passes its current date alongside the target date and time.
            moveBreakPrompt(block.employeeBreak, block.date, toDate, toTime, employee);
        }
    }

    @Override
    public boolean allowModifications() {
        // Get the authorized employee
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        // With no signed-in employee, modifications are allowed. Changing one's own schedule needs
        // allowModifySchedule, and changing another's also needs allowTeamScheduling.
        if (authInfo != null && authInfo.employee != null) {
            // Ensure this employee can modify bookings and that the employee has all access
            if (authInfo.employee.equals(mEmployee))
                return authInfo.employee.allowModifySchedule;
            else
                return authInfo.employee.allowTeamScheduling && authInfo.employee.allowModifySchedule;
        }
        return true;
    }

    /*
     * Booking
     */

    public void newReservationPressed(int time) {
        // If modifications are not allowed, don't do anything
        if (!allowModifications()) {
            return;
        }

        ReservationNewActivity.startNewInstance(
                getActivity(),
                time,
                currentDate,
                mEmployee,
                null,
                null,
                null
        );
    }

    public void availabilityBlockPressed(BookingsAdapter.Section section) {
        // If modifications are not allowed, don't do anything
        if (!allowModifications()) {
            return;
        }

        // Get the date
        Date date = DateUtils.dateFromYMD(section.section.date);

        // An availability block carries no time, so the new reservation starts at time 0 on that
        // section's date.
        ReservationNewActivity.startNewInstance(
                getActivity(),
                0,
                date,
                mEmployee,
                null,
                null,
                null
        );
    }

    public void newBreakPressed() {
        // If modifications are not allowed, don't do anything
        if (!allowModifications()) {
            return;
        }

        // Load the employees
        final ProgressDialog progressDialog;
        progressDialog = ProgressDialog.show(getActivity(), null, "Loading employees", false);
        DataManager.getInstance().getEmployees(new DataManager.DataHandler<ArrayList<Employee>>() {
            @Override
            public void onSuccess(ArrayList<Employee> employees) {
                // The progress dialog is dismissed on both paths, so it never stays up after the
                // request ends.
                progressDialog.dismiss();

                RosterBreakNewTaskDialog dialog = new RosterBreakNewTaskDialog();
                dialog.setDate(currentDate);
                dialog.setEmployee(mEmployee);
                dialog.setEmployees(employees);
                dialog.show(getChildFragmentManager(), "RosterBreakNewTaskDialog", new RosterBreakMoveDialog.Callbacks() {
                    @Override
                    public void onAdd(EmployeeBreak employeeBreak) {
                        loadBookings();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
            }
        });
    }

    /*
     * Loading
     */

    public void loadBookings() {
        setLoading(true);
        new Booking().employee(mEmployee, currentDate, new ServiceTaskResponseHandler<ServiceGetResponse<Booking>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Booking> getResponse) {
                setLoading(false);

                // Store the response
                if (getResponse.success && getResponse.item != null) {

                    // Get the authorized employee
                    Auth.Info authInfo = DataManager.getInstance().getAuthInfo();

                    mResponse = getResponse.item;
                    mDateLabel.setText(mResponse.dateLabel);
                    // Totals appear only when the preference is on and the user may see reporting.
                    // Otherwise the label keeps whatever text it had.
                    if (PreferencesUtil.getBoolean("booking.show-daily-totals", true) && (authInfo == null || authInfo.employee == null || authInfo.employee.allowReporting)) {
                        mStatsLabel.setText("Total: " + mResponse.reservationCount.toString() + " - Revenue: " + mResponse.reservationRevenueTotalLabel);
                    }
                    mBookingsAdapter.dayStartTime = mResponse.startTime;
                    mBookingsAdapter.dayFinishTime = mResponse.finishTime;
                    mBookingsAdapter.slotSize = mResponse.scheduleDisplaySize;
                    mBookingsAdapter.showCurrentTimeLine = false;
                    // Reset on every load so an index from another week cannot remain when today
                    // is not among the shown days.
                    mBookingsAdapter.currentTimeLineSection = -1;

                    // Get the number of minute pixels
                    mBookingsLayoutManager.minuteSize = GraphicsUtils.dpToPx(mResponse.minuteSize.floatValue());

                    // Load sections (will populate adapter)
                    mBookingsAdapter.sections.clear();
                    visibleDates.clear();
                    for (Booking.Section section: mResponse.sections) {
                        // Create a new BookingsAdapter section
                        visibleDates.add(section.date);
                        // Each block carries the date of its section, as in BookingsFragment
                        if (section.blocks != null) for (Booking.Section.OverviewBlock block : section.blocks) block.date = section.date;
                        BookingsAdapter.Section adapterSection = new BookingsAdapter.Section(section.label, null, section.date, section.blocks, section);
                        mBookingsAdapter.sections.add(adapterSection);

                        // If this section is for today's date, use it to display a line showing the current time
                        if (section.date.equals(DateUtils.dateToYMD(new Date()))) {
                            // indexOf matches the adapter position because sections are added to
                            // the adapter in the same order.
                            mBookingsAdapter.currentTimeLineSection = mResponse.sections.indexOf(section);
                        }
                    }

                    // Show the current time line in today's section if enabled
                    mBookingsAdapter.showCurrentTimeLine = PreferencesUtil.getBoolean("booking.show-current-time-line", true) && (mBookingsAdapter.currentTimeLineSection != -1);

                    // Bind list to the list view
                    mBookings.setAdapter(mBookingsAdapter);

                    // Remove detached views to avoid duplicates
                    mBookings.getLayoutManager().removeAllViews();
                    mBookings.getRecycledViewPool().clear();

                    // An empty section list and a failed response both end in the empty state.
                    setEmpty(mBookingsAdapter.sections.size() == 0);
                } else {
                    setEmpty(true);
                }

                // Load the panels
                loadPanels();

                // Refresh the list
                mBookingsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    /*
     * Receiving notifications
     */

    public void onReservationChanged(Reservation reservation) {
        // If the reservation changed on this visible date, refresh
        if (visibleDates.contains(reservation.date)) {
            loadBookings();
        }
    }

    public void onReservationAdded(Reservation reservation) {
        // If the reservation was added to this visible date, refresh
        if (visibleDates.contains(reservation.date)) {
            loadBookings();
        }
    }

    public void onReservationDeleted(Reservation reservation) {
        // If the reservation was removed from this visible date, refresh
        if (visibleDates.contains(reservation.date)) {
            loadBookings();
        }
    }
}
