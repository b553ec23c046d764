/*
 * Lets the user pick a form template for a customer and choose whether to prefill it from a
 * previous form. The choice is reported through callbacks, and the dialog saves nothing itself.
 * The same layout serves both adding and requesting a form; the request flag only changes the
 * title and button text. The form list, request flag and callbacks must be set before the dialog
 * is created, since onCreateDialog reads them once.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Form;

import java.util.ArrayList;

public class CustomerFormNewDialog extends DialogFragment
{
    /**
     * onPositiveClick receives the selected form and the checkbox state; onNegativeClick only
     * signals that Cancel was pressed.
     */
    public interface Callbacks
    {
        void onPositiveClick(Form form, boolean prefillWithPreviousForm);
        void onNegativeClick();
    }

    /**
     * Defaults to add mode, with title Add Form and button Add; true gives Request Form and
     * Request.
     */
    private boolean mIsRequest = false;
    private Customer mCustomer;
    /**
     * The spinner adapter is built directly on this list, so it must be set before onCreateDialog.
     */
    private ArrayList<Form> mForms;
    private ArrayAdapter<Form> mFormsAdapter;

    public void setIsRequest(boolean isRequest) { this.mIsRequest = isRequest; }
    public void setCustomer(Customer customer) { this.mCustomer = customer; }
    public void setForms(ArrayList<Form> forms) { this.mForms = forms; }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = mIsRequest ? "Request Form" : "Add Form";
        String confirmTitle = mIsRequest ? "Request" : "Add";

        LayoutInflater inflater = getActivity().getLayoutInflater();

        builder.setTitle(title);
        View v = inflater.inflate(R.layout.dialog_customer_form_add_request, null);

        final Spinner formType = (Spinner) v.findViewById(R.id.input_form_type);
        final CheckBox prefill = (CheckBox) v.findViewById(R.id.input_prefill);

        // Each spinner row is labelled with the Form's toString, the text ArrayAdapter shows by
        // default.
        mFormsAdapter = new ArrayAdapter(getActivity(), R.layout.simple_spinner_item, mForms);
        formType.setAdapter(mFormsAdapter);
        formType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Each new selection resets the prefill checkbox to that form's default,
                // overwriting any earlier manual change.
                Form form = mFormsAdapter.getItem(position);
                prefill.setChecked(form.prefillWithPreviousFormDefault);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        builder.setView(v);

        builder.setPositiveButton(confirmTitle, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                if(mCallbacks != null)
                    mCallbacks.onPositiveClick((Form) formType.getSelectedItem(), prefill.isChecked());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Only the Cancel button reports here; closing the dialog any other way does not
                // call onNegativeClick.
                if(mCallbacks != null)
                    mCallbacks.onNegativeClick();
            }
        });

        return builder.create();
    }

    // Callbacks
    private Callbacks mCallbacks;
    /**
     * Stores the callbacks before showing, since both button listeners read mCallbacks at click
     * time.
     */
    public void show(FragmentManager fm, String tag, Callbacks callbacks)
    {
        mCallbacks = callbacks;
        super.show(fm, tag);
    }

}
