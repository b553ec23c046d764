/*
 * Shows a fixed set of orders, chosen by ID, in a dialog with a toolbar above a nested list
 * fragment. The dialog holds the IDs, restores them from its instance state and hands them to the
 * child SalesListFragment in onCreate. On start the child fetches those orders from the service
 * once, groups them into month sections and opens SaleEditActivity for a tapped order. The toolbar
 * carries the child's options menu, and its item clicks are passed back to the child.
 */
package com.torrovik.manager.sale;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseDialog;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class SaleListDialog extends BaseDialog {
    /**
     * After recreation this is looked up again by container ID, so the child restored by the
     * fragment manager is reused instead of a second copy being added.
     */
    SalesListFragment mSalesListFragment;

    Toolbar mToolbar;

    private ArrayList<Integer> mOrderIDs;

    public SaleListDialog() {
    }

    /**
     * Must be called before onCreate, because onCreate hands this list to the child fragment. It
     * is held in a field and saved with the instance state, not in the arguments Bundle.
     */
    public void setOrderIDs(ArrayList<Integer> mOrderIDs) {
        this.mOrderIDs = mOrderIDs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_container_toolbar, container, false);

        // Kept for onStart, which sets the title and menu on it.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Removes the dialog window's own title bar, so the title shows only in the layout's
        // toolbar.
        setStyle(STYLE_NO_TITLE, 0);

        // On recreation the IDs come back from the saved Bundle, because setOrderIDs is not called
        // again on a recreated dialog.
        if (savedInstanceState != null) {
            mOrderIDs = savedInstanceState.getIntegerArrayList("orderIDs");
            mSalesListFragment = (SalesListFragment) getChildFragmentManager().findFragmentById(R.id.container);
        }

        if (mSalesListFragment == null) {
            mSalesListFragment = new SalesListFragment();

            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mSalesListFragment)
                    .commit()
            ;
        }
        // Passed on every onCreate, including after recreation, because the child keeps the IDs
        // only in a plain field.
        mSalesListFragment.setOrderIDs(mOrderIDs);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("orderIDs", mOrderIDs);
    }

    @Override
    public void onStart() {
        super.onStart();

        mToolbar.setTitle("Sales");

        // Clearing first keeps items from being added twice when onStart runs again, such as after
        // the app returns from the background.
        mToolbar.getMenu().clear();
        mSalesListFragment.onCreateOptionsMenu(mToolbar.getMenu(), mSalesListFragment.getActivity().getMenuInflater());

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The child's result decides whether the click counts as handled.
                return mSalesListFragment.onOptionsItemSelected(menuItem);
            }
        });
    }

    public static class SalesListFragment extends GroupedTableFragment {
        private final static String TAG = "Torrovik::" + SalesListFragment.class.getSimpleName();

        private ArrayList<Order> mOrders;
        private ArrayList<Integer> mOrderIDs;

        public void setOrderIDs(ArrayList<Integer> mOrderIDs) {
            this.mOrderIDs = mOrderIDs;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Orders are fetched only while none have loaded, so restarting the dialog keeps the
            // list already shown.
            if (mOrders == null) {
                loadSalesFromService();
            }
        }

        public void loadSalesFromService() {
            setLoading(true);

            new Order().listIDs(mOrderIDs, new ServiceTaskResponseHandler<ServiceListResponse<Order>>() {
                @Override
                public void onTaskCompleted(ServiceListResponse<Order> response) {
                    // The service result replaces the list outright; both callbacks turn the
                    // loading state off again.
                    mOrders = response.items;
                    setLoading(false);
                    reloadSales();
                }

                @Override
                public void onError(Exception e) {
                    setLoading(false);
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }

        protected void reloadSales() {
            // Adapter notifications stay off while the table is rebuilt, so it sees one change at
            // the end instead of one per added row.
            setNotificationsEnabled(false);

            removeAllItems();

            // Null until a load has succeeded, so the table stays empty meanwhile.
            if (mOrders == null) {
                return;
            }

            if (mOrders.size() > 0) {
                try {
                    // The date field is named by reflection so the adapter can read each order's
                    // date and group the orders into one section per month.
                    addMonthDatedKeyedObjects(GroupedTableAdapter.monthDatedArrayWithObjects(mOrders, Order.class.getField("date")), new GroupedTableAdapter.KeyedObjectCallbacks<Order>() {
                        @Override
                        public GroupedTableAdapter.TableItem getTableItem(Order order, GroupedTableAdapter.TableItemHandler onTableItemSelected) {
                            return new GroupedTableAdapter.SaleItem(order, onTableItemSelected);
                        }
                    }, new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            // The cast relies on each row carrying the order it was built from as
                            // userInfo.
                            Order order = (Order) item.userInfo;
                            Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                            // The order goes into the Intent as an extra, so Order must be
                            // Serializable or Parcelable for this overload to accept it.
                            intent.putExtra("order", order);
                            startActivity(intent);
                        }
                    });

                } catch (Exception e) {
                }
            } else {
                // An empty month has no section, so a blank header goes above the placeholder row.
                addSectionHeaderItem("");
                addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Default, "No sales", ""));
            }

            // The spacer is added whether or not there were orders.
            addItem(new GroupedTableAdapter.BottomSpacerItem());

            setNotificationsEnabled(true);
            notifyDataSetChanged();
        }
    }
}
