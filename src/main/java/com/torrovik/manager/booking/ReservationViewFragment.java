/*
 * Shows one reservation as a grouped table of sections and action rows, and lets staff change it
 * through dialogs that call asynchronous methods on the Reservation model. The field mReservation
 * is the state that every handler reads and writes. It arrives through the fragment arguments, is
 * completed by saturate, and is then replaced or patched by the notification callbacks registered
 * in onCreate. loadTable rebuilds the entire table from that field, so any path that changes the
 * reservation and needs the change on screen ends with a call to loadTable. The options and
 * context menus use the same permission check, and printReservation renders the same data as an
 * image for the selected printer.
 */
package com.torrovik.manager.booking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.torrovik.manager.ArgumentedRunnable;
import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.StringUtils;
import com.torrovik.manager.customer.CustomerDetailActivity;
import com.torrovik.manager.customer.CustomerFormEditDialog;
import com.torrovik.manager.customer.CustomerFormViewDialog;
import com.torrovik.manager.printing.DocumentWriter;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.sale.SaleEditActivity;
import com.torrovik.manager.service.Auth;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerForm;
import com.torrovik.manager.service.DataManager;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.Form;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.OrderItem;
import com.torrovik.manager.service.Reservation;
import com.torrovik.manager.service.ReservationCustomer;
import com.torrovik.manager.service.ReservationService;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Rows are added through addItem and cleared by removeAllItems, both inherited. Each row handler
 * is an inner-class closure that reads the mReservation field when it runs, not when the row is
 * built. A handler therefore acts on whatever reservation object the field holds at tap time,
 * including one swapped in by onReservationChanged.
 */
public class ReservationViewFragment extends GroupedTableFragment {
    /**
     * Bundle key under which newInstance stores the serialized reservation and onCreate reads it
     * back.
     */
    public static final String ARG_RESERVATION = "reservation";

    /**
     * Log tag given to ServiceException.handle on every error path in this class.
     */
    private static final String TAG = "Torrovik::ReservationViewFragment";

    /**
     * The reservation on screen. loadTable and allowModify dereference it without a null check, so
     * it must be set before onStart runs. In practice it comes from the arguments bundle written
     * by newInstance.
     */
    private Reservation mReservation;

    /**
     * Passes the reservation through the arguments bundle rather than a constructor, so the
     * platform can rebuild the fragment with the same data. This requires Reservation to be
     * Serializable, because putSerializable is used.
     */
    public static ReservationViewFragment newInstance(Reservation reservation) {
        ReservationViewFragment fragment = new ReservationViewFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_RESERVATION, reservation);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mReservation and the observer registrations across activity
        // recreation. For a retained fragment, onCreate and onDestroy run once per real lifetime,
        // which is why registration and removal sit in this pair and not in onStart and onStop.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // Separators are turned off. Swipe refresh is turned on, so the pull gesture calls
        // onRefresh below.
        setSeparatorsEnabled(false);
        setSwipeRefreshEnabled(true);
        // The reservation is read only when the key is present, which is the case for instances
        // made through newInstance. Otherwise mReservation stays null.
        if (getArguments().containsKey(ARG_RESERVATION)) {
            mReservation = (Reservation)getArguments().getSerializable(ARG_RESERVATION);
        }

        // Handlers are found by reflection. getMethod only finds public methods whose parameter
        // type matches exactly, so renaming a handler, narrowing its visibility or changing its
        // parameter type throws NoSuchMethodException. The empty catch swallows that exception.
        // Because all registrations share one try block, every registration after the failing one
        // is skipped as well, with no message.
        try {
            NotificationCenter.getInstance().addObserver("ReservationUpdatedNotification", this,
                    this.getClass().getMethod("onReservationChanged", Reservation.class));
            NotificationCenter.getInstance().addObserver("ReservationCustomerAddedNotification", this,
                    this.getClass().getMethod("onReservationCustomerAdded", ReservationCustomer.class));
            NotificationCenter.getInstance().addObserver("ReservationCustomerDeletedNotification", this,
                    this.getClass().getMethod("onReservationCustomerDeleted", ReservationCustomer.class));
            NotificationCenter.getInstance().addObserver("ReservationCustomerUpdatedNotification", this,
                    this.getClass().getMethod("onReservationCustomerChanged", ReservationCustomer.class));
            // Order updates go to onOrderUpdatedNotification, which reloads only when the order
            // refers to one of this reservation's group attendees.
            NotificationCenter.getInstance().addObserver("OrderUpdatedNotification", this,
                    this.getClass().getMethod("onOrderUpdatedNotification", Order.class));
            // The added, deleted and updated form notifications all go to the same handler,
            // because each case is answered the same way: the reservation is fetched again.
            NotificationCenter.getInstance().addObserver("CustomerFormAddedNotification", this,
                    this.getClass().getMethod("onCustomerFormUpdatedNotification", CustomerForm.class));
            NotificationCenter.getInstance().addObserver("CustomerFormDeletedNotification", this,
                    this.getClass().getMethod("onCustomerFormUpdatedNotification", CustomerForm.class));
            NotificationCenter.getInstance().addObserver("CustomerFormUpdatedNotification", this,
                    this.getClass().getMethod("onCustomerFormUpdatedNotification", CustomerForm.class));
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        // One call removes every registration made in onCreate. Without it, NotificationCenter
        // would keep calling methods on a fragment that has already been destroyed.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    /**
     * Edit-permission check shared by the table rows, the options menu and the context menu. A
     * reservation with no permissions object counts as editable; otherwise allowEdit decides.
     */
    public boolean allowModify() {
        return mReservation.permissions == null || mReservation.permissions.allowEdit;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The full data is fetched only if the reservation is not yet saturated. The table is
        // drawn right away from what is already present, and when the fetch completes loadTable
        // runs a second time with the complete data.
        loadReservation(false);
        loadTable();
    }

    @Override
    public void onRefresh() {
        // Swipe-to-refresh always forces a fetch. endRefresh in both callbacks stops the spinner,
        // whether the fetch succeeds or fails.
        loadReservation(true);
    }

    public void loadReservation(Boolean force) {
        // && binds tighter than ||, so the test is (mReservation != null && !saturated) || force.
        // Example: saturated true and force false gives no fetch; force true gives a fetch
        // whatever the saturated flag says.
        if (mReservation != null && !mReservation.saturated || force) {
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);
            // The completion handler never reads response. It redraws from mReservation through
            // loadTable.
            mReservation.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                    progressDialog.dismiss();
                    endRefresh();
                    // isAdded guards the two calls that use the activity: a response that arrives
                    // after the fragment was detached would otherwise find getActivity() returning
                    // null. invalidateOptionsMenu makes onCreateOptionsMenu run again, so the Edit
                    // item follows the freshly loaded permissions.
                    if (isAdded()) {
                        getActivity().invalidateOptionsMenu();
                        loadTable();
                    }
                }

                // On failure the table keeps the rows it already shows. Only the progress dialog
                // and spinner are cleared before the error is reported.
                @Override
                public void onError(Exception e) {
                    progressDialog.dismiss();
                    endRefresh();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }
    }

    public void onReservationChanged(Reservation reservation) {
        // Reservations are matched by idReservation, not by object identity, and the whole field
        // is then replaced. Later handlers therefore work on the incoming object. Updates for any
        // other reservation are ignored.
        if (reservation.idReservation.equals(mReservation.idReservation)) {
            mReservation = reservation;
            loadTable();
        }
    }

    public void onReservationCustomerAdded(ReservationCustomer reservationCustomer) {
        if (reservationCustomer == null)
            return;

        // Reservation.equals decides whether the new attendee belongs to this reservation. The
        // list is created on demand because groupCustomers can be null, and add needs a list to
        // exist.
        if (reservationCustomer.reservation.equals(mReservation)) {
            if (mReservation.groupCustomers == null) {
                mReservation.groupCustomers = new ArrayList<>();
            }
            mReservation.groupCustomers.add(reservationCustomer);
            loadTable();
        }
    }

    public void onReservationCustomerDeleted(ReservationCustomer reservationCustomer) {
        if (reservationCustomer == null)
            return;

        // Attendees are matched by idReservationCustomer. Removing an element inside a for-each is
        // only tolerated because of the break that follows the removal.
        for (ReservationCustomer customer : mReservation.groupCustomers) {
            if (customer.idReservationCustomer.equals(reservationCustomer.idReservationCustomer)) {
                mReservation.groupCustomers.remove(customer);
                loadTable();
                // the list was modified, so iteration must stop here
                break;
            }
        }
    }

    public void onReservationCustomerChanged(ReservationCustomer reservationCustomer) {
        if (reservationCustomer == null)
            return;

        // Unlike the delete handler, this loop does not break. set replaces an element without
        // changing the list's size, so the for-each continues without a
        // ConcurrentModificationException, and loadTable runs once for each matching entry.
        for (ReservationCustomer customer : mReservation.groupCustomers) {
            if (customer.idReservationCustomer.equals(reservationCustomer.idReservationCustomer)) {
                // indexOf finds the slot using equals, and the incoming object takes that slot, so
                // the attendee order stays the same.
                mReservation.groupCustomers.set(mReservation.groupCustomers.indexOf(customer), reservationCustomer);
                loadTable();
            }
        }
    }

    public void onOrderUpdatedNotification(Order order) {
        if (order == null)
            return;

        // Any of the three nested levels may be absent, so each is checked before the loop. Only
        // items of TYPE_RESERVATION_CUSTOMER are compared with the group attendees.
        if (order.data != null && order.data.items != null && order.data.items.reservations != null) {
            for (OrderItem orderItem : order.data.items.reservations) {
                if (orderItem.type.equals(OrderItem.TYPE_RESERVATION_CUSTOMER)) {
                    for (ReservationCustomer reservationCustomer : mReservation.groupCustomers) {
                        if (reservationCustomer.idReservationCustomer.equals(orderItem.idReservationCustomer)) {
                            // Each matching item starts its own saturate call. For example, an
                            // order that covers two of this reservation's attendees causes two
                            // fetches and two redraws. Errors are dropped, and the table keeps its
                            // current rows.
                            mReservation.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                @Override
                                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                    loadTable();
                                }

                                @Override
                                public void onError(Exception e) {}
                            });
                        }
                    }
                }
            }
        }
    }

    public void onCustomerFormUpdatedNotification(CustomerForm customerForm) {
        if (customerForm == null)
            return;

        // A form counts only if it carries a reservation with the same idReservation; forms whose
        // reservation is null are ignored. The change is picked up by fetching the reservation
        // again rather than editing the form lists locally. Fetch errors are ignored.
        if (customerForm.reservation != null && customerForm.reservation.idReservation.equals(mReservation.idReservation)) {
            mReservation.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                    loadTable();
                }

                @Override
                public void onError(Exception e) {}
            });
        }
    }

    public void loadTable() {
        // Clearing first keeps repeated calls from piling up rows. Without it, each notification
        // or refresh would append another copy of every section.
        removeAllItems();

        // Shared by the Status, Price, Notes and custom-field rows. A tap opens the details dialog
        // only when editing is allowed; otherwise the tap does nothing.
        GroupedTableAdapter.TableItemHandler editHandler = new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(GroupedTableAdapter.TableItem item) {
                if (allowModify())
                    showEditDetailsDialog();
            }
        };

        addItem(new GroupedTableAdapter.SectionItem("Info"));
        addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Value1, "Date", mReservation.dateLabel));
        // The Status row starts with an empty detail text. Labels are appended to it in this
        // order: Deleted, Pass or Paid, Checked-in, No-show, the status itself, then the request
        // type.
        GroupedTableAdapter.TableItem<Object> statusItem = new GroupedTableAdapter.TableItem<>(
                GroupedTableAdapter.TableItem.Style.Value1, "Status", "", null, editHandler);
        if (mReservation.deleted)
            statusItem.addLabel("Deleted", GraphicsUtils.getColor(R.color.bootstrapDanger));
        // A pass takes precedence. A reservation with a customerPass gets "Pass" and never "Paid",
        // even when isPaid is true.
        if (mReservation.customerPass != null)
            statusItem.addLabel("Pass", GraphicsUtils.getColor(R.color.paid));
        else if (mReservation.isPaid)
            statusItem.addLabel("Paid", GraphicsUtils.getColor(R.color.paid));
        // Labels marked "(x)" are given a Runnable, which is the action for that label. Here the
        // action asks for confirmation and then calls unCheckIn.
        if (mReservation.checkedIn) {
            statusItem.addLabel("Checked-in (x)", GraphicsUtils.getColor(R.color.reservation_checked_in), new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Undo Check-in");
                    builder.setMessage("Are you sure?");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Yes, undo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Undo-ing...", true);
                            // Success only dismisses the progress dialog. Nothing in this handler
                            // redraws, so the label stays until loadTable runs again through a
                            // notification or a refresh.
                            mReservation.unCheckIn(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                @Override
                                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                    progress.dismiss();
                                }

                                @Override
                                public void onError(Exception e) {
                                    progress.dismiss();
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
                        }
                    });
                    builder.create().show();
                }
            });
        }
        if (mReservation.noShow) {
            // The same confirm-then-undo pattern as check-in, ending in unNoShow.
            statusItem.addLabel("No-show (x)", GraphicsUtils.getColor(R.color.reservation_no_show), new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Undo No-show");
                    builder.setMessage("Are you sure?");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton("Yes, undo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Undo-ing...", true);
                            mReservation.unNoShow(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                @Override
                                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                    progress.dismiss();
                                }

                                @Override
                                public void onError(Exception e) {
                                    progress.dismiss();
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
                        }
                    });
                    builder.create().show();
                }
            });
        }
        // status is a boxed value and is null-checked first. At most one of the three branches
        // adds a label; any other status value adds no status label.
        if (mReservation.status != null) {
            if (mReservation.status == Reservation.STATUS_UNCONFIRMED) {
                statusItem.addLabel("Unconfirmed", GraphicsUtils.getColor(R.color.reservation_status_unconfirmed));
            } else if (mReservation.status == Reservation.STATUS_CANCELLED) {
                // A cancelled reservation gets an undo label that calls unCancel after
                // confirmation, using the same dialog layout as the other undo labels.
                statusItem.addLabel("Cancelled (x)", GraphicsUtils.getColor(R.color.reservation_status_cancelled), new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Undo Cancel");
                        builder.setMessage("Are you sure?");
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("Yes, undo", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Undo-ing...", true);
                                mReservation.unCancel(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                    @Override
                                    public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                        progress.dismiss();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        progress.dismiss();
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            }
                        });
                        builder.create().show();
                    }
                });
            } else if (mReservation.status == Reservation.STATUS_CONFIRMED) {
                // "#" is prepended before parsing, so hexColour must hold six or eight hex digits
                // without its own '#'. Color.parseColor throws IllegalArgumentException on
                // anything else, and that would stop the table from being built. Without a
                // statusType, the plain statusLabel becomes the detail text instead of a label.
                if (mReservation.statusType != null)
                    statusItem.addLabel(mReservation.statusType.shortName, Color.parseColor("#" + mReservation.statusType.hexColour));
                else
                    statusItem.detailText = mReservation.statusLabel;
            }
        }
        // customerRequestType is boxed. Both null and any value of zero or below add no label.
        if (mReservation.customerRequestType != null && mReservation.customerRequestType > 0)
            statusItem.addLabel(mReservation.customerRequestTypeLabel(), GraphicsUtils.getColor(R.color.bootstrapSuccess));
        addItem(statusItem);
        // Price and Notes use the shared editHandler, so tapping either one opens the same details
        // dialog as the Status row.
        addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Value1, "Price", mReservation.priceLabel, null, editHandler));
        addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Value1, "Notes", mReservation.notes, null, editHandler));

        // The section header is added only when at least one custom field exists, so an empty
        // header never appears.
        if (mReservation.customFields != null && mReservation.customFields.size() > 0) {
            addItem(new GroupedTableAdapter.SectionItem("Custom Fields"));
            for (CustomField customField : mReservation.customFields) {
                addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Value1, customField.name,
                        customField.valueLabel, null, editHandler));
            }
        }

        // A customerType of 1 draws the attendee count from groupCustomers. Any other non-null
        // value draws the single customer, if there is one. A null customerType adds no customer
        // section at all.
        if (mReservation.customerType != null) {
            if (mReservation.customerType == 1) {
                addItem(new GroupedTableAdapter.SectionItem("Customers"));

                // A null list counts as zero. For example, three attendees give "3 Attendees" and
                // a null list gives "0 Attendees". Tapping the row opens the attendee list
                // activity for this reservation.
                String groupTitle = (mReservation.groupCustomers != null ? mReservation.groupCustomers.size() : 0) + " Attendees";
                addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Value1, groupTitle, "", null,
                        new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item) {
                                Intent intent = new Intent(getActivity(), ReservationCustomersViewActivity.class);
                                intent.putExtra("reservation", mReservation);
                                startActivity(intent);
                            }
                        }));
            } else if (mReservation.customer != null) {
                addItem(new GroupedTableAdapter.SectionItem("Customer"));
                // The Customer object is stored as the row's userInfo, and the handler reads it
                // back from the item rather than from the field.
                addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Value1, "Customer",
                        mReservation.customer.displayName, mReservation.customer,
                        new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item) {
                                // isAssignableFrom accepts Customer or any subclass. A customer
                                // with no permissions object counts as accessible; only an
                                // explicit allowAccess of false shows the toast.
                                if (item.userInfo != null && Customer.class.isAssignableFrom(item.userInfo.getClass())) {
                                    if (mReservation.customer.permissions != null && !mReservation.customer.permissions.allowAccess) {
                                        Toast.makeText(getActivity(), "You don't have access.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
                                        intent.putExtra("customer", (Customer) item.userInfo);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }));
            }
        }

        if (mReservation.forms != null && mReservation.forms.size() > 0) {
            addItem(new GroupedTableAdapter.SectionItem("Forms"));
            for (final CustomerForm customerForm : mReservation.forms) {
                // addItem returns the row it added, which allows labels to be attached after the
                // row is already in the table.
                GroupedTableAdapter.TableItem formItem = addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Subtitle,
                        customerForm.form.title, customerForm.createdLabel,
                        null, new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item) {
                                CustomerFormViewDialog dialog = new CustomerFormViewDialog();
                                dialog.setCustomerForm(customerForm);
                                dialog.show(getChildFragmentManager(), "CustomerFormViewDialog");
                            }
                        }));
                // A form can be both requested and scheduled, in which case it gets two
                // warning-coloured labels.
                if (customerForm.isRequested())
                    formItem.addLabel("Requested", GraphicsUtils.getColor(R.color.bootstrapWarning));
                if (customerForm.isScheduled()) {
                    formItem.addLabel("Scheduled: " + customerForm.scheduledTimeLabel(),
                            GraphicsUtils.getColor(R.color.bootstrapWarning));
                }
            }
        }
        if (mReservation.relatedForms != null && mReservation.relatedForms.size() > 0) {
            addItem(new GroupedTableAdapter.SectionItem("Related Forms"));
            for (final Reservation.RelatedForm relatedForm : mReservation.relatedForms) {
                // A related form that has not been filled yet has no customerForm, so its subtitle
                // is null.
                String subtitle = (relatedForm.customerForm != null ? relatedForm.customerForm.createdLabel : null);
                final GroupedTableAdapter.TableItem formItem = addItem(new GroupedTableAdapter.TableItem<>(
                        GroupedTableAdapter.TableItem.Style.Subtitle, relatedForm.serviceForm.form.title, subtitle,
                        null, new GroupedTableAdapter.TableItemHandler() {
                            @Override
                            public void onSelected(GroupedTableAdapter.TableItem item) {
                                // Filled forms open read-only. Unfilled ones offer a popup, but
                                // only when editing is allowed; otherwise the tap does nothing.
                                if (relatedForm.customerForm != null) {
                                    CustomerFormViewDialog dialog = new CustomerFormViewDialog();
                                    dialog.setCustomerForm(relatedForm.customerForm);
                                    dialog.show(getChildFragmentManager(), "CustomerFormViewDialog");
                                } else if (allowModify()) {
                                    // The popup is anchored to the tapped row's view. Two menu
                                    // resources are inflated into the same menu, so it shows both
                                    // the add and the request entries.
                                    PopupMenu menu = new PopupMenu(getActivity(), item.getViewHolder().itemView);
                                    MenuInflater menuInflater = menu.getMenuInflater();
                                    menuInflater.inflate(R.menu.menu_add, menu.getMenu());
                                    menuInflater.inflate(R.menu.menu_request, menu.getMenu());

                                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem menuItem) {
                                            switch (menuItem.getItemId()) {
                                                case R.id.action_add:
                                                    // Both entries call newForm with the reservation's
                                                    // single customer; the last argument chooses between
                                                    // filling the form now (false) and requesting it
                                                    // (true). If mReservation.customer is null, newForm
                                                    // shows a toast and stops.
                                                    newForm(relatedForm.serviceForm.form, mReservation.customer, false);
                                                    break;

                                                case R.id.action_request:
                                                    newForm(relatedForm.serviceForm.form, mReservation.customer, true);
                                                    break;
                                            }

                                            // Returns true for any item, marking the click as
                                            // consumed.
                                            return true;
                                        }
                                    });

                                    menu.show();
                                }
                            }
                        }));
                // Labels follow the same rules as the Forms section. A related form with no
                // customer form is marked "None" instead.
                if (relatedForm.customerForm != null) {
                    if (relatedForm.customerForm.isRequested()) {
                        formItem.addLabel("Requested", GraphicsUtils.getColor(R.color.bootstrapWarning));
                    }
                    if (relatedForm.customerForm.isScheduled()) {
                        formItem.addLabel("Scheduled: " + relatedForm.customerForm.scheduledTimeLabel(),
                                GraphicsUtils.getColor(R.color.bootstrapWarning));
                    }
                } else {
                    formItem.addLabel("None", GraphicsUtils.getColor(R.color.bootstrapDefault));
                }
            }
        }

        // Every row below is added or left out on each rebuild according to the permission check
        // and the current reservation state.
        addItem(new GroupedTableAdapter.SectionItem("Actions"));

        // Front Desk mode is offered only for an editable reservation whose customerType is 1.
        if (allowModify() && mReservation.customerType != null && mReservation.customerType == 1) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Value1, "Enter Front Desk mode", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            Intent intent = new Intent(getActivity(), ReservationFrontDeskActivity.class);
                            intent.putExtra("reservation", mReservation);
                            startActivity(intent);
                        }}));
        }

        if (allowModify()) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Move", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            // Opens the move screen for this reservation; the two trailing
                            // arguments are passed as null.
                            ReservationMoveActivity.startNewInstance(getActivity(), mReservation, null, null);
                        }
                    }));
        }

        // Cancel is offered for any non-null status other than 2, and only when editing is
        // allowed.
        if (mReservation.status != null && mReservation.status != 2 && allowModify()) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Cancel", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Cancel");
                            builder.setMessage("Are you sure you want to cancel this reservation?");
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Yes, Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The cancel request is wrapped in a runnable that takes the
                                    // future flag, so the recurring and non-recurring paths share
                                    // one body.
                                    ArgumentedRunnable runnable = new ArgumentedRunnable<Boolean>() {
                                        @Override
                                        public void run(Boolean future) {
                                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Cancelling", true);
                                            // Notifications default to true when there is no auth
                                            // info. Otherwise the location's setting decides, and
                                            // info.location is read without a null check.
                                            boolean sendNotifications = true;
                                            Auth.Info info = DataManager.getInstance().getAuthInfo();
                                            if (info != null)
                                                sendNotifications = info.location.sendInternalReservationCancelNotifications;
                                            // Success only dismisses the progress dialog. The
                                            // table is not redrawn here.
                                            mReservation.cancel(future, sendNotifications, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                                @Override
                                                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                                    progress.dismiss();
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    progress.dismiss();
                                                    ServiceException.handle(TAG, getActivity(), e);
                                                }
                                            });
                                        }
                                    };

                                    // Recurring reservations ask whether future occurrences are
                                    // affected: "Yes" runs with future true and "No" with false. A
                                    // non-recurring reservation always runs with false.
                                    if (mReservation.isRecurring()) {
                                        AlertDialog.Builder recurDialog = new AlertDialog.Builder(getActivity());
                                        recurDialog.setTitle("Future");
                                        recurDialog.setMessage("Update future reservations?");
                                        recurDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                runnable.run(false);
                                            }
                                        });
                                        recurDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                runnable.run(true);
                                            }
                                        });
                                        recurDialog.create().show();
                                    } else {
                                        runnable.run(false);
                                    }
                                }
                            });
                            builder.create().show();
                        }
                    }));
        }

        // Confirm is offered only while the status is unconfirmed and the reservation is editable.
        if (mReservation.status != null && mReservation.status == Reservation.STATUS_UNCONFIRMED && allowModify()) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Confirm", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Confirm");
                            builder.setMessage("Are you sure you want to confirm this reservation?");
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Yes, Confirm", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Confirming", true);
                                    boolean sendNotifications = true;
                                    Auth.Info info = DataManager.getInstance().getAuthInfo();
                                    if (info != null)
                                        sendNotifications = info.location.sendInternalReservationConfirmNotifications;
                                    // The notification flag is chosen as for Cancel: true by
                                    // default, otherwise the location's confirm setting.
                                    mReservation.confirm(sendNotifications, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                        @Override
                                        public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                            progress.dismiss();
                                            // Success closes the hosting activity instead of
                                            // redrawing this table.
                                            getActivity().finish();
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            progress.dismiss();
                                            ServiceException.handle(TAG, getActivity(), e);
                                        }
                                    });
                                }
                            });
                            builder.create().show();
                        }
                    }));
        }

        // Check-in and No-show appear only for customerType 0 when neither flag is set. Once
        // either flag is set, both rows drop out on the next rebuild, and the status label offers
        // the matching undo instead.
        if (mReservation.customerType != null && mReservation.customerType.intValue() == 0 && !mReservation.checkedIn && !mReservation.noShow) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Check-in", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Check-in");
                            builder.setMessage("Are you sure you want to check-in this reservation?");
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Yes, Check-in", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Checking-in", true);
                                    mReservation.checkIn(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                        @Override
                                        public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                            progress.dismiss();
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            progress.dismiss();
                                            ServiceException.handle(TAG, getActivity(), e);
                                        }
                                    });
                                }
                            });
                            builder.create().show();
                        }
                    }));
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Didn't show", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("No-show");
                            builder.setMessage("Mark this reservation as a no-show?");
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Yes, Didn't show", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Updating", true);
                                    // Calls noShow after confirmation. As with check-in, success
                                    // only dismisses the progress dialog.
                                    mReservation.noShow(new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                        @Override
                                        public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                            progress.dismiss();
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            progress.dismiss();
                                            ServiceException.handle(TAG, getActivity(), e);
                                        }
                                    });
                                }
                            });
                            builder.create().show();
                        }
                    }));
        }

        // Send Email is added for every reservation, with no permission check.
        addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Send Email", "", null,
                new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(final GroupedTableAdapter.TableItem item) {
                        // items and details are parallel arrays, and the tapped index selects the
                        // option string sent to the server. Example: "Send SMS Reminder" is index
                        // 3, which gives "reminderSMS". Adding an entry to one array but not the
                        // other shifts the mapping.
                        String[] items = { "Send Reservation", "Send Confirmation", "Send Email Reminder", "Send SMS Reminder", "Send Review Request" };
                        final String[] details = { "received", "confirmation", "reminderEmail", "reminderSMS", "reviewRequest" };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Date").setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String option = details[which];
                                final ProgressDialog emailDialog = ProgressDialog.show(getActivity(), null, "Sending Email", true);
                                // The response is a plain ServiceResponse, and success only
                                // dismisses the progress dialog.
                                mReservation.email(option, new ServiceTaskResponseHandler<ServiceResponse>() {
                                    @Override
                                    public void onTaskCompleted(ServiceResponse response) {
                                        emailDialog.dismiss();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        emailDialog.dismiss();
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            }
                        });
                        builder.create().show();
                    }
                }));

        // Set Recurring is offered only for a reservation that is not already recurring.
        if (!mReservation.isRecurring() && allowModify()) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Set Recurring", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            ReservationRecurDialog dialog = new ReservationRecurDialog();
                            dialog.setReservation(mReservation);
                            dialog.show(getChildFragmentManager(), "ReservationRecurDialog");
                        }
                    }));
        }

        // Rebook requires an editable, non-recurring reservation whose scheduleType is 0;
        // equals(0) compares the boxed value.
        if (allowModify() && !mReservation.isRecurring() && mReservation.scheduleType != null && mReservation.scheduleType.equals(0)) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Rebook", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            String[] items = { "Today", "1 Week", "2 Weeks", "3 Weeks", "4 Weeks", "5 Weeks",
                                    "6 Weeks", "7 Weeks", "8 Weeks", "10 Weeks", "12 Weeks", "16 Weeks" };
                            // Parallel to items by index. Index 9 ("10 Weeks") maps to 10 because
                            // 9 weeks is not offered.
                            final Integer[] values = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 16 };
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Date").setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Integer value = values[which];
                                    Date date = null;
                                    // 0 means today. Any other value is that many weeks after the
                                    // reservation's start. Example: "3 Weeks" gives index 3, then
                                    // value 3, then startTimeUTC plus 21 days.
                                    if (value.equals(0))
                                        date = new Date();
                                    else {
                                        date = DateUtils.addDays(mReservation.startTimeUTC, value * 7);
                                        // A computed date that is already in the past is replaced
                                        // by the current time, so a new booking is never started
                                        // in the past from this menu.
                                        if (date.before(new Date()))
                                            date = new Date();
                                    }
                                    // Opens the new-reservation screen with the chosen date, the
                                    // same customer, and this reservation passed as a further
                                    // argument.
                                    ReservationNewActivity.startNewInstance(getActivity(), 0, date,
                                            null, mReservation.customer, mReservation, null);
                                }
                            });
                            builder.create().show();
                        }
                    }));
        }

        // Delete is hidden for a reservation that is already deleted and for users who cannot edit
        // it.
        if (!mReservation.deleted && allowModify()) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Delete", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Cancel");
                            builder.setMessage("Are you sure you want to delete this reservation?");
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ArgumentedRunnable runnable = new ArgumentedRunnable<Boolean>() {
                                        @Override
                                        public void run(Boolean future) {
                                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Deleting", true);
                                            // Same future-flag pattern as Cancel. Success closes
                                            // the activity, because the reservation no longer
                                            // exists.
                                            mReservation.delete(future, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                                @Override
                                                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                                    progress.dismiss();
                                                    getActivity().finish();
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    progress.dismiss();
                                                    ServiceException.handle(TAG, getActivity(), e);
                                                }
                                            });
                                        }
                                    };

                                    if (mReservation.isRecurring()) {
                                        AlertDialog.Builder recurDialog = new AlertDialog.Builder(getActivity());
                                        recurDialog.setTitle("Future");
                                        recurDialog.setMessage("Delete future reservations?");
                                        recurDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                runnable.run(false);
                                            }
                                        });
                                        recurDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                runnable.run(true);
                                            }
                                        });
                                        recurDialog.create().show();
                                    } else {
                                        runnable.run(false);
                                    }
                                }
                            });
                            builder.create().show();
                        }
                    }));
        }

        // The Sale section applies only to customerType 0.
        if (mReservation.customerType != null && mReservation.customerType == 0) {
            Auth.Info info = DataManager.getInstance().getAuthInfo();
            // Missing auth info or a missing employee counts as allowed; otherwise the employee's
            // allowOrders decides.
            if (info == null || info.employee == null || info.employee.allowOrders) {
                addItem(new GroupedTableAdapter.SectionItem("Sale"));
                if (mReservation.order == null) {
                    addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default,
                            "Create Sale", "", null, new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            // A sale needs a single customer for order.idCustomer. Without one,
                            // the tap does nothing.
                            if (mReservation == null || mReservation.customer == null)
                                return;

                            String[] items = { "Now", "Reservation Time" };
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Date").setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Date date = null;
                                    if (which == 0)
                                        date = new Date();
                                    else if (which == 1) {
                                        // The start time is shifted back by the system zone's
                                        // offset at that instant. Example: an offset of +2h is
                                        // 7,200,000 ms; divided by 1000 that is 7200 s, so 7200
                                        // seconds are subtracted. A negative offset shifts the
                                        // time forward instead.
                                        date = DateUtils.addSeconds(mReservation.startTimeUTC,
                                                -(DateUtils.getSystemTimeZone().getOffset(mReservation.startTimeUTC.getTime()) / 1000));
                                    }
                                    final Order order = new Order();
                                    order.idCustomer = mReservation.customer.idCustomer;
                                    order.date = date;
                                    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Creating sale", true);
                                    // The sale is created in two steps: first the order is saved,
                                    // then the reservation is attached to it. The second step
                                    // starts only after the first one succeeds.
                                    order.save(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                        @Override
                                        public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                            order.addReservation(mReservation, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {
                                                @Override
                                                public void onTaskCompleted(ServiceGetResponse<Order> response) {
                                                    // Only after both calls succeed is the order linked
                                                    // locally and the table rebuilt, which swaps the
                                                    // Create Sale row for the sale row. The editor then
                                                    // opens straight into edit mode.
                                                    mReservation.order = order;
                                                    loadTable();
                                                    progressDialog.dismiss();
                                                    Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                                    intent.putExtra("order", order);
                                                    intent.putExtra("editOnOpen", true);
                                                    startActivity(intent);
                                                }
                                                @Override
                                                public void onError(Exception e) {
                                                    // If attaching fails, mReservation.order stays null
                                                    // and the Create Sale row remains, even though the
                                                    // order itself was saved.
                                                    progressDialog.dismiss();
                                                    ServiceException.handle(TAG, getActivity(), e);
                                                }
                                            });
                                        }
                                        @Override
                                        public void onError(Exception e) {
                                            progressDialog.dismiss();
                                            ServiceException.handle(TAG, getActivity(), e);
                                        }
                                    });
                                }
                            });
                            builder.create().show();
                        }
                    }));
                } else {
                    // An existing sale is shown as a sale row, and tapping it opens the editor
                    // without edit-on-open.
                    addItem(new GroupedTableAdapter.SaleItem(mReservation.order, new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                            intent.putExtra("order", mReservation.order);
                            startActivity(intent);
                        }
                    }));
                }
            }
        }

        addItem(new GroupedTableAdapter.SectionItem("Services"));
        // serviceType 0 means a single service held in the reservation's own fields. serviceType 1
        // means a list of ReservationService entries. Any other value, or null, leaves the section
        // empty.
        if (mReservation.serviceType != null && mReservation.serviceType == 0) {
            // service and employee are read without null checks, so they must be present when
            // serviceType is 0.
            String title = mReservation.service.title + " with " + mReservation.employee.displayName;
            String detailText = mReservation.priceLabel + ": " + mReservation.timesLabel();

            // Each resource adds "name: displayName", and the pieces are joined by ", " in
            // parentheses. Example: resources A and B give "price: times (A: x, B: y)".
            if (mReservation.resources != null) {
                ArrayList<String> strings = new ArrayList<>();
                for (Reservation.ReservationResource reservationResource : mReservation.resources) {
                    // A resource missing either its service resource or its resource is skipped
                    // instead of printing a partial pair.
                    if (reservationResource.serviceResource == null || reservationResource.resource == null)
                        continue;

                    strings.add(reservationResource.serviceResource.name + ": " + reservationResource.resource.displayName);
                }
                if (strings.size() > 0)
                    detailText += " (" + StringUtils.componentsJoinedByString(strings, ", ") + ")";
            }

            // The Reservation stored as userInfo is what onCreateContextMenu checks to choose the
            // single-service menu for this row.
            addItem(new GroupedTableAdapter.TableItem<Reservation>(GroupedTableAdapter.TableItem.Style.Subtitle, title, detailText, mReservation,
                    null));
        } else if (mReservation.serviceType != null && mReservation.serviceType.equals(1) && mReservation.services != null) {
            for (ReservationService reservationService : mReservation.services) {
                String title = reservationService.service.title + " with " + reservationService.employee.displayName;
                String detailText = reservationService.priceLabel + ": " + reservationService.timesLabel();
                if (reservationService.resources != null) {
                    ArrayList<String> strings = new ArrayList<>();
                    for (Reservation.ReservationResource reservationResource : reservationService.resources) {
                        if (reservationResource.serviceResource == null || reservationResource.resource == null)
                            continue;

                        strings.add(reservationResource.serviceResource.name + ": " + reservationResource.resource.displayName);
                    }
                    if (strings.size() > 0)
                        detailText += " (" + StringUtils.componentsJoinedByString(strings, ", ") + ")";
                }

                // The ReservationService stored as userInfo makes this row get the multi-service
                // context menu, which includes delete.
                addItem(new GroupedTableAdapter.TableItem<ReservationService>(GroupedTableAdapter.TableItem.Style.Subtitle, title,
                        detailText, reservationService, null));
            }
        }

        // Add Service is offered only for customerType 0 when editing is allowed.
        if (mReservation.customerType != null && mReservation.customerType.equals(0) && allowModify()) {
            addItem(new GroupedTableAdapter.TableItem<>(GroupedTableAdapter.TableItem.Style.Default, "Add Service", "", null,
                    new GroupedTableAdapter.TableItemHandler() {
                        @Override
                        public void onSelected(GroupedTableAdapter.TableItem item) {
                            final ReservationServiceNewDialog serviceEditDialog = new ReservationServiceNewDialog();
                            // These settings are applied before show, so the dialog opens with the
                            // any-employee choice hidden and in service mode 1.
                            serviceEditDialog.showAnyEmployee = false;
                            serviceEditDialog.setServiceMode(1);
                            serviceEditDialog.show(getChildFragmentManager(), "ReservationServiceNewDialog",
                                    new ReservationServiceNewDialog.Callbacks() {
                                        @Override
                                        public void onSave(final com.torrovik.manager.service.Service service, final Employee employee,
                                                           Integer duration, Integer processing, Integer finishing) {
                                            ArgumentedRunnable runnable = new ArgumentedRunnable<Boolean>() {
                                                @Override
                                                public void run(Boolean future) {
                                                    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                                                            "Adding Service", false);
                                                    // The price comes from the chosen service's own
                                                    // price, not from the dialog. The dialog is
                                                    // dismissed only on success, so after an error the
                                                    // user can try again from the same dialog.
                                                    mReservation.addService(service, employee, service.price, duration, processing, finishing,
                                                            future, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                                                @Override
                                                                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                                                    progressDialog.dismiss();
                                                                    serviceEditDialog.dismiss();
                                                                }

                                                                @Override
                                                                public void onError(Exception e) {
                                                                    progressDialog.dismiss();
                                                                    ServiceException.handle(TAG, getActivity(), e);
                                                                }
                                                            });
                                                }
                                            };

                                            // Same future prompt as the other recurring edits.
                                            if (mReservation.isRecurring()) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                builder.setTitle("Future");
                                                builder.setMessage("Update future reservations?");
                                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        runnable.run(false);
                                                    }
                                                });
                                                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        runnable.run(true);
                                                    }
                                                });
                                                builder.create().show();
                                            } else {
                                                runnable.run(false);
                                            }
                                        }
                                    });
                        }
                    }));
        }

        // The spacer is always the final row, after every section.
        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    /**
     * Creates a form for the reservation's customer, either as a request sent to the customer or
     * as a form to fill in now.
     */
    public void newForm(Form form, Customer customer, boolean request) {
        // A form needs a single customer. Without one, a toast is shown and nothing is created.
        if (customer == null) {
            Toast.makeText(getActivity(), "This reservation has no single customer.", Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Loading", true);

        // Both the object references and their ids are set on the new form, and the form is linked
        // to this reservation by idReservation.
        final CustomerForm customerForm = new CustomerForm();
        customerForm.form = form;
        customerForm.idForm = form.idForm;
        customerForm.customer = customer;
        customerForm.idCustomer = customer.idCustomer;
        customerForm.idReservation = mReservation.idReservation;
        // Whether the form is prefilled from a previous one follows the form's own default
        // setting.
        customerForm.prefill = form.prefillWithPreviousFormDefault;
        // request asks the server to send the form and confirms with a toast. defaults fetches a
        // prepared form for editing.
        if (request) {
            customerForm.request(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                    progress.dismiss();
                    Toast.makeText(getActivity(), "Form requested.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(Exception e) {
                    progress.dismiss();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        } else {
            customerForm.defaults(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                @Override
                public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                    progress.dismiss();
                    CustomerFormEditDialog dialog = new CustomerFormEditDialog();
                    // The dialog gets the server's response.item, not the local customerForm built
                    // above.
                    dialog.setCustomerForm(response.item);
                    dialog.show(getChildFragmentManager(), "CustomerFormEditDialog");
                }

                @Override
                public void onError(Exception e) {
                    progress.dismiss();
                    ServiceException.handle(TAG, getActivity(), e);
                }
            });
        }
    }

    /**
     * Shared by the editHandler rows and the Edit option item.
     */
    private void showEditDetailsDialog() {
        ReservationEditDetailsDialog dialog = new ReservationEditDetailsDialog();
        dialog.setReservation(mReservation);
        dialog.show(getChildFragmentManager(), "ReservationEditDetailsDialog");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The table is registered for context menus so that a long press reaches
        // onCreateContextMenu.
        registerForContextMenu(getTable());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Edit is added only for editable reservations, and Print only when a printer is
        // available. loadReservation invalidates the menu so these checks run again after a load.
        if (allowModify())
            inflater.inflate(R.menu.menu_edit, menu);
        if (PrinterManager.hasPrinter())
            inflater.inflate(R.menu.menu_print, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                if (allowModify())
                    showEditDetailsDialog();
                break;

            case R.id.action_print:
                printReservation();
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Users who cannot edit get no context menu items at all.
        if (!allowModify())
            return;

        // The adapter position comes from the list's context-menu info and is mapped to the table
        // row at that position.
        int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        final GroupedTableAdapter.TableItem item = getGroupedTableAdapter().getItem(position);
        if (item != null && item.userInfo != null) {
            // getClass() == matches the class exactly, so a subclass of either type gets no menu.
            // Single-service rows and list rows get different menu resources.
            if (item.userInfo.getClass() == ReservationService.class)
                getActivity().getMenuInflater().inflate(R.menu.reservation_service, menu);
            else if (item.userInfo.getClass() == Reservation.class)
                getActivity().getMenuInflater().inflate(R.menu.reservation_service_single, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The same position lookup as in onCreateContextMenu, repeated here because the menu
        // callback only carries the MenuItem.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final GroupedTableAdapter.TableItem tableItem = getGroupedTableAdapter().getItem(menuInfo.position);

        switch (item.getItemId()) {
            case R.id.action_edit:
                // Edit handles both kinds of service row. Any other row skips the block, but true
                // is still returned.
                if (tableItem != null && tableItem.userInfo != null && (tableItem.userInfo.getClass() == ReservationService.class ||
                        tableItem.userInfo.getClass() == Reservation.class)) {
                    final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Loading", true);
                    // Employees are loaded first and services second, nested so the dialog opens
                    // only when both lists are ready. A failure at either step just dismisses the
                    // progress dialog, with no message.
                    DataManager.getInstance().getEmployees(new DataManager.DataHandler<ArrayList<Employee>>() {
                        @Override
                        public void onSuccess(final ArrayList<Employee> employees) {
                            DataManager.getInstance().getServices(new DataManager.DataHandler<ArrayList<Service.Categorised>>() {
                                @Override
                                public void onSuccess(final ArrayList<Service.Categorised> services) {
                                    progress.dismiss();
                                    final ReservationServiceEditDialog serviceEditDialog = new ReservationServiceEditDialog();
                                    // The date always comes from the reservation; the other fields
                                    // come from the row's ReservationService when serviceType is
                                    // 1, otherwise from the reservation itself.
                                    serviceEditDialog.date = mReservation.date;
                                    if (mReservation.serviceType.equals(1) && tableItem.userInfo != null) {
                                        ReservationService reservationService = (ReservationService) tableItem.userInfo;
                                        serviceEditDialog.startTime = reservationService.startTime;
                                        serviceEditDialog.duration = reservationService.duration;
                                        serviceEditDialog.processing = reservationService.processing;
                                        serviceEditDialog.finishing = reservationService.finishing;
                                        serviceEditDialog.price = reservationService.price;
                                        serviceEditDialog.employee = reservationService.employee;
                                        serviceEditDialog.service = reservationService.service;
                                    } else {
                                        serviceEditDialog.startTime = mReservation.startTime;
                                        serviceEditDialog.duration = mReservation.duration;
                                        serviceEditDialog.processing = mReservation.processing;
                                        serviceEditDialog.finishing = mReservation.finishing;
                                        serviceEditDialog.price = mReservation.price;
                                        serviceEditDialog.employee = mReservation.employee;
                                        serviceEditDialog.service = mReservation.service;
                                    }
                                    // The date and time fields are shown, and the loaded employee
                                    // and service lists fill the dialog's choices.
                                    serviceEditDialog.showDateTime = true;
                                    serviceEditDialog.employees = employees;
                                    serviceEditDialog.services = services;
                                    serviceEditDialog.setTitle("Edit Service");
                                    serviceEditDialog.show(getChildFragmentManager(), "ReservationServiceEditDialog",
                                            new ReservationServiceEditDialog.Callbacks() {
                                                @Override
                                                public void onSave(final com.torrovik.manager.service.Service service, final Employee employee, Double price, final Integer date,
                                                                   final Integer startTime, final Integer duration, final Integer processing,
                                                                   final Integer finishing) {
                                                    // The same branch as the prefill above. List entries
                                                    // are updated through updateService, while a single
                                                    // service is written into the reservation's own
                                                    // fields and saved.
                                                    if (mReservation.serviceType.equals(1) && tableItem.userInfo != null) {
                                                        final ReservationService reservationService = (ReservationService) tableItem.userInfo;
                                                        ArgumentedRunnable runnable = new ArgumentedRunnable<Boolean>() {
                                                            @Override
                                                            public void run(Boolean future) {
                                                                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                                                                        "Updating Service", false);
                                                                mReservation.updateService(reservationService, service, employee, price, date, startTime, duration,
                                                                        processing, finishing, future, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                                                            @Override
                                                                            public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                                                                progressDialog.dismiss();
                                                                                serviceEditDialog.dismiss();
                                                                                // mReservation.date is compared with the dialog's
                                                                                // date. When they differ, a reload is posted for
                                                                                // mReservation.date.
                                                                                if (!Objects.equals(mReservation.date, date))
                                                                                    NotificationCenter.getInstance().postNotification("ReloadBookingsForDateNotification", mReservation.date);
                                                                            }

                                                                            @Override
                                                                            public void onError(Exception e) {
                                                                                progressDialog.dismiss();
                                                                                ServiceException.handle(TAG, getActivity(), e);
                                                                            }
                                                                        });
                                                            }
                                                        };

                                                        if (mReservation.isRecurring()) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                            builder.setTitle("Future");
                                                            builder.setMessage("Update future reservations?");
                                                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    runnable.run(false);
                                                                }
                                                            });
                                                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    runnable.run(true);
                                                                }
                                                            });
                                                            builder.create().show();
                                                        } else {
                                                            runnable.run(false);
                                                        }
                                                    } else {
                                                        // previousDate is captured before any field is
                                                        // overwritten, so the reload below can target the
                                                        // day the booking was on before the edit.
                                                        final Integer previousDate = mReservation.date;
                                                        // Put back when the save fails or the prompt
                                                        // below is dismissed, so only saved values stay.
                                                        final Reservation stored = new Reservation();
                                                        // stored is filled from mReservation before the
                                                        // assignments below, so it holds the values from
                                                        // before the edit.
                                                        stored.fromServiceObject(mReservation);
                                                        // The edited values are written into mReservation
                                                        // before the save, because save sends the
                                                        // reservation's own fields.
                                                        mReservation.idService = service.idService;
                                                        mReservation.idEmployee = employee.idEmployee;
                                                        mReservation.price = price;
                                                        mReservation.date = date;
                                                        mReservation.startTime = startTime;
                                                        mReservation.duration = duration;
                                                        mReservation.processing = processing;
                                                        mReservation.finishing = finishing;
                                                        // overrideTime is set along with the new times on
                                                        // every save from this dialog.
                                                        mReservation.overrideTime = true;

                                                        ArgumentedRunnable runnable = new ArgumentedRunnable<Boolean>() {
                                                            @Override
                                                            public void run(Boolean future) {
                                                                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                                                                        "Updating Service", false);
                                                                // The save carries the future flag from the
                                                                // recurrence prompt, or false for a non-recurring
                                                                // reservation.
                                                                mReservation.save(future, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                                                    @Override
                                                                    public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                                                        progressDialog.dismiss();
                                                                        serviceEditDialog.dismiss();
                                                                        // Example: a booking moved from day A to day B posts
                                                                        // ReloadBookingsForDateNotification with A. If the
                                                                        // day is unchanged, nothing is posted.
                                                                        if (!Objects.equals(previousDate, date))
                                                                            NotificationCenter.getInstance().postNotification("ReloadBookingsForDateNotification", previousDate);
                                                                    }

                                                                    @Override
                                                                    public void onError(Exception e) {
                                                                        progressDialog.dismiss();
                                                                        mReservation.fromServiceObject(stored);
                                                                        ServiceException.handle(TAG, getActivity(), e);
                                                                    }
                                                                });
                                                            }
                                                        };

                                                        if (mReservation.isRecurring()) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                            builder.setTitle("Future");
                                                            builder.setMessage("Update future reservations?");
                                                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    runnable.run(false);
                                                                }
                                                            });
                                                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    runnable.run(true);
                                                                }
                                                            });
                                                            // onCancel fires only when the prompt is dismissed
                                                            // with back or an outside tap, not when either
                                                            // button is clicked.
                                                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                    mReservation.fromServiceObject(stored);
                                                                }
                                                            });
                                                            builder.create().show();
                                                        } else {
                                                            runnable.run(false);
                                                        }
                                                    }
                                                }
                                            });
                                }

                                @Override
                                public void onError(Exception e) {
                                    progress.dismiss();
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            progress.dismiss();
                        }
                    });
                }

                // Edit always reports the item as handled, even when the row was neither kind of
                // service row.
                return true;

            case R.id.action_delete:
                // Delete applies only to list entries. A Reservation row falls through to the
                // break and is passed to the superclass.
                if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == ReservationService.class) {
                    final ArgumentedRunnable runnable = new ArgumentedRunnable<Boolean>() {
                        @Override
                        public void run(Boolean future) {
                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                                    "Deleting Service", false);
                            // The removal carries the future flag. Success only dismisses the
                            // progress dialog and does not redraw here.
                            mReservation.removeService((ReservationService) tableItem.userInfo, future, new ServiceTaskResponseHandler<ServiceGetResponse<Reservation>>() {
                                @Override
                                public void onTaskCompleted(ServiceGetResponse<Reservation> response) {
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressDialog.dismiss();
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
                        }
                    };

                    if (mReservation.isRecurring()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Future");
                        builder.setMessage("Update future reservations?");
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runnable.run(false);
                            }
                        });
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runnable.run(true);
                            }
                        });
                        builder.create().show();
                    } else {
                        runnable.run(false);
                    }
                    return true;
                }
                // Items not handled above go to the superclass.
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Renders the reservation as one image, top to bottom in the order of the add calls, and sends
     * it to the selected printer. Auth info, customerType and serviceType must be non-null here.
     */
    public void printReservation() {
        // Every element is laid out to this width, which is handed to ImageWriter.
        final Integer PRINTER_WIDTH = 385;
        DocumentWriter.ImageWriter imageWriter = new DocumentWriter.ImageWriter(PRINTER_WIDTH);
        // Location is optional; without auth info, the header and footer are skipped.
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        Location location = (authInfo != null) ? authInfo.location : null;

        // The header is printed only when it is non-empty, followed by a large space.
        if (location != null && location.receiptHeader != null && location.receiptHeader.length() > 0) {
            imageWriter.addCenteredText(location.receiptHeader, DocumentWriter.Font.Large);
            imageWriter.addLargeSpace();
        }

        // The title and infoLabel come first, then a thick rule above the detail lines.
        imageWriter.addLeftText("Reservation", DocumentWriter.Font.BoldLarge);
        imageWriter.addLeftText(mReservation.infoLabel);
        imageWriter.addSmallSpace();
        imageWriter.addThickLine();

        if (mReservation.customerType.equals(1)) {
            ArrayList<String> names = new ArrayList<>();
            if (mReservation.groupCustomers != null)
                for (ReservationCustomer reservationCustomer : mReservation.groupCustomers)
                    names.add(reservationCustomer.customer.displayName);
            // Names are joined with "," and no space. For example, attendees A and B print as
            // "A,B"; a null list prints an empty value.
            imageWriter.addLeftRightText("Customers", StringUtils.componentsJoinedByString(names, ","), DocumentWriter.Alignment.OuterCenter);
        } else if (mReservation.customerType.equals(0)) {
            imageWriter.addLeftRightText("Customer", mReservation.customer.displayName, DocumentWriter.Alignment.OuterCenter);
        }
        imageWriter.addLeftRightText("Date", mReservation.dateLabel, DocumentWriter.Alignment.OuterCenter);

        // Integer.valueOf(constant).equals(status) tolerates a null status: nothing matches, and
        // no Status line is printed. A confirmed reservation without a statusType also prints
        // none.
        if (Integer.valueOf(Reservation.STATUS_UNCONFIRMED).equals(mReservation.status))
            imageWriter.addLeftRightText("Status", "Unconfirmed", DocumentWriter.Alignment.OuterCenter);
        else if (Integer.valueOf(Reservation.STATUS_CANCELLED).equals(mReservation.status))
            imageWriter.addLeftRightText("Status", "Cancelled", DocumentWriter.Alignment.OuterCenter);
        else if (Integer.valueOf(Reservation.STATUS_CONFIRMED).equals(mReservation.status)) {
            if (mReservation.statusType != null)
                imageWriter.addLeftRightText("Status", mReservation.statusType.name, DocumentWriter.Alignment.OuterCenter);
        }
        // A zero price is left off the printout.
        if (mReservation.price > 0) {
            imageWriter.addLeftRightText("Price", mReservation.priceLabel, DocumentWriter.Alignment.OuterCenter);
        }
        if (mReservation.notes != null && mReservation.notes.length() > 0) {
            imageWriter.addLeftRightText("Notes", mReservation.notes, DocumentWriter.Alignment.OuterCenter);
        }
        if (mReservation.customFields != null && mReservation.customFields.size() > 0) {
            for (final CustomField customField : mReservation.customFields) {
                // Only custom fields marked customerVisible are printed, unlike the table, which
                // lists all of them.
                if (!customField.customerVisible)
                    continue;

                imageWriter.addLeftRightText(customField.name, customField.valueLabel, DocumentWriter.Alignment.OuterCenter);
            }
        }
        if (mReservation.serviceType.equals(0)) {
            imageWriter.addLeftRightText("Service", mReservation.service.title, DocumentWriter.Alignment.OuterCenter);
            imageWriter.addLeftRightText("Employee", mReservation.employee.displayName, DocumentWriter.Alignment.OuterCenter);
            // Finishing time is appended only when positive. For example, duration 60 and
            // finishing 15 print "60 minutes (15 finishing)".
            if (mReservation.finishing > 0)
                imageWriter.addLeftRightText("Duration", mReservation.duration.toString() + " minutes (" + mReservation.finishing.toString() + " finishing)", DocumentWriter.Alignment.OuterCenter);
            else
                imageWriter.addLeftRightText("Duration", mReservation.duration.toString() + " minutes", DocumentWriter.Alignment.OuterCenter);
        } else if (mReservation.serviceType.equals(1)) {
            // Multi-service reservations print a heading and then one infoLabel line per service;
            // services is iterated without a null check.
            imageWriter.addLeftText("Services", DocumentWriter.Font.BoldMedium);
            for (ReservationService reservationService : mReservation.services) {
                imageWriter.addLeftText(reservationService.infoLabel);
            }
        }
        // The QR code is printed only for customerType 0, below a thin rule.
        if (mReservation.customerType.equals(0)) {
            imageWriter.addSmallSpace();
            imageWriter.addThinLine();
            imageWriter.addQRCodeWithString(mReservation.QRCodeURL);
        }

        // Spacing and the optional footer close the document, and a final large space is always
        // added after the footer.
        imageWriter.addSmallSpace();
        imageWriter.addLargeSpace();
        if (location != null && location.receiptFooter != null && location.receiptFooter.length() > 0) {
            imageWriter.addCenteredText(location.receiptFooter, DocumentWriter.Font.Large);
            imageWriter.addLargeSpace();
        }
        imageWriter.addLargeSpace();

        // The image is built only here, after every add call, and sent to the selected printer
        // together with the activity and a false flag.
        PrinterManager.getSharedManager().sendImageToSelectedPrinter(getActivity(), imageWriter.getImage(), false);
    }
}
