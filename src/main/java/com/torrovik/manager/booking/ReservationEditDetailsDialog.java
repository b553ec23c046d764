/*
 * Edits a reservation's price, notes, status and custom fields in a form dialog and saves it
 * through the service layer. setReservation must be called before the form loads. With no
 * reservation, the form stays empty and Save does nothing after validation. For a recurring
 * reservation, Save first asks whether future reservations should change too, and the answer
 * becomes the allRecurring flag of Reservation.save. The result goes to the optional callbacks and
 * closes the dialog, while a service error leaves it open.
 */
package com.torrovik.manager.booking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.ArgumentedRunnable;
import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationStatusType;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class ReservationEditDetailsDialog extends FormDialog {
    private static final String TAG = "Torrovik::" + "ReservationEditDetailsDialog";

    private Reservation mReservation;
    private Callbacks mCallbacks;

    public void setReservation(Reservation reservation) {
        mReservation = reservation;
    }

    public ReservationEditDetailsDialog() {
        setTitle("Edit Reservation");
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

        if (mReservation == null) return;

        mReservation.notes = getField("notes").getStringValue();
        mReservation.price = getField("price").getDoubleValue();

        // The status field exists only when loadForm found options, so it is checked before it is
        // read.
        if (getField("status") != null) {
            final ReservationStatusType status = (ReservationStatusType) getField("status").getValue();
            // The "None" choice carries a null value and is stored as status id 0.
            if (status == null) {
                mReservation.idReservationStatusType = 0;
            } else {
                mReservation.idReservationStatusType = status.idReservationStatusType;
            }
        }

        // Null-checked here just as it is in loadForm, so a reservation without custom fields
        // still saves.
        if (mReservation.customFields != null) {
            for (CustomField customField : mReservation.customFields) {
                customField.loadFromForm(this);
            }
        }

        // Wrapped in a runnable so the same save can run immediately or from either button of the
        // recurrence prompt.
        final ArgumentedRunnable<Boolean> save = new ArgumentedRunnable<Boolean>() {
            @Override
            public void run(Boolean allRecurring) {
                // The last argument, false, makes the progress dialog non-cancelable, so it stays
                // up until the save handler dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving reservation", false);
                mReservation.save(allRecurring.booleanValue(), new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                        progressDialog.dismiss();

                        if (mCallbacks != null) {
                            mCallbacks.onSaveReservation(response.item);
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
        };

        // No saves with false and Yes saves with true. A non-recurring reservation saves with
        // false without asking. Closing the prompt without pressing either button saves nothing
        // and leaves the form open.
        if (mReservation.isRecurring()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = "Future";
            String message = "Update future reservations?";
            String negativeButton = "No";
            String positiveButton = "Yes";
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save.run(false);
                }
            });
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save.run(true);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            save.run(false);
        }
    }

    @Override
    public void loadForm() {
        if (mReservation == null) return;

        addHeader("Info");
        addField(new FormView.Field("price", null, "Price", FormView.Field.TYPE_NUMBER, mReservation.price));
        addField(new FormView.Field("notes", null, "Notes", FormView.Field.TYPE_TEXT, mReservation.notes));

        ArrayList<FormView.Field.MultiDisplayValue> orderedStatusOption = new ArrayList<>();
        // A leading "None" entry with a null value lets the status be cleared, and it becomes id 0
        // on save.
        orderedStatusOption.add(new FormView.Field.MultiDisplayValue("None", null));

        if (mReservation.options != null) {
            for (ReservationStatusType statusType : mReservation.options.statusTypes) {
                orderedStatusOption.add(new FormView.Field.MultiDisplayValue(statusType.name, statusType));
            }
            // Preselects mReservation.statusType. The field is added only when options exist,
            // which is why the save path checks for it.
            addField(new FormView.Field("status", null, "Status", FormView.Field.TYPE_MULTIPLE, mReservation.statusType, orderedStatusOption));
        }

        // The header is added only when there is at least one custom field.
        if (mReservation.customFields != null && mReservation.customFields.size() > 0) {
            addHeader("Custom Fields");
            for (CustomField customField : mReservation.customFields) {
                customField.addToForm(this);
            }
        }
    }

    /**
     * Callbacks are stored before the dialog is shown, so the save handler can reach them.
     */
    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }

    public interface Callbacks {
        void onSaveReservation(Reservation reservation);
    }
}
