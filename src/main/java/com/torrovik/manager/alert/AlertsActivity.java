/*
 * Shows the location's alerts as a grouped table, one row per alert, fetched from the service each
 * time the activity starts. Tapping a row marks that alert read, if it is not already, and runs
 * its action at once without waiting for the mark-read call. If the alert has several actions, a
 * dialog lists them to choose from. runAction turns an action into a screen to open. The order it
 * checks is customer, reservation, order, date, app url and then web url, and the first one
 * present wins. The options menu can mark every alert read, which reloads the list.
 */
package com.torrovik.manager.alert;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrovik.manager.GroupedTableActivity;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.MyApplication;
import com.torrovik.manager.R;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.booking.BookingsActivity;
import com.torrovik.manager.booking.ReservationViewActivity;
import com.torrovik.manager.customer.CustomerDetailActivity;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Alert;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

/**
 * Lists the location's alerts. Tapping one marks it read and runs its action, or offers its
 * actions when it has several.
 */
public class AlertsActivity extends GroupedTableActivity {
    private static final String TAG = "Torrovik::" + AlertsActivity.class.getSimpleName();

    /**
     * The alerts currently shown. Each load replaces the whole list, and loadTable draws the rows
     * from it.
     */
    private ArrayList<Alert> mAlerts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle("Alerts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so returning from a screen an alert opened fetches the list again.
        loadAlerts();
    }

    public void loadAlerts() {
        getGroupedTableFragment().setLoading(true);
        new Alert().list(new ServiceTaskResponseHandler<ServiceListResponse<Alert>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<Alert> response) {
                getGroupedTableFragment().setLoading(false);
                // A null response is treated as no alerts, so the table shows "No alerts" rather
                // than keeping the old rows.
                mAlerts = response != null ? response.items : new ArrayList<Alert>();
                loadTable();
            }

            @Override
            public void onError(Exception e) {
                getGroupedTableFragment().setLoading(false);
                ServiceException.handle(TAG, AlertsActivity.this, e);
            }
        });
    }

    public void loadTable() {
        // Rebuilds every row from mAlerts. It is called again after a single alert is marked read,
        // so that row redraws as read.
        getGroupedTableAdapter().removeAllItems();
        // When there are alerts the section header is blank; it only carries text when the list is
        // empty.
        getGroupedTableAdapter().addItem(new GroupedTableAdapter.SectionItem(mAlerts.isEmpty() ? "No alerts" : ""));

        for (Alert alert : mAlerts) {
            getGroupedTableAdapter().addItem(new GroupedTableAdapter.AlertItem(alert, new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(GroupedTableAdapter.TableItem item) {
                    // The alert travels as the row's userInfo, so the handler reads it back from
                    // the tapped item.
                    alertSelected((Alert) item.userInfo);
                }
            }));
        }

        getGroupedTableAdapter().addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    public void alertSelected(final Alert alert) {
        // A null readForCurrentUser counts as unread, so such an alert is marked read too.
        if (!Boolean.TRUE.equals(alert.readForCurrentUser)) {
            alert.markRead(new ServiceTaskResponseHandler<ServiceResponse>() {
                @Override
                public void onTaskCompleted(ServiceResponse response) {
                    // The flag is set locally only after the service succeeds; on error the row
                    // stays unread.
                    alert.readForCurrentUser = true;
                    loadTable();
                }

                @Override
                public void onError(Exception e) {
                    ServiceException.handle(TAG, AlertsActivity.this, e);
                }
            });
        }

        // The primary action comes first and is followed by the secondary actions in their order.
        // The dialog index "which" maps straight onto this list.
        final ArrayList<Alert.Action> actions = new ArrayList<>();
        if (alert.primaryAction != null) actions.add(alert.primaryAction);
        if (alert.secondaryActions != null) actions.addAll(alert.secondaryActions);

        // With no actions at all, nothing opens beyond the mark-read call.
        if (actions.size() == 1) {
            runAction(alert, actions.get(0));
        } else if (actions.size() > 1) {
            String[] names = new String[actions.size()];
            for (int i = 0; i < names.length; i++) names[i] = actions.get(i).name;

            new AlertDialog.Builder(this)
                    .setTitle(alert.infoLabel)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runAction(alert, actions.get(which));
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Opens what the action points at: the customer, reservation, sale or day in its data, else its
     * app url, else its web app page.
     */
    public void runAction(Alert alert, Alert.Action action) {
        Alert.Action.Data data = action.data;
        Alert.InstantiatedModelData models = alert.instantiatedModelData;

        // Only one target is opened. For example, data holding both a customer and a date opens
        // the customer and ignores the date.
        if (data != null && data.customer != null) {
            // The alert's own model object is reused when present, so the next screen can show it
            // before it loads. It gets its id overwritten from the action data either way.
            Customer customer = models != null && models.customer != null ? models.customer : new Customer();
            customer.idCustomer = data.customer;
            startActivity(new Intent(this, CustomerDetailActivity.class).putExtra("customer", customer));
        } else if (data != null && data.reservation != null) {
            Reservation reservation = models != null && models.reservation != null ? models.reservation : new Reservation();
            reservation.idReservation = data.reservation;
            startActivity(new Intent(this, ReservationViewActivity.class).putExtra("reservation", reservation));
        } else if (data != null && data.order != null) {
            Order order = models != null && models.order != null ? models.order : new Order();
            order.idOrder = data.order;
            startActivity(new Intent(this, SaleEditActivity.class).putExtra("order", order));
        } else if (data != null && data.date != null) {
            startActivity(new Intent(this, BookingsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("date", data.date));
        } else if (action.url != null && action.url.length() > 0) {
            MyApplication.openUrl(this, action.url);
        } else if (action.webUrl != null && action.webUrl.length() > 0) {
            // The web url is URL-encoded as a whole, as a query value, before it is handed to
            // Auth.
            startActivity(Auth.intentForOpenWebAppWithUrl(StringUtils.urlEncode(action.webUrl)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alerts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mark_all_read) {
            new Alert().markAllRead(new ServiceTaskResponseHandler<ServiceResponse>() {
                @Override
                public void onTaskCompleted(ServiceResponse response) {
                    // The alerts are reloaded from the service rather than flagged locally, so the
                    // rows show what the server now reports.
                    loadAlerts();
                }

                @Override
                public void onError(Exception e) {
                    ServiceException.handle(TAG, AlertsActivity.this, e);
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
