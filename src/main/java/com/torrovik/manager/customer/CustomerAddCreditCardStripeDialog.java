/*
 * Collects a card number through an embedded card-entry widget, turns it into a Stripe token and
 * attaches that token to the customer as a new credit card. The card data never goes to the
 * service directly: the Stripe client is built with the location's publishable key, the token
 * comes back asynchronously, and only its id is sent through mCustomer.addCreditCard. setCustomer
 * must be called before Save is pressed, and callbacks are passed through the three-argument show.
 * The dialog stays open after failures and after an invalid card, and closes only after the
 * service reports success.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerCreditCard;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;

public class CustomerAddCreditCardStripeDialog extends DialogFragment {

    private static final String TAG = "Torrovik::" + "CustomerAddCreditCardStripeDialog";


    /**
     * Receiver of the saved card; set by show and notified only after a successful save with no
     * response errors.
     */
    private com.torrovik.manager.customer.CustomerAddCreditCardStripeDialog.Callbacks mCallbacks;
    private Customer mCustomer;

    /**
     * Must be called before the user presses Save, since the token success path calls
     * addCreditCard on this customer.
     */
    public void setCustomer(Customer customer) {
        mCustomer = customer;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Credit Card");

        final CardInputWidget cardInputWidget = new CardInputWidget(getActivity());

        // Read once when the dialog is built; its location supplies the Stripe publishable key
        // used when Save is pressed.
        final Auth.Info info = DataManager.getInstance().getAuthInfo();


        final LinearLayout linearLayout = new LinearLayout(getActivity());
        // The widget fills the width, with 10dp margins on the left and right so it does not touch
        // the dialog edges.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(GraphicsUtils.dpToPx(10.0f), 0, GraphicsUtils.dpToPx(10.0f), 0);
        linearLayout.addView(cardInputWidget, layoutParams);
        builder.setView(linearLayout);

        // Both buttons get null listeners here and real ones in onShow, because a builder listener
        // would always close the dialog on click, even when the card is invalid or the request
        // fails.
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", null);



        final Dialog dialog = builder.create();
        // Set on the fragment so the back key and outside touches do not close the dialog; only
        // Cancel or a successful save does.
        setCancelable(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Resizing the window for the soft keyboard keeps the card widget and buttons
                // visible while typing.
                com.torrovik.manager.customer.CustomerAddCreditCardStripeDialog.this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                AlertDialog dialog = (AlertDialog)dialogInterface;
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Card card = cardInputWidget.getCard();
                        // A missing or invalid card does nothing here: no message is shown and the
                        // dialog stays open for correction.
                        if (card != null && card.validateCard()) {
                            // The blocking progress dialog stops repeated Save taps from starting
                            // a second token request; each callback below dismisses it.
                            final ProgressDialog progressDialog = ProgressDialog.show(CustomerAddCreditCardStripeDialog.this.getActivity(), null, "Adding credit card", false);

                            Stripe stripe = new Stripe(CustomerAddCreditCardStripeDialog.this.getActivity(), info.location.stripePublishableKey);
                            stripe.createToken(card, new TokenCallback() {
                                @Override
                                public void onSuccess(Token token) {
                                    HashMap<String, String> userInfo = new HashMap<>();
                                    // Only the token id is sent, under the key "stripeToken",
                                    // together with the Stripe processor constant.
                                    userInfo.put("stripeToken", token.getId());

                                    mCustomer.addCreditCard(CustomerCreditCard.PROCESSOR_STRIPE, userInfo, new ServiceTaskResponseHandler<ServiceGetResponse<CustomerCreditCard>>() {
                                        @Override
                                        public void onTaskCompleted(ServiceGetResponse<CustomerCreditCard> response) {
                                            progressDialog.dismiss();

                                            // Errors in the response are shown as an alert over
                                            // the still-open dialog, so the user can try again.
                                            if (response.hasErrors()) {
                                                response.getErrorAlertDialog(CustomerAddCreditCardStripeDialog.this.getActivity()).show();
                                            } else {
                                                // The dialog closes before the callback runs, and
                                                // the callback gets the card the service returned.
                                                dismiss();
                                                if (mCallbacks != null) {
                                                    mCallbacks.onAddCreditCard(response.item);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError(Exception exception) {
                                            progressDialog.dismiss();
                                            ServiceException.handle(TAG, CustomerAddCreditCardStripeDialog.this.getActivity(), exception);
                                        }
                                    });
                                }

                                @Override
                                public void onError(Exception error) {
                                    // Tokenization failures, such as a declined or malformed card,
                                    // show Stripe's message as a toast and leave the dialog open.
                                    progressDialog.dismiss();
                                    Toast.makeText(CustomerAddCreditCardStripeDialog.this.getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing through the button is needed because setCancelable(false) blocks
                        // the other ways of closing.
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        return dialog;
    }


    /**
     * Stores the callbacks before showing, so they are in place before the user can press Save.
     */
    public void show(FragmentManager manager, String tag, Callbacks callbacks) {
        mCallbacks = callbacks;
        super.show(manager, tag);
    }


    public interface Callbacks {
        void onAddCreditCard(CustomerCreditCard card);
    }

}
