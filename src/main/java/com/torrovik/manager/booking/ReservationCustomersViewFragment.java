/*
 * Lists the attendees of one reservation and keeps the list current through NotificationCenter
 * events. The reservation comes from the arguments. The four observers registered in onCreate
 * either replace it or edit its groupCustomers list in place, and then call loadTable, which
 * rebuilds every row. Tapping an attendee opens ReservationCustomerViewActivity. The add button
 * and the add menu item are shown only when allowModify is true, and both open
 * ReservationCustomersNewCustomerDialog with the same mReservation.
 */
package com.torrovik.manager.booking;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationCustomer;
import com.shamanland.fab.FloatingActionButton;

public class ReservationCustomersViewFragment extends GroupedTableFragment {
    private static final String TAG = "Torrovik::" + "ReservationCustomersViewFragment";

    public static final String ARG_RESERVATION = "reservation";

    protected Reservation mReservation;

    /**
     * The reservation is stored under ARG_RESERVATION, and onCreate reads it back from there.
     */
    public static ReservationCustomersViewFragment newInstance(Reservation reservation) {
        ReservationCustomersViewFragment fragment = new ReservationCustomersViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESERVATION, reservation);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Missing permissions count as editable, so only an explicit allowEdit of false hides the add
     * controls.
     */
    public boolean allowModify() {
        return mReservation.permissions == null || mReservation.permissions.allowEdit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mReservation, including in-place list edits, across
        // configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (getArguments().containsKey(ARG_RESERVATION)) {
            mReservation = (Reservation) getArguments().getSerializable(ARG_RESERVATION);
        }

        // Observers are found by reflection on handler names and parameter types. If a handler is
        // renamed or its signature changes, getMethod throws, the empty catch swallows it, and
        // that registration and every one after it are skipped.
        try {
            NotificationCenter.getInstance().addObserver("ReservationUpdatedNotification", this, getClass().getMethod("onReservationChanged", Reservation.class));
            NotificationCenter.getInstance().addObserver("ReservationCustomerAddedNotification", this, getClass().getMethod("onReservationCustomerAdded", ReservationCustomer.class));
            NotificationCenter.getInstance().addObserver("ReservationCustomerDeletedNotification", this, getClass().getMethod("onReservationCustomerDeleted", ReservationCustomer.class));
            NotificationCenter.getInstance().addObserver("ReservationCustomerUpdatedNotification", this, getClass().getMethod("onReservationCustomerChanged", ReservationCustomer.class));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Removes the registrations made in onCreate.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The table is rebuilt on every start, so rows reflect changes made while the fragment was
        // stopped.
        loadTable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_add_action, container, false);

        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(R.id.action_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNewCustomerDialog();
            }
        });
        addButton.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        return view;
    }

    public void onReservationChanged(Reservation reservation) {
        // Matches by idReservation and ignores updates for other reservations. A match replaces
        // mReservation entirely.
        if (reservation.idReservation.equals(mReservation.idReservation)) {
            mReservation = reservation;
            loadTable();
        }
    }

    public void onReservationCustomerAdded(ReservationCustomer customer) {
        if (customer == null) return;

        // Matches with Reservation.equals and creates the list on the first added attendee.
        if (customer.reservation.equals(mReservation)) {
            if (mReservation.groupCustomers == null) {
                mReservation.groupCustomers = new ArrayList<>();
            }
            mReservation.groupCustomers.add(customer);
            loadTable();
        }
    }

    public void onReservationCustomerDeleted(ReservationCustomer customer) {
        if (customer == null) return;

        // The list is changed inside its own for-each loop, so the break after remove is needed.
        // Continuing the loop could throw ConcurrentModificationException.
        for (ReservationCustomer reservationCustomer : mReservation.groupCustomers) {
            if (reservationCustomer.idReservationCustomer.equals(customer.idReservationCustomer)) {
                mReservation.groupCustomers.remove(reservationCustomer);
                loadTable();
                break;
            }
        }
    }

    public void onReservationCustomerChanged(ReservationCustomer customer) {
        if (customer == null) return;

        // set keeps the list's size, so iteration can continue. Each matching entry is replaced,
        // and the table is rebuilt once per match.
        for (ReservationCustomer reservationCustomer : mReservation.groupCustomers) {
            if (reservationCustomer.idReservationCustomer.equals(customer.idReservationCustomer)) {
                mReservation.groupCustomers.set(mReservation.groupCustomers.indexOf(reservationCustomer), customer);
                loadTable();
            }
        }
    }

    private void loadTable() {
        // Clears every row first, so each call redraws the whole list from
        // mReservation.groupCustomers.
        removeAllItems();

        addSectionHeaderItem("Attendees");
        // A null or empty list shows a single "No attendees" row.
        if (mReservation.groupCustomers != null && mReservation.groupCustomers.size() > 0) {
            for (ReservationCustomer customer : mReservation.groupCustomers) {
                addItem(new GroupedTableFragment.GroupedTableAdapter.ReservationCustomerItem(customer, new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem tableItem) {
                        // The tapped row's attendee comes from userInfo and is sent as the
                        // "reservationCustomer" extra, which ReservationCustomerViewActivity
                        // reads.
                        ReservationCustomer customer = (ReservationCustomer) tableItem.userInfo;

                        Intent intent = new Intent(getActivity(), ReservationCustomerViewActivity.class);
                        intent.putExtra("reservationCustomer", customer);
                        startActivity(intent);
                    }
                }));
            }
        } else {
            addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "No attendees", ""));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (allowModify()) {
            inflater.inflate(R.menu.menu_add, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            showNewCustomerDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showNewCustomerDialog() {
        ReservationCustomersNewCustomerDialog dialog = new ReservationCustomersNewCustomerDialog();
        // The dialog receives the same Reservation object this fragment holds.
        dialog.reservation = mReservation;
        dialog.show(getChildFragmentManager(), "ReservationCustomersNewCustomerDialog");
    }
}
