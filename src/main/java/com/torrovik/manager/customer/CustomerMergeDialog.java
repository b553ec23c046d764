/*
 * Dialog that lets the user pick other customers and merge them into one target customer. The
 * target must be set with setCustomer before onCreate. It is saved and restored across recreation
 * and passed to an embedded selector fragment, which hides the target from its list and tracks a
 * toggled selection. A toolbar Merge action shows a confirmation listing the selected names. Only
 * after the user confirms does the dialog call the service. On success it posts
 * CustomerDidMergeNotification with the target and closes; on failure it stays open and shows the
 * error.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.BaseDialog;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class CustomerMergeDialog extends BaseDialog {

    private static final String TAG = "Torrovik::" + CustomerMergeDialog.class.getSimpleName();

    /**
     * Posted through NotificationCenter with the merged-into customer as payload once the service
     * reports success.
     */
    public static final String CustomerDidMergeNotification = "CustomerDidMergeNotification";

    /**
     * The customer the others are merged into. It comes from setCustomer on first creation and
     * from saved state after recreation.
     */
    private Customer mCustomer;

    public void setCustomer(Customer customer) {
        mCustomer = customer;
    }

    Toolbar mToolbar;
    CustomerMergeSelectorFragment mCustomerSelectorFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_container_toolbar, container, false);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        // After recreation the child fragment manager has already restored the selector, so it is
        // looked up by container id instead of being added again.
        if (savedInstanceState != null) {
            mCustomer = (Customer) savedInstanceState.getSerializable("customer");
            mCustomerSelectorFragment = (CustomerMergeSelectorFragment) getChildFragmentManager().findFragmentById(R.id.container);
        }
        if (mCustomerSelectorFragment == null) {
            mCustomerSelectorFragment = new CustomerMergeSelectorFragment();
            getChildFragmentManager().beginTransaction().add(R.id.container, mCustomerSelectorFragment).commit();
        }
        // Runs on every creation path, so the selector always knows which customer to exclude. Its
        // add button is turned off because this list is only for choosing.
        mCustomerSelectorFragment.setCustomer(mCustomer);
        mCustomerSelectorFragment.setShowAddButton(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("customer", mCustomer);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resizes the dialog window when the keyboard opens, keeping the list and toolbar visible
        // while typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStart() {
        super.onStart();

        mToolbar.setTitle("Select Customer");
        // onStart can run several times for one dialog; clearing before inflating stops the merge
        // action from being added twice.
        mToolbar.getMenu().clear();
        mToolbar.inflateMenu(R.menu.menu_merge);
        // Forces the first menu item, the merge action, to always show as a toolbar button and
        // never go into the overflow.
        mToolbar.getMenu().getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_merge) {
                    confirmMerge();
                }
                return true;
            }
        });
    }

    private void confirmMerge() {
        ArrayList<String> customerNames = new ArrayList<>();
        for (Customer customer : mCustomerSelectorFragment.getSelectedCustomers()) {
            customerNames.add(customer.displayName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Merge");
        // The target's name goes on the first line and the selected customers' names, joined with
        // commas, on the second.
        String message = "Are you sure you want to merge these customers into " + mCustomer.displayName + "?\n" + StringUtils.componentsJoinedByString(customerNames, ", ");
        builder.setMessage(message);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes, Merge", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performMerge();
            }
        });
        builder.create().show();
    }

    private void performMerge() {
        // Shows an indeterminate progress dialog that both callbacks dismiss before anything else.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Merging customers", true);
        mCustomer.merge(mCustomerSelectorFragment.getSelectedCustomers(), new ServiceTaskResponseHandler<ServiceResponse>() {
            @Override
            public void onTaskCompleted(ServiceResponse response) {
                dialog.dismiss();
                // On a service error the dialog stays open with the current selection, so the user
                // can try again.
                if (response.hasErrors()) {
                    response.getErrorAlertDialog(getActivity()).show();
                    return;
                }
                NotificationCenter.getInstance().postNotification(CustomerDidMergeNotification, mCustomer);
                dismiss();
            }

            @Override
            public void onError(Exception exception) {
                dialog.dismiss();
                ServiceException.handle(TAG, getActivity(), exception);
            }
        });
    }

    /**
     * Customer list in which tapping a row toggles it in or out of the merge selection instead of
     * opening it. The checkmarks are kept in step with that selection.
     */
    public static class CustomerMergeSelectorFragment extends CustomerSelectorFragment {

        private static final String TAG = "Torrovik::" + CustomerMergeSelectorFragment.class.getSimpleName();

        protected Customer mCustomer;
        /**
         * Ordered list of the chosen customers. The dialog reads this same list directly through
         * getSelectedCustomers.
         */
        protected ArrayList<Customer> mSelectedCustomers = new ArrayList<>(); // Customer

        public CustomerMergeSelectorFragment() {
        }

        public void setCustomer(Customer customer) {
            mCustomer = customer;
        }
        public ArrayList<Customer> getSelectedCustomers() {
            return mSelectedCustomers;
        }

        public Boolean isCustomerSelected(Customer customer) {
            return mSelectedCustomers.contains(customer);
        }

        @Override
        public void onSelectedCustomer(Customer customer) {
            // Toggle relies on Customer equality: tapping a selected customer removes it and
            // tapping an unselected one adds it, so each customer is in the list at most once.
            if (mSelectedCustomers.contains(customer)) {
                mSelectedCustomers.remove(customer);
            } else {
                mSelectedCustomers.add(customer);
            }

            checkSelectedCustomers();
        }

        @Override
        protected void reloadCustomers() {
            // Removes the target from the loaded customers before rows are built, so a customer
            // cannot be merged into itself.
            if (mCustomers != null && mCustomers.contains(mCustomer)) {
                mCustomers.remove(mCustomer);
            }
            super.reloadCustomers();
            // Rebuilt rows start unchecked, so the selection is applied again after every reload.
            checkSelectedCustomers();
        }

        private void checkSelectedCustomers() {
            for (GroupedTableFragment.GroupedTableAdapter.TableItem item : getAllItems()) {
                // Only rows whose userInfo is exactly a Customer get a checkmark; rows with other
                // or missing userInfo are left alone.
                if (item.userInfo != null && item.userInfo.getClass() == Customer.class) {
                    Customer customer = (Customer) item.userInfo;
                    item.checked = isCustomerSelected(customer);
                }
            }
            // A single refresh after all checkmarks are set, not one per row.
            notifyDataSetChanged();
        }
    }
}
