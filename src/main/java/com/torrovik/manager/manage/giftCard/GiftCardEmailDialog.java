/*
 * Dialog that emails a gift card. The caller sets the card with setGiftCard and then opens it with
 * show, which takes a Callbacks. loadTable builds To Name, To Email, From Name and Message fields,
 * prefilling the recipient from the card's customer. Send reads those fields by identifier, calls
 * GiftCard.email behind a progress dialog and closes only on a response without errors.
 */
package com.torrovik.manager.manage.giftCard;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class GiftCardEmailDialog extends GroupedTableDialog {
    private static final String TAG = "Torrovik::" + GiftCardEmailDialog.class.getSimpleName();
    private GiftCard mGiftCard;
    private Callbacks mCallbacks;

    /**
     * Must be called before the dialog loads its table or Send is pressed; both loadTable and
     * onPositiveButtonClicked dereference mGiftCard.
     */
    public void setGiftCard(GiftCard giftCard) {
        mGiftCard = giftCard;
    }

    public GiftCardEmailDialog() {
        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");
        setShowPositiveButton(true);
        setPositiveButtonTitle("Send");
    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        // The four identifiers and item classes must match those registered in loadTable; the
        // message field is looked up as a LongTextFieldTableItem.
        GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem toNameItem = getAdapter().getFieldItemForIdentifier("toName", GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem.class);
        GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem toEmailItem = getAdapter().getFieldItemForIdentifier("toEmail", GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem.class);
        GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem fromNameItem = getAdapter().getFieldItemForIdentifier("fromName", GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem.class);
        GroupedTableFragment.GroupedTableAdapter.LongTextFieldTableItem bodyItem = getAdapter().getFieldItemForIdentifier("body", GroupedTableFragment.GroupedTableAdapter.LongTextFieldTableItem.class);

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Sending", false);
        // Arguments go in the order sender name, body, recipient name, recipient email, which
        // differs from the on-screen order.
        mGiftCard.email(fromNameItem.getValue(), bodyItem.getValue(), toNameItem.getValue(), toEmailItem.getValue(), new ServiceTaskResponseHandler<ServiceResponse>() {

            @Override
            public void onTaskCompleted(ServiceResponse response) {
                progressDialog.dismiss();

                // On service errors the alert is shown and this dialog is not dismissed, so the
                // entered values stay for another try.
                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                } else {
                    // Callbacks are optional; onSend runs before dismiss only on success.
                    if (mCallbacks != null) {
                        mCallbacks.onSend();
                    }

                    dismiss();
                }
            }

            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();

                // A failed request also leaves the dialog open after the error is handled.
                ServiceException.handle(TAG, getContext(), e);
            }
        });
    }

    @Override
    public void loadTable() {
        // Without a customer, both recipient fields start as empty strings rather than null.
        String customerName = "";
        String customerEmail = "";
        if (mGiftCard.customer != null) {
            customerName = mGiftCard.customer.displayName;
            customerEmail = mGiftCard.customer.email;
        }

        getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem("To Name", "toName", customerName, null));
        getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem("To Email", "toEmail", customerEmail, null));

        getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Message"));
        getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TextFieldTableItem("From Name", "fromName", "", null));
        getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.LongTextFieldTableItem("Message", "body", "", null));
    }

    /**
     * Callbacks are stored before the dialog is shown, so they are already set when Send can first
     * be pressed.
     */
    public void show(FragmentManager fragmentManager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fragmentManager, tag);
    }

    public interface Callbacks {
        void onSend();
    }
}
