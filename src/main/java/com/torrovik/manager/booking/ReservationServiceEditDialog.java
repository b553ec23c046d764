/*
 * Shows a form with a service and an employee and, depending on three switches, a price, a date
 * and start time, and three timing values. The caller sets the public fields and switches, then
 * calls show with a Callbacks. loadForm builds fields from those values; Save validates, copies
 * the form back into the same public fields and hands them to onSave. Choosing a different service
 * prefills price and timings from that service.
 */
package com.torrovik.manager.booking;

import android.app.AlertDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView.Field;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Service;

import java.util.ArrayList;

public class ReservationServiceEditDialog extends FormDialog
{
    // Variables
    public ArrayList<Service.Categorised> services;
    public ArrayList<Employee> employees;

    public Service service;
    public Employee employee;
    /**
     * These serve as input and output: set before showing to prefill the form, and overwritten
     * with the form's values on Save. Values of hidden sections are passed to onSave unchanged.
     */
    public Double price;
    public Integer date;
    public Integer startTime;
    public Integer duration;
    public Integer processing;
    public Integer finishing;

    // Options
    public Boolean showDateTime = true;
    /**
     * When showTimings is true, duration, processing and finishing must be non-null before
     * loadForm, since they are unboxed with doubleValue.
     */
    public Boolean showTimings = true;
    public Boolean showPrice = true;

    // Internal
    private ArrayList<Employee> mServiceEmployees;

    private Callbacks mCallbacks;

    public interface Callbacks
    {
        void onSave(Service service, Employee employee, Double price, Integer date, Integer startTime, Integer duration, Integer processing, Integer finishing);
    }

    public ReservationServiceEditDialog()
    {
        super();
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog)
    {
        // Validation runs first, so no field is read and nothing is stored if a required value is
        // missing.
        if (!validate())
        {
            showValidationErrorDialog();
            return;
        }

        service = (Service) getField("service").getValue();
        employee = (Employee) getField("employee").getValue();

        if (showDateTime)
        {
            // Turned back into the integer forms that loadForm reads through dateFromYMD and
            // dateFromMinuteTime.
            date = DateUtils.dateToYMD(getField("date").getDateValue());
            startTime = DateUtils.dateToMinuteTime(getField("startTime").getDateValue());
        }

        if (showTimings)
        {
            // These number fields were seeded with Doubles but are read back as Integers.
            duration = getField("duration").getIntegerValue();
            processing = getField("processing").getIntegerValue();
            finishing = getField("finishing").getIntegerValue();
        }

        if (showPrice)
        {
            price = getField("price").getDoubleValue();
        }

        // Without callbacks the values are only kept in the public fields.
        if (mCallbacks != null)
            mCallbacks.onSave(service, employee, price, date, startTime, duration, processing, finishing);
    }

    @Override
    public void loadForm()
    {
        clearAll();

        // Load in all services
        ArrayList<Service> allServices = new ArrayList<>();
        // services must be non-null here; its categories are flattened into one choice list, in
        // category order.
        for (Service.Categorised serviceCategory : services)
        {
            allServices.addAll(serviceCategory.services);
        }

        addHeader("Service");
        addField(new Field("service", null, "Service", Field.TYPE_MULTIPLE, service, allServices));
        // employees is offered as given, not filtered by the chosen service.
        addField(new Field("employee", null, "Employee", Field.TYPE_MULTIPLE, employee, employees));

        if (showPrice)
        {
            addHeader("Price");
            addField(new Field("price", null, "Price", Field.TYPE_NUMBER, price));
        }

        if (showDateTime)
        {
            addHeader("Date / Time");
            addField(new Field("date", null, "Date", Field.TYPE_DATE, DateUtils.dateFromYMD(date)));
            addField(new Field("startTime", null, "Time", Field.TYPE_TIME, DateUtils.dateFromMinuteTime(startTime)));
        }

        if (showTimings)
        {
            addHeader("Timing");
            // Widened to Double for the number field; for example 45 becomes 45.0.
            addField(new Field("duration", null, "Duration", Field.TYPE_NUMBER, Double.valueOf(duration.doubleValue())));
            addField(new Field("processing", null, "Processing", Field.TYPE_NUMBER, Double.valueOf(processing.doubleValue())));
            addField(new Field("finishing", null, "Finishing", Field.TYPE_NUMBER, Double.valueOf(finishing.doubleValue())));
        }

        // Validators are added only for fields that were added, under the same switches.
        addValidator("service", new Field.RequiredValidator());
        addValidator("employee", new Field.RequiredValidator());

        if (showPrice)
        {
            addValidator("price", new Field.RequiredValidator());
        }

        if (showDateTime)
        {
            addValidator("date", new Field.RequiredValidator());
            addValidator("startTime", new Field.RequiredValidator());
        }

        if (showTimings)
        {
            addValidator("duration", new Field.RequiredValidator());
            addValidator("processing", new Field.RequiredValidator());
            addValidator("finishing", new Field.RequiredValidator());
        }

        addWatcher("service", new Field.Watcher()
        {
            @Override
            public void valueChanged(Object object)
            {
                if (object != null)
                {
                    Service newService = (Service)object;
                    // Compared with the service member, which holds the service the form opened
                    // with or last saved. Picking that service again leaves edited values alone,
                    // while any other service overwrites price and timings with its own values.
                    if (newService.equals(service) == false)
                    {
                        if (showPrice)
                        {
                            setFieldValue("price", ((Service) object).price);
                        }
                        setFieldValue("duration", ((Service) object).duration);
                        setFieldValue("processing", ((Service) object).processing);
                        setFieldValue("finishing", ((Service) object).finishing);
                    }
                }
            }

        });

    }


    /**
     * Callbacks are stored before the dialog is shown, so Save can reach them.
     */
    public void show(FragmentManager manager, String tag, Callbacks callbacks)
    {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

}
