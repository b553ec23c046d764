/*
 * Shows a dialog for refunding part or all of one payment line on an order, prefilled with the
 * amount still refundable. The Refund button is wired in onShow. It validates the amount, then
 * either hands the refund to the payment's integration or calls SaleEditActivity.refundPayment.
 * The integration can run its own native refund page, make a server call, or make a server call
 * that returns a page to open, and a progress dialog covers server work. The order item and the
 * inherited order survive recreation through the saved-state bundle, and the integration in use is
 * kept so onActivityResult can route results back to it.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.integrations.Integration;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class SaleRefundPaymentDialog extends SaleDialog {

	private static final String TAG = "Torrovik::" + "SaleRefundPaymentDialog";

	/**
	 * The payment line being refunded; its price, refundedAmount, refund type and payment details
	 * decide both the prefilled amount and which refund path a click takes.
	 */
	private OrderItem mOrderItem;
	private EditText mPriceText;
	private CheckBox mProcessorRefund;
	private SaleRefundPaymentDialog.Callbacks mCallbacks;

	/**
	 * Set only when a Refund click reaches a customer payment that has an integration, so
	 * onActivityResult forwards nothing before such a click.
	 */
	private Integration mIntegration;

	public SaleRefundPaymentDialog() {
	}
	
	/**
	 * Must be called before the dialog is first shown, because onCreateDialog dereferences
	 * mOrderItem without a null check unless it was restored from saved state.
	 */
	public void setOrderItem(OrderItem orderItem) {
		this.mOrderItem = orderItem;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The setters are not called again when the dialog is recreated, so both are kept here.
		outState.putSerializable("orderItem", mOrderItem);
		outState.putSerializable("order", mOrder);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On recreation both fields are read back under the keys written in onSaveInstanceState,
		// before any view setup below reads mOrderItem.
		if (savedInstanceState != null) {
			mOrderItem = (OrderItem) savedInstanceState.getSerializable("orderItem");
			mOrder = (Order) savedInstanceState.getSerializable("order");
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_sale_refund_payment, null);

        mPriceText = (EditText) view.findViewById(R.id.price);
        // Prefills the remaining refundable amount, e.g. price 50.00 with 20.00 already refunded
        // shows 30.00.
        mPriceText.setText(NumberUtils.formatCurrency(mOrderItem.price - mOrderItem.refundedAmount));

        mProcessorRefund = (CheckBox) view.findViewById(R.id.processor_refund);
        // Starts checked, and when the container below is hidden the box stays checked, so
        // isChecked() still reads true at click time.
        mProcessorRefund.setChecked(true);

        // The processor option is offered only when the item's own refund type is no-interaction
        // or server-headless.
        boolean showProcessorContainer = mOrderItem.refundType == OrderItem.REFUND_TYPE_NO_INTERACTION ||
                mOrderItem.refundType == OrderItem.REFUND_TYPE_SERVER_HEADLESS;
        LinearLayout processorRefundContainer = (LinearLayout) view.findViewById(R.id.processor_refund_container);
        processorRefundContainer.setVisibility(showProcessorContainer ? View.VISIBLE : View.GONE);

        TextView processorRefundLabel = (TextView) view.findViewById(R.id.processor_refund_label);
        processorRefundLabel.setText("Refund transaction with " + mOrderItem.refundSystemName);

        builder.setTitle("Refund Payment");
        builder.setView(view);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // No listener here, because a builder-set button dismisses the dialog on every click; the
        // real handler is attached in onShow so the dialog stays open when validation or a refund
        // fails.
        builder.setPositiveButton("Refund", null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog has been created, which is why
                // this wiring runs in onShow.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
    					   Log.d(TAG, "1");
                        if (validateAmount()) {
        					   Log.d(TAG, "2");
                            // validateAmount has just confirmed this text parses, so the parse
                            // cannot throw here.
                            final Double amount = Double.parseDouble(mPriceText.getText().toString());

                            // The host must be a SaleEditActivity, since it performs the
                            // non-integration refunds and receives updated orders from the
                            // integration paths.
                            final SaleEditActivity saleEditActivity = (SaleEditActivity) getActivity();

                            // Only customer payments can go through a payment integration; every
                            // other payment type is refunded directly in the else branch.
                            if (mOrderItem.paymentType == OrderItem.PAYMENT_TYPE_CUSTOMER_PAYMENT) {

                                Integration integration =
                                        mOrderItem.customerPayment.integration();

                                if (integration != null) {
                                    // Kept so onActivityResult can pass activity results to this
                                    // integration.
                                    mIntegration = integration;

                                    // The processor path needs both the item to allow it and the
                                    // box to be checked. Otherwise only the no-interaction type is
                                    // refunded, through refundPayment with the checkbox state as
                                    // its flag.
                                    if (mOrderItem.canRefundWithCustomerPaymentProcessor() &&
                                            mProcessorRefund.isChecked()) {
                                        try {
                                            // The integration checks the amount first; a
                                            // ValidationException is reported and the click ends
                                            // with this dialog still open.
                                            integration.validateRefundAmount(amount, mOrderItem);
                                        } catch (Integration.ValidationException e) {
                                            ServiceException.handle(TAG, saleEditActivity, e);
                                            return;
                                        }

                                        // The dispatch here follows the integration's refund type,
                                        // not the item's. Native interaction runs the
                                        // integration's own refund page hosted in this dialog's
                                        // child fragment manager; on success the activity receives
                                        // the updated order and this dialog closes.
                                        if (integration.refundType() == OrderItem.REFUND_TYPE_MOBILE_NATIVE_INTERACTION) {
                                            if (integration.hasNativeRefundPage()) {
                                                integration.processRefund((SaleEditActivity) getActivity(), getChildFragmentManager(), mOrder, mOrderItem, amount, new Integration.RefundCallbacks() {
                                                    @Override
                                                    public void onRefundSuccess(Order order, OrderItem.Payment payment) {
                                                        ((SaleEditActivity) getActivity()).onOrderUpdated(order);

                                                        dismiss();
                                                    }

                                                    @Override
                                                    public void onRefundFailure(Exception exception) {
                                                        ServiceException.handle(TAG, saleEditActivity, exception);
                                                    }
                                                });
                                            }
                                        } else if (integration.refundType() == OrderItem.REFUND_TYPE_SERVER_HEADLESS) {
                                            // The indeterminate progress dialog stays up until one
                                            // of the two callbacks dismisses it.
                                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Refunding", true);

                                            integration.processServerRefund(mOrder, mOrderItem, amount, new Integration.RefundCallbacks() {
                                                @Override
                                                public void onRefundSuccess(Order order, OrderItem.Payment payment) {
                                                    progressDialog.dismiss();

                                                    ((SaleEditActivity) getActivity()).onOrderUpdated(order);

                                                    dismiss();
                                                }
                                                @Override
                                                public void onRefundFailure(Exception exception) {
                                                    progressDialog.dismiss();

                                                    ServiceException.handle(TAG, saleEditActivity, exception);
                                                }
                                            });
                                        } else if (integration.refundType() == OrderItem.REFUND_TYPE_SERVER_WITH_UI_INTERACTION) {
                                            // The server replies with a URI where the user
                                            // finishes the refund; it is opened with an
                                            // ACTION_VIEW intent and this dialog is left open.
                                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Refunding", true);

                                            integration.processServerRefundWithUI(mOrder, mOrderItem, amount, new Integration.RefundUICallbacks() {
                                                @Override
                                                public void onRefundUIInteractionURI(Uri uri) {
                                                    progressDialog.dismiss();

                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(uri);
                                                    startActivity(intent);
                                                }
                                                @Override
                                                public void onRefundUIFailure(Exception exception) {
                                                    progressDialog.dismiss();

                                                    ServiceException.handle(TAG, saleEditActivity, exception);
                                                }
                                            });
                                        }
                                    } else {
                                        if (integration.refundType() == OrderItem.REFUND_TYPE_NO_INTERACTION) {
                                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Refunding", true);

                                            // Unlike the integration paths, success here only
                                            // closes the dialogs; the returned order is not passed
                                            // to onOrderUpdated.
                                            saleEditActivity.refundPayment(mOrderItem, amount, mProcessorRefund.isChecked(), null, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

                                                @Override
                                                public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                                    progressDialog.dismiss();

                                                    dismiss();
                                                }

                                                @Override
                                                public void onError(Exception exception) {
                                                    progressDialog.dismiss();

                                                    ServiceException.handle(TAG, saleEditActivity, exception);
                                                }

                                            });
                                        }
                                    }
                                }
                            } else {
                                // Non-customer payments are refunded by refundPayment, with the
                                // checkbox state passed as the processor flag.
                                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Refunding", true);

                                saleEditActivity.refundPayment(mOrderItem, amount, mProcessorRefund.isChecked(), null, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

                                    @Override
                                    public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                        progressDialog.dismiss();

                                        dismiss();
                                    }

                                    @Override
                                    public void onError(Exception exception) {
                                        progressDialog.dismiss();

                                        ServiceException.handle(TAG, saleEditActivity, exception);
                                    }

                                });
                            }
                        }
                    }
                });
                    
        		  // Resizes the window when the soft keyboard opens so the amount field and
        		  // buttons remain in view.
        		  dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
        return dialog;
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        
        // A result is forwarded only when the integration claims its request code; mIntegration
        // stays null until a Refund click reaches a customer payment with an integration.
        if (mIntegration != null && mIntegration.handlesActivityRequestCode(requestCode)) {
            mIntegration.processRefundOnActivityResult(getActivity(), requestCode, resultCode, intent);
        }
    }
	
	/**
	 * An amount passes when it is non-empty, parses as a double, is non-zero and is at most price
	 * minus refundedAmount, rounded to cents as in the prefilled amount. For example, with 30.00 remaining, 30.01 fails and 30.00 passes.
	 */
	private boolean validateAmount() {
		String amountString = mPriceText.getText().toString();

		if (amountString == null || amountString.length() == 0) {
			mPriceText.setError("Please enter a amount");
			return false;
		}
		
		Double amount = null;
		
		try {
			amount = Double.parseDouble(amountString);
		} catch (Exception e) {
			mPriceText.setError("Please enter a valid amount");
			return false;
		}
		
		// The comparison unboxes the Double, so 0, 0.00 and -0 are all rejected.
		if (amount != null && amount == 0) {
			mPriceText.setError("Please enter an amount");
			return false;
		}
		
		// Rounding the limit keeps the prefilled amount valid when the subtraction carries
		// floating-point noise, e.g. a remainder of 29.999999999 rounds to 30.0.
		if (amount > Math.round((mOrderItem.price - mOrderItem.refundedAmount) * 100) / 100.0) {
			mPriceText.setError("Please enter an amount equal to or less than the original payment and any refunds so far.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stores the callbacks before handing off to the fragment show of the parent class.
	 */
	public void show(FragmentManager fragmentManager, String tag, SaleRefundPaymentDialog.Callbacks callbacks) {
		mCallbacks = callbacks;
		
		super.show(fragmentManager, tag);
	}

	public static interface Callbacks {
		void onSaveCharge(OrderItem.Charge charge);
	}
}
