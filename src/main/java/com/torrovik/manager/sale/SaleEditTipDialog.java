/*
 * Edits an order's tip in a table dialog, either as one amount or as one amount per employee
 * listed in the order's employee tips. setOrder must run first: it copies the tip type and builds
 * every field once. Because loadTable only re-adds those same field objects, values typed in one
 * mode survive switching modes. loadTable rebuilds the rows for the current type, and choosing a
 * percentage row fills the single-tip field. Save sends the chosen form through Order.setTip, then
 * passes the returned order to the listener and closes; on failure the dialog stays open.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.FieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.NumberFieldTableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SegmentedFieldTableItem;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class SaleEditTipDialog extends GroupedTableDialog {
    private static final String TAG = "Torrovik::" + SaleEditTipDialog.class.getSimpleName();

    public interface Callbacks {
        void onSaveOrder(Order order);
    }

    private Order mOrder;
    private OrderHelper mOrderHelper;
    private Callbacks mCallbacks;

    /**
     * 0 means a single tip and 1 means a tip per employee; any other value shows only the type
     * selector, and Save does nothing.
     */
    private Integer mTipType;
    private SegmentedFieldTableItem mTipTypeField;
    private NumberFieldTableItem mAmountField;

    /**
     * Per-employee tip fields keyed by idEmployee, built once in setOrder so that loadTable and
     * Save work on the same objects.
     */
    private HashMap<Integer, NumberFieldTableItem> mEmployeeAmountFields;

    public SaleEditTipDialog() {
        setTitle("Tip");

        setShowNegativeButton(true);
        setNegativeButtonTitle("Cancel");

        setShowPositiveButton(true);
        setPositiveButtonTitle("Save");
    }

    public void setOrder(Order order, OrderHelper orderHelper) {
        mOrder = order;
        mOrderHelper = orderHelper;

        mTipType = order.tipType;

        ArrayList<GroupedTableAdapter.SegmentedFieldTableItem.Item> items = new ArrayList<GroupedTableAdapter.SegmentedFieldTableItem.Item>();
        items.add(new GroupedTableAdapter.SegmentedFieldTableItem.Item("Single Tip", 0));
        items.add(new GroupedTableAdapter.SegmentedFieldTableItem.Item("Tip Per Employee", 1));

        // Changing the segment stores the new type and rebuilds the table at once.
        mTipTypeField = new GroupedTableAdapter.SegmentedFieldTableItem("Tip Type", "tipType", mTipType, items, new FieldTableItem.FieldItemHandler<Object>() {
            @Override
            public void onValueChanged(Object value) {
                mTipType = (Integer) value;
                loadTable();
            }
        });
        // No change handler is needed here: Save reads the value with getDoubleValue, and the
        // percentage rows write into it with setDoubleValue.
        mAmountField = new GroupedTableAdapter.NumberFieldTableItem("Tip", "amount", mOrder.tip, null);
        mEmployeeAmountFields = new HashMap<Integer, NumberFieldTableItem>();
        for (Order.EmployeeTip employeeTip: mOrder.data.employeeTips) {
            NumberFieldTableItem field = new GroupedTableAdapter.NumberFieldTableItem(
                    "Tip (" + employeeTip.employee.displayName + ")",
                    "amount_employee_" + employeeTip.employee.idEmployee,
                    employeeTip.amount != null ? employeeTip.amount.doubleValue() : 0.0, null
            );
            mEmployeeAmountFields.put(employeeTip.employee.idEmployee, field);
        }
    }


    @Override
    protected void loadTable() {
        // loadTable may be called before setOrder or before the adapter exists; in those cases it
        // does nothing.
        if (getAdapter() == null || mOrder == null || mOrderHelper == null) {
            return;
        }

        // Clearing first keeps rows from doubling when the type changes and the table is rebuilt.
        getAdapter().removeAllItems();

        getAdapter().addItem(mTipTypeField);

        if (mTipType.equals(0)) {
            getAdapter().addItem(mAmountField);

            getAdapter().addItem(new GroupedTableAdapter.SectionItem("Percentage"));

            ArrayList<Double> percentages = new ArrayList<Double>();
            percentages.add(5.0);
            percentages.add(7.5);
            percentages.add(10.0);
            percentages.add(12.5);
            percentages.add(15.0);
            percentages.add(17.5);
            percentages.add(20.0);
            percentages.add(25.0);
            percentages.add(30.0);
            percentages.add(35.0);
            percentages.add(40.0);
            percentages.add(45.0);
            percentages.add(50.0);

            for (Double percentage : percentages) {
                // Each row's amount is that share of the order price, so 15.0 on a price of 80.0
                // gives 12.0. The label concatenates the Double, so it reads "15.0%" or "7.5%".
                Double amount = (percentage / 100) * mOrder.price;
                // Copied to a final local so that the row's handler can capture it.
                final Double percentageAmount = amount;
                getAdapter().addItem(new GroupedTableAdapter.TableItem<>(
                        GroupedTableAdapter.TableItem.Style.Value1,
                        percentage + "%",
                        NumberUtils.formatCurrency(percentageAmount, mOrderHelper.currencySymbol),
                        percentageAmount,
                        new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item) {
                                mAmountField.setDoubleValue(percentageAmount);
                            }
                        }
                ));
            }
        } else if (mTipType.equals(1)) {
            for (Order.EmployeeTip employeeTip: mOrder.data.employeeTips) {
                // Rows follow the order of the order's employee tips, each looked up by employee
                // id in the map built in setOrder.
                getAdapter().addItem(mEmployeeAmountFields.get(employeeTip.employee.idEmployee));
            }
        }

    }

    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        // Single tip: only the amount field's value is sent, which a percentage row may have set.
        if (mTipType.equals(0)) {
            Double amount = mAmountField.getDoubleValue();
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving tip", false);
            mOrder.setTip(amount, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

                @Override
                public void onTaskCompleted(ServiceGetResponse<Order> response) {
                    progressDialog.dismiss();

                    // mCallbacks stays null unless it was set through show(fm, tag, listener); the
                    // dialog still closes after a successful save.
                    if (mCallbacks != null) {
                        mCallbacks.onSaveOrder(response.item);
                    }
                    dismiss();
                }

                @Override
                public void onError(Exception exception) {
                    progressDialog.dismiss();

                    // The dialog is not dismissed on error, so the user can retry with the entered
                    // values still in the fields.
                    ServiceException.handle(TAG, SaleEditTipDialog.this.getActivity(), exception);
                }
            });

        } else if (mTipType.equals(1)) {
            // Both lists are filled in the same loop, so index i in previousAmounts holds the old
            // amount of the tip at index i in employeeTips.
            final ArrayList<Order.EmployeeTip> employeeTips = new ArrayList<Order.EmployeeTip>();
            final ArrayList<Number> previousAmounts = new ArrayList<Number>();
            for (Order.EmployeeTip employeeTip: mOrder.data.employeeTips) {
                // The order's own EmployeeTip objects are overwritten before the request, and the
                // previous amounts are put back if the save fails.
                previousAmounts.add(employeeTip.amount);
                employeeTip.amount = mEmployeeAmountFields.get(employeeTip.employee.idEmployee).getDoubleValue();
                employeeTips.add(employeeTip);
            }
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Saving tip", false);
            Log.d(TAG, "employeeTips: " + employeeTips);
            mOrder.setTip(employeeTips, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

                @Override
                public void onTaskCompleted(ServiceGetResponse<Order> response) {
                    progressDialog.dismiss();

                    if (mCallbacks != null) {
                        mCallbacks.onSaveOrder(response.item);
                    }
                    dismiss();
                }

                @Override
                public void onError(Exception exception) {
                    progressDialog.dismiss();
                    for (int i = 0; i < employeeTips.size(); i++) {
                        // Restores each tip's amount from the matching index, returning the
                        // order's tips to what they were before Save.
                        employeeTips.get(i).amount = (Double) previousAmounts.get(i);
                    }

                    ServiceException.handle(TAG, SaleEditTipDialog.this.getActivity(), exception);
                }
            });
        }
    }

    /**
     * Keeps the listener that receives the saved order, then shows the dialog.
     */
    public void show(FragmentManager fm, String tag, Callbacks listener) {
        mCallbacks = listener;
        super.show(fm, tag);
    }
}
