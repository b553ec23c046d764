/*
 * Runs the screen that shows and edits one sale. It holds the current Order, an OrderHelper with
 * product, service and employee lists that is loaded lazily, and an editing flag, and it places a
 * SaleEditFragment plus a SaleEditHelperFragment when the layout has a second container. Server
 * requests go through methods on mOrder, each with a handler that shows a progress dialog.
 * Handlers that receive an updated order pass it to onOrderUpdated, which replaces mOrder and
 * forwards it to both fragments, and then they report what was added. The editing flag changes
 * only through setIsEditing, which rebuilds the menu, loads the helper the first time editing
 * starts, and notifies the fragments. Intent extras can ask the screen, once, to start editing or
 * to open the payment dialog.
 */
package com.torrovik.manager.sale;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torrovik.manager.BaseActionBarActivity;
import com.torrovik.manager.NumberUtils;
import com.torrovik.manager.R;
import com.torrovik.manager.integrations.Integration;
import com.torrovik.manager.printing.DocumentWriter;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderHelper;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SaleEditActivity extends BaseActionBarActivity implements SaleEditCallbacks {
    /**
     * Log tag passed to every ServiceException.handle call and debug log in this activity.
     */
    private static final String TAG = "Torrovik::"+SaleEditActivity.class.getSimpleName();

    /**
     * Set to true only in the first-creation branch of onCreate, and only when the layout contains
     * the helper container.
     */
    private boolean mTwoPane;
    /**
     * Current edit mode, which onCreateOptionsMenu reads to choose which actions to show. Change
     * it only through setIsEditing so that the menu, helper loading and both fragments follow the
     * change.
     */
    private boolean mIsEditing;
    /**
     * Null until loadHelper gets a non-null helper from the server, after which the fetched
     * product, service and employee lists are attached to it. Dialog launchers pass whatever value
     * is here, null included.
     */
    private OrderHelper mHelper;
    /**
     * The sale on screen. It is replaced as a whole by each non-null order that a server handler
     * returns. Many methods dereference it without a null check, so they expect the launching
     * intent to carry an order.
     */
    private Order mOrder;
    /**
     * One-shot request from the intent to enter editing. onStart clears it before acting, so it
     * fires on the first start only.
     */
    private boolean mEditOnOpen;
    /**
     * One-shot request from the intent to load the helper and then open the payment dialog.
     * onStart clears it before acting, like mEditOnOpen.
     */
    private boolean mAddPaymentOnOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The order comes from the "order" extra and stays null if the extra is missing. The title
        // below is set only when an order is present.
        mOrder = (Order)getIntent().getSerializableExtra("order");
        mEditOnOpen = getIntent().getBooleanExtra("editOnOpen", false);
        mAddPaymentOnOpen = getIntent().getBooleanExtra("addPaymentOnOpen", false);
        if(mOrder != null) {
            getSupportActionBar().setTitle("Sale: "+mOrder.orderNumber);
        }

        // Fragments are created only on first creation. After recreation the fragment manager
        // restores the existing ones, and adding new ones here would put a second copy in each
        // container.
        if(savedInstanceState == null) {


            // The edit fragment gets the same order and the same two one-shot flags that the
            // activity read from the intent.
            Bundle arguments1 = new Bundle();
            arguments1.putSerializable("order", mOrder);
            arguments1.putBoolean("editOnOpen", mEditOnOpen);
            arguments1.putBoolean("addPaymentOnOpen", mAddPaymentOnOpen);
            SaleEditFragment fragment1 = new SaleEditFragment();
            fragment1.setArguments(arguments1);
            getSupportFragmentManager().beginTransaction().add(R.id.sale_edit_container, fragment1).commit();


            // The helper pane only exists in the two-pane layout
            View helperContainer = findViewById(R.id.sale_edit_helper_container);
            if(helperContainer != null) {
                // From here the two-pane flag records that the helper fragment sits beside the
                // edit fragment.
                mTwoPane = true;

                // The helper fragment receives only the order. It gets the OrderHelper later,
                // through onOrderHelperLoaded, once loadHelper finishes.
                Bundle arguments2 = new Bundle();
                arguments2.putSerializable("order", mOrder);
                SaleEditHelperFragment fragment2 = new SaleEditHelperFragment();
                fragment2.setArguments(arguments2);
                getSupportFragmentManager().beginTransaction().replace(R.id.sale_edit_helper_container, fragment2).commit();


            }


        }
    }


    /**
     * Returns null until loadHelper has stored a helper. Callers such as the dialog launchers pass
     * that null straight on.
     */
    public OrderHelper getOrderHelper() {
        return mHelper;
    }

    public Order getOrder() {
        return mOrder;
    }

    /**
     * Mirrors the flag that setIsEditing stores. onCreateOptionsMenu uses it, after the closed
     * check, to pick the Save or Edit group.
     */
    public boolean getIsEditing() {
        return mIsEditing;
    }
    /**
     * The flag is stored before the change is broadcast, so anything that calls getIsEditing
     * during the broadcast sees the new value. For example, editSale calls this with true: the
     * flag becomes true, the menu is rebuilt to show Save and Edit details, the helper is loaded
     * if still null, and both fragments are told.
     */
    public void setIsEditing(boolean isEditing) {
        mIsEditing = isEditing;
        onIsEditingChanged(isEditing);
    }

    /**
     * Declares a single selection callback that takes a string id. This class does not implement
     * it.
     */
    public interface Callbacks {
        public void onItemSelected(String id);
    }

    /**
     * Loads the helper with no follow-up action. onIsEditingChanged uses it when editing starts
     * without a helper.
     */
    public void loadHelper() {
        loadHelper(null);
    }

    /**
     * Loads in two stages: first the product, service and employee lists in one multi request,
     * then the order's own helper. The lists are attached to the helper before onOrderHelperLoaded
     * broadcasts it. The progress dialog is dismissed on every path. completion runs after the
     * helper request succeeds, even when it returns no helper, but it does not run after either
     * error.
     */
    public void loadHelper(Runnable completion) {

        final ProgressDialog dialog = ProgressDialog.show(this, null, "Loading edit data", true);
        // The second request starts only from inside this success callback, so the helper call
        // never runs unless the three lists arrived.
        DataManager.MultiHandler3<ArrayList<Product.Categorised>, ArrayList<Service.Categorised>, ArrayList<Employee>> handler = new DataManager.MultiHandler3<ArrayList<Product.Categorised>, ArrayList<Service.Categorised>, ArrayList<Employee>>() {
            @Override
            public void onSuccess(final ArrayList<Product.Categorised> products, final ArrayList<Service.Categorised> services, final ArrayList<Employee> employees) {
                mOrder.helper(new ServiceTaskResponseHandler<ServiceGetResponse<OrderHelper>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<OrderHelper> result) {
                        // The dialog is dismissed first so that the broadcast and the completion
                        // do not run while the progress spinner is still up.
                        dialog.dismiss();
                        // A null item leaves mHelper unchanged, so it stays null on a first load,
                        // and the fragments get no helper notification.
                        if (result.item != null) {
                            mHelper = result.item;
                            mHelper.products = products;
                            mHelper.services = services;
                            mHelper.employees = employees;
                            onOrderHelperLoaded(mHelper);
                        }
                        // This check sits outside the null check on result.item, so the follow-up
                        // runs even when no helper came back. The add-payment start path would
                        // then open its dialog with a null helper.
                        if (completion != null) {
                            completion.run();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        // On a helper error the completion is skipped, so the editSale and
                        // addPaymentDialog chain from onStart does not run.
                        dialog.dismiss();
                        ServiceException.handle(TAG, SaleEditActivity.this, error);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                // A failure of the list request is reported to the user. In that case the
                // helper is not requested at all.
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };

        // The order of these paths matches the order of the handler's three list arguments:
        // products, services, employees.
        String[] apiPaths = {"products", "services", "employees"};
        DataManager.getInstance().getMulti(apiPaths, handler);

    }

    /**
     * A null order is ignored, so handlers that pass result.item unchecked keep the previous order
     * when the server returns none. The menu is invalidated so that a change in the closed flag
     * switches between the Open action and the Edit or Save actions. Each fragment is looked up by
     * its container id, and a missing one is skipped, as the helper fragment is in a single-pane
     * layout.
     */
    @Override
    public void onOrderUpdated(Order order) {
        if(order == null) {
            return;
        }
        mOrder = order;
        invalidateOptionsMenu();

        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onOrderUpdated(mOrder);
        }
        if(editFragment != null) {
            editFragment.onOrderUpdated(mOrder);
        }
    }

    /**
     * Only forwards the helper and does not store it. loadHelper has already put it in mHelper
     * before calling this.
     */
    @Override
    public void onOrderHelperLoaded(OrderHelper orderHelper) {
        if(orderHelper == null) {
            return;
        }

        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onOrderHelperLoaded(orderHelper);
        }
        if(editFragment != null) {
            editFragment.onOrderHelperLoaded(orderHelper);
        }
    }

    /**
     * The helper is loaded only when editing starts and none is held yet; leaving editing keeps
     * it. loadHelper works asynchronously, so both fragments hear about the editing change before
     * the helper arrives and receive the helper later through onOrderHelperLoaded.
     */
    @Override
    public void onIsEditingChanged(Boolean isEditing) {
        invalidateOptionsMenu();

        if(isEditing && mHelper == null) {
            loadHelper();
        }

        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onIsEditingChanged(isEditing);
        }
        if(editFragment != null) {
            editFragment.onIsEditingChanged(isEditing);
        }
    }

    /**
     * Fan-out used by addReservation after onOrderUpdated, so both fragments already hold the new
     * order when they learn which reservation was added.
     */
    public void onReservationAdded(Reservation reservation) {
        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onReservationAdded(reservation);
        }
        if(editFragment != null) {
            editFragment.onReservationAdded(reservation);
        }
    }
    /**
     * Same fan-out for products. addProducts calls it once per distinct product in its map.
     */
    public void onProductAdded(Product product) {
        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onProductAdded(product);
        }
        if(editFragment != null) {
            editFragment.onProductAdded(product);
        }
    }
    /**
     * Same fan-out for services, called by addService after the order has been replaced.
     */
    public void onServiceAdded(Service service) {
        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onServiceAdded(service);
        }
        if(editFragment != null) {
            editFragment.onServiceAdded(service);
        }
    }
    /**
     * Same fan-out for charges. It is reached only when the server response carried no errors.
     */
    public void onChargeAdded(OrderItem.Charge charge) {
        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onChargeAdded(charge);
        }
        if(editFragment != null) {
            editFragment.onChargeAdded(charge);
        }
    }
    /**
     * Same fan-out for discounts. It is reached only when the server response carried no errors.
     */
    public void onDiscountAdded(OrderItem.Discount discount) {
        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onDiscountAdded(discount);
        }
        if(editFragment != null) {
            editFragment.onDiscountAdded(discount);
        }
    }
    /**
     * Besides the fan-out, offers to close the sale once the order is paid. addPayment calls
     * onOrderUpdated before this method, so isPaid is read from the order returned after the
     * payment, unless the server returned no order and the old one was kept.
     */
    public void onPaymentAdded(OrderItem.Payment payment) {
        SaleEditHelperFragment helperFragment = (SaleEditHelperFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_helper_container);
        SaleEditFragment editFragment = (SaleEditFragment) getSupportFragmentManager().findFragmentById(R.id.sale_edit_container);
        if(helperFragment != null) {
            helperFragment.onPaymentAdded(payment);
        }
        if(editFragment != null) {
            editFragment.onPaymentAdded(payment);
        }



        // Once fully paid, offer to close the sale
        if(mOrder.isPaid) {
            // The prompt only asks the question. Answering No dismisses it, and the sale stays in
            // its current edit state.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sale");
            builder.setMessage("Are you ready to save and close this sale?");
            DialogInterface.OnClickListener negativeHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            };
            builder.setNegativeButton("No", negativeHandler);

            // Answering Yes leaves edit mode first, so the menu switches back to Edit and Close,
            // and then opens the close options dialog, where the user can still cancel.
            DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setIsEditing(false);
                    closeSaleDialog();
                }
            };
            builder.setPositiveButton("Yes, Close", positiveHandler);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }




    /**
     * Every state-dependent action is hidden first and then exactly one group is shown. A closed
     * order wins over edit mode, so a closed sale shows only Open even while mIsEditing is true.
     * Print depends only on whether a printer is configured. For example, an open sale that is not
     * being edited shows Edit and Close.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_sale, menu);
        MenuItem actionItemOpen = menu.findItem(R.id.action_open);
        MenuItem actionItemSave = menu.findItem(R.id.action_save);
        MenuItem actionItemEdit = menu.findItem(R.id.action_edit);
        MenuItem actionItemEditDetails = menu.findItem(R.id.action_edit_details);
        MenuItem actionItemClose = menu.findItem(R.id.action_close);
        MenuItem actionItemPrint = menu.findItem(R.id.action_print);

        actionItemOpen.setVisible(false);
        actionItemSave.setVisible(false);
        actionItemEdit.setVisible(false);
        actionItemEditDetails.setVisible(false);
        actionItemClose.setVisible(false);
        actionItemPrint.setVisible(PrinterManager.hasPrinter());

        if(mOrder != null && mOrder.closed) {
            actionItemOpen.setVisible(true);
        } else if(getIsEditing()) {
            actionItemSave.setVisible(true);
            actionItemEditDetails.setVisible(true);
        } else {
            actionItemEdit.setVisible(true);
            actionItemClose.setVisible(true);
        }

        return true;
    }


    /**
     * Home behaves like Back and returns at once. Each other known id runs its action and then
     * still falls through to the superclass, whose result is returned. Unknown ids reach the
     * superclass unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        switch (id) {
            case R.id.action_add_charge:
                addChargeDialog();
                break;
            case R.id.action_add_discount:
                addDiscountDialog();
                break;
            case R.id.action_add_payment:
                addPaymentDialog();
                break;
            case R.id.action_add_product:
                addProductDialog();
                break;
            case R.id.action_add_reservation:
                addReservationDialog();
                break;
            case R.id.action_add_service:
                addServiceDialog();
                break;
            case R.id.action_close:
                closeSaleDialog();
                break;
            case R.id.action_delete:
                deleteSaleDialog();
                break;
            case R.id.action_edit:
                editSale();
                break;
            case R.id.action_edit_details:
                editSaleDetailsDialog();
                break;
            case R.id.action_email:
                emailSale();
                break;
            case R.id.action_open:
                openSale();
                break;
            case R.id.action_print:
                printSale(false);
                break;
            case R.id.action_request_payment:
                requestPaymentDialog();
                break;
            case R.id.action_save:
                saveSale();
                break;
        }

        // Reached after handled items as well, because the cases above only break out of the
        // switch.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both flags are cleared before acting, so later starts, such as returning from another
     * screen, do not repeat the action. The payment path waits for the helper so that the dialog
     * gets a loaded one. editSale inside the completion then finds mHelper set, when the server
     * returned one, and does not load again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(mEditOnOpen) {
            mEditOnOpen = false;
            editSale();
        }
        if(mAddPaymentOnOpen) {
            mAddPaymentOnOpen = false;
            loadHelper(new Runnable() {
                @Override
                public void run() {
                    editSale();
                    addPaymentDialog();
                }
            });
        }
    }

    /**
     * Only defers to the superclass and does nothing extra.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reopens with no follow-up. This is the overload the Open menu action uses.
     */
    public void openSale() {
        openSale(null);
    }
    /**
     * Reopens a closed sale on the server. On success it replaces the order, enters edit mode,
     * runs the caller's completion, and then shows a toast. On error only the standard error
     * handling runs, and the sale stays as it was.
     */
    public void openSale(final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "Opening sale", true);
        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                onOrderUpdated(result.item);
                editSale();
                if (completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Sale open", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.open(handler);
    }


    /**
     * Shows the close options dialog, which reports four choices. sendEmail goes to the server
     * with the close request; printing, the cash drawer and finishing the activity are applied
     * here only after the server confirms the close.
     */
    @SuppressWarnings("unchecked")
    public void closeSaleDialog() {

        final SaleCloseDialog dialog = new SaleCloseDialog();
        dialog.show(getSupportFragmentManager(), "SaleCloseDialogFragment", new SaleCloseDialog.Callbacks() {
            @Override
            public void onPositiveClick(boolean sendEmail, boolean printReceipt, boolean openCashDrawer, boolean close) {

                // A separate progress dialog is shown, because the options dialog has already
                // reported its choices.
                final ProgressDialog progressDialog = ProgressDialog.show(SaleEditActivity.this, null, "Closing sale", true);

                ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<Order> result) {
                        progressDialog.dismiss();
                        // The receipt is printed before onOrderUpdated runs. The cash drawer
                        // choice only takes effect as part of this print job.
                        if(printReceipt) {
                            printSale(openCashDrawer);
                        }
                        onOrderUpdated(result.item);
                        // Edit mode is always left after a successful close, whichever options
                        // were chosen.
                        setIsEditing(false);
                        Toast.makeText(SaleEditActivity.this, "Sale Closed", Toast.LENGTH_SHORT).show();
                        // The activity finishes only when the user asked for it. Otherwise it
                        // stays open on the closed sale, which now shows the Open action.
                        if(close) {
                            finish();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        progressDialog.dismiss();
                        ServiceException.handle(TAG, SaleEditActivity.this, error);
                    }
                };
                mOrder.close(sendEmail, handler);
            }

            @Override
            public void onNegativeClick() {
                // Cancelling only dismisses the options dialog. No request has been sent at this
                // point.
                dialog.dismiss();
            }
        });
    }

    /**
     * Only switches into edit mode. setIsEditing then loads the helper if it is missing.
     */
    public void editSale() {
        setIsEditing(true);
    }

    /**
     * Edit mode ends before the prompt appears, so answering No still leaves the sale out of
     * editing. Yes goes on to the close options dialog.
     */
    public void saveSale() {
        setIsEditing(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sale");
        builder.setMessage("Are you ready to close this sale?");
        DialogInterface.OnClickListener negativeHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton("No", negativeHandler);

        DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeSaleDialog();
            }
        };
        builder.setPositiveButton("Yes, Close", positiveHandler);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deleting takes two steps: this confirmation, then the delete request. On success the
     * activity finishes without notifying either fragment; on error it stays open.
     */
    public void deleteSaleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Sale");
        builder.setMessage("Are you sure you want to delete this sale?");
        DialogInterface.OnClickListener negativeHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton("Cancel", negativeHandler);

        DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                // The progress dialog is named dialog, so the clicked alert is renamed
                // dialogInterface to keep the two apart.
                final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Deleting sale", true);
                ServiceTaskResponseHandler<ServiceResponse> handler = new ServiceTaskResponseHandler<ServiceResponse>() {
                    @Override
                    public void onTaskCompleted(ServiceResponse result) {
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onError(Exception error) {
                        dialog.dismiss();
                        ServiceException.handle(TAG, SaleEditActivity.this, error);
                    }
                };
                // The request starts only after the user confirms. Cancel never reaches this call.
                mOrder.delete(handler);
            }
        };
        builder.setPositiveButton("Yes, Delete", positiveHandler);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the sale by email with no follow-up; used by the Email menu action.
     */
    public void emailSale() {
        emailSale(null);
    }


    /**
     * The progress text reads mOrder.customer.email, so the sale must have a customer. On success
     * the caller's completion runs before the toast. The order itself is not refreshed.
     */
    public void emailSale(final ServiceTaskResponseHandler<ServiceResponse> completion) {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "Sending to "+mOrder.customer.email, true);
        ServiceTaskResponseHandler<ServiceResponse> handler = new ServiceTaskResponseHandler<ServiceResponse>() {
            @Override
            public void onTaskCompleted(ServiceResponse result) {
                dialog.dismiss();
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Email Sent", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.email(handler);
    }

    /**
     * Builds the receipt image from top to bottom and sends it to the selected printer. The
     * sections are: location header, customer and order rows, staff, visible custom fields, item
     * groups, totals, and location footer. Every optional section is skipped when its data is
     * absent or empty.
     */
    public void printSale(boolean openCashDrawer) {
        DocumentWriter.ImageWriter image = new DocumentWriter.ImageWriter(385);
        // The location provides the receipt header and footer. Both the auth info and its location
        // may be missing, in which case neither is printed.
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        Location loc = (authInfo != null) ? authInfo.location : null;

        // The header is printed only when it is a non-empty string, and it is followed by a large
        // gap.
        if(loc != null && loc.receiptHeader != null && loc.receiptHeader.length() > 0) {
            image.addCenteredText(loc.receiptHeader, DocumentWriter.Font.Large);
            image.addLargeSpace();
        }

        // Customer name and short date share the first row; order number and time share the
        // second.
        image.addLeftRightText(mOrder.customer.displayName, DocumentWriter.Font.BoldMedium, mOrder.shortDateLabel(), DocumentWriter.Font.Medium, DocumentWriter.Alignment.OuterCenter);
        image.addLeftRightText("#"+mOrder.orderNumber, DocumentWriter.Font.Medium, mOrder.timeLabel(), DocumentWriter.Font.Medium, DocumentWriter.Alignment.OuterCenter);
        // When an employee is set, a "Served by" label and the employee's name each take their own
        // row, with nothing on the right side.
        if(mOrder.employee != null) {
            image.addLeftRightText("Served by", DocumentWriter.Font.BoldMedium, null, null, DocumentWriter.Alignment.OuterCenter);
            image.addLeftRightText(mOrder.employee.displayName, DocumentWriter.Font.Medium, null, null, DocumentWriter.Alignment.OuterCenter);
        }
        // Only custom fields marked customerVisible are printed, each as its name on the left and
        // its value label on the right.
        if(mOrder.customFields != null && mOrder.customFields.size() > 0) {
            for(CustomField cf : mOrder.customFields) {
                if( ! cf.customerVisible) {
                    continue;
                }
                image.addLeftRightText(cf.name, DocumentWriter.Font.BoldMedium, cf.valueLabel, DocumentWriter.Font.Medium, DocumentWriter.Alignment.OuterCenter);
            }
        }

        // The space and thick line separate the heading part from the items and are printed even
        // when the order has no data.
        image.addLargeSpace();
        image.addThickLine();
        // Items, totals and footer are printed only when the order has data. Otherwise the receipt
        // ends after the thick line, so the footer is skipped too.
        if(mOrder.data != null) {

            // Each item group gets a bold heading and is printed only when its list is non-empty.
            // The groups always appear in this order: reservations, products, charges, discounts,
            // payments. Each row shows the item label on the left and its price label on the
            // right.
            if(mOrder.data.items.reservations != null && mOrder.data.items.reservations.size() > 0) {
                image.addLeftText("Reservations", DocumentWriter.Font.BoldMedium);
                for(OrderItem item : mOrder.data.items.reservations) {
                    image.addLeftRightText(item.displayLabel, DocumentWriter.Font.Medium, item.priceLabel, DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.OuterCenter);
                }
                image.addSmallSpace();
            }
            if(mOrder.data.items.products != null && mOrder.data.items.products.size() > 0) {
                image.addLeftText("Products", DocumentWriter.Font.BoldMedium);
                for(OrderItem item : mOrder.data.items.products) {
                    image.addLeftRightText(item.displayLabel, DocumentWriter.Font.Medium, item.priceLabel, DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.OuterCenter);
                }
                image.addSmallSpace();
            }
            if(mOrder.data.items.charges != null && mOrder.data.items.charges.size() > 0) {
                image.addLeftText("Charges", DocumentWriter.Font.BoldMedium);
                for(OrderItem item : mOrder.data.items.charges) {
                    image.addLeftRightText(item.displayLabel, DocumentWriter.Font.Medium, item.priceLabel, DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.OuterCenter);
                }
                image.addSmallSpace();
            }
            if(mOrder.data.items.discounts != null && mOrder.data.items.discounts.size() > 0) {
                image.addLeftText("Discounts", DocumentWriter.Font.BoldMedium);
                for(OrderItem item : mOrder.data.items.discounts) {
                    image.addLeftRightText(item.displayLabel, DocumentWriter.Font.Medium, item.priceLabel, DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.OuterCenter);
                }
                image.addSmallSpace();
            }
            if(mOrder.data.items.payments != null && mOrder.data.items.payments.size() > 0) {
                image.addLeftText("Payments", DocumentWriter.Font.BoldMedium);
                for(OrderItem item : mOrder.data.items.payments) {
                    image.addLeftRightText(item.displayLabel, DocumentWriter.Font.Medium, item.priceLabel, DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.OuterCenter);
                }
                image.addSmallSpace();
            }

            // Subtotal is always printed. Charges, discounts, tip, payments, remainder and loyalty
            // appear only when non-zero. For example, with charges 0 and discounts 5, the Charges
            // row is skipped and the Discounts row is printed.
            image.addLeftRightText("Subtotal", DocumentWriter.Font.Medium, formatCurrency(mOrder.data.totals.subtotal), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            if (mOrder.data.totals.charges != 0) {
                image.addLeftRightText("Charges", DocumentWriter.Font.Medium, formatCurrency(mOrder.data.totals.charges), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            }
            if (mOrder.data.totals.discounts != 0) {
                image.addLeftRightText("Discounts", DocumentWriter.Font.Medium, formatCurrency(mOrder.data.totals.discounts), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            }
            // One row per tax, labelled with the tax's name.
            if (mOrder.data.taxTotals != null && mOrder.data.taxTotals.size() > 0) {
                for (Order.Data.TaxTotal taxTotal : mOrder.data.taxTotals) {
                    image.addLeftRightText(taxTotal.tax.name, DocumentWriter.Font.Medium, formatCurrency(taxTotal.total), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
                }
            }
            if (mOrder.data.totals.tip != 0) {
                image.addLeftRightText("Tip", DocumentWriter.Font.Medium, formatCurrency(mOrder.data.totals.tip), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            }
            if (mOrder.data.totals.payments != 0) {
                image.addLeftRightText("Payments", DocumentWriter.Font.Medium, formatCurrency(mOrder.data.totals.payments), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            }
            if (mOrder.data.totals.remainder != 0) {
                image.addLeftRightText("Remainder", DocumentWriter.Font.Medium, formatCurrency(mOrder.data.totals.remainder), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            }
            // Loyalty points are printed as a plain number, not through formatCurrency.
            if (mOrder.data.totals.loyaltyPointsEarned != 0) {
                image.addLeftRightText("Loyalty", DocumentWriter.Font.Medium, mOrder.data.totals.loyaltyPointsEarned.toString(), DocumentWriter.Font.BoldMedium, DocumentWriter.Alignment.LeaningRight);
            }


            image.addLargeSpace();

            // The footer is printed only when it is a non-empty string.
            if(loc != null && loc.receiptFooter != null && loc.receiptFooter.length() > 0) {
                image.addCenteredText(loc.receiptFooter);
                image.addLargeSpace();
            }
        }

        // The finished image and the cash drawer flag are handed to the shared printer manager
        // together.
        PrinterManager.getSharedManager().sendImageToSelectedPrinter(this, image.getImage(), openCashDrawer);

    }

    /**
     * Takes the currency symbol from the order's data, and passes an empty symbol when the order
     * or its data is missing.
     */
    private String formatCurrency(Double number) {
        return NumberUtils.formatCurrency(number, mOrder != null && mOrder.data != null ? mOrder.data.currencySymbol : "");
    }

    /**
     * Adds one unit with no follow-up; the single-product choice in addProductDialog uses it.
     */
    public void addProduct(final Product product, final Employee employee) {
        addProduct(product, employee, null);
    }

    /**
     * Adds a single product to the sale. Unlike the charge, discount and payment paths, this one
     * does not check result.errors. The returned item goes straight to onOrderUpdated, which
     * ignores null, and then the fragments are told about the product.
     */
    public void addProduct(final Product product, final Employee employee, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Adding "+product.name, true);
        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                onOrderUpdated(result.item);
                onProductAdded(product);
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Product Added", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        // The quantity is always 1 here; several units go through addProducts.
        mOrder.addProduct(product, 1, employee, handler);
    }
    /**
     * Adds several products with no follow-up; the multi-product choice in addProductDialog uses
     * it.
     */
    public void addProducts(final Map<Product, Integer> productQuantities, final Employee employee) {
        addProducts(productQuantities, employee, null);
    }

    /**
     * Sends all quantities in one request. After success onProductAdded fires once per map key,
     * not once per unit. For example, {A→3, B→1} gives two calls. Like addProduct, it does not
     * check result.errors.
     */
    public void addProducts(final Map<Product, Integer> productQuantities, final Employee employee, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Adding products", true);
        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                onOrderUpdated(result.item);
                for(Product product : productQuantities.keySet()) {
                    onProductAdded(product);
                }
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Products Added", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        Log.d(TAG, "activity add products: "+productQuantities);
        mOrder.addProducts(productQuantities, employee, handler);
    }

    /**
     * Adds a service with no follow-up; used by the choice in addServiceDialog.
     */
    public void addService(final Service service, final Employee employee) {
        addService(service, employee, null);
    }



    /**
     * Adds a service, optionally tied to an employee, using the same flow as addProduct. The
     * progress text uses the service title, so service must not be null.
     */
    public void addService(final Service service, final Employee employee, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Adding "+service.title, true);
        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                onOrderUpdated(result.item);
                onServiceAdded(service);
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Service Added", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.addService(service, employee, handler);
    }

    /**
     * Adds a reservation with no follow-up; used by the choice in addReservationDialog.
     */
    public void addReservation(final Reservation reservation) {
        addReservation(reservation, null);
    }
    /**
     * Attaches a reservation to the sale. The progress text uses its infoLabel. Like the product
     * and service paths, it does not check result.errors.
     */
    public void addReservation(final Reservation reservation, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Adding "+reservation.infoLabel, true);
        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                onOrderUpdated(result.item);
                onReservationAdded(reservation);
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Reservation Added", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.addReservation(reservation, handler);
    }

    /**
     * Adds a charge with no follow-up completion.
     */
    public void addCharge(final OrderItem.Charge charge) {
        addCharge(charge, null);
    }

    /**
     * When the response carries errors, a non-cancelable alert shows the server's message and the
     * method returns. The order, the fragments and the caller's completion are then all left
     * untouched, so a completion means the charge was accepted.
     */
    public void addCharge(final OrderItem.Charge charge, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Adding Charge", true);
        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                if(result.errors != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SaleEditActivity.this);
                    builder.setTitle("Error")
                            .setMessage(result.getErrorMessage())
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // The listener is empty because an AlertDialog button already
                                // dismisses the dialog; the alert only needs acknowledging.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                onOrderUpdated(result.item);
                onChargeAdded(charge);
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Charge Added", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };

        mOrder.addCharge(charge, handler);
    }

    /**
     * Same flow as addCharge: a response with errors shows an alert and stops before the order
     * update, the fragment notice and the completion.
     */
    public void addDiscount(final OrderItem.Discount discount, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Adding Discount", true);

        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                if(result.errors != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SaleEditActivity.this);
                    builder.setTitle("Error")
                            .setMessage(result.getErrorMessage())
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                onOrderUpdated(result.item);
                onDiscountAdded(discount);
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Discount Added", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.addDiscount(discount, handler);
    }

    /**
     * Same error handling as addCharge. The whole body sits in a try block, so an exception thrown
     * while showing the dialog or starting the request is only logged, and the caller's completion
     * is never called.
     */
    public void addPayment(final OrderItem.Payment payment, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {

        Log.d(TAG, "here10");
        try {
            final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Adding Payment", true);

            Log.d(TAG, "here11");

            ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Order> result) {
                    dialog.dismiss();
                    if(result.errors != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SaleEditActivity.this);
                        builder.setTitle("Error")
                                .setMessage(result.getErrorMessage())
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                    onOrderUpdated(result.item);
                    // This can go on to show the save-and-close prompt when the returned order is
                    // paid.
                    onPaymentAdded(payment);
                    if(completion != null) {
                        completion.onTaskCompleted(result);
                    }
                    Toast.makeText(SaleEditActivity.this, "Payment Added", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception error) {
                    dialog.dismiss();
                    ServiceException.handle(TAG, SaleEditActivity.this, error);
                }
            };
            Log.d(TAG, "order "+mOrder);
            mOrder.addPayment(payment,0.0, handler);
        } catch(Exception e) {
            Log.d(TAG, "e: "+e.toString());
        }
    }

    /**
     * Sends an edited item. On success it replaces the order and runs the completion. No add
     * notice goes to the fragments; they see the change through onOrderUpdated. A response with
     * errors shows an alert and changes nothing.
     */
    public void saveItem(OrderItem item, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Updating item", true);

        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                if(result.errors != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SaleEditActivity.this);
                    builder.setTitle("Error")
                            .setMessage(result.getErrorMessage())
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                onOrderUpdated(result.item);
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Item updated", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.saveItem(item, handler);
    }


    /**
     * Passes the item, the amount, the refund route flag and the customer payment to the server
     * unchanged. On success it replaces the order; a response with errors shows an alert and skips
     * the completion.
     */
    public void refundPayment(OrderItem item, Double amount, boolean refundViaCustomerPayment, OrderItem.CustomerPayment customerPayment, final ServiceTaskResponseHandler<ServiceGetResponse<Order>> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Refunding payment", true);
        ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
            @Override
            public void onTaskCompleted(ServiceGetResponse<Order> result) {
                dialog.dismiss();
                if(result.errors != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SaleEditActivity.this);
                    builder.setTitle("Error")
                            .setMessage(result.getErrorMessage())
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                onOrderUpdated(result.item);
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Payment refunded", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.refundPayment(item, amount, refundViaCustomerPayment, customerPayment, handler);
    }


    /**
     * Asks the server to request a payment from the customer and does not change the order. It has
     * three outcomes: errors show an alert; a response without success shows a toast and skips the
     * completion; a successful response runs the completion and confirms with a toast.
     */
    public void requestPayment(Double amount, String requestMessage, final ServiceTaskResponseHandler<ServiceResponse> completion) {
        final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Requesting payment", true);
        ServiceTaskResponseHandler<ServiceResponse> handler = new ServiceTaskResponseHandler<ServiceResponse>() {
            @Override
            public void onTaskCompleted(ServiceResponse result) {
                dialog.dismiss();
                if(result.errors != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SaleEditActivity.this);
                    builder.setTitle("Error")
                            .setMessage(result.getErrorMessage())
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                // This is a second check after the error list: a response with no errors can still
                // report failure.
                if( ! result.success) {
                    Toast.makeText(SaleEditActivity.this, "There was an error requesting payment", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(completion != null) {
                    completion.onTaskCompleted(result);
                }
                Toast.makeText(SaleEditActivity.this, "Payment requested", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
                ServiceException.handle(TAG, SaleEditActivity.this, error);
            }
        };
        mOrder.requestPayment(amount, requestMessage, handler);
    }


    /**
     * Passes the current helper, possibly null, to the dialog. The dialog reports either one
     * product or a map of quantities. Each path dismisses the dialog first and then calls the
     * matching add method, which shows its own progress dialog.
     */
    @SuppressWarnings("unchecked")
    public void addProductDialog() {
        final SaleAddProductDialog dialog = new SaleAddProductDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.show(getSupportFragmentManager(), "SaleAddProductDialog", new SaleAddProductDialog.Callbacks() {
            @Override
            public void onSelectedProduct(Product product, Employee employee) {
                dialog.dismiss();
                addProduct(product, employee);
            }

            @Override
            public void onSelectedProducts(Map<Product, Integer> productQuantities, Employee employee) {
                dialog.dismiss();
                Log.d(TAG, "callback: "+productQuantities);
                addProducts(productQuantities, employee);
            }
        });
    }
    /**
     * Same pattern for services: the chosen service and employee go to addService after the dialog
     * is dismissed.
     */
    @SuppressWarnings("unchecked")
    public void addServiceDialog() {
        final SaleAddServiceDialog dialog = new SaleAddServiceDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.show(getSupportFragmentManager(), "SaleAddServiceDialog", new SaleAddServiceDialog.Callbacks() {
            @Override
            public void onSelectedService(Service service, Employee employee) {
                dialog.dismiss();
                addService(service, employee);
            }
        });
    }
    /**
     * Same pattern for reservations: the chosen reservation goes to addReservation after the
     * dialog is dismissed.
     */
    @SuppressWarnings("unchecked")
    public void addReservationDialog() {
        final SaleAddReservationDialog dialog = new SaleAddReservationDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.show(getSupportFragmentManager(), "SaleAddReservationDialog", new SaleAddReservationDialog.Callbacks() {
            @Override
            public void onSelectedReservation(Reservation reservation) {
                dialog.dismiss();
                addReservation(reservation);
            }
        });
    }
    /**
     * Unlike the product, service and reservation dialogs, no callback is given here. The dialog
     * only gets the helper and the current order.
     */
    public void addChargeDialog() {
        SaleAddChargeDialog dialog = new SaleAddChargeDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        dialog.show(getSupportFragmentManager(), "SaleAddChargeDialog");
    }
    /**
     * Same setup as the charge dialog: helper and current order, no callback.
     */
    public void addDiscountDialog() {
        SaleAddDiscountDialog dialog = new SaleAddDiscountDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        dialog.show(getSupportFragmentManager(), "SaleAddDiscountDialog");
    }
    /**
     * Opens the payment dialog with no recent customer payment preset.
     */
    public void addPaymentDialog() {
        addPaymentDialog(null, null, null);
    }
    /**
     * Recent payment details are set only when customerPaymentId is non-null, and refId is passed
     * along with it in that case only.
     */
    public void addPaymentDialog(Integer customerPaymentId, String refId, Integer chargeId) {
        SaleAddPaymentDialog dialog = new SaleAddPaymentDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        if(customerPaymentId != null) {
            dialog.setRecentPaymentDetails(customerPaymentId, refId);
        }
        dialog.show(getSupportFragmentManager(), "SaleAddPaymentDialog");
    }

    /**
     * Logs the request code, result code and data, then passes the result to every fragment
     * currently in the manager, dialog fragments included. Each one therefore receives every
     * request code and must ignore results that are not its own.
     */
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode: "+requestCode);
        Log.d(TAG, "resultCode: "+resultCode);
        Log.d(TAG, "data: "+data);

        // Forward results to every attached fragment
        for(Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Gives the request dialog the helper and order. requestPayment is the matching call that
     * sends the request.
     */
    public void requestPaymentDialog() {
        SaleRequestPaymentDialog dialog = new SaleRequestPaymentDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        dialog.show(getSupportFragmentManager(), "SaleRequestPaymentDialog");
    }

    /**
     * Opens the payment dialog preset with a customer payment processor id and its data map.
     */
    public void addPaymentDialogCustomerPayment(Integer processorId, HashMap<String, Object> data) {
        SaleAddPaymentDialog dialog = new SaleAddPaymentDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        dialog.setCustomerPaymentProcessor(processorId, data);
        dialog.show(getSupportFragmentManager(), "SaleAddPaymentDialog");
    }

    /**
     * Opens the payment dialog preset with an integration, after the usual helper and order.
     */
    public void addPaymentDialogIntegration(Integration integration) {
        SaleAddPaymentDialog dialog = new SaleAddPaymentDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        dialog.setIntegration(integration);
        dialog.show(getSupportFragmentManager(), "SaleAddPaymentDialog");
    }
    /**
     * Asks for confirmation and then deletes one item. Unlike the charge path, the success handler
     * does not check result.errors before passing the returned order to onOrderUpdated.
     */
    public void deleteItemDialog(final OrderItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Item");
        builder.setMessage("Are you sure you want to delete this item?");
        DialogInterface.OnClickListener negativeHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton("Cancel", negativeHandler);

        DialogInterface.OnClickListener positiveHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                final ProgressDialog dialog = ProgressDialog.show(SaleEditActivity.this, null, "Deleting item", true);
                ServiceTaskResponseHandler<ServiceGetResponse<Order>> handler = new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<Order> result) {
                        dialog.dismiss();
                        onOrderUpdated(result.item);
                        Toast.makeText(SaleEditActivity.this, "Item deleted", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception error) {
                        dialog.dismiss();
                        ServiceException.handle(TAG, SaleEditActivity.this, error);
                    }
                };
                mOrder.deleteItem(item, handler);
            }
        };
        builder.setPositiveButton("Yes, Delete", positiveHandler);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The refund dialog gets the helper, the order and the payment item being refunded.
     */
    public void refundPaymentDialog(OrderItem item) {
        SaleRefundPaymentDialog dialog = new SaleRefundPaymentDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        dialog.setOrderItem(item);
        dialog.show(getSupportFragmentManager(), "SaleRefundPaymentDialog");
    }
    /**
     * The edit dialog gets the helper, the order and the item to edit.
     */
    public void editItemDialog(OrderItem item) {
        SaleEditItemDialog dialog = new SaleEditItemDialog();
        dialog.setOrderHelper(getOrderHelper());
        dialog.setOrder(mOrder);
        dialog.setOrderItem(item);
        dialog.show(getSupportFragmentManager(), "SaleAddPaymentDialog");
    }

    /**
     * A saved order from the details dialog goes through onOrderUpdated, so a null save result
     * leaves the current order in place.
     */
    public void editSaleDetailsDialog() {
        SaleEditDetailDialog dialog = new SaleEditDetailDialog();
        dialog.setOrder(mOrder);
        dialog.show(getSupportFragmentManager(), "SaleEditDetailDialog", new SaleEditDetailDialog.Callbacks() {
            @Override
            public void onSaveOrder(Order savedOrder) {
                onOrderUpdated(savedOrder);
            }
        });
    }

    /**
     * The tip dialog gets both the order and the helper, which may still be null. A saved order is
     * pushed through onOrderUpdated like the details dialog.
     */
    public void editSaleTipDialog() {
        SaleEditTipDialog dialog = new SaleEditTipDialog();
        dialog.setOrder(mOrder, getOrderHelper());
        dialog.show(getSupportFragmentManager(), "SaleEditTipDialog", new SaleEditTipDialog.Callbacks() {
            @Override
            public void onSaveOrder(Order savedOrder) {
                onOrderUpdated(savedOrder);
            }
        });
    }


}
