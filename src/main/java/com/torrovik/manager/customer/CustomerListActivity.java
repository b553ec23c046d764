package com.torrovik.manager.customer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torrovik.manager.NavigationActivity;
import com.torrovik.manager.NavigationDrawerFragment;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

/**
 * An activity representing a list of Customers. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link CustomerDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p>
 * This activity also implements the required
 * {@link CustomerListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class CustomerListActivity extends NavigationActivity implements CustomerListFragment.Callbacks {

    private static final String TAG = "Torrovik::" + CustomerListActivity.class.getSimpleName();

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_list);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // Only the tablet layout contains the detail container, so its presence decides two-pane
        // mode.
        if (findViewById(R.id.customer_detail_container) != null) {
            // If the detail container view is present, the activity
            // is in two-pane mode.
            mTwoPane = true;
        }

        setupNavigationDrawer(TAB_CUSTOMERS);
    }

    @Override
    public void onItemSelected(Customer item) {
        // The menu is refreshed before the null check, so even an empty selection updates it.
        invalidateOptionsMenu();
        
        if (item == null) return;
        // A customer with null permissions is treated as accessible. Only an explicit allowAccess
        // of false blocks it.
        if (item.permissions != null && !item.permissions.allowAccess) {
            Toast.makeText(this, "You don't have access.", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // On tablets the detail replaces the right pane in place. On handsets it opens as its own
        // activity with the customer under the "customer" extra.
        if (mTwoPane) {
            CustomerDetailFragment fragment = CustomerDetailFragment.newInstance(item);
            getSupportFragmentManager().beginTransaction().replace(R.id.customer_detail_container, fragment).commit();
        } else {
            Intent detailIntent = new Intent(this, CustomerDetailActivity.class);
            detailIntent.putExtra("customer", item);
            startActivity(detailIntent);
        }
    }

    /**
     * Swaps in a blank Fragment to empty the detail pane. This needs the two-pane layout, where
     * the container exists.
     */
    public void clearDetailFragment() {
        Fragment fragment = new Fragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.customer_detail_container, fragment).commit();
    }

    /**
     * Fetches server defaults for a new customer, then opens the edit dialog prefilled with them.
     * A saved customer is then opened like a selection from the list.
     */
    public void addCustomer() {

        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Loading defaults", true);

        Customer support = new Customer();
        support.defaults(new ServiceTaskResponseHandler<ServiceGetResponse<Customer>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Customer> response) {

                progressDialog.dismiss();

                CustomerEditDialog dialog = new CustomerEditDialog();
                dialog.setCustomer(response.item);
                dialog.show(getSupportFragmentManager(), "CustomerEditDialog", new CustomerEditDialog.Callbacks() {
                    @Override
                    public void onSaveCustomer(Customer customer) {
                        onItemSelected(customer);
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                progressDialog.dismiss();
                // Failures are reported through ServiceException.handle.
                ServiceException.handle(TAG, CustomerListActivity.this, exception);
            }
        });

    }
}
