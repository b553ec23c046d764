/*
 * Builds the "Add Charge" dialog used while editing a sale. It offers a title, an amount, an
 * amount-type toggle, a loyalty toggle and one checkbox per tax, plus a list of recent charges
 * from the inherited mOrderHelper; tapping a row prefills the form. onCreateDialog inflates the
 * views, then fills the recent list and the tax checkboxes, and both the Save handler and the row
 * handler later look up those checkboxes by their Tax tag. Save validates the inputs, builds an
 * OrderItem.Charge and hands it to the hosting SaleEditActivity, which closes the dialog once the
 * request succeeds or fails.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.torrovik.manager.service.Tax;

import java.util.ArrayList;

public class SaleAddChargeDialog extends SaleDialog {

    /**
     * Log tag passed to ServiceException.handle when saving a charge fails.
     */
    private static final String TAG = "Torrovik::" + "SaleAddChargeDialog";

    private ToggleButton mAmountTypeButton;
    private ToggleButton mLoyaltyButton;
    private GroupedTableListView mRecentList;
    private LinearLayout mTaxList;
    private EditText mTitleText;
    private EditText mPriceText;

    private GroupedTableFragment.GroupedTableAdapter mAdapter;

    /**
     * Set by show before the dialog is displayed.
     */
    private Callbacks mCallbacks;

    /**
     * Listener type a caller can supply through show.
     */
    public interface Callbacks {
        public void onSaveCharge(OrderItem.Charge charge);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater versionInflater = getActivity().getLayoutInflater();
        View view = versionInflater.inflate(R.layout.dialog_sale_add_charge, null);

        // The toggle's off state shows the order's currency symbol. Re-applying the current
        // checked state makes the toggle refresh its label, so the new off text appears at once.
        mAmountTypeButton = (ToggleButton)view.findViewById(R.id.button_amount_type);
        mAmountTypeButton.setTextOff(mOrderHelper.currencySymbol);
        mAmountTypeButton.setChecked(mAmountTypeButton.isChecked());
        mLoyaltyButton = (ToggleButton)view.findViewById(R.id.button_loyalty);
        mTitleText = (EditText)view.findViewById(R.id.title);
        mPriceText = (EditText)view.findViewById(R.id.price);
        mRecentList = (GroupedTableListView)view.findViewById(R.id.list_recent);
        mAdapter = mRecentList.getTableAdapter();
        mTaxList = (LinearLayout)view.findViewById(R.id.taxes_list);

        // Both reloads need the views found above. reloadTaxes must run here because later code
        // fetches each checkbox by its Tax tag.
        reloadRecent();
        reloadTaxes();

        // Grow the list to the combined height of its rows
        mRecentList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on every layout pass and sums the heights of the rows currently laid out; for
            // example, three rows of 48 px give the list a height of 144 px.
            @Override
            public void onGlobalLayout() {
                int size = 0; for(int i=0; i<mRecentList.getChildCount(); i++)
                    size += mRecentList.getChildAt(i).getHeight();

                ViewGroup.LayoutParams layout = mRecentList.getLayoutParams();
                layout.height = size;

                mRecentList.setLayoutParams(layout);
            }
        });

        alertDialog.setTitle("Add Charge");
        alertDialog.setView(view);

        alertDialog.setNegativeButton("Cancel", null);
        // The Save button gets no listener here. Its click is replaced in onShow so that a failed
        // check leaves the dialog open instead of the default click dismissing it.
        alertDialog.setPositiveButton("Save", null);
        final AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dDialog) {
                Button b = ((AlertDialog) dDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears errors from an earlier attempt before checking again.
                        mTitleText.setError(null);
                        mPriceText.setError(null);

                        String title = mTitleText.getText().toString();
                        String price = mPriceText.getText().toString();

                        // Checks accumulate in cancel rather than returning early, so an empty
                        // title and a bad amount are both flagged on one press. A title made only
                        // of spaces has a nonzero length and passes.
                        boolean cancel = false;
                        if(null == title || 0 == title.length()) {
                            cancel = true;
                            mTitleText.setError("Please enter a title");
                        }

                        if(null == price || 0 == price.length()) {
                            cancel = true;
                            mPriceText.setError("Please enter a amount");
                        } else {
                            // This only proves the text parses: "12.5" passes, while "abc" sets
                            // the valid-amount error. The number is parsed again below once all
                            // checks pass.
                            try {
                                Double.parseDouble(price);
                            } catch(Exception e) {
                                cancel = true;
                                mPriceText.setError("Please enter a valid amount");
                            }
                        }

                        if(cancel) {
                            return;
                        }

                        OrderItem.Charge charge = new OrderItem.Charge();
                        charge.title = mTitleText.getText().toString();
                        // A checked toggle stores 1 and an unchecked one (the currency-symbol
                        // state) stores 0; a recent row restores the toggle with the same mapping.
                        charge.amountType = mAmountTypeButton.isChecked() ? 1 : 0;
                        charge.loyaltyEnabled = mLoyaltyButton.isChecked() ? 1 : 0;
                        charge.price = Double.parseDouble(mPriceText.getText().toString());
                        charge.taxIDs = new ArrayList<>();

                        // Collects the IDs of taxes whose checkbox is ticked, finding each box by
                        // the same Tax object that reloadTaxes set as its tag.
                        for(Tax tax : mOrderHelper.taxes) {
                            if(((CheckBox)mTaxList.findViewWithTag(tax)).isChecked())
                                charge.taxIDs.add(tax.idTax);
                        }

                        // Persist the charge
                        final SaleEditActivity saleEditActivity = (SaleEditActivity)getActivity();
                        // The dialog must be hosted by SaleEditActivity or the cast above fails.
                        // Both outcomes dismiss the dialog, and an error is then reported against
                        // the activity.
                        saleEditActivity.addCharge(charge, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                            @Override
                            public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onError(Exception e) {
                                dialog.dismiss();
                                ServiceException.handle(TAG, saleEditActivity, e);
                            }
                        });
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Stores the callbacks before delegating to the standard show.
     */
    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;

        super.show(manager, tag);
    }

    /**
     * Rebuilds the recent list from mOrderHelper.charges and does nothing if no helper is set.
     * Clearing first keeps repeated calls from duplicating rows, and the "Recent" header is added
     * only when there is at least one charge.
     */
    protected void reloadRecent() {
        if(null == mOrderHelper)
            return;

        mAdapter.removeAllItems();

        if(mOrderHelper.charges.size() > 0) {
            mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Recent"));

            for(final OrderItem chargeItem : mOrderHelper.charges) {
                mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<OrderItem>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, chargeItem.displayLabel, chargeItem.priceLabel, chargeItem, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                        // Copies the tapped charge into the form. An amount type of 1 checks the
                        // toggle, the price is shown via its toString, and each tax box is ticked
                        // only if the charge's taxIDs contain that tax's ID.
                        mAmountTypeButton.setChecked( 1 == chargeItem.amountType );
                        mLoyaltyButton.setChecked(chargeItem.loyaltyEnabled);
                        mTitleText.setText(chargeItem.title);
                        mPriceText.setText(chargeItem.price.toString());
                        for(Tax tax : mOrderHelper.taxes)
                            ((CheckBox)mTaxList.findViewWithTag(tax)).setChecked(chargeItem.taxIDs.contains(tax.idTax));
                    }
                }));
            }
        }

    }

    /**
     * Appends one checkbox per tax with 10 px margins, labelled with the tax name, ticked when
     * includeByDefault is set and tagged with the Tax itself. Earlier boxes are not cleared.
     */
    protected void reloadTaxes() {
        for(final Tax tax : mOrderHelper.taxes) {
            CheckBox box = new CheckBox(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            box.setLayoutParams(params);
            box.setText(tax.name);
            box.setChecked(tax.includeByDefault);
            box.setTag(tax);
            mTaxList.addView(box);
        }
    }

}
