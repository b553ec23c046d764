/*
 * Shows one month's orders, newest first, filtered by the search text, with previous and next
 * buttons plus today and calendar menu items to move between months. The field currentMonth is the
 * shared state: each navigation path sets it and calls monthChanged. That starts a service request
 * for the month's year and month in UTC. On success the request replaces mOrders, records
 * mLoadedMonth and rebuilds the table through reloadSales; on error currentMonth falls back to the
 * last loaded month. Observers registered in onCreate keep mOrders in step with updated, added and
 * deleted orders and reload on DidChangeNotification, and onDestroy removes them. Row taps go to
 * the host activity through Callbacks, which onAttach enforces.
 */
package com.torrovik.manager.sale;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * A list fragment showing the sales of one month, with month navigation and search.
 */
public class SaleListFragment extends GroupedTableFragment {
    /** The month whose orders mOrders holds; null until one has loaded. */
    private Date mLoadedMonth;
    /**
     * The serialization (saved instance state) Bundle key representing the activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Tag passed to ServiceException.handle when a request fails.
     */
    private final static String TAG = "Torrovik::SaleListFragment";

    Button mPreviousButton;
    Button mNextButton;
    TextView mMonthLabel;
    SearchView mSearchView;

    /**
     * Any instant within the month to show; loads use only its year and month in UTC, and the
     * label is formatted from it.
     */
    Date currentMonth;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an order has been selected.
         */
        public void onItemSelected(Order order);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(Order order) {
        }
    };

    /**
     * Null until the first load succeeds, then replaced by each load; reloadSales also reorders it
     * in place.
     */
    private ArrayList<Order> mOrders;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SaleListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mOrders and currentMonth across configuration changes, so
        // onStart does not fetch again after a rotation.
        setRetainInstance(true);
        setSwipeRefreshEnabled(true);
        
        this.setHasOptionsMenu(true);

        try {
            // The handlers are found by getMethod, which sees only public methods, so
            // onOrderChanged, onOrderAdded and onOrderDeleted must stay public, keep these names
            // and take a single Order.
            NotificationCenter.getInstance().addObserver("OrderUpdatedNotification", this, this.getClass().getMethod("onOrderChanged", Order.class));
            NotificationCenter.getInstance().addObserver("OrderAddedNotification", this, this.getClass().getMethod("onOrderAdded", Order.class));
            NotificationCenter.getInstance().addObserver("OrderDeletedNotification", this, this.getClass().getMethod("onOrderDeleted", Order.class));

            // Any such notification fetches the current month again, replacing whatever changes
            // were made locally to mOrders.
            NotificationCenter.getInstance().addObserver("DidChangeNotification", new NotificationCenter.TargetCallback(this) {
                @Override
                public void notificationPosted(Object o) {
                    loadSalesFromService();
                }
            });
        } catch (Exception e) {

        }

        // Starts on the month containing today in UTC; a retained instance does not pass through
        // onCreate again.
        currentMonth = DateUtils.todayInUTCTimeZone();
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        if (loading) {
            // The label is blanked while a month loads; reloadSales writes it again when the
            // request ends either way.
            mMonthLabel.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_sale_list, container, false);

        mPreviousButton = (Button) root.findViewById(R.id.previous);
        mNextButton = (Button) root.findViewById(R.id.next);
        mMonthLabel = (TextView) root.findViewById(R.id.month_label);
        mSearchView = (SearchView) root.findViewById(R.id.search);

        // Typing and submitting rebuild the table from mOrders with the new filter and make no
        // service call; returning false leaves the SearchView's default handling in place.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                reloadSales();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                reloadSales();
                return false;
            }
        });

        // Gaining or losing focus also rebuilds the table, which refreshes the filter.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                reloadSales();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Month steps are done in UTC, the time zone currentMonth was built in.
                // Calendar.add carries into the year, so one month after December is January of
                // the next year, and a day past the end of the target month is clamped to its last
                // day.
                Calendar cal = new GregorianCalendar(DateUtils.getUTCTimeZone());
                cal.setTime(currentMonth);

                cal.add(Calendar.MONTH, 1);
                currentMonth = cal.getTime();

                monthChanged();
            }
        });

        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = new GregorianCalendar(DateUtils.getUTCTimeZone());
                cal.setTime(currentMonth);

                cal.add(Calendar.MONTH, -1);
                currentMonth = cal.getTime();

                monthChanged();
            }
        });

        // The add button casts the host to SaleListActivity, so it works only in that activity,
        // beyond the Callbacks requirement.
        FloatingActionButton button = (FloatingActionButton) root.findViewById(R.id.action_add);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SaleListActivity) getActivity()).newSale();
            }
        });

        return root;
    }

    @Override
    public void onRefresh() {
        // A swipe to refresh fetches the current month again.
        loadSalesFromService();
    }
    
    private void todayButtonPressed() {
        currentMonth = DateUtils.todayInUTCTimeZone();
        monthChanged();
    }

    private void calendarButtonPressed() {
        final Calendar cal = new GregorianCalendar(DateUtils.getUTCTimeZone());
        cal.setTime(currentMonth);

        // The picker opens on currentMonth's day; its monthOfYear is zero-based like
        // Calendar.MONTH, so the values pass straight through. cal.set keeps the time of day, and
        // only the chosen year and month affect the load.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                cal.set(year, monthOfYear, dayOfMonth);
                currentMonth = cal.getTime();
                monthChanged();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This menu supplies the calendar and today items handled below.
        inflater.inflate(R.menu.menu_bookings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_calendar:
                calendarButtonPressed();
                break;
            case R.id.action_today:
                todayButtonPressed();
                break;
        }

        // The superclass result is returned even for the two items handled here.
        return super.onOptionsItemSelected(item);
    }

    public void loadSalesFromService() {
        Calendar cal = new GregorianCalendar(DateUtils.getUTCTimeZone());
        cal.setTime(currentMonth);

        // Calendar.MONTH counts from zero, so adding one gives the 1 to 12 the request sends;
        // March is 2 and goes out as 3.
        final Integer month = cal.get(Calendar.MONTH) + 1;
        final Integer year = cal.get(Calendar.YEAR);

        setLoading(true);

        // Captured so that a success records the month that was actually requested, even if
        // currentMonth moves while the request is in flight.
        final Date requestedMonth = currentMonth;

        new Order().listMonth(year, month, new ServiceTaskResponseHandler<ServiceGetResponse<Order.ListMonth>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order.ListMonth> response) {
                mOrders = response.item.orders;
                mLoadedMonth = requestedMonth;

                setLoading(false);

                reloadSales();
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);

                // The list still holds the last loaded month, so the label goes back to it.
                if (mLoadedMonth != null) currentMonth = mLoadedMonth;
                // Rebuilds the table from the orders still held, so the label shows the month they
                // belong to.
                reloadSales();

                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetches only while nothing has loaded; with the retained instance, a restart or rotation
        // keeps the shown month.
        if (mOrders == null) {
            loadSalesFromService();
        }
    }

    /**
     * Every navigation path calls this after changing currentMonth.
     */
    public void monthChanged() {
        loadSalesFromService();
    }

    public void onOrderChanged(final Order order) {
        // set() does not change the list's structure, so calling it while the loop runs is
        // allowed. An order that is not in the list is ignored, as is any order before mOrders has loaded.
        if (mOrders != null) {
            for (Order o : mOrders) {
                // Orders are matched by idOrder rather than by object identity, so a changed copy
                // replaces the held one.
                if (o.idOrder.equals(order.idOrder)) {
                    mOrders.set(mOrders.indexOf(o), order);
                }
            }
        }

        try {
            reloadSales();
        } catch (Exception e) {

        }
    }

    public void onOrderDeleted(final Order order) {
        // The iterator's remove allows deleting during the loop, and every entry with the deleted
        // order's ID is dropped. This expects mOrders to have loaded.
        for (Iterator<Order> iterator = mOrders.iterator(); iterator.hasNext(); ) {
            if (iterator.next().idOrder.equals(order.idOrder)) {
                iterator.remove();
            }
        }

        try {
            reloadSales();
        } catch (Exception e) {

        }
    }

    public void onOrderAdded(final Order order) {
        // The order is appended whatever its date's month; reloadSales sorts it into place.
        mOrders.add(order);

        try {
            reloadSales();
        } catch (Exception e) {

        }
    }

    protected void reloadSales() {
        // Full month name and year, in the default locale and the UTC time zone used for the service.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM, yyyy");
        formatter.setTimeZone(DateUtils.getUTCTimeZone());

        if (mMonthLabel != null) {
            mMonthLabel.setText(formatter.format(currentMonth));
        }

        // Adapter notifications stay off during the rebuild so the adapter sees one change at the
        // end.
        setNotificationsEnabled(false);

        removeAllItems();

        if (mOrders != null && mOrders.size() > 0) {
            // Sorting ascending by date and then reversing gives newest first; because the sort is
            // stable, orders with equal dates end up in reverse of their earlier order.
            Collections.sort(mOrders, new Comparator<Order>() {
                @Override
                public int compare(Order orderA, Order orderB) {
                    return orderA.date.compareTo(orderB.date);
                }
            });

            Collections.reverse(mOrders);

            for (final Order order : mOrders) {
                // An empty query shows every order. If the query excludes them all, the table
                // holds only the spacer and no "No sales" row.
                if (mSearchView.getQuery().length() > 0 && !order.matchesQuery(mSearchView.getQuery().toString())) {
                    continue;
                }

                addItem(new GroupedTableAdapter.SaleItem(order, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(GroupedTableAdapter.TableItem item) {
                        // This reaches the host activity, or the no-op callbacks while detached.
                        mCallbacks.onItemSelected(order);
                    }
                }));
            }
        } else {
            // Shown when nothing has loaded or the loaded month has no orders.
            addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Default, "No sales"));
        }

        addItem(new GroupedTableAdapter.BottomSpacerItem());

        setNotificationsEnabled(true);
        notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Attaching to an activity without Callbacks fails at once instead of at the first
            // tap.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The position is saved only when one is set.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops order notifications from reaching this fragment after it is
        // destroyed.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }
}
