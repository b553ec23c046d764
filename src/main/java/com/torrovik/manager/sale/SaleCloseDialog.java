/*
 * Asks how to finish a sale and reports the user's choices (send email, print, open cash drawer,
 * close page) to a caller-supplied callback, or reports Cancel. The initial states come from a
 * stored preference and from PrinterManager, and the print and drawer options are hidden when the
 * hardware is not present. The email choice is saved back to preferences on Close, so the next
 * dialog starts from the user's last choice.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.PreferencesUtil;
import com.torrovik.manager.R;
import com.torrovik.manager.printing.PrinterManager;

public class SaleCloseDialog extends DialogFragment {

    private Callbacks mCallbacks;

    public interface Callbacks {
        void onPositiveClick(boolean sendEmail, boolean print, boolean openCashDrawer, boolean closePage);
        void onNegativeClick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        setRetainInstance(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle("Close Sale");

        final View customView = inflater.inflate(R.layout.dialog_sale_close, null);
        builder.setView(customView);

        final CheckBox emailCheckBox = (CheckBox) customView.findViewById(R.id.input_send_email);
        // Starts checked unless the user unticked it the last time the dialog was closed.
        emailCheckBox.setChecked(PreferencesUtil.getBoolean("sale.close-send-email-checked", true));

        final CheckBox printCheckBox = (CheckBox) customView.findViewById(R.id.input_print);
        // Printing is pre-selected only when a printer is configured.
        printCheckBox.setChecked(PrinterManager.hasPrinter());

        final CheckBox openDrawerCheckBox = (CheckBox) customView.findViewById(R.id.input_open_drawer);
        openDrawerCheckBox.setChecked(PrinterManager.shouldOpenDrawerAfterPayment());

        // With no printer, both the print and drawer boxes are hidden; with a printer but no cash
        // drawer, only the drawer box is hidden. A hidden box still reports its checked state to
        // the callback.
        if (!PrinterManager.hasPrinter()) {
           printCheckBox.setVisibility(View.GONE);
            openDrawerCheckBox.setVisibility(View.GONE);
        } else if (!PrinterManager.hasCashDrawer()) {
            openDrawerCheckBox.setVisibility(View.GONE);
        }

        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog d = (AlertDialog) dialog;
                // The close-page box is looked up on the dialog at click time; its starting state
                // comes from the layout.
                CheckBox closePageCheckBox = (CheckBox) d.findViewById(R.id.input_close_page);
                // Only the email choice is remembered; the other options are computed again each
                // time the dialog opens.
                PreferencesUtil.setBoolean("sale.close-send-email-checked", emailCheckBox.isChecked());
                if (mCallbacks != null) {
                    mCallbacks.onPositiveClick(emailCheckBox.isChecked(), printCheckBox.isChecked(),
                            openDrawerCheckBox.isChecked(), closePageCheckBox.isChecked());
                }
            }
        });

        // Both buttons are set through the builder, so the dialog closes itself after either
        // callback runs.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (mCallbacks != null) {
                    mCallbacks.onNegativeClick();
                }
            }
        });

        return builder.create();
    }

    public void show(FragmentManager fm, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fm, tag);
    }
}
