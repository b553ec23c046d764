/*
 * Shows one customer's reservations as a month-grouped list inside a parent customer screen, with
 * a floating button to add a new one. The customer comes in through the fragment arguments,
 * loadReservations fetches that customer's reservations into mReservations, and loadTable rebuilds
 * every row from that cached list. onStart redraws from the cache and fetches only when nothing
 * has been loaded yet, while swipe-to-refresh always fetches again. After each fetch a
 * notification adapter is built over the list, and it redraws the table whenever a reservation for
 * this customer changes.
 */
package com.torrovik.manager.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.booking.ReservationViewActivity;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

public class CustomerReservationsFragment extends GroupedTableFragment {

    private static final String TAG = "Torrovik::" + "CustomerReservationsFragment";

    private static final String ARG_CUSTOMER = "customer";

    /**
     * Read back from the arguments in onCreate; while it is null, no fetch is ever started.
     */
    private Customer mCustomer;
    /**
     * Null until the first successful fetch; loadTable treats null as nothing to draw yet, which
     * differs from an empty list that shows a placeholder row.
     */
    private ArrayList<Reservation> mReservations;
    /**
     * Replaced by a new adapter over the new list on every successful fetch.
     */
    private ServiceModel.NotificationAdapter mReservationsNotificationAdapter;

    public CustomerReservationsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param customer the customer whose reservations are shown
     * @return A new instance of fragment
     */
    public static CustomerReservationsFragment newInstance(Customer customer) {
        CustomerReservationsFragment fragment = new CustomerReservationsFragment();
        Bundle args = new Bundle();
        // The customer is stored as a Serializable argument so it survives the fragment being
        // recreated; onCreate reads it back under the same key.
        args.putSerializable(ARG_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean allowModify() {
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        // True when nobody is signed in or the signed-in user has no employee record; for example,
        // an employee with allowModifySchedule set to false gets false, and the add button is
        // hidden.
        return (authInfo == null || authInfo.employee == null || authInfo.employee.allowModifySchedule);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSeparatorsEnabled(false);
        setSwipeRefreshEnabled(true);

        if (getArguments() != null) {
            mCustomer = (Customer) getArguments().getSerializable(ARG_CUSTOMER);
        }
        setSeparatorsEnabled(false);
    }

    @Override
    public void onRefresh() {
        loadReservations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_add_action, container, false);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.action_add);
        // The click casts the parent fragment to CustomerDetailFragment, so this fragment must be
        // hosted as a child of one, or the click throws ClassCastException.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((CustomerDetailFragment)getParentFragment()).newReservation();
            }
        });
        // Permission is read once, when the view is created, not again on click.
        fab.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws from the cached list first, so coming back to the fragment shows the earlier
        // data at once without a new request.
        loadTable();
        if (mReservations == null) {
            loadReservations();
        }
    }
    /**
     * MARK: Data
     */
    private void loadReservations () {
        // Returns before setLoading, so a missing customer shows no loading indicator.
        if (mCustomer == null) {
            return;
        }
        setLoading(true);
        mCustomer.reservations(new ServiceTaskResponseHandler<ServiceListResponse<Reservation>>() {
            @Override
            public void onTaskCompleted (ServiceListResponse<Reservation> result) {
                setLoading(false);
                mReservations = result.items;
                // Setup table
                mReservationsNotificationAdapter = new ServiceModel.NotificationAdapter(
                        NotificationCenter.getInstance(), Reservation.class, mReservations,
                        new ServiceModel.NotificationAdapter.Handler<Reservation>() {
                    // Decides by equality with the shown customer which reservations the adapter
                    // accepts; mCustomer cannot be null here because loadReservations returned
                    // early in that case.
                    @Override public Boolean shouldAdd(Reservation reservation) {
                        return mCustomer.equals(reservation.customer);
                    }
                    @Override public void onChange(Type type, Reservation reservation) {
                        // Every change the adapter reports rebuilds the whole table from
                        // mReservations.
                        loadTable();
                    }
                });
                // Load subviews
                loadTable();
            }
            @Override
            public void onError (Exception error) {
                setLoading(false);
                // mReservations keeps its previous value on error, so later redraws still show the
                // last loaded reservations.
                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    private void loadTable () {

        // Remove all subviews
        removeAllItems();

        ArrayList<Reservation> content = mReservations;
        // Before the first fetch the table is left completely empty, with neither the placeholder
        // row nor the bottom spacer.
        if (content == null) {
            return;
        }

        if (content.size() > 0) {
            try {
                // Groups reservations by month using the public startTimeUTC field, looked up by
                // reflection; each becomes a ReservationItem, and a tap opens
                // ReservationViewActivity with the reservation under the reservation extra. Any
                // exception thrown while grouping is caught, and the spacer below is still added.
                addMonthDatedKeyedObjects(
                        GroupedTableFragment.GroupedTableAdapter.monthDatedArrayWithObjects(
                                mReservations, Reservation.class.getField("startTimeUTC")),
                        new GroupedTableFragment.GroupedTableAdapter.KeyedObjectCallbacks<Reservation>() {
                            @Override
                            public GroupedTableFragment.GroupedTableAdapter.TableItem getTableItem(
                                    Reservation reservation,
                                    GroupedTableFragment.GroupedTableAdapter.TableItemHandler callbacks) {
                                return new GroupedTableFragment.GroupedTableAdapter.ReservationItem(
                                        reservation, callbacks);
                            }
                        },
                        new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem tableItem) {
                                Reservation reservation = (Reservation)tableItem.userInfo;
                                Intent intent = new Intent(getActivity(), ReservationViewActivity.class);
                                intent.putExtra("reservation", reservation);
                                startActivity(intent);
                            }
                        });
            } catch (Exception e) { }
        } else {
            // An empty list shows one untitled section holding a single No reservations row.
            addSectionHeaderItem("");
            addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(
                    GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default,
                    "No reservations", ""));
        }
        // Added after either branch, whenever the list is non-null.
        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }
}
