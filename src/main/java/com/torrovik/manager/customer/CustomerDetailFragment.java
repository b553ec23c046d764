/*
 * Shows one customer as a swipeable set of tabs and carries out the actions a user starts from
 * that customer's screen. The customer arrives through the fragment arguments and is fully loaded
 * through saturate if needed. It is then handed to seven tab fragments held by the nested pager
 * adapter. A notification observer replaces the customer when an update with the same id is
 * posted. Both that path and the reload path rebuild only the Info tab and then force the pager to
 * recreate its pages, while menu items and the public new methods open dialogs or activities or
 * run service calls behind a progress dialog.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.SlidingTabLayout;
import com.torrovik.manager.SlidingTabTorrovikColorizer;
import com.torrovik.manager.booking.ReservationNewActivity;
import com.torrovik.manager.manage.SettingListFragment;
import com.torrovik.manager.manage.giftCard.GiftCardDetailFragment;
import com.torrovik.manager.manage.giftCard.GiftCardEditDialog;
import com.torrovik.manager.manage.giftCard.GiftCardListFragment;
import com.torrovik.manager.manage.giftCard.GiftCardNewDialog;
import com.torrovik.manager.printing.DocumentWriter;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerForm;
import com.torrovik.manager.service.CustomerNote;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Form;
import com.torrovik.manager.service.GiftCard;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Retained across configuration changes, so mCustomer and the notification registration survive a
 * rotation, while onCreateView rebuilds the pager and its tabs each time a view is created.
 */
public class CustomerDetailFragment extends Fragment {
    /**
     * Log tag passed to every ServiceException.handle call in this fragment.
     */
    private static final String TAG = "Torrovik::" + CustomerDetailFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the serializable customer and onCreate reads it
     * back.
     */
    public static final String ARG_CUSTOMER = "customer";

    /**
     * The customer every tab, menu action and dialog works on; onCustomerChanged replaces it
     * whole, so callers should not hold on to an older reference.
     */
    private Customer mCustomer;

    /**
     * Created in onCreateView; the load and change callbacks call into it only when isAdded() is
     * true.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    SlidingTabLayout mSlidingTabLayout;

    /**
     * Puts the customer into the arguments bundle rather than a field, so the framework can
     * recreate the fragment with the same customer.
     */
    public static CustomerDetailFragment newInstance(Customer customer) {
        CustomerDetailFragment f = new CustomerDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CUSTOMER, customer);
        f.setArguments(args);
        return f;
    }

    /**
     * Editing is allowed when the customer exists and either has no permissions object or has
     * allowEdit set; for example null permissions gives true, allowEdit false gives false, and a
     * null customer gives false. The same answer also decides whether the merge item is shown.
     */
    public boolean allowModify() {
        if (mCustomer == null) return false;
        if (mCustomer.permissions == null || mCustomer.permissions.allowEdit) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as allowModify but reading allowDelete; it decides whether the delete menu item
     * stays visible.
     */
    public boolean allowDelete() {
        if (mCustomer == null) return false;
        if (mCustomer.permissions == null || mCustomer.permissions.allowDelete) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity recreation, so the loaded customer is kept and
        // onCreate, with its observer registration and load, runs once per instance.
        setRetainInstance(true);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        // If the key is absent, mCustomer stays null; loadCustomer then does nothing and
        // allowModify and allowDelete return false.
        if (getArguments().containsKey(ARG_CUSTOMER)) {
            // Load the customer specified by the fragment
            // arguments.
            mCustomer = (Customer)getArguments().getSerializable(ARG_CUSTOMER);
        }

        try {
            // Registration is by reflective method lookup, so onCustomerChanged must stay public
            // and keep a single Customer parameter. If the lookup throws, the exception is dropped
            // and the fragment receives no update notifications.
            NotificationCenter.getInstance().addObserver("CustomerUpdatedNotification", this, CustomerDetailFragment.class.getMethod("onCustomerChanged", Customer.class));
        } catch (Exception ignored) {}

        // An already saturated customer is used as is; only an unsaturated one triggers a load
        // here.
        loadCustomer(false);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate so the notification center stops calling into this
        // destroyed fragment.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    /**
     * Saturates the customer behind a progress dialog when it is not yet saturated or forceReload
     * is true; with saturated true and forceReload false nothing happens, and a null customer also
     * skips the load.
     */
    public void loadCustomer(Boolean forceReload) {
        if (mCustomer != null && (!mCustomer.saturated || forceReload)) {
            final ProgressDialog progressDialog = ProgressDialog.show(
                    getActivity(),
                    null,
                    "Loading",
                    false
            );
            mCustomer.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Customer>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Customer> r) {
                    progressDialog.dismiss();
                    // Refreshes the tabs only while the fragment is attached; when detached, the
                    // dialog is still dismissed but the views are left alone.
                    if (isAdded()) {
                        // The response object is not read; the rebuilt Info tab takes mCustomer as
                        // it stands after the call.
                        updateInfoTab();
                        // Because getItemPosition returns POSITION_NONE, this makes the pager drop
                        // and recreate every page, not only Info.
                        mViewPager.getAdapter().notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    ServiceException.handle(TAG, getActivity(), e);
                }});
        }
    }

    /**
     * Called through the notification center; only a customer whose idCustomer equals the current
     * one replaces mCustomer, so updates for other customers are ignored. The tabs are then
     * refreshed the same way as after a load.
     */
    public void onCustomerChanged(Customer customer) {
        if (mCustomer.idCustomer.equals(customer.idCustomer)) {
            mCustomer = customer;
            if (isAdded()) {
                updateInfoTab();
                mViewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customer_detail, container, false);

        // Create the adapter that will return a fragment for each of the
        // customer tabs.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Set up sliding Tab Layout
        mSlidingTabLayout = (SlidingTabLayout)rootView.findViewById(R.id.sliding_tab_strip);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabTorrovikColorizer());


        // Tab order matters: Info must stay first because updateInfoTab replaces index 0. Only the
        // Info tab is ever rebuilt with a newer mCustomer; the other six keep the customer they
        // were created with here.
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Info", CustomerInfoFragment.newInstance(mCustomer)));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Reservations", CustomerReservationsFragment.newInstance(mCustomer)));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Sales", CustomerSalesFragment.newInstance(mCustomer)));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Cards / Passes", CustomerCardPassFragment.newInstance(mCustomer)));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Forms", CustomerFormsFragment.newInstance(mCustomer)));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Photos", CustomerPhotosFragment.newInstance(mCustomer)));
        mSectionsPagerAdapter.addTab(new SectionsPagerAdapter.Tab("Stats", CustomerStatsFragment.newInstance(mCustomer)));

        mSlidingTabLayout.setViewPager(mViewPager);

        return rootView;
    }

    /**
     * Swaps in a fresh Info fragment built from the current mCustomer at index 0. It needs
     * onCreateView to have run, since it uses mSectionsPagerAdapter and the tab list set up there.
     */
    public void updateInfoTab() {
        mSectionsPagerAdapter.updateTabAtIndex(new SectionsPagerAdapter.Tab("Info", CustomerInfoFragment.newInstance(mCustomer)), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Four separate menu resources are inflated into one menu; items are then hidden instead
        // of being left out, so the ids below are looked up in every case.
        inflater.inflate(R.menu.menu_edit, menu);
        inflater.inflate(R.menu.menu_delete, menu);
        inflater.inflate(R.menu.menu_print, menu);
        inflater.inflate(R.menu.menu_merge, menu);

        MenuItem editMenuItem = menu.findItem(R.id.action_edit);
        MenuItem deleteMenuItem = menu.findItem(R.id.action_delete);
        MenuItem printMenuItem = menu.findItem(R.id.action_print);
        MenuItem mergeMenuItem = menu.findItem(R.id.action_merge);

        // Print is shown only when PrinterManager reports a printer.
        printMenuItem.setVisible(PrinterManager.hasPrinter());

        // Edit and merge share the allowEdit check; delete has its own check below.
        if (!allowModify()) {
            editMenuItem.setVisible(false);
            mergeMenuItem.setVisible(false);
        }
        if (!allowDelete()) {
            deleteMenuItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known id starts its action; the result from super is returned in every case,
        // including unknown ids.
        switch (item.getItemId()) {
            case R.id.action_delete:
                openDeleteDialog();
                break;
            case R.id.action_edit:
                editCustomer();
                break;
            case R.id.action_print:
                printCustomer();
                break;
            case R.id.action_merge:
                openMergeDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the customer's reservations and then, inside that callback, the orders. Only when
     * both succeed does it draw a receipt-style image and send it to the selected printer. One
     * progress dialog covers both requests and is dismissed on the first error or after the orders
     * arrive.
     */
    public void printCustomer() {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading Data", true);

        mCustomer.reservations(new ServiceTaskResponseHandler<ServiceListResponse<Reservation>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<Reservation> reservationServiceListResponse) {
                // Held in a final local so the inner orders callback can use it when writing the
                // Reservations section.
                final ArrayList<Reservation> reservations = reservationServiceListResponse.items;
                mCustomer.orders(new ServiceTaskResponseHandler<ServiceListResponse<Order>>() {
                    @Override
                    public void onTaskCompleted(ServiceListResponse<Order> orderServiceListResponse) {
                        progressDialog.dismiss();

                        ArrayList<Order> orders = orderServiceListResponse.items;

                        // Every line below is appended in order, so the call order here is the
                        // order on the printed page.
                        DocumentWriter.ImageWriter writer = new DocumentWriter.ImageWriter(385);

                        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
                        // Header and footer come from the signed-in location; with no auth info or
                        // no location, both are left out.
                        Location location = (authInfo != null) ? authInfo.location : null;
                        // An empty header string counts as missing, so neither the header text nor
                        // its spacing is added.
                        if (location != null && location.receiptHeader != null && location.receiptHeader.length() > 0) {
                            writer.addCenteredText(location.receiptHeader, DocumentWriter.Font.Large);
                            writer.addLargeSpace();
                        }

                        writer.addLeftText(mCustomer.displayName, DocumentWriter.Font.BoldLarge);
                        // Company is optional; null or empty adds no line.
                        if (mCustomer.company != null && mCustomer.company.length() > 0) {
                            writer.addLeftText(mCustomer.company);
                        }

                        writer.addSmallSpace();
                        writer.addThickLine();
                        writer.addLeftText("Balances", DocumentWriter.Font.BoldMedium);
                        // The loyalty row is always printed, using the customer's label as it
                        // stands.
                        writer.addLeftRightText("Loyalty", mCustomer.loyaltyPointBalanceLabel, DocumentWriter.Alignment.OuterCenter);

                        writer.addSmallSpace();
                        writer.addThickLine();
                        writer.addLeftText("Contact", DocumentWriter.Font.BoldMedium);
                        // Each contact row appears only when its value is non-empty; a customer
                        // with only a phone gets the Contact heading and one Phone row.
                        if (mCustomer.email != null && mCustomer.email.length() > 0) {
                            writer.addLeftRightText("Email", mCustomer.email, DocumentWriter.Alignment.OuterCenter);
                        }
                        if (mCustomer.phone != null && mCustomer.phone.length() > 0) {
                            writer.addLeftRightText("Phone", mCustomer.phone, DocumentWriter.Alignment.OuterCenter);
                        }
                        if (mCustomer.homePhone != null && mCustomer.homePhone.length() > 0) {
                            writer.addLeftRightText("Home Phone", mCustomer.homePhone, DocumentWriter.Alignment.OuterCenter);
                        }

                        writer.addSmallSpace();
                        writer.addThickLine();
                        writer.addLeftText("Details", DocumentWriter.Font.BoldMedium);
                        writer.addLeftRightText("Notes", mCustomer.notes, DocumentWriter.Alignment.OuterCenter);

                        // Each note is written with an empty left label, so only its content shows
                        // on the row.
                        for (CustomerNote customerNote : mCustomer.customerNotes) {
                            writer.addLeftRightText("", customerNote.content, DocumentWriter.Alignment.OuterCenter);
                        }

                        for (CustomField customField : mCustomer.customFields) {
                            // Fields not marked customerVisible are skipped.
                            if (!customField.customerVisible) continue;
                            writer.addLeftRightText(customField.name, customField.valueLabel, DocumentWriter.Alignment.OuterCenter);
                        }

                        writer.addSmallSpace();
                        writer.addThickLine();
                        writer.addLeftText("Reservations", DocumentWriter.Font.BoldMedium);

                        for (Reservation r : reservations) {
                            // Paid items get a suffix: a priceLabel of "$40.00" with isPaid true
                            // prints "$40.00 (PAID)", and an unpaid item prints the label alone.
                            writer.addLeftRightText(r.infoLabel, r.priceLabel + (r.isPaid ? " (PAID)" : ""), DocumentWriter.Alignment.OuterCenter);
                        }

                        writer.addSmallSpace();
                        writer.addThickLine();
                        writer.addLeftText("Sales", DocumentWriter.Font.BoldMedium);

                        for (Order o : orders) {
                            // The left side joins the short date label, a colon and a space, and
                            // the order number; the paid suffix works as for reservations.
                            writer.addLeftRightText(o.shortDateLabel() + ": " + o.orderNumber, o.priceLabel + (o.isPaid ? " (PAID)" : ""), DocumentWriter.Alignment.OuterCenter);
                        }

                        writer.addSmallSpace();
                        writer.addLargeSpace();
                        // The footer follows the same non-empty rule as the header.
                        if (location != null && location.receiptFooter != null && location.receiptFooter.length() > 0) {
                            writer.addCenteredText(location.receiptFooter, DocumentWriter.Font.Large);
                            writer.addLargeSpace();
                        }
                        writer.addLargeSpace();

                        // The image is produced only here, by writer.getImage(), after every row
                        // has been added.
                        PrinterManager.getSharedManager().sendImageToSelectedPrinter(getActivity(), writer.getImage(), false);
                    }
                    @Override
                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        ServiceException.handle(TAG, getActivity(), e);
                    }
                });
            }
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    /**
     * Asks for confirmation before deleting; Cancel only dismisses the dialog, while Yes runs the
     * delete behind a progress dialog.
     */
    public void openDeleteDialog() {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
        deleteDialog.setTitle("Delete");
        deleteDialog.setMessage("Are you sure?");
        deleteDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        deleteDialog.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progressDialog = ProgressDialog.show(
                        getActivity(),
                        null,
                        "Deleting item",
                        true
                );
                mCustomer.delete(new ServiceTaskResponseHandler<ServiceResponse>() {
                    @Override
                    public void onTaskCompleted(ServiceResponse r) {
                        progressDialog.dismiss();
                        // Compares exact classes, so only a CustomerListActivity itself, not a
                        // subclass, clears its detail pane and stays open; any other host activity
                        // is finished after the delete.
                        if (getActivity().getClass() == CustomerListActivity.class) {
                            ((CustomerListActivity) getActivity()).clearDetailFragment();
                        } else {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        ServiceException.handle(TAG, getActivity(), e);
                    }
                });
            }
        });
        AlertDialog dialog = deleteDialog.create();
        dialog.show();
    }

    /**
     * Hands the current customer to the edit dialog, shown in the child fragment manager so it
     * belongs to this fragment.
     */
    public void editCustomer() {
        CustomerEditDialog customerEditDialog = new CustomerEditDialog();
        customerEditDialog.setCustomer(mCustomer);
        customerEditDialog.show(getChildFragmentManager(), "CustomerEditDialog");
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the tabs.
     */
    public static class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * One page of the pager: a title and the fragment instance shown for it.
         */
        public static class Tab {
            String name;
            Fragment fragment;

            public Tab(String name, Fragment fragment) {
                this.name = name;
                this.fragment = fragment;
            }
        }

        /**
         * The order of this list is the page order; index i here is position i in the pager.
         */
        private ArrayList<Tab> mTabs = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each mutator calls notifyDataSetChanged so the pager sees the new list at once.
         */
        public void addTab(Tab tab) {
            mTabs.add(tab);
            notifyDataSetChanged();
        }

        /**
         * Removal matches by Tab reference, since Tab does not override equals; a new Tab with the
         * same name and fragment would not be removed.
         */
        public void removeTab(Tab tab) {
            mTabs.remove(tab);
            notifyDataSetChanged();
        }

        /**
         * Replaces the entry at index i; i must be between 0 and size minus one, or ArrayList
         * throws IndexOutOfBoundsException.
         */
        public void updateTabAtIndex(Tab tab, int i) {
            mTabs.set(i, tab);
            notifyDataSetChanged();
        }

        public void removeAllTabs() {
            mTabs.clear();
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than building a new one, so the same fragment is
            // handed back each time its page is recreated.
            return mTabs.get(position).fragment;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale; for example "Cards /
            // Passes" becomes "CARDS / PASSES".
            Locale l = Locale.getDefault();
            return mTabs.get(position).name.toUpperCase(l);
        }

        // Force re-instantiation of contained fragments
        @Override
        public int getItemPosition(Object object)
        {
            // Reporting every page as gone makes each notifyDataSetChanged destroy and re-request
            // all pages, which is how a replaced Info fragment comes to be shown.
            return POSITION_NONE;
        }
    }

    /**
     * Saves a new order that carries only this customer's id, then opens the sale editor with an
     * editOnOpen extra of true.
     */
    public void newSale() {
        final ProgressDialog progressDialog = ProgressDialog.show(
                getActivity(),
                null,
                "Creating Sale",
                true
        );
        Order order = new Order();
        order.idCustomer = mCustomer.idCustomer;
        order.save(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> r) {
                progressDialog.dismiss();
                Intent intent = new Intent(getActivity(),
                        SaleEditActivity.class);
                // Passes r.item, the order as returned by save, not the local object built above.
                intent.putExtra("order", r.item);
                intent.putExtra("editOnOpen", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    public void newReservation() {
        // Starts the reservation flow with this customer preset; the other arguments are passed as
        // 0 and null.
        ReservationNewActivity.startNewInstance(getActivity(), 0, null, null, mCustomer, null, null);
    }

    /**
     * Follows the same pattern as editCustomer, handing the customer to the merge dialog.
     */
    public void openMergeDialog() {
        CustomerMergeDialog customerMergeDialog = new CustomerMergeDialog();
        customerMergeDialog.setCustomer(mCustomer);
        customerMergeDialog.show(getChildFragmentManager(), "CustomerMergeDialog");
    }

    /**
     * Loads gift card defaults from the service, then opens the new gift card dialog with this
     * customer preselected.
     */
    public void newGiftCard() {
        final ProgressDialog progressDialog = ProgressDialog.show(
                getActivity(),
                null,
                "Loading defaults",
                true
        );
        new GiftCard().defaults(new ServiceTaskResponseHandler<ServiceGetResponse<GiftCard>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<GiftCard> response) {
                progressDialog.dismiss();
                // Any exception while building or showing the dialog is caught and dropped, so in
                // that case nothing appears after the progress dialog closes.
                try {
                    GiftCardNewDialog dialog = new GiftCardNewDialog();
                    // The SettingItem supplies the labels and the list, edit and detail classes
                    // used to set up the dialog for gift cards.
                    dialog.setItem(
                            response.item,
                            new SettingListFragment.SettingItem("Gift Cards",
                                    "",
                                    "Gift Cards",
                                    "Gift Card",
                                    GiftCard.class,
                                    GiftCardListFragment.class,
                                    GiftCardEditDialog.class,
                                    GiftCardDetailFragment.class)
                    );
                    dialog.setSelectedCustomer(mCustomer);
                    dialog.show(getChildFragmentManager(), "GiftCardNewDialog");
                } catch (Exception e) {

                }
            }
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    /**
     * Loads pass defaults and opens the pass editor only when those defaults list at least one
     * configured pass; with zero passes, a long toast explains why nothing opened.
     */
    public void newPass() {
        final ProgressDialog progressDialog = ProgressDialog.show(
                getActivity(),
                null,
                "Loading defaults",
                true
        );
        new CustomerPass().defaults(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerPass>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<CustomerPass> response) {
                progressDialog.dismiss();
                if (response.item.options.passes.size() > 0) {
                    CustomerPassEditDialog dialog = new CustomerPassEditDialog();
                    dialog.setCustomer(mCustomer);
                    dialog.setCustomerPass(response.item);
                    dialog.show(getChildFragmentManager(), "CustomerPassEditDialog");
                } else {
                    Toast.makeText(getActivity(), "You don't have any Passes configured", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    /**
     * Opens the card dialog only when auth info and its location exist and the location's
     * stripeConnected flag is true; in every other case the call does nothing and shows no
     * message.
     */
    public void newCreditCard() {
        DataManager dataManager = DataManager.getInstance();
        Auth.Info authInfo = dataManager.getAuthInfo();
        if (authInfo != null && authInfo.location != null) {
            if (authInfo.location.stripeConnected) {
                CustomerAddCreditCardStripeDialog dialog = new CustomerAddCreditCardStripeDialog();
                dialog.setCustomer(mCustomer);
                dialog.show(getChildFragmentManager(), "CustomerAddCreditCardStripeDialog");
            }
        }
    }

    /**
     * Loads the available forms and, if there is at least one, lets the user pick one in
     * CustomerFormNewDialog; isRequest decides what the pick does. With no forms, a long toast is
     * shown instead.
     */
    public void newForm(final boolean isRequest) {
        final ProgressDialog progressDialog = ProgressDialog.show(
                getActivity(),
                null,
                "Loading forms",
                true
        );
        new Form().list(new ServiceTaskResponseHandler<ServiceListResponse<Form>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<Form> response) {
                progressDialog.dismiss();
                if (response.items.size() > 0) {
                    CustomerFormNewDialog dialog = new CustomerFormNewDialog();
                    dialog.setCustomer(mCustomer);
                    dialog.setIsRequest(isRequest);
                    dialog.setForms(response.items);
                    dialog.show(getChildFragmentManager(), "CustomerFormNewDialog", new CustomerFormNewDialog.Callbacks() {
                        @Override
                        public void onPositiveClick(Form form, boolean prefill) {
                            // A second progress dialog is needed because the first was dismissed
                            // before the picker opened; its text depends on isRequest.
                            final ProgressDialog formProgressDialog = ProgressDialog.show(
                                    getActivity(),
                                    null,
                                    isRequest ? "Requesting form" : "Creating form",
                                    true
                            );
                            // The new customer form carries both the form and customer objects and
                            // their ids, plus the prefill choice from the picker.
                            CustomerForm customerForm = new CustomerForm();
                            customerForm.form = form;
                            customerForm.idForm = form.idForm;
                            customerForm.customer = mCustomer;
                            customerForm.idCustomer = mCustomer.idCustomer;
                            customerForm.prefill = prefill;
                            // Request mode asks the service to request the form and confirms with
                            // a toast; otherwise defaults are fetched and the edit dialog opens on
                            // the returned form.
                            if (isRequest) {
                                customerForm.request(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                                    @Override
                                    public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                                        formProgressDialog.dismiss();
                                        Toast.makeText(getActivity(), "Form requested.", Toast.LENGTH_SHORT).show();
                                    }
                                    @Override
                                    public void onError(Exception e) {
                                        formProgressDialog.dismiss();
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            } else {
                                customerForm.defaults(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                                    @Override
                                    public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                                        formProgressDialog.dismiss();
                                        CustomerFormEditDialog dialog = new CustomerFormEditDialog();
                                        dialog.setCustomerForm(response.item);
                                        dialog.show(getChildFragmentManager(), "CustomerFormEditDialog");
                                    }
                                    @Override
                                    public void onError(Exception e) {
                                        formProgressDialog.dismiss();
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            }
                        }
                        // Cancelling the picker needs no cleanup, because the loading dialog is
                        // already closed.
                        @Override
                        public void onNegativeClick() {

                        }
                    });

                } else {
                    Toast.makeText(getActivity(), "You don't have any Forms configured", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(Exception e) {
                progressDialog.dismiss();
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

}
