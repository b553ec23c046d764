package com.torrovik.manager.sale;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.torrovik.manager.NavigationActivity;
import com.torrovik.manager.R;
import com.torrovik.manager.customer.CustomerSelectorDialog;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

/**
 * An activity representing a list of Orders.
 * <p>
 * This activity also implements the required
 * {@link SaleListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class SaleListActivity extends NavigationActivity
        implements SaleListFragment.Callbacks {

    private static final String TAG = "Torrovik::" + SaleListActivity.class.getSimpleName();

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if (findViewById(R.id.sale_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        setupNavigationDrawer(TAB_SALES);
    }

    /**
     * Callback method from {@link SaleListFragment.Callbacks}
     * indicating that the given order was selected.
     */
    @Override
    public void onItemSelected(Order order) {
        // Selecting an order always opens the editor, passing it under the "order" key that
        // newSale also uses.
        Intent detailIntent = new Intent(this, SaleEditActivity.class);
        detailIntent.putExtra("order", order);
        startActivity(detailIntent);
    }

    /**
     * Flow: pick a customer, create the order through the service, then open the editor with
     * editOnOpen set.
     */
    public void newSale() {
        final CustomerSelectorDialog dialog = new CustomerSelectorDialog();
        dialog.show(getSupportFragmentManager(), "CustomerSelectorDialog", new CustomerSelectorDialog.Callbacks() {
            @Override
            public void onSelectedCustomer(Customer customer) {
                dialog.dismiss();

                // The selector is already dismissed, so this indeterminate progress dialog covers
                // the create request.
                final ProgressDialog progressDialog = ProgressDialog.show(SaleListActivity.this, null, "Creating Sale", true);

                Order order = new Order();
                order.idCustomer = customer.idCustomer;
                // Only the customer is set before saving. The editor receives the order returned
                // in response.item, not this local object.
                order.save(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<Order> response) {
                        progressDialog.dismiss();
                        Intent detailIntent = new Intent(SaleListActivity.this, SaleEditActivity.class);
                        detailIntent.putExtra("order", response.item);
                        detailIntent.putExtra("editOnOpen", true);
                        startActivity(detailIntent);
                    }

                    @Override
                    public void onError(Exception exception) {
                        // On error no editor opens and the user stays on the list.
                        progressDialog.dismiss();
                        ServiceException.handle(TAG, SaleListActivity.this, exception);
                    }
                });
            }
        });
    }


}
