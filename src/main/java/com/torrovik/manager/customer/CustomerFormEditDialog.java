/*
 * Edits the answers of one customer form record. loadForm lets each form item add its own fields
 * and optionally appends a consent section. Save validates, lets each item read its values back,
 * records the consent choice and sends the record to the service. The form's consentEnabled flag
 * must match between the two methods, since Save reads the acceptConsent field only when that flag
 * is set. A successful save closes the dialog and hands the service's copy to the callback, while
 * failures keep the dialog open.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.CustomerForm;
import com.torrovik.manager.service.FormItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class CustomerFormEditDialog extends FormDialog
{
    private static final String TAG = "Torrovik::" + "CustomerFormEditDialog";

    public interface Callbacks
    {
        void onSaveCustomerForm(CustomerForm customerForm);
    }

    private CustomerForm mCustomerForm;

    public void setCustomerForm(CustomerForm customerForm) { this.mCustomerForm = customerForm; }

    public CustomerFormEditDialog()
    {
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    @Override
    public void onPositiveButtonClicked(final AlertDialog dialog)
    {
        // Without a record nothing is saved, matching loadForm, which builds nothing in that case.
        if(mCustomerForm == null) return;

        if(!validate())
        {
            showValidationErrorDialog();
            return;
        }

        // Each item reads back the entry it added in loadForm, so the item list must be unchanged
        // in between.
        if(mCustomerForm.formItems != null)
        {
            for(FormItem formItem : mCustomerForm.formItems)
                formItem.loadFromForm(this);
        }

        // acceptConsent exists only when loadForm added it under the same flag; without the flag,
        // consentAccepted keeps its previous value.
        if(mCustomerForm.form.consentEnabled)
            mCustomerForm.consentAccepted = getField("acceptConsent").getBooleanValue();

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving form", false);
        mCustomerForm.save(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>()
        {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerForm> response)
            {
                progressDialog.dismiss();

                // Errors leave the dialog open, with the item answers already written into
                // mCustomerForm.
                if(response.hasErrors())
                    response.getErrorAlertDialog(getActivity()).show();
                else
                {
                    dialog.dismiss();

                    if(mCallbacks != null)
                        mCallbacks.onSaveCustomerForm(response.item);
                }
            }

            @Override
            public void onError(Exception e)
            {
                progressDialog.dismiss();

                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    @Override
    public void loadForm()
    {
        if(mCustomerForm == null) return;

        // Existing records are titled with their form's title.
        if(mCustomerForm.isNewRecord())
            setTitle("New Form");
        else
            setTitle(mCustomerForm.form.title);

        if(mCustomerForm.formItems != null)
        {
            for(FormItem formItem : mCustomerForm.formItems)
                formItem.addToForm(this);
        }

        if(mCustomerForm.form.consentEnabled)
        {
            addHeader(mCustomerForm.form.consentTitle);
            addText(mCustomerForm.form.consentContent);
            // The consent checkbox starts unchecked and, unlike the customer dialog's consent
            // field, has no validator attached.
            addField(new FormView.Field("acceptConsent", null, mCustomerForm.form.consentAcceptLabel, FormView.Field.TYPE_BOOL, false));
        }
    }

    // Callbacks
    private Callbacks mCallbacks;
    /**
     * Keeps the callbacks in a field; with null callbacks saving still works, but nothing is
     * notified.
     */
    public void show(FragmentManager fm, String tag, Callbacks callbacks)
    {
        mCallbacks = callbacks;
        super.show(fm, tag);
    }
}
