/*
 * Shows one customer's sales orders as a month-grouped list inside a parent customer screen, with
 * a floating button to start a new sale. The customer comes from the fragment arguments,
 * loadOrders fetches that customer's orders into mOrders, and loadTable rebuilds all rows from
 * that cached list. onStart redraws from the cache and fetches only if no list has been loaded,
 * while swipe-to-refresh always fetches. A notification adapter built after each fetch redraws the
 * table when an order for this customer changes.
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
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

public class CustomerSalesFragment extends GroupedTableFragment {

    private static final String TAG = "Torrovik::" + "CustomerSalesFragment";

    private static final String ARG_CUSTOMER = "customer";

    /**
     * Set from the arguments in onCreate; a null customer means loadOrders does nothing.
     */
    private Customer mCustomer;

    /**
     * Null until the first successful fetch, which loadTable distinguishes from an empty list.
     */
    private ArrayList<Order> mOrders;

    /**
     * Rebuilt over the new list after every successful fetch.
     */
    private ServiceModel.NotificationAdapter mSalesNotificationAdapter;

    public CustomerSalesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param customer the customer whose sales are shown
     * @return A new instance of fragment
     */
    public static CustomerSalesFragment newInstance(Customer customer) {
        CustomerSalesFragment fragment = new CustomerSalesFragment();
        Bundle args = new Bundle();
        // Stored as a Serializable argument so the customer survives recreation of the fragment.
        args.putSerializable(ARG_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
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
        loadOrders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_add_action, container, false);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.action_add);
        // The parent fragment is cast to CustomerDetailFragment, so this fragment must be its
        // child for the click to work.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
                // Permission is checked again at click time; signed-out users and users without an
                // employee record may always start a sale.
                if (authInfo == null || authInfo.employee == null || authInfo.employee.allowOrders) {
                    ((CustomerDetailFragment) getParentFragment()).newSale();
                }
            }
        });
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        // Only a signed-in employee whose allowOrders is false loses the button; every other case
        // leaves its layout visibility unchanged.
        if (authInfo != null && authInfo.employee != null && !authInfo.employee.allowOrders) {
            fab.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows cached orders immediately, so returning to the fragment causes no new request.
        loadTable();
        if (mOrders == null) {
            loadOrders();
        }
    }

    /**
     * MARK: Data
     */
    private void loadOrders () {
        // No customer means no request and no loading indicator.
        if (mCustomer == null) {
            return;
        }
        setLoading(true);
        mCustomer.orders(new ServiceTaskResponseHandler<ServiceListResponse<Order>>() {
            @Override
            public void onTaskCompleted (ServiceListResponse<Order> result) {
                setLoading(false);
                mOrders = result.items;
                // Setup table
                mSalesNotificationAdapter = new ServiceModel.NotificationAdapter(
                        NotificationCenter.getInstance(), Order.class, mOrders,
                        new ServiceModel.NotificationAdapter.Handler<Order>() {
                    // Orders without a customer are rejected before the equality test, so a null
                    // order.customer never reaches equals.
                    @Override public Boolean shouldAdd(Order order) {
                        return order.customer != null && order.customer.equals(mCustomer);
                    }
                    @Override public void onChange(Type type, Order order) {
                        // Each reported change rebuilds the whole table from mOrders.
                        loadTable();
                    }
                });
                // Load subviews
                loadTable();
            }
            @Override
            public void onError (Exception error) {
                setLoading(false);
                // mOrders is left as it was, so the last loaded orders stay on screen after an
                // error.
                ServiceException.handle(TAG, getActivity(), error);
            }
        });
    }

    private void loadTable () {

        // Remove all subviews
        removeAllItems();

        ArrayList<Order> content = mOrders;
        // Before the first fetch nothing is drawn at all, not even the bottom spacer.
        if (content == null) {
            return;
        }

        if (content.size() > 0) {
            try {
                // Groups orders by month using the public date field, found by reflection; each
                // order becomes a SaleItem, and a tap opens SaleEditActivity with the order under
                // the order extra. Any exception during grouping is caught, and the spacer is
                // still appended.
                addMonthDatedKeyedObjects(
                        GroupedTableFragment.GroupedTableAdapter.monthDatedArrayWithObjects(
                                mOrders, Order.class.getField("date")),
                        new GroupedTableFragment.GroupedTableAdapter.KeyedObjectCallbacks<Order>() {
                            @Override
                            public GroupedTableFragment.GroupedTableAdapter.TableItem getTableItem(
                                    Order order,
                                    GroupedTableFragment.GroupedTableAdapter.TableItemHandler callbacks) {
                                return new GroupedTableFragment.GroupedTableAdapter.SaleItem(order,
                                        callbacks);
                            }
                        },
                        new GroupedTableFragment.GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableFragment.GroupedTableAdapter.TableItem tableItem) {
                                final Order order = (Order)tableItem.userInfo;
                                Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                intent.putExtra("order", order);
                                startActivity(intent);
                            }
                        });
            } catch (Exception e) { }
        } else {
            // An empty list gets one untitled section with a single No sales row.
            addSectionHeaderItem("");
            addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(
                    GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default,
                    "No sales", ""));
        }
        // Appended in both branches once a list exists.
        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }
}
