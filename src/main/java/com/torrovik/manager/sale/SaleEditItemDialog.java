/*
 * Shows an editor for one sale line item and writes the edits back into that same OrderItem before
 * asking the hosting SaleEditActivity to save it. onCreateDialog builds the form from the item and
 * from mOrderHelper, which is inherited from SaleDialog and supplies the currency symbol,
 * employees and taxes. Each optional control is shown only when the item's matching editShow
 * method allows it. The Save click runs the same editShow checks when copying values back, so
 * hidden fields keep their current values. mOrderItem and mOrderHelper must both be set before the
 * dialog is first created, because every step of building the form reads them.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.EmployeeSpinnerAdapter;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.torrovik.manager.service.Tax;

import java.util.ArrayList;

public class SaleEditItemDialog extends SaleDialog {

    /**
     * Log tag passed to ServiceException.handle when saving the item fails.
     */
    private static final String TAG = "Torrovik::" + SaleEditItemDialog.class.getSimpleName();
    public interface Callbacks {
        void onSaveOrderItem(OrderItem item);
    }

    /**
     * The item being edited; the Save handler writes the form's values straight into this object.
     */
    private OrderItem mOrderItem;
    private LinearLayout mQuantityContainer;
    private EditText mPriceText;
    private EditText mQuantityText;
    private LinearLayout mTaxList;
    private ToggleButton mAmountTypeButton;
    private ToggleButton mLoyaltyButton;

    private LinearLayout mEmployeeContainer;
    private Spinner mEmployeeSpinner;

    private Callbacks mCallbacks;

    /**
     * Must be called before the dialog is first created; on recreation the item is read from the
     * saved Bundle instead.
     */
    public void setOrderItem(OrderItem item) {
        mOrderItem = item;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The setters are not called again when the dialog is recreated, so both are kept here.
        outState.putSerializable("orderItem", mOrderItem);
        outState.putSerializable("orderHelper", mOrderHelper);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored before any view is built, because every step below reads mOrderItem and
            // mOrderHelper.
            mOrderItem = (OrderItem) savedInstanceState.getSerializable("orderItem");
            mOrderHelper = (OrderHelper) savedInstanceState.getSerializable("orderHelper");
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_sale_edit_item, null);

        mAmountTypeButton = view.findViewById(R.id.button_amount_type);
        // In its off state the toggle shows the currency symbol; it starts checked when the item's
        // amount type is AMOUNT_TYPE_PERCENTAGE.
        mAmountTypeButton.setTextOff(mOrderHelper.currencySymbol);
        mAmountTypeButton.setChecked(mAmountTypeButton.isChecked());

        if (mOrderItem.editShowAmountType()) {
            mAmountTypeButton.setVisibility(View.VISIBLE);
            mAmountTypeButton.setChecked(mOrderItem.amountType == OrderItem.AMOUNT_TYPE_PERCENTAGE);
        } else {
            mAmountTypeButton.setVisibility(View.GONE);
        }

        mLoyaltyButton = view.findViewById(R.id.button_loyalty);
        if (mOrderItem.editShowLoyalty()) {
            mLoyaltyButton.setVisibility(View.VISIBLE);
            mLoyaltyButton.setChecked(mOrderItem.loyaltyEnabled);
        } else {
            mLoyaltyButton.setVisibility(View.GONE);
        }

        mPriceText = view.findViewById(R.id.price);
        // Shows priceWithIncludedTaxes formatted by NumberUtils with 2 as the precision argument;
        // the Save handler parses this text back into price.
        mPriceText.setText(NumberUtils.formatNumber(mOrderItem.priceWithIncludedTaxes, 2));

        mQuantityContainer = view.findViewById(R.id.quantity_container);
        mQuantityText = view.findViewById(R.id.quantity);
        // Quantity is shown, validated and saved only when editShowQuantity is true; otherwise the
        // item's quantity is left as it is.
        if (mOrderItem.editShowQuantity()) {
            mQuantityContainer.setVisibility(View.VISIBLE);
            mQuantityText.setText(mOrderItem.quantity.toString());
        } else {
            mQuantityContainer.setVisibility(View.GONE);
        }

        // Employees
        mEmployeeContainer = (LinearLayout) view.findViewById(R.id.employee_container);
        mEmployeeSpinner = (Spinner) view.findViewById(R.id.employee);
        if (mOrderItem.editShowEmployee()) {
            mEmployeeContainer.setVisibility(View.VISIBLE);

            // Index 0 is always the Employee.NONE placeholder. After it come only the helper
            // employees whose type is TYPE_EMPLOYEE, in the helper's order.
            ArrayList<Employee> employees = new ArrayList<Employee>();
            employees.add(Employee.NONE);
            for (Employee employee: mOrderHelper.employees) {
                if (employee.type == Employee.TYPE_EMPLOYEE) {
                    employees.add(employee);
                }
            }

            // Construct the adapter
            EmployeeSpinnerAdapter adapter = new EmployeeSpinnerAdapter(getContext(), employees);
            mEmployeeSpinner.setAdapter(adapter);

            // Picks the spinner row for the item's current employee. A null employee breaks on the
            // first row, which is NONE at index 0; otherwise the equal row is chosen. For example,
            // with [NONE, A, B] and employee B, the index is 2. If no row matches, the selection
            // stays 0, so saving would clear the employee.
            int selectedIndex = 0;
            for (Employee employee: employees) {
                if (
                    employee == Employee.NONE
                    && mOrderItem.employee == null
                ) {
                    selectedIndex = 0;
                    break;
                }
                if (employee.equals(mOrderItem.employee)) {
                    selectedIndex = employees.indexOf(employee);
                }
            }
            mEmployeeSpinner.setSelection(selectedIndex);
        } else {
            mEmployeeContainer.setVisibility(View.GONE);
        }

        mTaxList = (LinearLayout) view.findViewById(R.id.taxes_list);
        // Taxes appear as checkboxes only when editShowTaxes is true; reloadTaxes needs mTaxList
        // assigned first, which the line above does.
        if (mOrderItem.editShowTaxes()) {
            mTaxList.setVisibility(View.VISIBLE);
            reloadTaxes();
        } else {
            mTaxList.setVisibility(View.GONE);
        }


        builder.setTitle("Edit Item");

        builder.setView(view);

        // Add action buttons
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Passing null still creates the Save button, but getButton only returns it once the
        // dialog is shown, which is why the real handler is installed in onShow.
        builder.setPositiveButton("Save", null);

        // Create the dialog
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog dialog = (AlertDialog) dialogInterface;
                // The host must be a SaleEditActivity, since saving goes through its saveItem; any
                // other host makes this cast throw.
                final SaleEditActivity saleEditActivity = (SaleEditActivity) getActivity();

                // Replace the positive button's listener so the dialog stays open on validation errors
                Button buttonPositive = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                buttonPositive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Both errors are cleared first so that a message from an earlier attempt
                        // does not stay after the field is corrected.
                        boolean hasErrors = false;
                        mPriceText.setError(null);
                        mQuantityText.setError(null);

                        String priceStr = mPriceText.getText().toString();
                        String quantityStr = mQuantityText.getText().toString();

                        // Price must be non-empty and parse as a double, so "abc" hits the catch
                        // and shows an error. Quantity is checked only when visible and must parse
                        // as an int, so "2.5" is rejected.
                        if (priceStr == null || priceStr.length() == 0) {
                            mPriceText.setError("Please enter a amount");
                            hasErrors = true;
                        } else {
                            try {
                                Double.parseDouble(priceStr);
                            } catch (Exception e) {
                                mPriceText.setError("Please enter a valid amount");
                                hasErrors = true;
                            }
                        }

                        if (mOrderItem.editShowQuantity()) {
                            if (quantityStr == null || quantityStr.length() == 0) {
                                mQuantityText.setError("Please enter a quantity");
                                hasErrors = true;
                            } else {
                                try {
                                    Integer.parseInt(quantityStr);
                                } catch (Exception e) {
                                    mQuantityText.setError("Please enter a valid quantity");
                                    hasErrors = true;
                                }
                            }
                        }

                        // Returning here leaves the dialog open with the errors showing; the item
                        // is still untouched because every write comes after validation.
                        if (hasErrors) {
                            return;
                        }

                        if (mOrderItem.editShowAmountType()) {
                            // Checked becomes 1 and unchecked becomes 0.
                            mOrderItem.amountType = mAmountTypeButton.isChecked() ? 1 : 0;
                        }

                        if (mOrderItem.editShowLoyalty()) {
                            mOrderItem.loyaltyEnabled = mLoyaltyButton.isChecked();
                        }

                        // Parsed again without a try block because the same text already passed
                        // validation above.
                        mOrderItem.price = Double.parseDouble(mPriceText.getText().toString());

                        if (mOrderItem.editShowQuantity()) {
                            mOrderItem.quantity = Integer.parseInt(mQuantityText.getText().toString());
                        }

                        if (mOrderItem.editShowEmployee()) {
                            Employee selectedEmployee = (Employee) mEmployeeSpinner.getSelectedItem();
                            // The NONE placeholder is turned back into a null employee, mirroring
                            // how the spinner was filled.
                            if (selectedEmployee == Employee.NONE) {
                                mOrderItem.employee = null;
                            } else {
                                mOrderItem.employee = selectedEmployee;
                            }
                        }

                        // The list is replaced only when taxes are shown, so an item whose taxes
                        // are hidden keeps its tax IDs.
                        if (mOrderItem.editShowTaxes()) {
                            mOrderItem.taxIDs = new ArrayList<>();
                            for (Tax tax : mOrderHelper.taxes) {
                                // Each checkbox is found through the Tax object that reloadTaxes
                                // set as its tag, so this depends on the checkboxes having been
                                // built from the same mOrderHelper.taxes list.
                                CheckBox checkBox = (CheckBox) mTaxList.findViewWithTag(tax);
                                if (checkBox.isChecked()) {
                                    mOrderItem.taxIDs.add(tax.idTax);
                                }
                            }
                        }

                        // The dialog is dismissed whether the save succeeds or fails; a failure is
                        // additionally reported through ServiceException.handle against the
                        // activity.
                        saleEditActivity.saveItem(mOrderItem, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

                            @Override
                            public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(Exception exception) {
                                dialog.dismiss();

                                ServiceException.handle(TAG, saleEditActivity, exception);
                            }
                        });
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Stores the listener before the fragment is shown.
     */
    public void show(FragmentManager fm, String tag, Callbacks listener) {
        mCallbacks = listener;
        super.show(fm, tag);
    }


    /**
     * Appends one checkbox per helper tax to mTaxList, checked when the item's taxIDs contains
     * that tax's id. It tags each checkbox with its Tax so the Save handler can find it again, and
     * it needs mOrderItem.taxIDs to be non-null.
     */
    protected void reloadTaxes() {
        for (Tax tax: mOrderHelper.taxes) {
            CheckBox checkBox = new CheckBox(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            checkBox.setLayoutParams(params);
            checkBox.setText(tax.name);
            checkBox.setChecked(mOrderItem.taxIDs.contains(tax.idTax));
            checkBox.setTag(tax);
            mTaxList.addView(checkBox);
        }
    }
}
