/*
 * Creates or edits a customer's pass in a form dialog. For a new pass the user picks one of the
 * passes offered in the record's options. Picking a pass fills in its price, uses and expiry date,
 * and hides the uses and expiry fields when that pass has no limit or no expiry. The caller sets
 * the pass, and the customer for a new pass, before calling the three-argument show. On Save the
 * form values are written back into the pass and saved. The callback receives the saved item only
 * when the service reports no errors.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.Pass;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.Date;

public class CustomerPassEditDialog extends FormDialog {
    private final static String TAG = "Torrovik::" + "CustomerPassEditDialog";

    public interface Callbacks {
        void onSaveCustomerPass(CustomerPass customerPass);
    }
    private Callbacks mCallbacks;
    private CustomerPass mCustomerPass;
    /**
     * Only read when saving a new pass, to link it to this customer.
     */
    private Customer mCustomer;

    public void setCustomer(Customer customer) {
        mCustomer = customer;
    }

    public void setCustomerPass(CustomerPass customerPass) {
        mCustomerPass = customerPass;
    }

    public CustomerPassEditDialog() {
        super();
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        if (!validate()) {
            showValidationErrorDialog();
            return;
        }
        // The pass type and owning customer are set only at creation; an existing pass has no
        // "pass" field in the form.
        if (mCustomerPass.isNewRecord()) {
            mCustomerPass.idPass = ((Pass) getField("pass").getValue()).idPass;
            mCustomerPass.idCustomer = mCustomer.idCustomer;
        }
        mCustomerPass.price = getField("price").getDoubleValue();
        mCustomerPass.usesRemaining = getField("usesRemaining").getIntegerValue();
        mCustomerPass.expiryDate = getField("expiryDate").getDateValue();

        // As in the note dialog, the form dialog stays open on a service error and closes only on
        // success.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving pass");
        mCustomerPass.save(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerPass>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerPass> response) {
                progressDialog.dismiss();
                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                }
                else {
                    dialog.dismiss();
                    if (mCallbacks != null) {
                        mCallbacks.onSaveCustomerPass(response.item);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    @Override
    public void loadForm() {
        setTitle("Pass");

        if (mCustomerPass.isNewRecord()) {
            addHeader("Pass");
            // The first offered pass is preselected, and the full options list supplies the
            // choices.
            addField(new FormView.Field("pass", null, "Pass", FormView.Field.TYPE_MULTIPLE,
                    mCustomerPass.options.passes.get(0), mCustomerPass.options.passes));
        }

        addHeader("Info");
        addField(new FormView.Field("price", null, "Price", FormView.Field.TYPE_NUMBER,
                mCustomerPass.price));
        addField(new FormView.Field("usesRemaining", null, "Uses", FormView.Field.TYPE_NUMBER,
                (double)mCustomerPass.usesRemaining));
        addField(new FormView.Field("expiryDate", null, "Expires", FormView.Field.TYPE_DATE,
                mCustomerPass.expiryDate));

        addWatcher("pass", new FormView.Field.Watcher() {
            @Override
            public void valueChanged(Object value) {
                if (value == null) return;
                Pass pass = (Pass)value;
                setFieldValue("price", pass.price);
                // purchased pass inits uses and expiry dates
                setFieldValue("usesRemaining", pass.numberOfUses);
                // The expiry date counts from the moment of picking, not from any stored date. For
                // example, with expiryDays of 30 it is set to 30 days after now.
                setFieldValue("expiryDate", DateUtils.addDays(new Date(), pass.expiryDays));
                // The uses and expiry fields are hidden when the chosen pass has no use limit or
                // does not expire; their values are still set above.
                setFieldVisible("usesRemaining", pass.getLimitedUse());
                setFieldVisible("expiryDate", pass.getExpires());
            }
        });
    }

    public void show(FragmentManager fragmentManager, String tag, Callbacks cb) {
        // The callback must be stored before showing so onPositiveButtonClicked can reach it.
        mCallbacks = cb;
        super.show(fragmentManager, tag);
    }
}
