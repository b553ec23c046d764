/*
 * Presents a form dialog for editing one attendee's price, notes and custom fields, then saves the
 * attendee through the service layer. The caller must call setReservationCustomer before the form
 * loads, because loadForm and onPositiveButtonClicked read mReservationCustomer directly. After a
 * save, the callbacks passed to show receive the item the service returned, and the dialog closes
 * itself. On a service error the dialog stays open and the error goes to ServiceException.handle.
 */
package com.torrovik.manager.booking;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.ReservationCustomer;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class ReservationCustomerEditDetailsDialog extends FormDialog {
    private static final String TAG = "Torrovik::" + "ReservationCustomerEditDetailsDialog";

    private ReservationCustomer mReservationCustomer;
    private Callbacks mCallbacks;

    public void setReservationCustomer(ReservationCustomer reservationCustomer) {
        mReservationCustomer = reservationCustomer;
    }

    public ReservationCustomerEditDetailsDialog() {
        setTitle("Edit Attendee");
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        // Validation runs before any field is copied, so an invalid form leaves
        // mReservationCustomer unchanged.
        if (!validate()) {
            showValidationErrorDialog();
            return;
        }

        // The values are written into the attendee object the caller passed in, so that object
        // already holds them even if the save below fails.
        mReservationCustomer.notes = getField("notes").getStringValue();
        mReservationCustomer.price = getField("price").getDoubleValue();

        // Each custom field reads its own value back from this form, matching addToForm in
        // loadForm. customFields must be non-null here, as it must be there.
        for (CustomField customField : mReservationCustomer.customFields) {
            customField.loadFromForm(this);
        }

        // The last argument, false, makes the progress dialog non-cancelable, so it stays up until
        // one of the handler methods dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving attendee", false);
        mReservationCustomer.save(new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                progressDialog.dismiss();

                // Callbacks are optional, and the dialog closes whether or not any were given to
                // show.
                if (mCallbacks != null) {
                    mCallbacks.onSaveReservationCustomer(response.item);
                }
                dismiss();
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
        addHeader("Info");
        addField(new FormView.Field("price", null, "Price", FormView.Field.TYPE_NUMBER, mReservationCustomer.price));
        addField(new FormView.Field("notes", null, "Notes", FormView.Field.TYPE_TEXT, mReservationCustomer.notes));

        addHeader("Custom Fields");

        for (CustomField customField : mReservationCustomer.customFields) {
            customField.addToForm(this);
        }
    }

    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

    public interface Callbacks {
        void onSaveReservationCustomer(ReservationCustomer reservationCustomer);
    }
}
