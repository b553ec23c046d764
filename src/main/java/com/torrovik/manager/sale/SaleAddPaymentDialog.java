/*
 * Dialog fragment where the user picks how to pay for the current order and how much, with the
 * amount field prefilled from the order's remaining total. By default it shows rows of payment
 * buttons, built by reloadData, and each button starts its own payment. If one of the three
 * setters runs before onCreateDialog, the rows are hidden and a Pay button repeats the preset
 * method instead. Plain payments go through processPaymentWithOptions to
 * SaleEditActivity.addPayment. Integration payments go through processIntegrationPayment. Gift
 * cards are first chosen in a child SaleAddPaymentGiftCardDialog. The host activity must be a
 * SaleEditActivity, since several paths cast getActivity() to it.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.ActionButtonView;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.integrations.Integration;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.HashMap;

public class SaleAddPaymentDialog extends SaleDialog {

    private static final String TAG = "Torrovik::"+SaleAddPaymentDialog.class.getSimpleName();

    private LinearLayout mSystemContainer;
    private LinearLayout mCustomContainer;
    private LinearLayout mCustomerContainer;
    private LinearLayout mOptionsContainer;
    private EditText mPriceText;
    /**
     * Starts true, and any of the three setters turns it off; onCreateDialog reads it once to hide
     * the options rows and add the Pay button, so a setter called after the dialog is built has no
     * visible effect.
     */
    private boolean mShowPaymentOptions = true;
    private String mRecentPaymentTitle = null;
    /**
     * The Pay button dispatches on this value when no integration is set.
     */
    private Integer mRecentPaymentType = null;
    private Integer mRecentCustomerPaymentProcessor;
    private HashMap<String, Object> mRecentCustomerPaymentProcessorExtra;
    private GiftCard mSelectedGiftCard;

    private Callbacks mCallbacks;

    /**
     * Set by setIntegration or by the last processIntegrationPayment call; it decides both the Pay
     * button's route and which integration receives onActivityResult.
     */
    private Integration mIntegration;

    /**
     * Presets a method for the Pay button; the title is only used when the type is the custom
     * payment type.
     */
    public void setRecentPaymentDetails(Integer paymentType, String recentPaymentTitle) {
        mRecentPaymentType = paymentType;
        mRecentPaymentTitle = recentPaymentTitle;
        mShowPaymentOptions = false;
    }

    /**
     * Forces the type to customer payment, so the Pay button ends in processPayment with that
     * type.
     */
    public void setCustomerPaymentProcessor(Integer processor, HashMap<String, Object> processorExtra) {
        mRecentCustomerPaymentProcessor = processor;
        mRecentCustomerPaymentProcessorExtra = processorExtra;
        mRecentPaymentType = OrderItem.PAYMENT_TYPE_CUSTOMER_PAYMENT;
        mShowPaymentOptions = false;
    }

    public void setIntegration(Integration integration) {
        Log.d(TAG,"setIntegration: "+integration);
        mIntegration = integration;
        mShowPaymentOptions = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_sale_add_payment, null);

        mSystemContainer = (LinearLayout) view.findViewById(R.id.system_container);
        mCustomContainer = (LinearLayout) view.findViewById(R.id.custom_container);
        mCustomerContainer = (LinearLayout) view.findViewById(R.id.customer_container);
        mOptionsContainer = (LinearLayout) view.findViewById(R.id.options_container);
        mPriceText = (EditText) view.findViewById(R.id.price);

        // Any failure while formatting the remainder is swallowed, leaving the field empty; the
        // user then has to type an amount before any payment validates.
        try {
            if (mOrder != null
                    && mOrder.data != null
                    && mOrder.data.totals != null) {
                mPriceText.setText(NumberUtils.formatNumber(mOrder.data.totals.remainder, 2));
            }
        } catch (Exception e) {

        }

        // Must run after the containers above are looked up, since reloadData fills them.
        reloadData();

        builder.setTitle("Add Payment");
        builder.setView(view);

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // In options mode there is no Pay button; each option button pays directly from its own
        // handler.
        if (!mShowPaymentOptions) {
            // The handler is null because the button event is overridden below so it does not auto dismiss
            builder.setPositiveButton("Pay", null);
        }

        // Create the AlertDialog object
        final AlertDialog dialog = builder.create();

        // Overriding here because else dialog auto dismisses without saving which is not what
        // I want right now
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The click listener is attached after show because only the created dialog
                // exposes its button, and replacing the listener keeps the dialog open until the
                // payment call answers.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.d(TAG, "payment button pressed");

                        // An integration takes precedence over any preset payment type.
                        if (mIntegration != null) {
                            Log.d(TAG, "DOING INTEGRATION");
                            processIntegrationPayment(mIntegration, view);
                            return;
                        }

                        if (mRecentPaymentType.equals(OrderItem.PAYMENT_TYPE_CUSTOM)) {
                            processCustomPayment(mRecentPaymentTitle);
                        } else if (mRecentPaymentType.equals(OrderItem.PAYMENT_TYPE_GIFT_CARD)) {
                            selectAndPayWithGiftCard();
                        } else {
                            processPayment(mRecentPaymentType);
                        }
                    }
                });

                Window window = dialog.getWindow();
                // Set the input mode of the dialog to resize the content
                // instead of pushing content off screen via overlay.

                int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

                window.setSoftInputMode(mode);

            }
        });

        // Applied after create so the hidden rows never appear in preset mode.
        mOptionsContainer.setVisibility(mShowPaymentOptions ? View.VISIBLE : View.GONE);

        return dialog;
    }

    /**
     * Rejects an empty field, unparseable text and a zero value, setting an error on the field
     * each time; for example "0.00" parses to 0.0 and is rejected, while "-5" passes.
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
        if (amount != null && amount == 0) {
            mPriceText.setError("Please enter an amount");
            return false;
        }
        return true;
    }

    private void processPayment(int type) {
        processPaymentWithOptions(type, "", null);
    }

    private void processCustomPayment(String title) {
        processPaymentWithOptions(OrderItem.PAYMENT_TYPE_CUSTOM, title, null);
    }

    private void processGiftCardPayment(GiftCard giftCard) {
        processPaymentWithOptions(OrderItem.PAYMENT_TYPE_GIFT_CARD, "", giftCard);
    }

    /**
     * Callers always pass through here, so the order is fixed: clear the old error, validate the
     * amount, require a card for gift card payments, open the cash drawer, then send the payment.
     */
    private void processPaymentWithOptions(int type, String title, GiftCard giftCard) {

        // reset field errors
        mPriceText.setError(null);

        if (type == OrderItem.PAYMENT_TYPE_CUSTOM && (title == null || title.length() == 0)) {

        }

        if (!validateAmount()) {
            return;
        }

        // A gift card payment without a card stops here silently, before any payment object is
        // built.
        if (type == OrderItem.PAYMENT_TYPE_GIFT_CARD.intValue() && giftCard == null) {
            return;
        }

        // The drawer opens before the service call, so it opens even if adding the payment later
        // fails.
        if (type == OrderItem.PAYMENT_TYPE_CASH) {
            if (PrinterManager.hasPrinter() && PrinterManager.hasCashDrawer()) {
                if (PrinterManager.shouldOpenDrawerAfterPayment()) {
                    PrinterManager.getSharedManager().openDrawOnSelectedPrinter(getActivity());
                }
            }
        }

        final OrderItem.Payment payment = new OrderItem.Payment();
        payment.title = title;
        // Parsing again here is reliable because validateAmount already accepted the same text.
        payment.price = Double.parseDouble(mPriceText.getText().toString());
        payment.paymentType = type;
        if (type == OrderItem.PAYMENT_TYPE_GIFT_CARD) {
            // Only the card's id is stored on the payment, not the card itself.
            payment.giftCard = giftCard.idGiftCard;
        }

        // Captured before the call so the error path still has an activity for
        // ServiceException.handle after dismiss.
        final SaleEditActivity saleEditActivity = (SaleEditActivity)getActivity();

        saleEditActivity.addPayment(payment, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> orderServiceGetResponse) {
                // The dialog closes on success and on error alike; the outcome is left to the
                // activity.
                dismiss();
            }

            @Override
            public void onError(Exception e) {
                dismiss();
                ServiceException.handle(TAG, saleEditActivity, e);
            }
        });
    }

    /**
     * Stores the callbacks before showing so they are in place when the dialog is created.
     */
    public void show(FragmentManager fragmentManager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(fragmentManager, tag);
    }

    /**
     * Returns early when detached, because every button needs an activity context.
     */
    protected void reloadData() {
        if (getActivity() == null) {
            return;
        }

        // first clear the containers
        mSystemContainer.removeAllViews();

        // load the system defaults
        ActionButtonView cashButton = new ActionButtonView(getActivity(),
                ActionButtonView.TextMode.Light,
                "Cash",
                "",
                R.drawable.ic_attach_money_white_36dp,
                ActionButtonView.bootstrapPrimaryColor(),
                null,
                new ActionButtonView.ActionButtonHandler() {
                    @Override
                    public void onSelect(ActionButtonView view, Object option) {
                        processPayment(OrderItem.PAYMENT_TYPE_CASH);
                    }
                });

        mSystemContainer.addView(cashButton);
        // An integration gets a button only when it is enabled locally or remotely and also offers
        // a remote or native payment page.
        for (final Integration integration : Integration.getIntegrations()) {
            if (!(
                    (integration.isLocalEnabled())
                            ||
                            (integration.isRemoteEnabled())
            )) {
                continue;
            }
            if (
                    (integration.remote != null && integration.remote.hasPaymentPage)
                            ||
                            integration.hasNativePaymentPage()) {
                mSystemContainer.addView(new ActionButtonView(getActivity(),
                        ActionButtonView.TextMode.Light,
                        integration.paymentTitle(),
                        "",
                        ActionButtonView.bootstrapPrimaryColor(),
                        null,
                        new ActionButtonView.ActionButtonHandler() {
                            @Override
                            public void onSelect(ActionButtonView view, Object option) {
                                processIntegrationPayment(integration, view);
                            }
                        }));
            }
        }

        // add the custom payments
        mCustomContainer.removeAllViews();
        // One button per payment entry of the order helper, labelled and paid with that entry's
        // displayLabel as the custom title.
        if (mOrderHelper != null && mOrderHelper.payments.size() > 0) {
            for (final OrderItem item : mOrderHelper.payments) {
                ActionButtonView customerCreditButton = new ActionButtonView(getActivity(),
                        ActionButtonView.TextMode.Light,
                        item.displayLabel,
                        "",
                        ActionButtonView.bootstrapInfoColor(),
                        null,
                        new ActionButtonView.ActionButtonHandler() {
                            @Override
                            public void onSelect(ActionButtonView view, Object option) {
                                processCustomPayment(item.displayLabel);
                            }
                        });
                mCustomContainer.addView(customerCreditButton);
            }
        }

        // Asks for a free-text name in a small prompt and pays it as a custom payment; Cancel does
        // nothing.
        ActionButtonView addCustomPaymentButton = new ActionButtonView(getActivity(),
                ActionButtonView.TextMode.Light,
                "Add",
                "",
                R.drawable.ic_add_white_36dp,
                ActionButtonView.bootstrapSuccessColor(),
                null,
                new ActionButtonView.ActionButtonHandler() {
                    @Override
                    public void onSelect(ActionButtonView view, Object option) {
                        final EditText input = new EditText(getActivity());
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Custom Payment")
                                .setMessage("Enter the custom payment name")
                                .setView(input)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        processCustomPayment(input.getText().toString());
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        }).show();
                    }
                });
        mCustomContainer.addView(addCustomPaymentButton);

        mCustomerContainer.removeAllViews();
        // Credit and loyalty buttons need the helper for their balance labels, so they are left
        // out without it, while the gift card button is always added.
        if (mOrderHelper != null) {
            ActionButtonView customerCreditButton = new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Customer Credit",
                    mOrderHelper.creditBalanceLabel,
                    ActionButtonView.bootstrapPrimaryColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object option) {
                            processPayment(OrderItem.PAYMENT_TYPE_CUSTOMER_CREDIT);
                        }
                    });
            mCustomerContainer.addView(customerCreditButton);

            ActionButtonView loyaltyPointButton = new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Loyalty Points",
                    mOrderHelper.loyaltyPointBalanceInCurrencyLabel,
                    ActionButtonView.bootstrapPrimaryColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object option) {
                            processPayment(OrderItem.PAYMENT_TYPE_LOYALTY_POINTS);
                        }
                    });
            mCustomerContainer.addView(loyaltyPointButton);
        }

        ActionButtonView giftCardButton = new ActionButtonView(getActivity(),
                ActionButtonView.TextMode.Light,
                "Gift Card",
                "",
                R.drawable.ic_credit_card_white_36dp,
                ActionButtonView.bootstrapPrimaryColor(),
                null,
                new ActionButtonView.ActionButtonHandler() {
                    @Override
                    public void onSelect(ActionButtonView view, Object option) {
                        selectAndPayWithGiftCard();
                    }
                });
        mCustomerContainer.addView(giftCardButton);

    }

    /**
     * Records the integration first so a later onActivityResult reaches it, even when validation
     * below fails.
     */
    private void processIntegrationPayment(Integration integration, View view) {
        mIntegration = integration;
        Log.d(TAG, "processIntegrationPayment");

        // Returns with no message when the integration needs a local auth connection that is not
        // up.
        if (integration.requiresLocalAuthConnected() && !integration.isLocalAuthConnected()) {
            Log.d(TAG, "bailing");
            // not connected
            return;
        }

        Double amount = null;
        Boolean bothAddress = false;

        // validate the amount
        if (mPriceText.getText().toString().length() == 0) {
            mPriceText.setError("Please enter a amount");
            return;
        }
        try {
            amount = Double.parseDouble(mPriceText.getText().toString());
        } catch (Exception e) {
            mPriceText.setError("Please enter a valid amount");
            return;
        }

        // do some more validation, like rules concerning the amounts
        try {
            if (!integration.validatePaymentAmount(amount, getOrder())) {
                mPriceText.setError("Please enter a valid amount");
                return;
            }
        } catch (Integration.ValidationException e) {
            // A ValidationException lets the integration show its own message on the field instead
            // of the generic one.
            mPriceText.setError(e.getMessage());
            return;
        }

        Log.d(TAG, "amount valid");

        if (integration.hasNativePaymentPage()) {
            Log.d(TAG, "hasNativePaymentPage");
            // The integration runs the whole payment flow itself; this dialog only reacts to its
            // callbacks.
            integration.processPayment((SaleEditActivity)getActivity(), getChildFragmentManager(), view, getOrder(), getOrderHelper(), amount, new Integration.PaymentCallbacks() {
                @Override
                public void onPaymentSuccess(Order updatedOrder, OrderItem.Payment payment) {
                    Log.d(TAG, "onPaymentSuccess");

                    // The order is updated before the payment is reported, and the dialog closes
                    // only on success.
                    SaleEditActivity activity = (SaleEditActivity)getActivity();
                    activity.onOrderUpdated(updatedOrder);
                    activity.onPaymentAdded(payment);

                    dismiss();
                }

                @Override
                public void onPaymentFailure(Exception e) {
                    Log.d(TAG, "onPaymentFailure");

                    // On failure the dialog stays open and an alert shows the message, or a
                    // generic text when no exception is given.
                    showDialog(integration.name(),(e != null) ? e.getMessage() : "An error occurred",null);
                }
            });
        } else if (integration.remote != null) {
            if (integration.remote.hasPaymentPage.booleanValue()) {
            }
        }
    }

    /**
     * Forwards activity results only to the most recent integration, and only if it claims the
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mIntegration != null && mIntegration.handlesActivityRequestCode(requestCode)) {
            mIntegration.processPaymentOnActivityResult((SaleEditActivity)getActivity(), requestCode, resultCode, data);
        }
    }

    private void showDialog(String title, String message, DialogInterface.OnClickListener callback) {
        Log.d("MainActivity",title+" "+message);
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .show();
    }

    /**
     * Opens the card picker in the child fragment manager with the order's customer and the
     * helper's card list; picking a card sends it to processGiftCardPayment, which still checks
     * the amount field.
     */
    public void selectAndPayWithGiftCard() {
        SaleAddPaymentGiftCardDialog saleAddPaymentGiftCardDialog = new SaleAddPaymentGiftCardDialog();
        saleAddPaymentGiftCardDialog.setCustomerCards(mOrder.customer, mOrderHelper.giftCards);
        saleAddPaymentGiftCardDialog.show(getChildFragmentManager(), "SaleAddPaymentGiftCardDialog", new SaleAddPaymentGiftCardDialog.Callbacks() {
            @Override
            public void onSelectedGiftCard(GiftCard giftCard) {
                processGiftCardPayment(giftCard);
            }
        });
    }

    /**
     * Interface for a listener with a single charge-saving method, passed in through show.
     */
    public interface Callbacks {
        public void onSaveCharge(OrderItem.Charge charge);
    }

}
