/*
 * Edits one customer record in a form dialog. loadForm builds grouped fields from the customer's
 * current values. The Save handler validates them, copies each field back onto the same customer
 * object by key, and sends it to the service. Field keys are the link between the two methods, so
 * a key added in one must be read under the same name in the other. Consent sections appear only
 * for new records at a location that enables them. A successful save closes the dialog and passes
 * the service's returned customer to the callback, while any error leaves the dialog open.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.Notifications;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class CustomerEditDialog extends FormDialog
{
    private static final String TAG = "Torrovik::" + "CustomerEditDialog";

    /**
     * Receives the saved customer once the service reports no errors; the object passed is the
     * response item, not necessarily mCustomer.
     */
    public interface Callbacks
    {
        void onSaveCustomer(Customer customer);
    }

    /**
     * Record being edited; it must be set through setCustomer before the form is built, or
     * loadForm adds nothing. Save writes form values straight into this object.
     */
    private Customer mCustomer;

    public void setCustomer(Customer customer) { this.mCustomer = customer; }

    public CustomerEditDialog()
    {
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    @Override
    public void onPositiveButtonClicked(final AlertDialog dialog)
    {
        // Validation runs before anything is written, so a rejected form leaves mCustomer
        // untouched.
        if(!validate())
        {
            showValidationErrorDialog();
            return;
        }

        mCustomer.firstName = getField("firstName").getStringValue();
        mCustomer.lastName = getField("lastName").getStringValue();
        mCustomer.company = getField("company").getStringValue();
        // The picked date is stored back in the string form produced by DateUtils.dateToYMD, the
        // counterpart of the dateFromYMD call that filled the field.
        mCustomer.dateOfBirth = DateUtils.dateToYMD(getField("dateOfBirth").getDateValue());
        // Gender holds the value part of the chosen option: an empty string for None, F or M.
        mCustomer.gender = (String) getField("gender").getValue();

        Log.d(TAG, "dateOfBirth: " + mCustomer.dateOfBirth);

        // Each custom field reads back the form entry it added itself in loadForm, so the list
        // must be the same one that built the form.
        if(mCustomer.customFields != null)
        {
            for(CustomField customField : mCustomer.customFields)
                customField.loadFromForm(this);
        }

        mCustomer.notes = getField("notes").getStringValue();

        mCustomer.email = getField("email").getStringValue();
        mCustomer.phone = getField("phone").getStringValue();
        mCustomer.homePhone = getField("homePhone").getStringValue();
        // The cast holds because the options offered in loadForm use the Integer keys of
        // Notifications.sendTypes as their stored values.
        mCustomer.sendNotifications = (Integer) getField("sendNotifications").getValue();
        mCustomer.address = getField("address").getStringValue();
        mCustomer.address2 = getField("address2").getStringValue();
        mCustomer.suburb = getField("suburb").getStringValue();
        mCustomer.city = getField("city").getStringValue();
        mCustomer.region = getField("region").getStringValue();
        mCustomer.postcode = getField("postcode").getStringValue();
        mCustomer.country = getField("country").getStringValue();
        // Shown only for a new customer at a location that asks for marketing consent.
        if(getField("acceptMarketingConsent") != null)
            mCustomer.acceptMarketingConsent = getField("acceptMarketingConsent").getBooleanValue();

        // The progress dialog stays up while the save runs, and both outcomes below dismiss it
        // first.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving customer", false);
        mCustomer.save(new ServiceTaskResponseHandler<ServiceGetResponse<Customer>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Customer> response)
            {
                progressDialog.dismiss();

                // Service-side errors show an alert but keep the edit dialog open, so the user can
                // correct fields and press Save again; mCustomer already holds the edited values.
                if(response.hasErrors())
                    response.getErrorAlertDialog(getActivity()).show();
                else
                {
                    dialog.dismiss();

                    if(mCallbacks != null)
                        mCallbacks.onSaveCustomer(response.item);
                }
            }

            @Override
            public void onError(Exception e)
            {
                progressDialog.dismiss();

                // Exceptions are handed to ServiceException.handle, and the edit dialog is not
                // dismissed here either.
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    @Override
    public void loadForm()
    {
        // Without a customer the form stays empty and has no title.
        if(mCustomer == null) return;

        // New records get a fixed title; existing ones use the customer's displayName.
        if(mCustomer.isNewRecord())
            setTitle("New Customer");
        else
            setTitle(mCustomer.displayName);

        addHeader("Info");

        addField(new FormView.Field("firstName", null, "First Name", FormView.Field.TYPE_TEXT, mCustomer.firstName));
        addField(new FormView.Field("lastName", null, "Last Name", FormView.Field.TYPE_TEXT, mCustomer.lastName));
        addField(new FormView.Field("company", null, "Company", FormView.Field.TYPE_TEXT, mCustomer.company));

        addField(new FormView.Field("dateOfBirth", null, "Date of Birth", FormView.Field.TYPE_DATE, DateUtils.dateFromYMD(mCustomer.dateOfBirth)));

        // Each option pairs a display label with the stored value; None stores an empty string.
        ArrayList<FormView.Field.MultiDisplayValue> genders = new ArrayList<>();
        genders.add(new FormView.Field.MultiDisplayValue("None", ""));
        genders.add(new FormView.Field.MultiDisplayValue("Female", "F"));
        genders.add(new FormView.Field.MultiDisplayValue("Male", "M"));
        addField(new FormView.Field("gender", null, "Gender", FormView.Field.TYPE_MULTIPLE, mCustomer.gender, genders));

        // The Custom Fields header appears whenever the customer carries a custom field list, even
        // an empty one.
        if(mCustomer.customFields != null)
        {
            addHeader("Custom Fields");

            for(CustomField customField : mCustomer.customFields)
                customField.addToForm(this);
        }

        addHeader("Notes");
        addField(new FormView.Field("notes", null, "Notes", FormView.Field.TYPE_TEXT, mCustomer.notes));

        addHeader("Contact");
        addField(new FormView.Field("email", null, "Email", FormView.Field.TYPE_TEXT, mCustomer.email));
        addField(new FormView.Field("phone", null, "Mobile / Cell", FormView.Field.TYPE_TEXT, mCustomer.phone));
        addField(new FormView.Field("homePhone", null, "Home Phone", FormView.Field.TYPE_TEXT, mCustomer.homePhone));

        ArrayList<FormView.Field.MultiDisplayValue> sendTypes = new ArrayList<>();
        // Adds one option per entry of Notifications.sendTypes, in that map's iteration order,
        // with the Integer key as the stored value.
        for(Map.Entry<Integer, String> entry : Notifications.sendTypes().entrySet())
        {
            Integer value = entry.getKey();
            String displayValue = entry.getValue();
            sendTypes.add(new FormView.Field.MultiDisplayValue(displayValue, value));
        }
        addField(new FormView.Field("sendNotifications", null, "Notifications", FormView.Field.TYPE_MULTIPLE, mCustomer.sendNotifications, sendTypes));

        addHeader("Address");
        addField(new FormView.Field("address", null, "Address", FormView.Field.TYPE_TEXT, mCustomer.address));
        addField(new FormView.Field("address2", null, "Address 2", FormView.Field.TYPE_TEXT, mCustomer.address2));
        addField(new FormView.Field("suburb", null, "Suburb", FormView.Field.TYPE_TEXT, mCustomer.suburb));
        addField(new FormView.Field("city", null, "City", FormView.Field.TYPE_TEXT, mCustomer.city));
        addField(new FormView.Field("region", null, "Region", FormView.Field.TYPE_TEXT, mCustomer.region));
        addField(new FormView.Field("postcode", null, "Postcode", FormView.Field.TYPE_TEXT, mCustomer.postcode));
        addField(new FormView.Field("country", null, "Country", FormView.Field.TYPE_TEXT, mCustomer.country));

        // Consent sections are added only when creating a customer and the signed-in location
        // enables them.
        if(mCustomer.isNewRecord())
        {
            Location location = DataManager.getInstance().getAuthInfo().location;
            if(location != null)
            {
                if(location.customerConsentEnabled)
                {
                    addHeader(location.customerConsentTitle);
                    addText(location.customerConsentContent);
                    // The consent field starts unchecked, and the next line attaches a required
                    // validator whose message names the consent title; for example, a title of
                    // Privacy gives "Privacy is required."
                    addField(new FormView.Field("acceptConsent", null, location.customerConsentAcceptLabel, FormView.Field.TYPE_BOOL, false));
                    addValidator("acceptConsent", new FormView.Field.RequiredValidator(location.customerConsentTitle + " is required."));
                }

                if(location.customerMarketingConsentEnabled)
                {
                    addHeader(location.customerMarketingConsentTitle);
                    addText(location.customerMarketingConsentContent);
                    // The marketing choice starts unchecked and has no validator, so declining it
                    // does not block saving.
                    addField(new FormView.Field("acceptMarketingConsent", null, location.customerMarketingConsentAcceptLabel, FormView.Field.TYPE_BOOL, false));
                }
            }
        }

        // Validators
        addValidator("firstName", new FormView.Field.RequiredValidator());
        // First and last name get required validators for every customer, new or existing.
        addValidator("lastName", new FormView.Field.RequiredValidator());
    }

    // Callbacks
    private Callbacks mCallbacks;
    /**
     * Stores the callbacks before showing; the save handler reads mCallbacks after a successful
     * save and skips the notification when it is null.
     */
    public void show(FragmentManager fm, String tag, Callbacks callbacks)
    {
        mCallbacks = callbacks;
        super.show(fm, tag);
    }
}
