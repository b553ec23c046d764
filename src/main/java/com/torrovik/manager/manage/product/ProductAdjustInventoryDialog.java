/*
 * Lets the user add stock to or remove stock from a single product. The caller sets a product and
 * an action before showing it. onCreateDialog then picks the matching set of transaction types,
 * fills a spinner with them, and shows the extra label field only while the "other" type is
 * selected. Save is handled from an OnShowListener, so a failed check keeps the dialog open. Valid
 * input is signed according to the action and sent through Product.adjustInventory, with a
 * progress dialog shown until the service replies.
 */
package com.torrovik.manager.manage.product;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseDialog;
import com.torrovik.manager.FormView;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ProductInventoryTransaction;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ProductAdjustInventoryDialog extends BaseDialog {
    private final static String TAG = "Torrovik" + "::" + ProductAdjustInventoryDialog.class.getSimpleName();

    private Product mProduct;
    private Integer mAction;
    /**
     * Maps each transaction type identifier to its display name. Spinner rows follow this map's
     * iteration order, which a LinkedHashMap keeps as the insertion order of addTypes or
     * removeTypes.
     */
    LinkedHashMap<Integer, String> types;

    Toolbar mToolbar;
    Spinner mTypeSpinner;
    EditText mAmountText;
    EditText mOtherLabelText;
    LinearLayout mOtherLabelContainer;

    /**
     * Expected to be ProductInventoryTransaction.ACTION_ADD or ACTION_REMOVE, set before the
     * dialog is shown. It decides both the offered types and the sign of the submitted amount.
     */
    public void setAction(Integer action) {
        mAction = action;
    }
    public void setProduct(Product product) { mProduct = product; }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The setters are not called again when the dialog is recreated, so both are kept here.
        outState.putSerializable("product", mProduct);
        outState.putSerializable("action", mAction);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation, the saved product and action replace the fields, which would otherwise be
        // null because the setters are not called again.
        if (savedInstanceState != null) {
            mProduct = (Product) savedInstanceState.getSerializable("product");
            mAction = (Integer) savedInstanceState.getSerializable("action");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_product_inventory_adjust, null);

        mTypeSpinner = (Spinner)view.findViewById(R.id.type);
        mOtherLabelContainer = (LinearLayout)view.findViewById(R.id.other_label_container);
        mAmountText = (EditText)view.findViewById(R.id.amount);
        mOtherLabelText = (EditText)view.findViewById(R.id.other_label);

        // The action chooses which type list the spinner offers, so adding and removing show
        // different reasons.
        if (mAction != null && mAction.equals(ProductInventoryTransaction.ACTION_ADD)) {
            types = ProductInventoryTransaction.addTypes();
        } else if (mAction != null && mAction.equals(ProductInventoryTransaction.ACTION_REMOVE)) {
            types = ProductInventoryTransaction.removeTypes();
        }

        // Two parallel lists are built from a single pass over the map, so spinner position i maps
        // to typeIdentifiers index i. For keys 3 then 7, selecting position 1 yields identifier 7.
        ArrayList<String> typeNames = new ArrayList<String>();
        final ArrayList<Integer> typeIdentifiers = new ArrayList<Integer>();
        for (Integer key : types.keySet()) {
            typeIdentifiers.add(key);
            typeNames.add(types.get(key));
        }

        mTypeSpinner.setAdapter(new FormView.Field.SpinnerColorAdapter(getActivity(), R.layout.simple_spinner_item, typeNames));
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(
                    AdapterView<?> parentView,
                    View selectedItemView,
                    int position,
                    long id) {
                // The free-text label is only relevant for TYPE_OTHER, so its container is shown
                // for that type and collapsed (GONE, taking no space) for every other one.
                if (typeIdentifiers.get(position).equals(ProductInventoryTransaction.TYPE_OTHER)) {
                    mOtherLabelContainer.setVisibility(View.VISIBLE);
                } else {
                    mOtherLabelContainer.setVisibility(View.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> parentView) {
                return;
            }
        });

        builder.setTitle("Adjust Inventory");
        builder.setView(view);
        builder.setNegativeButton("Cancel", null);
        // A null listener only creates the Save button. Its real handler is attached in onShow and
        // replaces the default one, which would close the dialog on every click, so the dialog
        // stays open when validation fails.
        builder.setPositiveButton("Save", null);

        AlertDialog dialog = builder.create();
        // The dialog's buttons can be reached through getButton only once it is shown, so the Save
        // handler is attached here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Errors are collected in this flag instead of returning at the first one,
                        // so the amount and label fields can both be marked in a single click.
                        boolean cancel = false;
                        // Errors left from a previous attempt are cleared before the fields are
                        // checked again.
                        mOtherLabelText.setError(null);
                        mAmountText.setError(null);

                        Integer type = typeIdentifiers.get(mTypeSpinner.getSelectedItemPosition());
                        String otherLabel = mOtherLabelText.getText().toString();
                        String amountStr = mAmountText.getText().toString();
                        Integer amount = 0;

                        // An empty field gets a different message from text that cannot be parsed
                        // as an int, such as "12a" or a value outside the int range like
                        // "3000000000".
                        if (amountStr == null || amountStr.length() == 0) {
                            cancel = true;
                            mAmountText.setError("Please enter a amount");
                        } else {
                            try {
                                amount = Integer.parseInt(amountStr);
                            } catch (Exception e) {
                                cancel = true;
                                mAmountText.setError("Please enter a valid amount");
                            }
                        }

                        // A label is required only for the "other" type. For other types, whatever
                        // is in the hidden label field is still passed along.
                        if (type.equals(ProductInventoryTransaction.TYPE_OTHER) && (otherLabel == null || otherLabel.length() == 0)) {
                            cancel = true;
                            mOtherLabelText.setError("Please enter a title");
                        }

                        if (cancel) {
                            return;
                        }

                        // Parsing again is safe here because the same string already parsed
                        // successfully above.
                        amount = Integer.parseInt(amountStr);

                        // The service receives a signed change. Entering 5 with the remove action
                        // sends -5, and with the add action sends 5.
                        if (mAction.equals(ProductInventoryTransaction.ACTION_REMOVE)) {
                            amount = -amount;
                        }

                        // The progress dialog stays up until one of the two callbacks below
                        // dismisses it.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                                "Updating Inventory", false);

                        mProduct.adjustInventory(amount, type, otherLabel, new ServiceTaskResponseHandler<ServiceGetResponse<Product>>() {
                            @Override
                            public void onTaskCompleted(ServiceGetResponse<Product> response) {
                                progressDialog.dismiss();
                                // On a service error, the error alert is shown and this dialog
                                // stays open so the user can correct the input and retry. Only a
                                // clean response closes it.
                                if (response.hasErrors()) {
                                    response.getErrorAlertDialog(getActivity()).show();
                                    return;
                                }
                                dismiss();
                            }

                            @Override
                            public void onError(Exception exception) {
                                progressDialog.dismiss();
                                // Failures that raise an exception, rather than returning error
                                // content, are passed to the shared handler under this class's
                                // tag.
                                ServiceException.handle(TAG, getActivity(), exception);
                            }
                        });
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // app window and keyboard, opening keyboard always resizes app window
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
