/*
 * Front desk list for one reservation. It fetches the reservation's front-desk data, lists
 * customers not yet checked in under Customers and the rest under Checked In, and opens the
 * check-in dialog when an open customer is tapped. A held-pass check-in calls the customer's
 * checkIn, while buying a single visit or a pass goes through FrontDesk and then opens
 * SaleEditActivity on the new order. The add button picks a customer, adds them to the reservation
 * and goes straight to check-in. NotificationCenter observers, registered in onCreate and removed
 * in onDestroy, keep the held data in step with changes made elsewhere.
 */
package com.torrovik.manager.booking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.customer.CustomerSelectorDialog;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerPass;
import com.torrovik.manager.service.FrontDesk;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.Pass;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationCustomer;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

public class ReservationFrontDeskFragment extends GroupedTableFragment {

    private static final String TAG = "Torrovik::" + ReservationFrontDeskFragment.class.getSimpleName();

    /**
     * Holds the customers and purchasable passes from the server. It is null until the first fetch
     * completes, and while it is null loadTable shows nothing.
     */
    protected Reservation.FrontDesk mFrontDesk;
    protected Reservation mReservation;
    public static final String ARG_RESERVATION = "reservation";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ReservationFrontDeskFragment() {
    }

    /**
     * The reservation travels in the arguments bundle, which the fragment manager keeps when it
     * recreates the fragment; onCreate reads it back.
     */
    public static ReservationFrontDeskFragment newInstance(Reservation reservation) {
        ReservationFrontDeskFragment fragment = new ReservationFrontDeskFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESERVATION, reservation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mReservation and mFrontDesk across configuration changes.
        // As a result, onStart's loadFrontDesk(false) does not fetch again after a rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments().containsKey(ARG_RESERVATION)) {
            mReservation = (Reservation) getArguments().getSerializable(ARG_RESERVATION);
        }

        // Observers are looked up by method name and parameter type, so the handler methods below
        // must stay public with these exact signatures. If one lookup fails, the exception is only
        // logged and every registration after it in this block is skipped.
        try {
            NotificationCenter.getInstance().addObserver
                    ("ReservationUpdatedNotification", this,
                            getClass().getMethod("onReservationChanged", Reservation.class));

            NotificationCenter.getInstance().addObserver
                    ("ReservationCustomerAddedNotification", this,
                            getClass().getMethod("onReservationCustomerAdded", ReservationCustomer.class));

            NotificationCenter.getInstance().addObserver
                    ("ReservationCustomerDeletedNotification", this,
                            getClass().getMethod("onReservationCustomerDeleted", ReservationCustomer.class));

            NotificationCenter.getInstance().addObserver
                    ("ReservationCustomerUpdatedNotification", this,
                            getClass().getMethod("onReservationCustomerChanged", ReservationCustomer.class));

            NotificationCenter.getInstance().addObserver
                    ("OrderUpdatedNotification", this,
                            getClass().getMethod("onOrderUpdatedNotification", Order.class));

        } catch (Exception e) {
            Log.d(TAG, "exc: "+e.toString());
        }

        // Before the first fetch mFrontDesk is null, so this only clears the list.
        loadTable();
    }

    @Override
    public void onDestroy() {
        // Unregisters this fragment so the notification center stops calling it once it is
        // destroyed.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetches only when no data is held yet. The table is redrawn from whatever is held now,
        // and again when a fetch completes.
        loadFrontDesk(false);
        loadTable();

    }

    @Override
    public void onRefresh() {
        // A refresh always refetches and replaces the held data.
        loadFrontDesk(true);
    }

    public void loadFrontDesk(Boolean forceRefresh) {
        // The progress dialog and the refresh indicator are cleared on both success and error. The
        // result is stored even if the fragment was detached meanwhile, but the menu and table are
        // touched only while it is added, since getActivity is null otherwise.
        if (mFrontDesk == null || forceRefresh) {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);
            mReservation.frontDesk(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation.FrontDesk>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation.FrontDesk> response) {
                    progressDialog.dismiss();
                    endRefresh();
                    mFrontDesk = response.item;
                    if (isAdded()) {
                        getActivity().invalidateOptionsMenu();
                        loadTable();
                    }
                }
                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    endRefresh();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_add_action, container, false);

        // The floating add button starts adding a customer to this reservation.
        FloatingActionButton fab = view.findViewById(R.id.action_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewCustomerDialog();
            }
        });

        return view;
    }

    /**
     * Matches by idReservation because the notified object can be a different instance of the same
     * reservation.
     */
    public void onReservationChanged(Reservation reservation) {
        if (reservation.idReservation.equals(mReservation.idReservation)) {
            mReservation = reservation;
            loadTable();
        }
    }

    public void onReservationCustomerAdded(ReservationCustomer reservationCustomer) {
        if (reservationCustomer == null) {
            return;
        }

        // Only customers of this reservation are appended, as decided by Reservation.equals.
        if (reservationCustomer.reservation.equals(mReservation)) {
            mFrontDesk.customers.add(reservationCustomer);
            loadTable();
        }
    }

    public void onReservationCustomerDeleted(ReservationCustomer reservationCustomer) {
        if (reservationCustomer == null) {
            return;
        }

        // Matches by idReservationCustomer because the notified object may be a separate copy of
        // the listed one.
        for(ReservationCustomer existingReservationCustomer : mFrontDesk.customers) {
            if (existingReservationCustomer.idReservationCustomer.equals(reservationCustomer.idReservationCustomer)) {
                mFrontDesk.customers.remove(existingReservationCustomer);
                loadTable();
                // the list was modified, so iteration cannot continue
                break;
            }
        }
    }

    public void onReservationCustomerChanged(ReservationCustomer reservationCustomer) {
        if (reservationCustomer == null) {
            return;
        }

        // Replaces the matching entry in place. set is not a structural change, so the loop can
        // keep going, and loadTable runs once per match.
        for(ReservationCustomer existingReservationCustomer : mFrontDesk.customers) {
            if (existingReservationCustomer.idReservationCustomer.equals(reservationCustomer.idReservationCustomer)) {
                mFrontDesk.customers.set(mFrontDesk.customers.indexOf(existingReservationCustomer), reservationCustomer);
                loadTable();
            }
        }
    }

    public void onOrderUpdatedNotification(Order order) {
        if (order == null) {
            return;
        }

        // Only orders carrying reservation items matter; anything else is ignored.
        if (order.data == null || order.data.items == null || order.data.items.reservations == null) {
            return;
        }
        // check if we need to reload the table
        for (OrderItem orderItem : order.data.items.reservations) {
            // For each reservation-customer item that belongs to this reservation's group
            // customers, the reservation is re-saturated from the server and the table is redrawn
            // once that completes. Errors are dropped, and several matches start several saturate
            // calls.
            if (orderItem.type.equals(OrderItem.TYPE_RESERVATION_CUSTOMER)) {
                for (ReservationCustomer reservationCustomer : mReservation.groupCustomers) {
                    if (reservationCustomer.idReservationCustomer.equals(orderItem.idReservationCustomer)) {
                        // need to see if there is a new reservation item included..
                        mReservation.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                            @Override
                            public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                loadTable();
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the whole list from mFrontDesk.customers, keeping their order within each section.
     * For example, customers A (checked in), B and C give a Customers header with B and C, then a
     * Checked In header with A. A header is left out when its section is empty, and a null or
     * empty list gives a single No attendees row.
     */
    private void loadTable() {
        removeAllItems();
        if (mFrontDesk == null) {
            return;
        }

        if (mFrontDesk.customers != null && mFrontDesk.customers.size() > 0) {
            ArrayList<GroupedTableAdapter.TableItem> tableItems = new ArrayList<>();
            ArrayList<GroupedTableAdapter.TableItem> completedTableItems = new ArrayList<>();
            for (ReservationCustomer reservationCustomer : mFrontDesk.customers) {
                // Tapping a checked-in row only shows a toast, so a customer cannot be checked in
                // twice from this list.
                if (reservationCustomer.checkedIn) {
                    completedTableItems.add(
                            new GroupedTableAdapter.ReservationCustomerItem(reservationCustomer, new GroupedTableAdapter.TableItemHandler() {
                                @Override
                                public void onSelected(GroupedTableAdapter.TableItem item) {
                                    Toast.makeText(getActivity(), "Already checked in.", Toast.LENGTH_SHORT).show();
                                }
                            }));
                    continue;
                }
                tableItems.add(
                        new GroupedTableAdapter.ReservationCustomerItem(reservationCustomer, new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item) {
                                // The row's userInfo is cast back to the customer, and the
                                // check-in dialog opens for it.
                                ReservationCustomer rc = (ReservationCustomer) item.userInfo;
                                showCheckInDialog(rc);
                            }
                        }));
            }
            if (tableItems.size() > 0) {
                addSectionHeaderItem("Customers");
                for (GroupedTableAdapter.TableItem item : tableItems) {
                    addItem(item);
                }
            }
            if (completedTableItems.size() > 0) {
                addSectionHeaderItem("Checked In");
                for (GroupedTableAdapter.TableItem item : completedTableItems) {
                    addItem(item);
                }
            }
        } else {
            addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Default, "No attendees", ""));
        }
    }

    /**
     * The offered passes come from the front-desk data, so this needs mFrontDesk to be loaded.
     * Using the child fragment manager ties the dialog to this fragment.
     */
    private void showCheckInDialog(ReservationCustomer reservationCustomer) {
        final ReservationFrontDeskCheckInDialog checkInDialog = new ReservationFrontDeskCheckInDialog();
        checkInDialog.setReservationCustomer(reservationCustomer);
        checkInDialog.setPasses(mFrontDesk.validPasses);
        checkInDialog.show(getChildFragmentManager(), "ReservationFrontDeskCheckInDialog",
                new ReservationFrontDeskCheckInDialog.Callbacks() {
                    @Override
                    public void selectedCheckInWithCustomerPass(ReservationCustomer reservationCustomer, CustomerPass customerPass) {
                        // Success only closes both dialogs and does not redraw the list here. On
                        // error the check-in dialog stays open so another option can be tried.
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Checking in", true);
                        reservationCustomer.checkIn(false, customerPass, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
                            @Override
                            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                                progressDialog.dismiss();
                                checkInDialog.dismiss();
                            }

                            @Override
                            public void onError(Exception e) {
                                progressDialog.dismiss();
                                ServiceException.handle(TAG, getActivity(), e);
                            }
                        });
                    }

                    @Override
                    public void selectedCheckInWithPurchaseSingle(ReservationCustomer reservationCustomer, Double price) {
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Checking in", true);
                        FrontDesk frontDesk = new FrontDesk();
                        // On success, the returned order opens in SaleEditActivity with editOnOpen
                        // and addPaymentOnOpen set to true. Errors leave the check-in dialog open.
                        frontDesk.reservationCustomerCheckinBuySingle(reservationCustomer, price, new ServiceTaskResponseHandler<ServiceGetResponse<FrontDesk.ReservationCustomerCheckin>>() {
                            @Override
                            public void onTaskCompleted(ServiceGetResponse<FrontDesk.ReservationCustomerCheckin> response) {
                                progressDialog.dismiss();
                                checkInDialog.dismiss();
                                Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                intent.putExtra("order", response.item.order);
                                intent.putExtra("editOnOpen", true);
                                intent.putExtra("addPaymentOnOpen", true);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(Exception e) {
                                progressDialog.dismiss();
                                ServiceException.handle(TAG, getActivity(), e);
                            }
                        });
                    }

                    @Override
                    public void selectedCheckInWithPurchasePass(ReservationCustomer reservationCustomer, Pass pass, Double price) {
                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Checking in", true);
                        FrontDesk frontDesk = new FrontDesk();
                        // Same flow as the single-visit purchase, except the chosen pass and its
                        // edited price are sent instead.
                        frontDesk.reservationCustomerCheckinBuyPass(reservationCustomer, pass, price, new ServiceTaskResponseHandler<ServiceGetResponse<FrontDesk.ReservationCustomerCheckin>>() {
                            @Override
                            public void onTaskCompleted(ServiceGetResponse<FrontDesk.ReservationCustomerCheckin> response) {
                                progressDialog.dismiss();
                                checkInDialog.dismiss();
                                Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                intent.putExtra("order", response.item.order);
                                intent.putExtra("editOnOpen", true);
                                intent.putExtra("addPaymentOnOpen", true);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(Exception e) {
                                progressDialog.dismiss();
                                ServiceException.handle(TAG, getActivity(), e);
                            }
                        });
                    }
                });
    }

    /**
     * The selector is dismissed before the customer is added, so only the progress dialog remains
     * during the request.
     */
    private void showNewCustomerDialog() {
        final CustomerSelectorDialog customerSelectorDialog = new CustomerSelectorDialog();
        customerSelectorDialog.show(getChildFragmentManager(), "CustomerSelectorDialog", new CustomerSelectorDialog.Callbacks() {
            @Override
            public void onSelectedCustomer(Customer customer) {
                customerSelectorDialog.dismiss();
                confirmCustomer(customer);
            }
        });
    }

    /**
     * Adds the customer to the reservation on the server. A response with errors shows them in an
     * alert and stops there. Otherwise the reservation is re-saturated in the background,
     * redrawing the table on success and dropping errors, and the check-in dialog opens right away
     * for the new reservation customer without waiting for that.
     */
    private void confirmCustomer(Customer customer) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Adding customer", true);
        FrontDesk frontDesk = new FrontDesk();
        frontDesk.reservationAddCustomer(mReservation, customer, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                progressDialog.dismiss();
                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                } else {
                    mReservation.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                        @Override
                        public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                            loadTable();
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                    showCheckInDialog(response.item);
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
