/*
 * Runs a four-step sign-up wizard inside a multi-step dialog: register the business and owner,
 * create a first service, create a first employee, then set that employee's default weekly roster.
 * loadTabs fixes the order of the steps. Each step fragment validates its input and calls the
 * remote service behind a progress dialog. On success it calls back into the dialog through
 * registered, savedService, savedEmployee or savedRoster, which moves to the next tab. A response
 * with errors shows an alert and keeps the user on the current step, and exceptions go to
 * ServiceException.handle; saving the roster closes the dialog and posts RegistrationDidComplete.
 */
package com.torrovik.manager.auth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TimePicker;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormFragment;
import com.torrovik.manager.FormView;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.MultiStepDialog;
import com.torrovik.manager.MultiStepFragmentAdapter;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.roster.RosterBreaksDialog;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Roster;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceAuthResponse;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.Date;

/**
 * Each step fragment casts its parent fragment to this class, so the steps must be hosted as
 * children of this dialog.
 */
public class RegisterDialog extends MultiStepDialog
{
    /**
     * Log tag passed to ServiceException.handle by the error path of every step.
     */
    private static final String TAG = "Torrovik::" + "RegisterDialog";

    /**
     * Notification name posted through NotificationCenter once the roster step is saved; it is
     * posted with a null object.
     */
    public static final String RegistrationDidComplete = "RegistrationDidComplete";

    /**
     * Hold the service and employee returned by the server in the second and third steps; set by
     * savedService and savedEmployee.
     */
    private Service mService;
    private Employee mEmployee;

    /**
     * First step: collects business and owner details and submits them to Auth.register; on
     * success the auth response is handed to the parent, which logs in and moves on.
     */
    public static class RegisterFragment extends FormFragment implements MultiStepFragmentAdapter.TabFragmentListener<RegisterDialog>
    {
        @Override public void onStart()
        {
            super.onStart();
            // Reports this step to the parent dialog each time the fragment starts.
            getMultiStepParent().onTabFragmentStart(this);
        }

        /**
         * This step needs no work when its page is entered.
         */
        @Override public void onPageEntered() { }

        /**
         * Throws ClassCastException if the fragment is hosted anywhere other than a
         * RegisterDialog.
         */
        @Override public RegisterDialog getMultiStepParent() { return (RegisterDialog)getParentFragment(); }

        @Override
        public void loadForm()
        {
            // Clears existing fields first so that loading the form again does not add duplicate
            // fields.
            clearAll();

            addField(new FormView.Field("title", null, "Business Name", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("firstName", null, "First Name", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("lastName", null, "Last Name", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("email", null, "Email", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("phone", null, "Phone", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("howDidYouFindUs", null, "How did you find us?", FormView.Field.TYPE_TEXT, ""));

            // Only these four fields are required; phone and the referral answer may be left
            // blank.
            addValidator("title", new FormView.Field.RequiredValidator());
            addValidator("firstName", new FormView.Field.RequiredValidator());
            addValidator("lastName", new FormView.Field.RequiredValidator());
            addValidator("email", new FormView.Field.RequiredValidator());
        }

        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            // Every step shows the same Continue action, which triggers that step's submit method.
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == R.id.action_continue)
            {
                register();
            }

            // Super is still called, and its result returned, even when Continue was handled.
            return super.onOptionsItemSelected(item);
        }

        public void register()
        {
            // An invalid form shows the validation errors and makes no request.
            if (!validate())
            {
                showValidationErrorDialog();
            }
            else
            {
                final String title = getField("title").getStringValue();
                final String firstName = getField("firstName").getStringValue();
                final String lastName = getField("lastName").getStringValue();
                final String email = getField("email").getStringValue();
                final String phone = getField("phone").getStringValue();
                // The howDidYouFindUs answer is sent as the referer argument of Auth.register.
                final String referer = getField("howDidYouFindUs").getStringValue();

                // A non-cancelable progress dialog blocks further input until a callback dismisses
                // it.
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Registering", false);

                new Auth().register(title, firstName, lastName, email, phone, referer, new ServiceTaskResponseHandler<ServiceAuthResponse>()
                {
                    @Override public void onTaskCompleted(ServiceAuthResponse response)
                    {
                        progressDialog.dismiss();

                        // Errors reported by the server show an alert and keep the user on this
                        // step so they can correct the details and submit again.
                        if (response.hasErrors())
                        {
                            response.getErrorAlertDialog(getActivity()).show();
                        }
                        else
                        {
                            progressDialog.dismiss();

                            // response.item is the Auth.AuthResponse the parent uses to log in
                            // before advancing.
                            getMultiStepParent().registered(response.item);
                        }
                    }

                    @Override public void onError(Exception e)
                    {
                        progressDialog.dismiss();

                        // Exceptions raised by the request go to ServiceException.handle with this
                        // dialog's tag.
                        ServiceException.handle(TAG, getActivity(), e);
                    }
                });
            }
        }
    }

    /**
     * Second step: builds one Service from the form and saves it; the copy returned by the server
     * is passed to the parent.
     */
    public static class ServiceFragment extends FormFragment implements MultiStepFragmentAdapter.TabFragmentListener<RegisterDialog>
    {
        @Override public void onStart()
        {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override public void onPageEntered() { }

        @Override public RegisterDialog getMultiStepParent() { return (RegisterDialog)getParentFragment(); }

        @Override
        public void loadForm()
        {
            clearAll();

            addHeader("Info");
            addField(new FormView.Field("title", null, "Title", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("information", null, "Information", FormView.Field.TYPE_LONGTEXT, ""));

            addHeader("Price");
            // Price starts at 0.0 and duration at 60.0; the three timing fields are read back as
            // integers in addService.
            addField(new FormView.Field("price", null, "Price", FormView.Field.TYPE_NUMBER, 0.0));

            addHeader("Timings");
            addField(new FormView.Field("duration", null, "Duration", FormView.Field.TYPE_NUMBER, 60.0));
            addField(new FormView.Field("processing", null, "Processing", FormView.Field.TYPE_NUMBER, 0.0));
            addField(new FormView.Field("finishing", null, "Finishing", FormView.Field.TYPE_NUMBER, 0.0));

            // Title and all numeric fields are required; information is optional.
            addValidator("title", new FormView.Field.RequiredValidator());
            addValidator("price", new FormView.Field.RequiredValidator());

            addValidator("duration", new FormView.Field.RequiredValidator());
            addValidator("processing", new FormView.Field.RequiredValidator());
            addValidator("finishing", new FormView.Field.RequiredValidator());
        }

        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == R.id.action_continue)
            {
                addService();
            }

            return super.onOptionsItemSelected(item);
        }

        public void addService()
        {
            if (!validate())
            {
                showValidationErrorDialog();
            }
            else
            {
                // A new Service is filled from the form: price is read as a double and the three
                // timings as integers, so a duration shown as 60.0 is stored as 60.
                final Service service = new Service();
                service.title = getField("title").getStringValue();
                service.information = getField("information").getStringValue();
                service.price = getField("price").getDoubleValue();
                service.duration = getField("duration").getIntegerValue();
                service.processing = getField("processing").getIntegerValue();
                service.finishing = getField("finishing").getIntegerValue();

                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving service", false);

                service.save(new ServiceTaskResponseHandler<ServiceGetResponse<Service>>()
                {
                    @Override public void onTaskCompleted(ServiceGetResponse<Service> response)
                    {
                        progressDialog.dismiss();

                        if (response.hasErrors())
                        {
                            response.getErrorAlertDialog(getActivity()).show();
                        }
                        else
                        {
                            progressDialog.dismiss();

                            // The parent stores the server's copy and advances to the employee
                            // step.
                            getMultiStepParent().savedService(response.item);
                        }
                    }

                    @Override public void onError(Exception e)
                    {
                        progressDialog.dismiss();

                        ServiceException.handle(TAG, getActivity(), e);
                    }
                });
            }
        }
    }

    /**
     * Third step: creates an employee with two chained requests, first fetching a default Employee
     * from the server, then filling it from the form and saving it.
     */
    public static class EmployeeFragment extends FormFragment implements MultiStepFragmentAdapter.TabFragmentListener<RegisterDialog>
    {
        @Override public void onStart()
        {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override public void onPageEntered() { }

        @Override public RegisterDialog getMultiStepParent() { return (RegisterDialog)getParentFragment(); }

        @Override
        public void loadForm()
        {
            clearAll();

            addHeader("Info");
            addField(new FormView.Field("firstName", null, "First Name", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("lastName", null, "Last Name", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("bio", null, "Bio", FormView.Field.TYPE_LONGTEXT, ""));

            addHeader("Contact");
            addField(new FormView.Field("email", null, "Email", FormView.Field.TYPE_TEXT, ""));
            addField(new FormView.Field("phone", null, "Phone", FormView.Field.TYPE_TEXT, ""));

            addValidator("firstName", new FormView.Field.RequiredValidator());
            addValidator("lastName", new FormView.Field.RequiredValidator());
        }

        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == R.id.action_continue)
            {
                addEmployee();
            }

            return super.onOptionsItemSelected(item);
        }

        public void addEmployee()
        {
            if (!validate())
            {
                showValidationErrorDialog();
            }
            else
            {
                // One progress dialog spans both requests; each exit path from either callback
                // dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving employee", false);

                // Server defaults are fetched first, so the saved employee starts from
                // server-provided values, including its employeeServiceData list.
                new Employee().defaults(new ServiceTaskResponseHandler<ServiceGetResponse<Employee>>()
                {
                    @Override public void onTaskCompleted(ServiceGetResponse<Employee> response)
                    {
                        // A null item with no errors closes the progress dialog without any
                        // message and leaves the user on this step.
                        if (response.hasErrors() || response.item == null)
                        {
                            progressDialog.dismiss();
                            if (response.hasErrors())
                            {
                                response.getErrorAlertDialog(getActivity()).show();
                            }
                            return;
                        }

                        // Form values overwrite the matching fields of the default employee;
                        // fields not on the form keep the values the server supplied.
                        final Employee employee = response.item;
                        employee.firstName = getField("firstName").getStringValue();
                        employee.lastName = getField("lastName").getStringValue();
                        employee.bio = getField("bio").getStringValue();
                        employee.email = getField("email").getStringValue();
                        employee.phone = getField("phone").getStringValue();

                        // Let the new employee perform every default service
                        if (employee.employeeServiceData != null && employee.employeeServiceData.size() > 0)
                        {
                            for (Employee.EmployeeService employeeService : employee.employeeServiceData)
                            {
                                employeeService.canPerform = true;
                            }
                        }

                        // The nested save reuses the same progress dialog, which stays up until
                        // this second request finishes.
                        employee.save(new ServiceTaskResponseHandler<ServiceGetResponse<Employee>>()
                        {
                            @Override public void onTaskCompleted(ServiceGetResponse<Employee> response)
                            {
                                progressDialog.dismiss();

                                if (response.hasErrors())
                                {
                                    response.getErrorAlertDialog(getActivity()).show();
                                }
                                else
                                {
                                    progressDialog.dismiss();

                                    // The parent stores the saved employee and advances to the
                                    // roster step.
                                    getMultiStepParent().savedEmployee(response.item);
                                }
                            }

                            @Override public void onError(Exception e)
                            {
                                progressDialog.dismiss();

                                ServiceException.handle(TAG, getActivity(), e);
                            }
                        });

                    }

                    @Override public void onError(Exception e)
                    {
                        progressDialog.dismiss();

                        ServiceException.handle(TAG, getActivity(), e);
                    }
                });
            }
        }
    }

    /**
     * Last step: loads the roster when its page is entered, edits the first employee roster's
     * default week in place through a grouped table, and saves it.
     */
    public static class RosterFragment extends GroupedTableFragment implements MultiStepFragmentAdapter.TabFragmentListener<RegisterDialog>
    {
        /**
         * Null until the request in onPageEntered returns at least one employee roster; loadTable
         * and saveRoster both read it.
         */
        Roster.EmployeeRoster mEmployeeRoster;

        @Override public void onStart()
        {
            super.onStart();
            getMultiStepParent().onTabFragmentStart(this);
        }

        @Override public RegisterDialog getMultiStepParent() { return (RegisterDialog)getParentFragment(); }

        /**
         * Requests the roster each time the page is entered, using the current date; a successful
         * load replaces any unsaved edits held in mEmployeeRoster.
         */
        @Override public void onPageEntered()
        {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading Roster", false);

            new Roster().week(new Date(), new ServiceTaskResponseHandler<ServiceGetResponse<Roster>>()
            {
                @Override public void onTaskCompleted(ServiceGetResponse<Roster> response)
                {
                    progressDialog.dismiss();

                    if (response.hasErrors())
                    {
                        response.getErrorAlertDialog(getActivity()).show();
                        return;
                    }

                    // If no roster data comes back, the method returns quietly: mEmployeeRoster
                    // keeps its previous value and the table is not rebuilt.
                    if (response.item == null || response.item.rosters == null || response.item.rosters.isEmpty())
                    {
                        return;
                    }

                    // Only the first employee roster in the response is edited and later saved.
                    mEmployeeRoster = response.item.rosters.get(0);
                    loadTable();
                }

                @Override public void onError(Exception e)
                {
                    progressDialog.dismiss();

                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }

        /**
         * Rebuilds the whole table from mEmployeeRoster. Every edit handler below changes the
         * shared day object and then calls this method again, so the rows always show the current
         * values.
         */
        public void loadTable()
        {
            removeAllItems();

            // Reads only the first week of the default week; each day becomes its own section
            // headed by its label.
            for (final Roster.EmployeeRoster.DefaultDay day : mEmployeeRoster.defaultWeek.weeks.get(0).days)
            {
                addSectionHeaderItem(day.dayLabel);

                // Tapping Working flips the flag and rebuilds the table, which adds or removes
                // that day's Start, Finish and Breaks rows.
                addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Working", day.hour.working ? "Yes" : "No", day, new GroupedTableAdapter.TableItemHandler()
                {
                    @Override public void onSelected(GroupedTableAdapter.TableItem item)
                    {
                        day.hour.working = !day.hour.working;
                        loadTable();
                    }
                }));

                if (day.hour.working)
                {
                    // Times are stored as minutes after midnight and turned into a Date only for
                    // display and to set up the picker.
                    addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Start", DateUtils.formatTime(DateUtils.dateFromMinuteTime(day.hour.startTime)), null, new GroupedTableAdapter.TableItemHandler()
                    {
                        @Override public void onSelected(GroupedTableAdapter.TableItem item)
                        {
                            // parts supplies the picker's initial hour and minute, taken from the
                            // stored start time.
                            int[] parts = DateUtils.dateToTimeParts(DateUtils.dateFromMinuteTime(day.hour.startTime));

                            // The final false argument opens the picker in 12-hour mode.
                            TimePickerDialog picker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
                            {
                                @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                                {
                                    // Converts the picked time back to minutes after midnight, so
                                    // 9:30 becomes 9*60+30 = 570.
                                    day.hour.startTime = (hourOfDay * 60) + minute;
                                    loadTable();
                                }
                            }, parts[0], parts[1], false);
                            picker.show();
                        }
                    }));

                    addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Finish", DateUtils.formatTime(DateUtils.dateFromMinuteTime(day.hour.finishTime)), null, new GroupedTableAdapter.TableItemHandler()
                    {
                        @Override public void onSelected(GroupedTableAdapter.TableItem item)
                        {
                            int[] parts = DateUtils.dateToTimeParts(DateUtils.dateFromMinuteTime(day.hour.finishTime));

                            TimePickerDialog picker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
                            {
                                @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                                {
                                    // Uses the same minute-of-day encoding as the start time, so
                                    // 17:45 becomes 17*60+45 = 1065.
                                    day.hour.finishTime = (hourOfDay * 60) + minute;
                                    loadTable();
                                }
                            }, parts[0], parts[1], false);
                            picker.show();
                        }
                    }));

                    // Shows the number of breaks; the breaks dialog receives the same day object,
                    // and the table is rebuilt when that dialog completes.
                    addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Breaks", day.breaks.size() + "", null, new GroupedTableAdapter.TableItemHandler()
                    {
                        @Override public void onSelected(GroupedTableAdapter.TableItem item)
                        {
                            RosterBreaksDialog rosterBreaksDialog = new RosterBreaksDialog();
                            rosterBreaksDialog.setDefaultDay(day);
                            rosterBreaksDialog.show(getChildFragmentManager(), "RosterBreaksDialog", new RosterBreaksDialog.Callbacks()
                            {
                                @Override public void onComplete()
                                {
                                    loadTable();
                                }
                            });
                        }
                    }));
                }
            }
        }

        @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.menu_continue, menu);
        }

        @Override public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == R.id.action_continue)
            {
                saveRoster();
            }

            return super.onOptionsItemSelected(item);
        }

        public void saveRoster()
        {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving Roster", false);

            // Sends mEmployeeRoster with the edits made in place; a server error shows an alert
            // and keeps the user on this step.
            new Roster().save(mEmployeeRoster, new ServiceTaskResponseHandler<ServiceResponse>()
            {
                @Override public void onTaskCompleted(ServiceResponse response)
                {
                    progressDialog.dismiss();

                    if (response.hasErrors())
                    {
                        response.getErrorAlertDialog(getActivity()).show();
                        return;
                    }

                    // Success ends the wizard through the parent dialog.
                    getMultiStepParent().savedRoster();
                }

                @Override public void onError(Exception e)
                {
                    progressDialog.dismiss();

                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }
    }

    /**
     * setCancelable(false) stops the back key and outside touches from dismissing the dialog
     * directly; back is routed through the confirmation set up in onResume instead.
     */
    public RegisterDialog()
    {
        super();

        setTitle("Register");
        setCancelable(false);
    }

    @Override public void onResume()
    {
        super.onResume();

        // The listener is set in onResume, when getDialog returns the dialog being shown.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Back events other than key-down are consumed without action, so one press
                    // opens the confirmation once instead of on both down and up.
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                    {
                        return true;
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Register")
                        .setMessage("Are you sure you want to cancel registration?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Yes dismisses the whole registration dialog without posting
                                // RegistrationDidComplete.
                                dismiss();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                    alertDialog.show();

                    // Returning true consumes the back key; any other key returns false and gets
                    // default handling.
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Tab order is the step order; each success callback below calls moveToNextTab to reach the
     * next step.
     */
    @Override public void loadTabs()
    {
        addTab(new MultiStepFragmentAdapter.Tab("Register", new RegisterFragment()));
        addTab(new MultiStepFragmentAdapter.Tab("New Service", new ServiceFragment()));
        addTab(new MultiStepFragmentAdapter.Tab("New Employee", new EmployeeFragment()));
        addTab(new MultiStepFragmentAdapter.Tab("Roster", new RosterFragment()));
    }

    public void registered(Auth.AuthResponse response)
    {
        // Login state is set from the register response before moving on, ahead of the service,
        // employee and roster requests.
        Auth.login(response, false);
        moveToNextTab(true);
    }

    public void savedService(Service service)
    {
        mService = service;
        moveToNextTab(true);
    }

    public void savedEmployee(Employee employee)
    {
        mEmployee = employee;
        moveToNextTab(true);
    }

    public void savedRoster()
    {
        // Dismisses the dialog first, then posts RegistrationDidComplete with a null object for
        // listeners.
        dismiss();

        NotificationCenter.getInstance().postNotification(RegistrationDidComplete, null);
    }
}
