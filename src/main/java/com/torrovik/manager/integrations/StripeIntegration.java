/*
 * Charges an order's card through Stripe, either with one of the customer's saved cards or with a
 * card typed in. processPayment shows a popup menu at the action view. Each menu choice creates a
 * dialog fragment, gives it the order, order helper and amount, and shows it with the payment
 * callbacks. The saved-card dialog lists the helper's cards and charges the one that is tapped.
 * The new-card dialog validates the typed card, exchanges it for a Stripe token using the
 * location's publishable key, and sends that token to the order. In both dialogs, service errors
 * are shown on screen and the callbacks hear only about success.
 */
package com.torrovik.manager.integrations;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableListView;
import com.torrovik.manager.R;
import com.torrovik.manager.sale.SaleDialog;
import com.torrovik.manager.sale.SaleTableDialog;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.CustomerCreditCard;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;

public class StripeIntegration extends Integration {

    @Override
    public Boolean requiresLocalAuthConnected() { return false; }

    public Boolean hasNativePaymentPage() {
        return true;
    }

    @Override
    public String guid()  {
        return "29bdebaccd9e452fac2be8963d3daba7";
    }

    @Override
    public String name() {
        return "Stripe";
    }

    @Override
    public void processPayment(Activity activity, final FragmentManager fragmentManager, View actionView, final Order order, final OrderHelper orderHelper, final Double amount, final PaymentCallbacks callbacks) {
        // Each menu item id maps to one of the two dialogs. An id matching neither does nothing,
        // but onMenuItemClick still returns true, so the click counts as handled.
        final PopupMenu addMenu = new PopupMenu(activity, actionView);
        addMenu.getMenuInflater().inflate(R.menu.menu_add_stripe_payment, addMenu.getMenu());
        addMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_existing_card: {
                        // setOrder and setOrderHelper are inherited from the base dialog. They are
                        // called before show so that onCreateDialog and loadCards can read them.
                        ChargeSavedDialog saleAddPaymentStripeSavedDialog = new ChargeSavedDialog();
                        saleAddPaymentStripeSavedDialog.setOrder(order);
                        saleAddPaymentStripeSavedDialog.setOrderHelper(orderHelper);
                        saleAddPaymentStripeSavedDialog.setAmount(amount);
                        // This three-argument show stores the callbacks before the fragment is
                        // shown. The plain two-argument show would leave mCallbacks null, and
                        // success would then go unreported.
                        saleAddPaymentStripeSavedDialog.show(fragmentManager, "SaleAddPaymentStripeSavedDialog", callbacks);
                        break;
                    }
                    case R.id.action_new_card: {
                        ChargeNewDialog saleAddPaymentStripeDialog = new ChargeNewDialog();
                        saleAddPaymentStripeDialog.setOrder(order);
                        saleAddPaymentStripeDialog.setOrderHelper(orderHelper);
                        saleAddPaymentStripeDialog.setAmount(amount);
                        saleAddPaymentStripeDialog.show(fragmentManager, "SaleAddPaymentStripeDialog", callbacks);
                        break;
                    }
                }
                return true;
            }
        });
        addMenu.show();
    }

    /**
     * Lists the customer's saved cards, and tapping one charges mAmount to it at once.
     */
    public static class ChargeSavedDialog extends SaleTableDialog {
        private final String TAG = "Torrovik::" + ChargeSavedDialog.class.getSimpleName();

        /**
         * Holds the adapter of the table in the inflated layout. It is assigned in onCreateDialog
         * before loadCards fills it.
         */
        private GroupedTableFragment.GroupedTableAdapter mAdapter;
        private Double mAmount;
        /**
         * Set only by the three-argument show; a null value means success is not reported
         * anywhere.
         */
        PaymentCallbacks mCallbacks;

        public void setAmount(Double amount) {
            this.mAmount = amount;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // inflate views
            View view = inflater.inflate(R.layout.dialog_grouped_table_no_toolbar, null);

            GroupedTableListView table = (GroupedTableListView) view.findViewById(R.id.list);
            // The adapter has to be fetched before loadCards runs, because loadCards writes rows
            // into it.
            mAdapter = table.getTableAdapter();

            loadCards();

            builder.setTitle("Charge Credit Card");
            builder.setView(view);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        /**
         * Returns before clearing when there is no order helper. Otherwise the table is cleared
         * first, so a null or empty card list leaves it empty. Each card then gets one row
         * labelled type and last four digits, for example "Visa (4242)".
         */
        protected void loadCards() {
            if (mOrderHelper == null) return;

            mAdapter.removeAllItems();

            if (mOrderHelper.creditCards == null || mOrderHelper.creditCards.isEmpty()) return;
            for (final CustomerCreditCard creditCard :mOrderHelper.creditCards) {
                GroupedTableFragment.GroupedTableAdapter.TableItem item = new GroupedTableFragment.GroupedTableAdapter.TableItem(
                        GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default,
                        creditCard.cardType + " (" + creditCard.cardLast4 + ")",
                        new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            // A tap charges that card straight away with no confirmation step, and
                            // a progress dialog covers the request.
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem item) {
                                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Adding credit card", false);
                                mOrder.addPaymentSavedCreditCard(mAmount, creditCard, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                    public void onTaskCompleted(ServiceGetResponse<Order> item) {
                                        progressDialog.dismiss();
                                        if (item.hasErrors()) {
                                            // Service-level errors appear as an alert, and the
                                            // callbacks are not told about them.
                                            item.getErrorAlertDialog(getActivity()).show();
                                        } else {
                                            if (mCallbacks != null) {
                                                // Passes the mOrder field rather than the order
                                                // inside the service response.
                                                mCallbacks.onPaymentSuccess(mOrder, null);
                                            }
                                        }
                                    }

                                    public void onError(Exception e) {
                                        progressDialog.dismiss();
                                        // Task failures go to ServiceException.handle, tagged with
                                        // this dialog's TAG.
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            }
                        }
                );
                // Keeps the card object with its row.
                item.userInfo = creditCard;
                mAdapter.addItem(item);
            }
        }

        public void show(FragmentManager manager, String tag, PaymentCallbacks callbacks) {
            this.mCallbacks = callbacks;
            super.show(manager, tag);
        }
    }

    /**
     * Takes new card details, turns them into a Stripe token and charges mAmount with that token.
     */
    public static class ChargeNewDialog extends SaleDialog {
        private final String TAG = "Torrovik::" + ChargeNewDialog.class.getSimpleName();

        private Double mAmount;
        private PaymentCallbacks mCallbacks;

        public void setAmount(Double amount) {
            this.mAmount = amount;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Charge Credit Card");
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_sale_add_stripe_payment, null);
            // The widget and checkbox are captured as final so the Charge click listener can read
            // them later.
            final CardInputWidget cardInputWidget = (CardInputWidget) view.findViewById(R.id.input_card);
            final CheckBox saveCheckbox = (CheckBox) view.findViewById(R.id.input_save);
            builder.setView(view);

            // The auth info is read when the dialog is built. Its location's stripePublishableKey
            // is used on each Charge tap to create the Stripe client.
            final Auth.Info info = DataManager.getInstance().getAuthInfo();
            // Both buttons start with null listeners, and onShow replaces the button handlers.
            // This stops AlertDialog's default dismiss-on-click, so the dialog stays open when the
            // card is invalid or charging fails.
            builder.setPositiveButton("Charge", null);
            builder.setNegativeButton("Cancel", null);

            // Create the AlertDialog object and return it
            final Dialog alertDialog = builder.create();
            // Back presses and taps outside the dialog cannot dismiss it, so Cancel is the only
            // way out.
            setCancelable(false);
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    // Resizes the window for the soft keyboard so it does not hide the card input
                    // or the buttons.
                    ChargeNewDialog.this.getDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    Button b1 = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                    b1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Card card = cardInputWidget.getCard();
                            // A null or invalid card returns silently, leaving the dialog open so
                            // the user can correct it.
                            if (card == null || !card.validateCard()) return;

                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Charging credit card", false);
                            // The card details go to Stripe's createToken, and only the resulting
                            // token id is passed to the order under "stripeToken".
                            Stripe stripe = new Stripe(getActivity(), info.location.stripePublishableKey);
                            stripe.createToken(
                                    card,
                                    new TokenCallback() {
                                        public void onSuccess(Token token) {
                                            HashMap params = new HashMap();
                                            params.put("stripeToken", token.getId());
                                            // The checkbox state decides whether the order call is
                                            // asked to save the new card.
                                            mOrder.addPaymentNewCreditCard(mAmount, CustomerCreditCard.PROCESSOR_STRIPE, params, saveCheckbox.isChecked(), new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                                public void onTaskCompleted(ServiceGetResponse<Order> item) {
                                                    progressDialog.dismiss();
                                                    if (item.hasErrors()) {
                                                        item.getErrorAlertDialog(getActivity()).show();
                                                    } else {
                                                        if (mCallbacks != null) {
                                                            mCallbacks.onPaymentSuccess(mOrder, null);
                                                        }
                                                    }
                                                }

                                                public void onError(Exception e) {
                                                    progressDialog.dismiss();
                                                    ServiceException.handle(TAG, getActivity(), e);
                                                }
                                            });
                                        }

                                        // If the card cannot be tokenized, the error message is
                                        // shown in a toast and the dialog stays open for another
                                        // try.
                                        public void onError(Exception error) {
                                            // Show localized error message
                                            progressDialog.dismiss();
                                            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );
                        }
                    });
                    // Cancel also needs its own handler, because its default listener was null;
                    // this handler simply dismisses the dialog.
                    Button b2 = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    b2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            return alertDialog;
        }

        /**
         * Same pattern as the saved-card dialog: the callbacks are stored before showing, and
         * success is reported only when they are set.
         */
        public void show(FragmentManager manager, String tag, PaymentCallbacks callbacks) {
            this.mCallbacks = callbacks;
            super.show(manager, tag);
        }
    }
}
