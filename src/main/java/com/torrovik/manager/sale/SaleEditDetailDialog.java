/*
 * Shows a form for editing an order's date, notes, tip and custom fields, then saves the order
 * through the service. loadForm builds the fields from the order given to setOrder. The Save
 * button validates the form, copies the field values back into that same order, shows a progress
 * dialog and calls save asynchronously. On success the callbacks passed to show receive the
 * returned order and the dialog closes. On error the dialog stays open. setOrder has to be called
 * before the form loads, or no fields are added.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class SaleEditDetailDialog extends FormDialog {

    private static final String TAG = "Torrovik::" + "SaleEditDetailDialog";
    private Order mOrder;
    private Callbacks mCallbacks;

    public void setOrder(Order order) {
        mOrder = order;
    }

    public SaleEditDetailDialog() {
        setTitle("Edit Sale");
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

        // These keys must match those used in loadForm. The values go straight into the shared
        // order object, so it is changed even if the save fails.
        mOrder.notes = getField("notes").getStringValue();
        mOrder.date = getField("date").getDateValue();
        mOrder.tip = getField("tip").getDoubleValue();

        if (mOrder.customFields != null)
        {
            for (CustomField f : mOrder.customFields)
            {
                // Each custom field reads its own value back from the form, mirroring addToForm.
                f.loadFromForm(this);
            }
        }

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                null, "Saving sale", false);

        mOrder.save(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> response) {
                progressDialog.dismiss();
                // Callbacks are optional, and the order from the response, not mOrder, is passed
                // on.
                if (mCallbacks != null)
                    mCallbacks.onSaveOrder(response.item);
                dismiss();
            }

            @Override
            public void onError(Exception e) {
                // The dialog is not dismissed here, so the user's edits remain for another try.
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });

    }

    @Override
    public void loadForm() {
        if (mOrder == null)
            return;

        addHeader("Info");
        addField(new FormView.Field("date", null, "Date", FormView.Field.TYPE_DATE, mOrder.date));
        addField(new FormView.Field("notes", null, "Notes", FormView.Field.TYPE_TEXT, mOrder.notes));

        addHeader("Tip");
        addField(new FormView.Field("tip", null, null, FormView.Field.TYPE_NUMBER, mOrder.tip));

        if (mOrder.customFields != null)
        {
            addHeader("Custom Fields");

            for (CustomField field : mOrder.customFields)
            {
                field.addToForm(this);
            }
        }
    }

    public void show(FragmentManager fm, String tag, Callbacks callbacks)
    {
        // Stored before showing so the save handler can reach it.
        mCallbacks = callbacks;
        super.show(fm, tag);
    }

    public interface Callbacks {
        public void onSaveOrder(Order order);
    }
}
