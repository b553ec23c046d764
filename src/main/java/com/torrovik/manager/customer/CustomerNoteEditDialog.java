/*
 * Edits one customer note in a form dialog and saves it through the note's own save call. The
 * caller hands in the note with setCustomerNote and opens the dialog with the three-argument show,
 * which also stores the callback. loadForm builds the fields, showing the type picker only for a
 * new note. It also watches that picker to insert or remove the location's formula template. On
 * Save the form values are copied back into the same note object, and the callback receives the
 * saved item only when the service reports no errors.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.FormDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.CustomerNote;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class CustomerNoteEditDialog extends FormDialog {
    private final static String TAG = "Torrovik::" + "CustomerNoteEditDialog";

    public interface Callbacks {
        void onSaveCustomerNote(CustomerNote customerNote);
    }
    private Callbacks mCallbacks;
    private CustomerNote mCustomerNote;

    public void setCustomerNote(CustomerNote customerNote) {
        mCustomerNote = customerNote;
    }

    /**
     * The buttons are set up in the constructor so they are already in place before FormDialog
     * builds the dialog on show.
     */
    public CustomerNoteEditDialog() {
        super();
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        // Validation runs before anything is written to the note, so a failed form leaves the note
        // unchanged.
        if (!validate()) {
            showValidationErrorDialog();
            return;
        }

        if (mCustomerNote == null) return;
        // Only a new note has a "type" field (see loadForm), so an existing note keeps the type it
        // already has.
        if (mCustomerNote.isNewRecord()) {
            mCustomerNote.type = (Integer)getField("type").getValue();
        }
        mCustomerNote.content = getField("content").getStringValue();

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving note");
        mCustomerNote.save(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerNote>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerNote> response) {
                // The progress dialog is dismissed on every outcome; the edit dialog itself closes
                // only on success, so on a service error the user can fix the form and press Save
                // again.
                progressDialog.dismiss();
                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                }
                else {
                    dialog.dismiss();
                    if (mCallbacks != null) {
                        // The item from the response is passed on, not mCustomerNote.
                        mCallbacks.onSaveCustomerNote(response.item);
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
        setTitle("Note");

        // The type is chosen once at creation and defaults to a plain note.
        if (mCustomerNote.isNewRecord()) {
            ArrayList<FormView.Field.MultiDisplayValue> options = new ArrayList<FormView.Field.MultiDisplayValue>();
            options.add(new FormView.Field.MultiDisplayValue("Note", CustomerNote.TYPE_NOTE));
            options.add(new FormView.Field.MultiDisplayValue("Formula", CustomerNote.TYPE_FORMULA));
            addField(new FormView.Field("type", null, "Type", FormView.Field.TYPE_MULTIPLE, CustomerNote.TYPE_NOTE, options));
            addHeader("");
        }
        addField(new FormView.Field("content", null, "Content", FormView.Field.TYPE_LONGTEXT, mCustomerNote.content));

        addWatcher("type", new FormView.Field.Watcher() {
            @Override
            public void valueChanged(Object value) {
                // For a null value, or when there is no signed-in location, the content is left
                // alone.
                if (value == null) return;
                Auth.Info info = DataManager.getInstance().getAuthInfo();
                if (info == null || info.location == null) return;
                Location location = info.location;
                String currentContent = getField("content").getStringValue();
                // Switching to formula fills the content with the location's template only when
                // the content is empty. Switching back to note clears it only if it still matches
                // that template exactly. For example, empty content, then Formula, gives the
                // template; then Note gives "" again. If the user edited the template first, the
                // text is kept.
                if (value.equals(CustomerNote.TYPE_FORMULA)) {
                    if (currentContent == null || currentContent.equals("")) {
                        setFieldValue("content", location.notesFormulaTemplate);
                    }
                }
                else if (value.equals(CustomerNote.TYPE_NOTE)) {
                    if (currentContent != null && currentContent.equals(location.notesFormulaTemplate)) {
                        setFieldValue("content", "");
                    }
                }
            }
        });
    }

    public void show(FragmentManager fragmentManager, String tag, Callbacks cb) {
        // The callback is stored before the dialog is shown, so it is already set when Save is
        // pressed.
        mCallbacks = cb;
        super.show(fragmentManager, tag);
    }
}
