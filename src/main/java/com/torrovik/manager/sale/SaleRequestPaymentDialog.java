/*
 * Shows a dialog for requesting a further payment on an order, prefilled with the balance still
 * owed. The Request button is wired in onShow, so a failed check leaves the dialog open. It checks
 * that an amount and details are entered, then passes both to SaleEditActivity.requestPayment. The
 * dialog closes whether the request succeeds or fails, and failures are also reported through
 * ServiceException.handle.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class SaleRequestPaymentDialog extends SaleDialog {

	private static final String TAG = "Torrovik::" + "SaleRequestPaymentDialog";

	private OrderItem mOrderItem;
	private EditText mAmountText;
	private EditText mDetailsText;
	private SaleRequestPaymentDialog.Callbacks mCallbacks;

	public SaleRequestPaymentDialog() {
	}
	
	public void setOrderItem(OrderItem orderItem) {
		this.mOrderItem = orderItem;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_sale_request_payment, null);

        // Balance owed is price + tax + tip − paid, skipping null parts and a null order; e.g.
        // price 40.00, tax 3.20, tip 5.00 and paid 20.00 give 28.20, and no order gives 0.
        Double amount = 0.0;
  		if (mOrder != null && mOrder.price != null) {
  			amount += mOrder.price;
  		}
  		if (mOrder != null && mOrder.tax != null) {
  			amount += mOrder.tax;
  		}
  		if (mOrder != null && mOrder.tip != null) {
  			amount += mOrder.tip;
  		}
  		if (mOrder != null && mOrder.paid != null) {
  			amount -= mOrder.paid;
  		}

        mAmountText = (EditText) view.findViewById(R.id.amount);
        mAmountText.setText(NumberUtils.formatCurrency(amount));

        mDetailsText = (EditText) view.findViewById(R.id.details);
        
        builder.setTitle("Request Payment");

        builder.setView(view);

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // No listener here, since a builder-set button dismisses on every click; the handler
        // attached in onShow decides when to close.
        builder.setPositiveButton("Request", null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        if (validateAmount()) {
                            // validateAmount has just confirmed this text parses, so the parse
                            // cannot throw here.
                            Double amount = Double.parseDouble(mAmountText.getText().toString());
                            String details = mDetailsText.getText().toString();
                            
                            final SaleEditActivity saleEditActivity = (SaleEditActivity) getActivity();

                            // The host must be a SaleEditActivity, captured before the call so the
                            // error path can report against it.
                            saleEditActivity.requestPayment(amount, details, new ServiceTaskResponseHandler<ServiceResponse>() {

                                @Override
                                public void onTaskCompleted(ServiceResponse response) {
                                    dismiss();
                                }
                                
                                @Override
                                public void onError(Exception exception) {
                                    // The dialog closes before the error is reported, so the user
                                    // re-enters the amount and details on retry.
                                    dismiss();

                                    ServiceException.handle(TAG, saleEditActivity, exception);
                                }
                                
                            });
                        }
                    }
                });
                
        		// Resizes the window when the soft keyboard opens so the fields and buttons remain
        		// in view.
        		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        return dialog;
	}
	
	/**
	 * Checks in order: the amount is non-empty, parses as a double and is non-zero, then the
	 * details are non-empty. The first failure sets an error on its own field and returns false.
	 */
	private boolean validateAmount() {
		String amountString = mAmountText.getText().toString();

		if (amountString == null || amountString.length() == 0) {
			mAmountText.setError("Please enter a amount.");
			return false;
		}
		
		Double amount = null;
		
		try {
			amount = Double.parseDouble(amountString);
		} catch (Exception e) {
			mAmountText.setError("Please enter a valid amount.");
			return false;
		}
		
		if (amount != null && amount == 0) {
			mAmountText.setError("Please enter an amount.");
			return false;
		}

		if (mDetailsText.getText().toString().length() == 0) { 
			mDetailsText.setError("Please enter the details.");
			return false;
		}
		
		return true;
	}

	/**
	 * Stores the callbacks before handing off to the fragment show of the parent class.
	 */
	public void show(FragmentManager fragmentManager, String tag, SaleRequestPaymentDialog.Callbacks callbacks) {
		mCallbacks = callbacks;
		
		super.show(fragmentManager, tag);
	}

	public static interface Callbacks {
		void onSaveCharge(OrderItem.Charge charge);
	}
}
