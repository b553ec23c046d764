/*
 * Builds the "Add Discount" dialog used while editing a sale. It offers a title, an amount and an
 * amount-type toggle, with a list of recent discounts from the inherited mOrderHelper; tapping a
 * row prefills the form. onCreateDialog wires the views and fills the list. The Save button checks
 * the input, builds an OrderItem.Discount and passes it to the hosting SaleEditActivity, which
 * closes the dialog when the request succeeds or fails; unlike the charge dialog, there are no tax
 * or loyalty controls.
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
import android.widget.EditText;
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

public class SaleAddDiscountDialog extends SaleDialog {

    /**
     * Log tag passed to ServiceException.handle when saving a discount fails.
     */
    private static final String TAG = "Torrovik::" + "SaleAddDiscountDialog";

    private ToggleButton mAmountTypeButton;
    private GroupedTableListView mRecentList;
    private EditText mTitleText;
    private EditText mPriceText;

    private GroupedTableFragment.GroupedTableAdapter mAdapter;

    private Callbacks mCallbacks;

    /**
     * Listener type a caller can supply through show; its method takes an OrderItem.Charge.
     */
    public interface Callbacks {
        public void onSaveCharge(OrderItem.Charge charge);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater versionInflater = getActivity().getLayoutInflater();
        View view = versionInflater.inflate(R.layout.dialog_sale_add_discount, null);

        // The currency symbol is applied only when a helper is present. Re-setting the checked
        // state refreshes the toggle so its label reflects the off text.
        mAmountTypeButton = (ToggleButton)view.findViewById(R.id.button_amount_type);
        if(null != mOrderHelper)
            mAmountTypeButton.setTextOff(mOrderHelper.currencySymbol);
        mAmountTypeButton.setChecked(mAmountTypeButton.isChecked());
        mTitleText = (EditText)view.findViewById(R.id.title);
        mPriceText = (EditText)view.findViewById(R.id.price);
        mRecentList = (GroupedTableListView)view.findViewById(R.id.list_recent);
        mAdapter = mRecentList.getTableAdapter();

        // Leaves the list empty if mOrderHelper is not set.
        reloadRecent();

        // Grow the list to the combined height of its rows
        mRecentList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Resizes the list on every layout pass to the sum of the heights of the rows laid
            // out; for example, two rows of 60 px make it 120 px tall.
            @Override
            public void onGlobalLayout() {
                int size = 0; for(int i=0; i<mRecentList.getChildCount(); i++)
                    size += mRecentList.getChildAt(i).getHeight();

                ViewGroup.LayoutParams layout = mRecentList.getLayoutParams();
                layout.height = size;

                mRecentList.setLayoutParams(layout);
            }
        });

        alertDialog.setTitle("Add Discount");
        alertDialog.setView(view);

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // No listener is set here. onShow replaces the Save click so that invalid input keeps the
        // dialog open instead of the default click dismissing it.
        alertDialog.setPositiveButton("Save", null);
        final AlertDialog dialog = alertDialog.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTitleText.setError(null);
                        mPriceText.setError(null);

                        String title = mTitleText.getText().toString();
                        String price = mPriceText.getText().toString();

                        // Both checks run before returning, so an empty title and an unparseable
                        // amount are reported together. Whitespace-only titles pass, since only
                        // length is tested.
                        boolean cancel = false;
                        if(null == title || 0 == title.length()) {
                            cancel = true;
                            mTitleText.setError("Please enter a title");
                        }

                        if(null == price || 0 == price.length()) {
                            cancel = true;
                            mPriceText.setError("Please enter a amount");
                        } else {
                            // This is a trial parse only: "5" passes, while "5,0" or "abc" raise
                            // the valid-amount error. The value is parsed again once every check
                            // passes.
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

                        // The host must be SaleEditActivity or the cast throws.
                        final SaleEditActivity saleEditActivity = (SaleEditActivity)getActivity();
                        OrderItem.Discount discount = new OrderItem.Discount();
                        discount.title = mTitleText.getText().toString();
                        // A checked toggle stores 1 and an unchecked one (the currency-symbol
                        // state) stores 0, matching how a recent row restores the toggle.
                        discount.amountType = mAmountTypeButton.isChecked() ? 1 : 0;
                        discount.price = Double.parseDouble(mPriceText.getText().toString());
                        // Success and failure both dismiss the dialog; a failure is also reported
                        // through the activity.
                        saleEditActivity.addDiscount(discount, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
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
     * Keeps the callbacks, then shows the dialog through the standard path.
     */
    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;

        super.show(manager, tag);
    }

    /**
     * Rebuilds the list from mOrderHelper.discounts, clearing first so repeated calls don't
     * duplicate rows. The "Recent" header appears only when at least one discount exists.
     */
    protected void reloadRecent() {
        if(null == mOrderHelper)
            return;

        mAdapter.removeAllItems();

        if(mOrderHelper.discounts.size() > 0) {
            mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Recent"));

            for(final OrderItem discount : mOrderHelper.discounts) {
                mAdapter.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<OrderItem>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, discount.displayLabel, discount.priceLabel, discount, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                        // Copies the tapped discount's amount type, title and price into the form;
                        // an amount type of 1 checks the toggle.
                        mAmountTypeButton.setChecked( 1 == discount.amountType );
                        mTitleText.setText(discount.title);
                        mPriceText.setText(discount.price.toString());
                    }
                }));
            }
        }

    }

}
