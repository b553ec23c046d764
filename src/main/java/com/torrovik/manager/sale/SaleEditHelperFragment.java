/*
 * Builds the side panel of a sale edit screen as lists of action buttons: order actions (open,
 * save, edit, close, email, print, delete), and catalog buttons for reservations, services,
 * products and payment methods. Each reload method clears its list and rebuilds it from three
 * sources: the fragment's copy of the order, the hosting SaleEditActivity's editing flag, and that
 * activity's OrderHelper. The activity pushes changes through the SaleEditCallbacks methods, and
 * each callback redraws only the sections that depend on what changed. Every button handler calls
 * back into the activity, so the fragment must be hosted by a SaleEditActivity. The layout views
 * must be bound in onCreateView before any reload runs.
 */
package com.torrovik.manager.sale;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.torrovik.manager.ActionButtonContainer;
import com.torrovik.manager.ActionButtonView;
import com.torrovik.manager.R;
import com.torrovik.manager.integrations.Integration;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.Service;

public class SaleEditHelperFragment extends Fragment implements SaleEditCallbacks {

    private static final String TAG = "Torrovik::" + "SaleEditHelperFragment";
    /**
     * Argument key for the Serializable Order this fragment is created with; mOrder stays null if
     * the key is absent.
     */
    public static final String ARG_ORDER = "order";
    /**
     * Replaced by onOrderUpdated. While null, the action list is left empty.
     */
    private Order mOrder;

    /**
     * Each section has a Container, whose visibility is toggled, and a List, which holds the
     * buttons. The action list has no container and is never hidden here.
     */
    private LinearLayout mActionsList;
    private LinearLayout mReservationsContainer;
    private LinearLayout mReservationsList;
    private LinearLayout mServicesContainer;
    private LinearLayout mServicesList;
    private LinearLayout mProductsContainer;
    /**
     * Products and payments use ActionButtonContainer rather than LinearLayout because their
     * addView takes an extra boolean flag.
     */
    private ActionButtonContainer mProductsList;
    private LinearLayout mPaymentsContainer;
    private ActionButtonContainer mPaymentsList;

    /**
     * Reads the editing flag from the activity on every call rather than caching it, so a reload
     * always sees the current state; this throws ClassCastException if the host is not a
     * SaleEditActivity.
     */
    private boolean isEditing() {
        return ((SaleEditActivity) this.getActivity()).getIsEditing();
    }

    /**
     * May return null before the activity has loaded its helper; each reload that reads helper
     * data checks for null first.
     */
    private OrderHelper orderHelper() {
        return ((SaleEditActivity) this.getActivity()).getOrderHelper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mOrder, across configuration changes; the views are
        // still recreated, and onCreateView rebinds the fields to them.
        setRetainInstance(true);

        // Arguments must have been set before the fragment is created, since getArguments() is
        // dereferenced without a check.
        if (getArguments().containsKey(ARG_ORDER)) {
            mOrder = (Order) getArguments().getSerializable(ARG_ORDER);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        // onStart runs after onCreateView, so the layout fields are bound when these reloads touch
        // them.
        super.onStart();

        reloadPaymentButtons();
        reloadActions();
    }

    @Override
    public void onOrderUpdated(Order order) {
        // Only stores the order; the action buttons reflect it at the next reloadActions or
        // reloadActionButtons call.
        mOrder = order;
    }

    @Override
    public void onIsEditingChanged(Boolean isEditing) {
        reloadActions();
    }

    @Override
    public void onProductAdded(Product product) {
    }

    @Override
    public void onServiceAdded(Service service) {
    }

    @Override
    public void onChargeAdded(OrderItem.Charge charge) {
    }

    @Override
    public void onDiscountAdded(OrderItem.Discount discount) {
    }

    @Override
    public void onPaymentAdded(OrderItem.Payment payment) {
    }

    @Override
    public void onReservationAdded(Reservation reservation) {
        // Rebuilds only the reservation buttons from orderHelper().reservations.
        reloadReservationButtons();
    }

    @Override
    public void onOrderHelperLoaded(OrderHelper orderHelper) {
        // Rebuilds the four helper-driven sections but not the action buttons, which depend only
        // on mOrder, the editing flag and the printer state.
        reloadReservationButtons();
        reloadServiceButtons();
        reloadProductButtons();
        reloadPaymentButtons();
    }

    /**
     * Full rebuild of every section, used on start and whenever the editing flag changes.
     */
    public void reloadActions() {
        reloadActionButtons();
        reloadReservationButtons();
        reloadServiceButtons();
        reloadProductButtons();
        reloadPaymentButtons();
    }

    /**
     * Builds the action row in a fixed order: state buttons, then Email, Print and Open Drawer
     * when available, then Delete. For example, an open order that is not being edited, with a
     * printer but no cash drawer, gives Edit, Close, Email, Print, Delete.
     */
    public void reloadActionButtons() {
        // Cleared before the null check, so with no order the row ends up empty rather than
        // showing stale buttons.
        mActionsList.removeAllViews();
        if (mOrder == null) {
            return;
        }

        // Closed is tested before the editing flag, so a closed order shows only Open among the
        // state buttons even when editing is true.
        if (mOrder.closed) {
            mActionsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Open",
                    "",
                    R.drawable.ic_lock_open_white_36dp,
                    ActionButtonView.bootstrapWarningColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        // Handlers look up the activity at click time rather than capturing it
                        // when the button is built.
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).openSale();
                        }
                    }));
        } else if (isEditing()) {
            mActionsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Save",
                    "",
                    R.drawable.ic_save_white_36dp,
                    ActionButtonView.bootstrapSuccessColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).saveSale();
                        }
                    }));

            mActionsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Edit Details",
                    "",
                    R.drawable.ic_edit_white_36dp,
                    ActionButtonView.bootstrapPrimaryColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).editSaleDetailsDialog();
                        }
                    }));
        } else {
            mActionsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Edit",
                    "",
                    R.drawable.ic_edit_white_36dp,
                    ActionButtonView.bootstrapPrimaryColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).editSale();
                        }
                    }));

            mActionsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Close",
                    "",
                    R.drawable.ic_lock_white_36dp,
                    ActionButtonView.bootstrapSuccessColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).closeSaleDialog();
                        }
                    }));
        }

        // Email and Delete are added in every branch once an order is present.
        mActionsList.addView(new ActionButtonView(getActivity(),
                ActionButtonView.TextMode.Light,
                "Email",
                "",
                R.drawable.ic_email_white_36dp,
                ActionButtonView.bootstrapInfoColor(),
                null,
                new ActionButtonView.ActionButtonHandler() {
                    @Override
                    public void onSelect(ActionButtonView view, Object item) {
                        ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).emailSale();
                    }
                }));

        // Print needs a printer, and Open Drawer also needs a cash drawer, so a drawer without a
        // printer shows neither.
        if (PrinterManager.hasPrinter()) {
            mActionsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Print",
                    "",
                    R.drawable.ic_print_white_36dp,
                    ActionButtonView.bootstrapInfoColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).printSale(false);
                        }
                    }));

            if (PrinterManager.hasCashDrawer()) {
                mActionsList.addView(new ActionButtonView(getActivity(),
                        ActionButtonView.TextMode.Light,
                        "Open Drawer",
                        "",
                        R.drawable.ic_attach_money_white_36dp,
                        ActionButtonView.bootstrapInfoColor(),
                        null,
                        new ActionButtonView.ActionButtonHandler() {
                            @Override
                            public void onSelect(ActionButtonView view, Object item) {
                                // Unlike the other handlers, this goes straight to the shared
                                // PrinterManager and passes the activity to it.
                                PrinterManager.getSharedManager().openDrawOnSelectedPrinter(SaleEditHelperFragment.this.getActivity());
                            }
                        }));
            }
        }

        mActionsList.addView(new ActionButtonView(getActivity(),
                ActionButtonView.TextMode.Light,
                "Delete",
                "",
                R.drawable.ic_delete_white_36dp,
                ActionButtonView.bootstrapDangerColor(),
                null,
                new ActionButtonView.ActionButtonHandler() {
                    @Override
                    public void onSelect(ActionButtonView view, Object item) {
                        ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).deleteSaleDialog();
                    }
                }));
    }

    /**
     * Shows reservations only while editing and only when the helper has at least one; otherwise
     * the whole section is hidden.
     */
    public void reloadReservationButtons() {
        mReservationsList.removeAllViews();

        // A single handler serves every reservation button; the item it receives is the
        // Reservation attached to the clicked button.
        ActionButtonView.ActionButtonHandler handler = new ActionButtonView.ActionButtonHandler() {
            @Override
            public void onSelect(ActionButtonView view, Object item) {
                Reservation reservation = (Reservation) item;
                ((SaleEditActivity) SaleEditHelperFragment.this.getActivity())
                        .addReservation(reservation);
            }
        };

        if (isEditing() && orderHelper() != null && orderHelper().reservations != null && orderHelper().reservations.size() > 0) {
            mReservationsContainer.setVisibility(View.VISIBLE);

            for (Reservation reservation : orderHelper().reservations) {
                // Reservation buttons use a fixed grey colour and no icon or image argument,
                // unlike the service and product buttons.
                mReservationsList.addView(new ActionButtonView(getActivity(),
                        ActionButtonView.TextMode.Light,
                        reservation.servicesLabel,
                        reservation.priceLabel,
                        Color.parseColor("#aaaaaa"),
                        reservation,
                        handler));
            }
        } else {
            mReservationsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Flattens every service category into one list, skipping categories whose service list is
     * null or empty.
     */
    public void reloadServiceButtons() {
        mServicesList.removeAllViews();

        ActionButtonView.ActionButtonHandler handler = new ActionButtonView.ActionButtonHandler() {
            @Override
            public void onSelect(ActionButtonView view, Object item) {
                Service service = (Service) item;
                ((SaleEditActivity) SaleEditHelperFragment.this.getActivity())
                        .addService(service, null);
            }
        };

        // Hidden and returned early when not editing, when the helper is not loaded, or when it
        // has no categories; the list was already cleared above.
        if (isEditing() && orderHelper() != null && orderHelper().services != null && orderHelper().services.size() > 0) {
            mServicesContainer.setVisibility(View.VISIBLE);
        } else {
            mServicesContainer.setVisibility(View.GONE);
            return;
        }

        for (Service.Categorised serviceCategory : orderHelper().services) {
            if (serviceCategory.services != null && serviceCategory.services.size() > 0) {
                for (Service service : serviceCategory.services) {
                    // Stays null when the service has no square image, so the button gets no
                    // image.
                    String image = null;
                    if (service.images != null && service.images.square != null) {
                        image = service.images.square;
                    }
                    // Services use dark text because each button takes the service's own colour.
                    // hexColour is stored without the hash, so "3366cc" becomes "#3366cc";
                    // Color.parseColor throws IllegalArgumentException for a value that does not
                    // form a valid colour string.
                    mServicesList.addView(new ActionButtonView(getActivity(),
                            ActionButtonView.TextMode.Dark,
                            service.title,
                            service.priceLabel,
                            image,
                            Color.parseColor("#" + service.hexColour),
                            service,
                            handler));
                }
            }
        }
    }

   /**
    * Adds products category by category with a fixed info colour, and passes a boolean to
    * ActionButtonContainer.addView that marks the first product of each category.
    */
   public void reloadProductButtons() {
        mProductsList.removeAllViews();

        ActionButtonView.ActionButtonHandler handler = new ActionButtonView.ActionButtonHandler() {
            @Override
            public void onSelect(ActionButtonView view, Object item) {
                Product product = (Product) item;
                ((SaleEditActivity) SaleEditHelperFragment.this.getActivity())
                        .addProduct(product, null);
            }
        };

        if (isEditing() && orderHelper() != null && orderHelper().products != null && orderHelper().products.size() > 0) {
            mProductsContainer.setVisibility(View.VISIBLE);

            for (Product.Categorised productCategory : orderHelper().products) {
                if (productCategory.products != null && productCategory.products.size() > 0) {
                    // Reset for each category, so the flag passed to addView is true only for that
                    // category's first product. For two categories with 3 and 2 products the flags
                    // are true, false, false, true, false. Empty or null categories add nothing
                    // and raise no flag.
                    boolean added = false;
                    for (Product product : productCategory.products) {
                        String image = null;
                        if (product.images != null && product.images.square != null) {
                            image = product.images.square;
                        }
                        mProductsList.addView(new ActionButtonView(getActivity(),
                                        ActionButtonView.TextMode.Light,
                                        product.name,
                                        product.priceLabel,
                                        image,
                                        ActionButtonView.bootstrapInfoColor(),
                                        product,
                                        handler),
                                !added);
                        // Set after the first addView, so later products in the same category pass
                        // false.
                        added = true;
                    }
                }
            }
        } else {
            // Reached when not editing or when no product data is loaded; the list is already
            // empty from the clear at the top.
            mProductsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * When not editing, the list is emptied and the container hidden, like the other sections.
     */
    public void reloadPaymentButtons() {
        // Payments are built in order: Cash, eligible integrations, the three balance-based
        // methods, then previously used payments.
        mPaymentsList.removeAllViews();

        if (isEditing()) {
            mPaymentsContainer.setVisibility(View.VISIBLE);
        } else {
            mPaymentsContainer.setVisibility(View.GONE);
            return;
        }

        // Cash needs no helper data, so it appears as soon as editing starts, even before the
        // helper loads.
        mPaymentsList.addView(new ActionButtonView(getActivity(),
                ActionButtonView.TextMode.Light,
                "Cash",
                "",
                R.drawable.ic_attach_money_white_36dp,
                ActionButtonView.bootstrapPrimaryColor(),
                null,
                new ActionButtonView.ActionButtonHandler() {
                    @Override
                    public void onSelect(ActionButtonView view, Object item) {
                        ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).addPaymentDialog(OrderItem.PAYMENT_TYPE_CASH, null, null);
                    }
                }));
        // An integration is offered when it is enabled either locally or remotely and has a
        // payment page, either remote or native. For example, one enabled only remotely whose
        // remote has hasPaymentPage set is shown; one enabled locally with neither kind of page is
        // not.
        for (final Integration integration : Integration.getIntegrations()) {
            // The remote null check comes first so that hasPaymentPage is read only when a remote
            // exists.
            if ((integration.isLocalEnabled() || integration.isRemoteEnabled())
                    && ((integration.remote != null && integration.remote.hasPaymentPage) || integration.hasNativePaymentPage())) {
                // The loop variable is declared final so that the anonymous handler can capture
                // the integration it was built for.
                mPaymentsList.addView(new ActionButtonView(getActivity(),
                        ActionButtonView.TextMode.Light,
                        integration.paymentTitle(),
                        "",
                        ActionButtonView.bootstrapPrimaryColor(),
                        null,
                        new ActionButtonView.ActionButtonHandler() {
                            @Override
                            public void onSelect(ActionButtonView view, Object item) {
                                ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).addPaymentDialogIntegration(integration);
                            }
                        }));
            }
        }
        // These three methods need the helper, so before it loads the list holds only Cash and
        // integrations until onOrderHelperLoaded rebuilds it.
        if (orderHelper() != null) {
            mPaymentsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Customer Credit",
                    orderHelper().creditBalanceLabel,
                    ActionButtonView.bootstrapPrimaryColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).addPaymentDialog(OrderItem.PAYMENT_TYPE_CUSTOMER_CREDIT, null, null);
                        }
                    }));
            mPaymentsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Loyalty Points",
                    orderHelper().loyaltyPointBalanceInCurrencyLabel,
                    ActionButtonView.bootstrapPrimaryColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).addPaymentDialog(OrderItem.PAYMENT_TYPE_LOYALTY_POINTS, null, null);
                        }
                    }));
            mPaymentsList.addView(new ActionButtonView(getActivity(),
                    ActionButtonView.TextMode.Light,
                    "Gift Card",
                    "",
                    R.drawable.ic_credit_card_white_36dp,
                    ActionButtonView.bootstrapPrimaryColor(),
                    null,
                    new ActionButtonView.ActionButtonHandler() {
                        @Override
                        public void onSelect(ActionButtonView view, Object item) {
                            ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).addPaymentDialog(OrderItem.PAYMENT_TYPE_GIFT_CARD, null, null);
                        }
                    }));
        }
        // Earlier payment entries from the helper become shortcuts that open the custom payment
        // dialog under the same label.
        if (orderHelper() != null && orderHelper().payments != null && orderHelper().payments.size() > 0) {
            // Only the first payment shortcut passes true to addView, marking where this group
            // starts after the fixed buttons.
            boolean added = false;
            for (final OrderItem item : orderHelper().payments) {
                mPaymentsList.addView(new ActionButtonView(getActivity(),
                                ActionButtonView.TextMode.Light,
                                item.displayLabel,
                                "",
                                ActionButtonView.bootstrapInfoColor(),
                                item,
                                new ActionButtonView.ActionButtonHandler() {
                            @Override
                            public void onSelect(ActionButtonView view, Object obj) {
                                // The obj parameter is the same OrderItem that was attached to
                                // this button. Its displayLabel is passed on as the custom
                                // payment name, as SaleAddPaymentDialog's own buttons do.
                                OrderItem item = (OrderItem) obj;
                                ((SaleEditActivity) SaleEditHelperFragment.this.getActivity()).addPaymentDialog(OrderItem.PAYMENT_TYPE_CUSTOM, item.displayLabel, null);
                            }
                        }),
                        !added);
                added = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.fragment_sale_edit_helper, container, false);

        mActionsList = (LinearLayout) rootView.findViewById(R.id.actions_container);
        mReservationsContainer = (LinearLayout) rootView.findViewById(R.id.reservations_container);
        mReservationsList = (LinearLayout) rootView.findViewById(R.id.reservations_list);
        mServicesContainer = (LinearLayout) rootView.findViewById(R.id.services_container);
        mServicesList = (LinearLayout) rootView.findViewById(R.id.services_list);
        mProductsContainer = (LinearLayout) rootView.findViewById(R.id.products_container);
        // The casts must match the layout's view types: products_list and payments_list must be
        // ActionButtonContainer, or these lines throw ClassCastException.
        mProductsList = (ActionButtonContainer) rootView.findViewById(R.id.products_list);
        mPaymentsContainer = (LinearLayout) rootView.findViewById(R.id.payments_container);
        mPaymentsList = (ActionButtonContainer) rootView.findViewById(R.id.payments_list);

        // Every reload writes through the fields bound here, so none of them may run before this
        // method has returned.
        return rootView;
    }
}
