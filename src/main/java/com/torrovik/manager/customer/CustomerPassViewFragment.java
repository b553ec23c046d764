/*
 * Shows one customer pass as a grouped table with Info, Sale and Reservations sections, fetching
 * the pass's full data first when needed. onCreate reads the pass from the arguments, registers
 * for pass-update notifications and calls loadCustomerPass. loadCustomerPass saturates the pass if
 * it isn't saturated yet and then calls loadTable. loadTable rebuilds every row from
 * mCustomerPass, so each change ends with a call to it: an update notification or a newly created
 * sale. The edit menu item depends on the pass permissions and opens CustomerPassEditDialog.
 */
package com.torrovik.manager.customer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.ReservationItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SaleItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SectionItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItemHandler;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.booking.ReservationViewActivity;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class CustomerPassViewFragment extends GroupedTableFragment {

    private final static String TAG = "Torrovik::" + "CustomerPassViewFragment";

    /**
     * Argument key under which newInstance stores the pass as a Serializable and from which
     * onCreate reads it back.
     */
    public static final String ARG_CUSTOMER_PASS = "customerPass";

    /**
     * Set in onCreate and replaced by onCustomerPassChanged. The other methods read it without a
     * null check, so the fragment has to be created through newInstance.
     */
    private CustomerPass mCustomerPass;

    public static CustomerPassViewFragment newInstance(CustomerPass customerPass) {
        CustomerPassViewFragment fragment = new CustomerPassViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CUSTOMER_PASS, customerPass);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A pass with no permissions object counts as editable; otherwise its allowEdit flag decides.
     * onCreateOptionsMenu reads it to show or hide the edit action.
     */
    public boolean allowModify() {
        return mCustomerPass.permissions == null || mCustomerPass.permissions.allowEdit;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mCustomerPass and the observer registration across
        // configuration changes instead of running onCreate again.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments().containsKey(ARG_CUSTOMER_PASS)) {
            mCustomerPass = (CustomerPass)getArguments().getSerializable(ARG_CUSTOMER_PASS);
        }

        try {
            // The observer method is found by reflection on the public method
            // onCustomerPassChanged(CustomerPass). Renaming it or changing its parameter makes
            // getMethod throw, which is caught here and leaves the fragment without update
            // notifications.
            NotificationCenter.getInstance().addObserver("CustomerPassUpdatedNotification", this,
                    getClass().getMethod("onCustomerPassChanged", CustomerPass.class));
        } catch (Exception ex) {

        }


        setSeparatorsEnabled(false);
        loadCustomerPass();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    public void loadCustomerPass() {
        // An unsaturated pass is fetched in full first, behind a non-cancelable progress dialog;
        // an already saturated one is drawn at once.
        if (!mCustomerPass.saturated) {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);
            mCustomerPass.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerPass>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<CustomerPass> response) {
                    progressDialog.dismiss();
                    // The fetch can finish after the fragment has left its activity. isAdded keeps
                    // loadTable and getActivity from running in that case.
                    if (isAdded()) {
                        loadTable();
                        // Rebuilds the options menu so onCreateOptionsMenu rechecks allowModify
                        // against the permissions that were just loaded.
                        getActivity().invalidateOptionsMenu();
                    }
                }

                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        } else {
            loadTable();
            getActivity().invalidateOptionsMenu();
        }
    }

    public void onCustomerPassChanged(CustomerPass customerPass) {
        // Only a notification for the pass shown here, as judged by CustomerPass.equals, is taken.
        // The new instance replaces the old one so later reads see its data.
        if (mCustomerPass.equals(customerPass)) {
            mCustomerPass = customerPass;
            loadTable();
        }
    }

    public void loadTable() {
        // Clears all rows first, so repeated calls never duplicate sections.
        removeAllItems();

        addSectionHeaderItem("Info");

        addItem(new TableItem<Void>(TableItem.Style.Value2, "Pass", mCustomerPass.pass.name));
        addItem(new TableItem<Void>(TableItem.Style.Value2, "Details", mCustomerPass.infoLabel));


        addItem(new SectionItem("Sale"));
        // With no order linked, the section offers a Create Sale row; otherwise it shows the
        // linked order.
        if (mCustomerPass.order == null) {
            addItem(new TableItem<Void>(TableItem.Style.Default, "Create Sale", "", null, new TableItemHandler() {
                @Override
                public void onSelected(TableItem tableItem) {
                    final Order order = new Order();
                    order.idCustomer = mCustomerPass.customer.idCustomer;
                    final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Creating sale", true);
                    // Two calls run in sequence: save creates the order, and only after it
                    // succeeds is the pass added to it with addCustomerPass. A failure in either
                    // step dismisses the dialog and reports the error, leaving mCustomerPass.order
                    // unset.
                    order.save(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                        @Override
                        public void onTaskCompleted(ServiceGetResponse<Order> response) {
                            order.addCustomerPass(mCustomerPass, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                @Override
                                public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                    // The order is linked and the table rebuilt before
                                    // SaleEditActivity opens, so on return the Sale section shows
                                    // the new order instead of Create Sale.
                                    mCustomerPass.order = order;
                                    loadTable();
                                    dialog.dismiss();
                                    Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                    intent.putExtra("order", order);
                                    intent.putExtra("editOnOpen", true);
                                    startActivity(intent);
                                }

                                @Override
                                public void onError(Exception e) {
                                    dialog.dismiss();
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            dialog.dismiss();
                            ServiceException.handle(TAG, getActivity(), e);
                        }
                    });
                }
            }));
        } else {
            addItem(new SaleItem(mCustomerPass.order, new TableItemHandler() {
                @Override
                public void onSelected(TableItem tableItem) {
                    Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                    intent.putExtra("order", mCustomerPass.order);
                    startActivity(intent);
                }
            }));
        }


        addSectionHeaderItem("Reservations");

        // A null list and an empty list both yield a single "No reservations" row.
        if (mCustomerPass.allReservations != null && mCustomerPass.allReservations.size() > 0) {
            for (Reservation reservation : mCustomerPass.allReservations) {
                addItem(new ReservationItem(reservation, new TableItemHandler() {
                @Override
                public void onSelected(TableItem tableItem) {
                    Intent intent = new Intent(getActivity(), ReservationViewActivity.class);
                    // The reservation comes from the tapped item's userInfo rather than the loop
                    // variable, so this handler relies on that field holding a Reservation.
                    intent.putExtra("reservation", (Reservation)tableItem.userInfo);
                    startActivity(intent);
                }
                }));
            }
        } else {
            addItem(new TableItem<Void>(TableItem.Style.Default, "No reservations"));
        }
        addItem(new BottomSpacerItem());
    }

    private void showEditDetailsDialog() {
        CustomerPassEditDialog dialog = new CustomerPassEditDialog();
        dialog.setCustomer(mCustomerPass.customer);
        dialog.setCustomerPass(mCustomerPass);
        dialog.show(getChildFragmentManager(), "CustomerPassEditDialog");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (allowModify()) {
            inflater.inflate(R.menu.menu_edit, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                showEditDetailsDialog();
                break;
            default:
                break;
        }
        // Edit is handled, yet the method still returns the superclass result rather than true.
        return super.onOptionsItemSelected(item);
    }
}
