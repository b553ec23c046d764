/*
 * Shows a searchable, sortable, sectioned list of customers fetched through DataManager, and
 * reports a tapped or newly created customer to a Callbacks listener. The in-memory list
 * mCustomers is kept current by NotificationCenter observers registered in onCreate, which either
 * patch the list in place or refetch it. Every change, search edit or sort change ends in
 * reloadCustomers, which rebuilds the whole table from the current query and sort field. onStart
 * does a full load the first time and a quieter refetch after that, and pull-to-refresh forces a
 * refetch. onDestroy unregisters the fragment from NotificationCenter.
 */
package com.torrovik.manager.customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

public class CustomerSelectorFragment extends GroupedTableFragment  {

    private static final String TAG = "Torrovik::" + CustomerSelectorFragment.class.getSimpleName();

    /**
     * Positions of the spinner entries "First", "Last" and "Company", in that order;
     * reloadCustomers compares getSelectedSort against these.
     */
    private static final int SORT_FIRST = 0;
    private static final int SORT_LAST = 1;
    private static final int SORT_COMPANY = 2;

    private Callbacks mCallbacks;
    /**
     * Stored so that a value set before onCreateView is applied once the button has been inflated.
     */
    protected boolean mShowAddButton = true;
    /**
     * Null until the first successful fetch; the notification handlers below do nothing while it
     * is null.
     */
    protected ArrayList<Customer> mCustomers;
    private ProgressBar mProgressBar;
    private SearchView mSearchView;
    private Spinner mSortSpinner;
    private FloatingActionButton mAddButton;

    /**
     * Null means no active search; an empty query is stored as null, so reloadCustomers shows the
     * full list.
     */
    private String currentSearchQuery = null;
    /**
     * Rebuilt from mCustomers on every reload while a query is active.
     */
    private ArrayList<Customer> currentSearchResults = null;

    /**
     * Works before or after the view exists: the flag is always stored, and it is applied at once
     * only if the button is already inflated.
     */
    public void setShowAddButton(boolean show) {
        mShowAddButton = show;

        if ( mAddButton != null) {
            mAddButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSwipeRefreshEnabled(true);
        setHasOptionsMenu(true);

        try {
            // Observers are found by reflection on the public handlers below that take a Customer;
            // if a handler is renamed or its signature changes, getMethod throws, the empty catch
            // swallows it, and no later registration in this block runs.
            NotificationCenter.getInstance().addObserver("CustomerUpdatedNotification", this, getClass().getMethod("onCustomerChanged", Customer.class));
            NotificationCenter.getInstance().addObserver("CustomerAddedNotification", this, getClass().getMethod("onCustomerAdded", Customer.class));
            NotificationCenter.getInstance().addObserver("CustomerDeletedNotification", this, getClass().getMethod("onCustomerDeleted", Customer.class));

            // A general change forces a refetch, while a merge only calls
            // updateCustomersFromService, which does not force a refresh and does not show the
            // loading state.
            NotificationCenter.getInstance().addObserver("DidChangeNotification", new NotificationCenter.TargetCallback(this) {
                @Override
                public void notificationPosted(Object arg) {
                    loadCustomersFromService(true); // force refresh
                }
            });

            NotificationCenter.getInstance().addObserver("CustomerDidMergeNotification", new NotificationCenter.TargetCallback(this) {
                @Override
                public void notificationPosted(Object arg) {
                    updateCustomersFromService();
                }
            });

        } catch (Exception e) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_customer, container, false);

        // The empty-view progress bar shows fetch progress; it stays indeterminate until
        // onProgress reports done and total.
        mProgressBar = (ProgressBar) rootView.findViewById(android.R.id.empty);
        mSearchView = (SearchView) rootView.findViewById(R.id.search_customer);
        mSearchView.setOnQueryTextListener(queryListener);
        mSortSpinner = (Spinner) rootView.findViewById(R.id.sort_customer);
        // Changing the sort regroups the table.
        mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                reloadCustomers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Entry order must match SORT_FIRST, SORT_LAST and SORT_COMPANY.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, new String[]{"First", "Last", "Company"});
        mSortSpinner.setAdapter(adapter);

        mAddButton = (FloatingActionButton) rootView.findViewById(R.id.action_add);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomer();
            }
        });

        // Applies a visibility that setShowAddButton stored before the button existed.
        this.setShowAddButton(mShowAddButton);
        return rootView;
    }

    /**
     * Spinner position, 0 to 2, matching the SORT constants; mSortSpinner is null until
     * onCreateView has run.
     */
    public int getSelectedSort() {
        return mSortSpinner.getSelectedItemPosition();
    }

    /**
     * refresh is passed through to DataManager.getCustomers; onRefresh and the change notification
     * pass true, and the first onStart passes false. Search input is blocked until the fetch
     * succeeds or fails.
     */
    public void loadCustomersFromService(Boolean refresh) {
        if (mProgressBar != null) {
            mProgressBar.setIndeterminate(true);
        }
        setLoading(true);

        DataManager.getInstance().getCustomers(new DataManager.DataMultiPartHandler<ArrayList<Customer>>() {
            @Override
            public void onProgress(Double progress, Integer done, Integer total) {
                if (mProgressBar != null) {
                    mProgressBar.setIndeterminate(false);
                    // For example, done 3 of total 10 shows the bar three tenths full.
                    mProgressBar.setMax(total);
                    mProgressBar.setProgress(done);
                }
            }

            @Override
            public void onSuccess(ArrayList<Customer> customers) {
                setLoading(false);
                // Copying into a new list means the in-place edits made by the notification
                // handlers never touch the list that was passed in.
                mCustomers = new ArrayList<Customer>(customers);

                reloadCustomers();
            }

            @Override
            public void onError(Exception ex) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), ex);
            }
        }, refresh);
    }

    /**
     * Refetches without forcing a refresh and without touching the loading state or progress bar.
     * Unlike loadCustomersFromService, it keeps the returned list itself, so later adds and
     * deletes edit that list directly.
     */
    public void updateCustomersFromService() {

        DataManager.getInstance().getCustomers(new DataManager.DataMultiPartHandler<ArrayList<Customer>>() {
            @Override
            public void onProgress(Double progress, Integer done, Integer total) {
            }

            @Override
            public void onSuccess(ArrayList<Customer> data) {
                mCustomers = data;


                reloadCustomers();
            }

            @Override
            public void onError(Exception ex) {
                ServiceException.handle(TAG, getActivity(), ex);
            }
        }, false);
    }

    /**
     * Replaces every entry whose idCustomer matches. set() keeps the list's size unchanged, so the
     * for-each loop can continue without a ConcurrentModificationException.
     */
    public void onCustomerChanged(Customer customer) {
        if (mCustomers == null) {
            return;
        }
        for (Customer existing : mCustomers) {
            if (existing.idCustomer.equals(customer.idCustomer)) {
                mCustomers.set(mCustomers.indexOf(existing), customer);
            }
        }

        // Keeps an exception thrown while rebuilding the table from propagating to the code that
        // posted the notification.
        try {
            reloadCustomers();
        } catch (Exception e) {

        }

    }

    /**
     * Removes every entry with a matching idCustomer. Removal goes through the iterator, because
     * removing from the list inside a for-each loop would throw ConcurrentModificationException.
     */
    public void onCustomerDeleted(Customer customer) {
        if (mCustomers == null) {
            return;
        }
        Iterator<Customer> iterator = mCustomers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().idCustomer.equals(customer.idCustomer)) {
                iterator.remove();
            }
        }

        try {
            reloadCustomers();
        } catch (Exception e) {

        }
    }

    /**
     * Appends without checking for an existing idCustomer, so an id already in the list appears
     * twice until the next fetch.
     */
    public void onCustomerAdded(Customer customer) {
        if (mCustomers == null) {
            return;
        }
        mCustomers.add(customer);

        try {
            reloadCustomers();
        } catch (Exception e) {

        }
    }

    @Override
    public void onRefresh() {
        loadCustomersFromService(true);
    }

    /**
     * On top of the base loading state, typing in the search box is blocked (TYPE_NULL) during a
     * fetch, and plain text input is restored afterwards. The null check covers calls made before
     * onCreateView.
     */
    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        if (mSearchView == null) {
            return;
        }

        if (loading) {
            mSearchView.setInputType(InputType.TYPE_NULL);
        } else {
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * The first start, with no data yet, does a full load with progress; later starts refetch
     * quietly, so the current list stays on screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        if ( mCustomers == null ) {
            loadCustomersFromService(false);
        } else {
            updateCustomersFromService();
        }
    }


    /**
     * A progress dialog shows while Customer.defaults fetches a prefilled customer, and it is
     * dismissed on both success and error. On success, CustomerEditDialog opens with that
     * customer, and a save is reported through onSelectedCustomer just like a tapped row.
     */
    public void addCustomer() {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Loading defaults", true);
        new Customer().defaults(new ServiceTaskResponseHandler<ServiceGetResponse<Customer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Customer> response) {
                dialog.dismiss();

                CustomerEditDialog customerEditDialog = new CustomerEditDialog();
                customerEditDialog.setCustomer(response.item);
                customerEditDialog.show(CustomerSelectorFragment.this.getChildFragmentManager(), "CustomerEditDialog", new CustomerEditDialog.Callbacks() {
                    @Override
                    public void onSaveCustomer(Customer customer) {
                        onSelectedCustomer(customer);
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

    /**
     * Forwards to the registered Callbacks; does nothing if none has been set.
     */
    public void onSelectedCustomer( Customer customer ) {
        if ( mCallbacks != null ) {
            mCallbacks.onSelectedCustomer( customer );
        }
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String pQuery) {
            // Returning false leaves submit to the SearchView's default handling; filtering
            // happens on each text change instead.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String pQuery) {
            // Reloads only when the effective query changes. For example, typing "a" with no
            // active search stores "a" and reloads. Clearing back to "" resets the query to null
            // and reloads. Clearing again while the query is already null does nothing.
            boolean needsReload;
            if (TextUtils.isEmpty(pQuery)) {
                needsReload = (currentSearchQuery != null);
                currentSearchQuery = null;
            } else {
                needsReload = (currentSearchQuery == null || !currentSearchQuery.equals(pQuery));
                currentSearchQuery = pQuery;
            }

            if (needsReload) {
                reloadCustomers();
            }
            return false;
        }
    };

    /**
     * Returns early when the fragment has no activity, for example when a notification arrives
     * after it is detached.
     */
    protected void reloadCustomers() {
        /*
           Group the customers (or the current search results) into keyed sections by the selected sort field.
         */

        if (getActivity() == null) {
            return;
        }

        removeAllItems();
        // Adapter notifications stay off while items are added, and they are turned back on only
        // after the index is built.
        setNotificationsEnabled(false);

        GroupedTableAdapter.TableItemHandler onTapNow = new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableAdapter.TableItem item) {
                // Only items with userInfo set are treated as customer rows; taps on any other
                // rows are ignored.
                if (item != null && item.userInfo != null) {
                    Customer customer = (Customer) item.userInfo;

                    mSearchView.clearFocus();

                    // Hides the soft keyboard before reporting the selection; getCurrentFocus can
                    // return null, and any exception here is ignored so the selection still goes
                    // through.
                    try { // dismiss keyboard
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    } catch (Exception e) {
                    }

                    onSelectedCustomer(customer);
                }
            }
        };

        // The field is looked up by name on Customer. If the position matches no constant or the
        // lookup fails, sortField stays null and null is passed on. byCompany is set only for the
        // company sort.
        Field sortField = null;
        int sort = getSelectedSort();
        boolean byCompany = false;

        try {
            if (sort == SORT_FIRST) {
                sortField = Customer.class.getDeclaredField("firstName");
            } else if (sort == SORT_LAST) {
                sortField = Customer.class.getDeclaredField("lastName");
            } else if (sort == SORT_COMPANY) {
                sortField = Customer.class.getDeclaredField("company");
                byCompany = true;
            }
        } catch (Exception ex) {
        }


        // With no active search the full list is grouped; with a search, only the non-null
        // customers that match the query are grouped.
        if (currentSearchQuery == null) {
            if ( mCustomers != null ) {
                addKeyedObjects(GroupedTableAdapter.keyedArrayWithObjects(mCustomers, sortField, byCompany), new GroupedTableAdapter.KeyedObjectCallbacks<Customer>() {
                    @Override
                    public GroupedTableAdapter.TableItem getTableItem(Customer customer, GroupedTableAdapter.TableItemHandler handler) {
                        return new GroupedTableAdapter.CustomerItem(customer, handler);
                    }
                }, onTapNow);
            }

        } else {
            currentSearchResults = new ArrayList<>();
            if ( mCustomers != null ) {
                for (Customer customer : mCustomers) {
                    if (customer != null && customer.matchesQuery(currentSearchQuery)) {
                        currentSearchResults.add(customer);
                    }
                }
                addKeyedObjects(GroupedTableAdapter.keyedArrayWithObjects(currentSearchResults, sortField, byCompany), new GroupedTableAdapter.KeyedObjectCallbacks<Customer>() {
                    @Override
                    public GroupedTableAdapter.TableItem getTableItem(Customer customer, GroupedTableAdapter.TableItemHandler handler) {
                        return new GroupedTableAdapter.CustomerItem(customer, handler);
                    }
                }, onTapNow);
            }

        }


        // The spacer is added in every case, even when there are no customers.
        addItem(new GroupedTableAdapter.BottomSpacerItem());

        // The section index is built only after all items are in place.
        buildIndex();

        setNotificationsEnabled(true);
    }

    /**
     * Receives the customer the user tapped or has just saved as new.
     */
    public interface Callbacks {
        public void onSelectedCustomer(Customer customer);
    }

    /**
     * Stops the notification handlers above from running after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }
}
