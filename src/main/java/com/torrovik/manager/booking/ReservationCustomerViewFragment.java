/*
 * Shows one reservation customer as a grouped table of info, status labels, resources, custom
 * fields, customer, forms, actions and sale, and lets staff act on it. The model arrives in the
 * fragment arguments. loadReservation fetches it in full when it is not yet saturated or when the
 * user pulls to refresh, and loadTable rebuilds every row from the single mReservationCustomer
 * field. Posts of "ReservationCustomerUpdatedNotification" for the same id replace that model and
 * redraw the table, while most action handlers only send a service call and dismiss their progress
 * dialog. allowModify gates both the table actions and the edit menu item, and the options menu
 * also offers printing through the shared printer manager.
 */
package com.torrovik.manager.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SaleItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.SectionItem;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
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
import com.torrovik.manager.service.Form;
import com.torrovik.manager.service.Location;
import com.torrovik.manager.service.Order;
import com.torrovik.manager.service.ReservationCustomer;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.Date;

// Displays information on a reservation customer
public class ReservationCustomerViewFragment extends GroupedTableFragment {

	/**
	 * Bundle key shared by newInstance, which stores the model, and onCreate, which reads it back.
	 * Both sides must use this constant, or the model stays null and loadReservation throws on
	 * first access.
	 */
	public static final String ARG_RESERVATION_CUSTOMER = "reservationCustomer";

	/**
	 * Log tag passed to ServiceException.handle in every error callback, so failures from this
	 * screen are reported under one label.
	 */
	private static final String TAG = "Torrovik::" + "ReservationCustomerViewFragment";

	//////////////////////////////////////////////////////////////////////////////////
	/////   Member Variables
	//////////////////////////////////////////////////////////////////////////////////


	//model - working on a reservation customer object
	private ReservationCustomer mReservationCustomer;

	//////////////////////////////////////////////////////////////////////////////////
	/////   Utility Methods
	//////////////////////////////////////////////////////////////////////////////////


	public static ReservationCustomerViewFragment newInstance(ReservationCustomer reservationCustomer) {
		// Stores the reservation customer as a serializable argument instead of a constructor
		// parameter, so the framework can rebuild the fragment from its arguments. onCreate reads
		// it back under ARG_RESERVATION_CUSTOMER.
		ReservationCustomerViewFragment reservationViewFragment = new ReservationCustomerViewFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_RESERVATION_CUSTOMER, reservationCustomer);
		reservationViewFragment.setArguments(args);
		return reservationViewFragment;
	}

	/**
	 * Editing is allowed when the model has no permissions object, or when it has one with
	 * allowEdit set. For example, null permissions gives true and permissions with allowEdit false
	 * gives false. The Cancel, Confirm, Move, Rebook and Delete rows, the add or request popup for
	 * related forms, and the edit menu item all depend on this result.
	 */
	public boolean allowModify() {
		return (mReservationCustomer.permissions == null || mReservationCustomer.permissions.allowEdit);
	}

	//////////////////////////////////////////////////////////////////////////////////
	/////   Fragment Overrides
	//////////////////////////////////////////////////////////////////////////////////

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A retained instance survives configuration changes such as rotation, so onCreate does
		// not run again. The model is not re-read from arguments, and neither the load nor the
		// observer registration happens a second time.
		setRetainInstance(true);
		setHasOptionsMenu(true);
        // Turns on pull-to-refresh in GroupedTableFragment; onRefresh below answers it with a
        // forced reload.
        setSwipeRefreshEnabled(true);

		// If the key is absent the field stays null and loadReservation below throws on its
		// saturated check, so the fragment has to be created through newInstance.
		if (getArguments().containsKey(ARG_RESERVATION_CUSTOMER)) {
			mReservationCustomer = (ReservationCustomer) getArguments().getSerializable(ARG_RESERVATION_CUSTOMER);
		}

		//change listener
		try {
            // The observer is registered by reflection: getMethod looks up the public
            // onReservationCustomerChanged(ReservationCustomer), and NotificationCenter invokes it
            // with the posted model. Renaming that method or changing its parameter type makes the
            // lookup throw. Any exception here is swallowed, and the screen then runs without live
            // updates.
            NotificationCenter.getInstance().addObserver("ReservationCustomerUpdatedNotification", this, getClass().getMethod("onReservationCustomerChanged", ReservationCustomer.class));
        } catch (Exception e) {
        }

		//load data
		loadReservation(false);
	}

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so the notification center no longer holds this
        // fragment and cannot call onReservationCustomerChanged on a destroyed instance.
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////////////
    /////   SwipeRefreshEnabled Methods
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRefresh() {
        // Passing true skips the saturated check, so every pull refetches from the service even
        // when the model is already complete.
        loadReservation(true);
    }

	//////////////////////////////////////////////////////////////////////////////////
	/////   Change Notifications
	//////////////////////////////////////////////////////////////////////////////////


	public void loadReservation(Boolean refresh) {

        //new data?
        if (!mReservationCustomer.saturated || refresh) {

			//show progress
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", false);

			//get the saturated customer
			mReservationCustomer.saturate(new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                @Override
                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> result) {

					// The progress dialog was created non-cancelable (last argument false), so it
					// has to be dismissed on both the success and the error path.
					progressDialog.dismiss();

                    // endRefresh runs on both paths, whether the load started from onCreate or
                    // from a pull.
                    endRefresh();

					//success - load table
					if (isAdded()) {
						// isAdded guards against a response that arrives after the fragment was
						// detached, when getActivity() returns null and invalidateOptionsMenu
						// would throw. The callback ignores result and redraws from
						// mReservationCustomer.
						loadTable();
						// Rebuilds the options menu so onCreateOptionsMenu re-evaluates
						// allowModify against the loaded permissions and adds or drops the edit
						// item.
						getActivity().invalidateOptionsMenu();
					}
				}

				@Override
				public void onError(Exception e) {
					progressDialog.dismiss();
                    // On failure the table is left as it was; only the dialog and the refresh
                    // state are cleared before the exception is handled.
                    endRefresh();

					//log error, show alert
					ServiceException.handle(TAG, getActivity(), e);
				}
			});
		}
	}

	//handles update to customer
	public void onReservationCustomerChanged(ReservationCustomer reservationCustomer) {
		// Updates are posted for any reservation customer, so only one whose idReservationCustomer
		// equals this one (compared with equals, not ==) is taken. The posted object replaces the
		// model as a whole, nothing is merged, and the table is rebuilt from it.
		if (reservationCustomer.idReservationCustomer.equals(mReservationCustomer.idReservationCustomer)) {
			mReservationCustomer = reservationCustomer;
			loadTable();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	/////   UI
	//////////////////////////////////////////////////////////////////////////////////

	public void loadTable() {

		//reset
		removeAllItems();

        //handler
        GroupedTableAdapter.TableItemHandler itemHandler = new GroupedTableAdapter.TableItemHandler() {
            // Shared handler for plain info rows (status, price, notes, resources, custom fields).
            // Tapping any of them opens the edit-details dialog, whether or not allowModify holds.
            public void onSelected(TableItem item) {
                showEditDetailsDialog();
            }
        };

        //info
        addItem(new SectionItem("Info"));
        // Date and service rows appear only when the reservation object is present; the status,
        // price and notes rows are added either way.
        if (mReservationCustomer.reservation != null) {
            addItem(new TableItem(TableItem.Style.Value1, "Date", mReservationCustomer.reservation.dateLabel));
            addItem(new TableItem(TableItem.Style.Value1, "Service", mReservationCustomer.reservation.servicesLabel));
        }

        // The status row collects one coloured label per condition, and labels stack. For example,
        // a deleted, paid, checked-in, unconfirmed customer shows Deleted, Paid, Checked-in (x)
        // and Unconfirmed side by side. Each label ending in "(x)" carries a Runnable that offers
        // to undo that state.
        TableItem statusItem = new TableItem(TableItem.Style.Value1, "Status", "", null, itemHandler);
        if (mReservationCustomer.deleted) {
            statusItem.addLabel("Deleted", GraphicsUtils.getColor(R.color.bootstrapDanger));
        }
        // A pass takes precedence over payment: when customerPass is set, "Pass" is shown and
        // isPaid is not consulted, so at most one of the two labels appears.
        if (mReservationCustomer.customerPass != null) {
            statusItem.addLabel("Pass", GraphicsUtils.getColor(R.color.paid));
        } else if (mReservationCustomer.isPaid) {
            statusItem.addLabel("Paid", GraphicsUtils.getColor(R.color.paid));
        }
        if (mReservationCustomer.checkedIn) {
            // Tapping this label asks for confirmation and then calls unCheckIn. Success only
            // dismisses the progress dialog and does not reload the table; the label changes once
            // a new model reaches onReservationCustomerChanged or the user refreshes.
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

                            //undo the check-in
                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Undo-ing...", true);
                            mReservationCustomer.unCheckIn(new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                                @Override
                                public void onError(Exception exception) {
                                    progress.dismiss();
                                    ServiceException.handle(TAG, getActivity(), exception);
                                }

                                @Override
                                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> result) {
                                    progress.dismiss();
                                }
                            });
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        if (mReservationCustomer.noShow) {
            // Same confirm-then-undo flow as check-in, but calls unNoShow. The check-in and
            // no-show labels can both appear if both flags are set.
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

                            //undo the no-show
                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Undo-ing...", true);
                            mReservationCustomer.unNoShow(new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                                @Override
                                public void onError(Exception exception) {
                                    progress.dismiss();
                                    ServiceException.handle(TAG, getActivity(), exception);
                                }

                                @Override
                                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> result) {
                                    progress.dismiss();
                                }
                            });
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
        // status is an integer code. 0 shows "Unconfirmed", 2 shows an undoable "Cancelled (x)",
        // and 1 shows the status type badge or the plain status label. Any other value adds
        // nothing to this row.
        if (mReservationCustomer.status == 0) {
            statusItem.addLabel("Unconfirmed", GraphicsUtils.getColor(R.color.reservation_status_unconfirmed));
        } else if (mReservationCustomer.status == 2) {
            // Undoing the cancel calls unCancel after confirmation. Like the other undo labels, it
            // does not redraw the table itself.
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

                            //undo the cancellation
                            final ProgressDialog progress = ProgressDialog.show(getActivity(), null, "Undo-ing...", true);
                            mReservationCustomer.unCancel(new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                                @Override
                                public void onError(Exception exception) {
                                    progress.dismiss();
                                    ServiceException.handle(TAG, getActivity(), exception);
                                }

                                @Override
                                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> result) {
                                    progress.dismiss();
                                }
                            });
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } else if (mReservationCustomer.status == 1) {
            if (mReservationCustomer.statusType != null) {
                // The badge colour is built by prefixing "#" to hexColour. Color.parseColor throws
                // IllegalArgumentException if the result is not a valid #RRGGBB or #AARRGGBB
                // string, and that would abort loadTable partway through.
                statusItem.addLabel(mReservationCustomer.statusType.shortName, Color.parseColor("#" + mReservationCustomer.statusType.hexColour));
            } else {
                // With no status type, the status label goes into the row's detail text instead of
                // a badge, replacing the empty string the row was created with.
                statusItem.detailText = mReservationCustomer.statusLabel;
            }
        }
        // A null request type, zero or a negative value is skipped; only a positive value adds the
        // request-type badge.
        if (mReservationCustomer.customerRequestType != null && mReservationCustomer.customerRequestType > 0) {
            statusItem.addLabel(mReservationCustomer.customerRequestTypeLabel(), GraphicsUtils.getColor(R.color.bootstrapSuccess));
        }
        addItem(statusItem);

        // Price and notes rows are added even when their values are empty, so they always give a
        // tap target into the edit-details dialog.
        addItem(new TableItem(TableItem.Style.Value1, "Price", mReservationCustomer.priceLabel, null, itemHandler));
        addItem(new TableItem(TableItem.Style.Value1, "Notes", mReservationCustomer.notes, null, itemHandler));

        //resources
        if (mReservationCustomer.resources != null) {
            // The header is added whenever the list is non-null, so an empty list yields a
            // "Resources" heading with no rows. The custom fields, forms and related forms
            // sections also require at least one entry.
            addItem(new SectionItem("Resources"));
            for (ReservationCustomer.ReservationResource reservationResource : mReservationCustomer.resources) {
                // Each row pairs the service resource's name with the assigned resource's display
                // name. Both nested objects are dereferenced without null checks.
                addItem(new TableItem(TableItem.Style.Value1, reservationResource.serviceResource.name, reservationResource.resource.displayName, null, itemHandler));
            }
        }

        //custom fields
        if (mReservationCustomer.customFields != null && mReservationCustomer.customFields.size() > 0) {
            // Every custom field is listed here with its formatted valueLabel, whereas
            // printReservation prints only the customerVisible ones.
            addItem(new SectionItem("Custom Fields"));
            for (CustomField customField : mReservationCustomer.customFields) {
                addItem(new TableItem(TableItem.Style.Value1, customField.name, customField.valueLabel, null, itemHandler));
            }
        }

        //customer
        addItem(new SectionItem("Customer"));
		// The Customer object rides along as userInfo so the handler can pass it to
		// CustomerDetailActivity. customer is dereferenced directly, so a reservation customer
		// without one makes loadTable throw.
		addItem(new TableItem(TableItem.Style.Value1, "Customer", mReservationCustomer.customer.displayName, mReservationCustomer.customer, new GroupedTableAdapter.TableItemHandler() {
			@Override
			public void onSelected(TableItem item) {
				// isAssignableFrom accepts Customer or any subclass before the cast below.
				if (item.userInfo != null && Customer.class.isAssignableFrom(item.userInfo.getClass())) {

                    //check permissions
                    if (mReservationCustomer.customer.permissions != null && !mReservationCustomer.customer.permissions.allowAccess) {
                        // Access is refused only when a permissions object exists and allowAccess
                        // is false; a missing permissions object lets the user open the customer.
                        Toast.makeText(getActivity(), "You don't have access.", Toast.LENGTH_SHORT).show();
                    } else {
                        // The customer travels as the "customer" extra, which relies on Customer
                        // being Serializable or Parcelable for putExtra.
                        Intent intent = new Intent(getActivity(), CustomerDetailActivity.class);
                        intent.putExtra("customer", (Customer) item.userInfo);
                        startActivity(intent);
                    }
				}
			}
		}));

        //forms
        if (mReservationCustomer.forms != null && mReservationCustomer.forms.size() > 0) {
            // Each existing customer form gets a subtitle row with its creation label. Tapping it
            // opens CustomerFormViewDialog for that form on the child fragment manager, so the
            // dialog belongs to this fragment.
            addItem(new SectionItem("Forms"));
            for (CustomerForm form : mReservationCustomer.forms) {

                TableItem formItem = addItem(new TableItem(TableItem.Style.Subtitle, form.form.title, form.createdLabel, null, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(TableItem item) {
                        CustomerFormViewDialog dialog = new CustomerFormViewDialog();
                        dialog.setCustomerForm(form);
                        dialog.show(getChildFragmentManager(), "CustomerFormViewDialog");
                    }
                }));

                //add labels
                if (form.isRequested()) {
                    // A form can be both requested and scheduled, and then both warning badges
                    // appear; the scheduled badge embeds scheduledTimeLabel().
                    formItem.addLabel("Requested", GraphicsUtils.getColor(R.color.bootstrapWarning));
                }
                if (form.isScheduled()) {
                    formItem.addLabel("Scheduled: " + form.scheduledTimeLabel(), GraphicsUtils.getColor(R.color.bootstrapWarning));
                }
            }
        }

        //related
        if (mReservationCustomer.relatedForms != null && mReservationCustomer.relatedForms.size() > 0) {
            // Each related form wraps a serviceForm and an optional customerForm. Rows with a
            // customerForm behave like the forms above. Rows without one get a "None" badge and
            // serve as the entry point to add or request that form.
            addItem(new SectionItem("Related Forms"));
            for (final ReservationCustomer.RelatedForm relatedForm : mReservationCustomer.relatedForms) {

                // createdLabel is null when no customer form exists, which leaves the subtitle
                // empty.
                String createdLabel = (relatedForm.customerForm != null) ? relatedForm.customerForm.createdLabel : null;
                TableItem formItem = addItem(new TableItem(TableItem.Style.Subtitle, relatedForm.serviceForm.form.title, createdLabel, null, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(TableItem item) {

                        // Tapping a filled related form opens it for viewing. An unfilled one
                        // opens the popup only when allowModify holds; otherwise the tap does
                        // nothing.
                        if (relatedForm.customerForm != null) {

                            CustomerFormViewDialog dialog = new CustomerFormViewDialog();
                            dialog.setCustomerForm(relatedForm.customerForm);
                            dialog.show(getChildFragmentManager(), "CustomerFormViewDialog");

                        } else if (allowModify()) {

                            //show the popup menu
                            PopupMenu popup = new PopupMenu(getActivity(), item.getViewHolder().itemView);
                            // Two menu resources are inflated into the same popup so it offers
                            // both add and request. The listener maps action_add to newForm with
                            // request false and action_request to newForm with request true, and
                            // returns true for every click.
                            popup.getMenuInflater().inflate(R.menu.menu_add, popup.getMenu());
                            popup.getMenuInflater().inflate(R.menu.menu_request, popup.getMenu());
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item) {
                                    int id = item.getItemId();
                                    if (id == R.id.action_add) {
                                        newForm(relatedForm.serviceForm.form, mReservationCustomer.customer, false);
                                    } else if (id == R.id.action_request) {
                                        newForm(relatedForm.serviceForm.form, mReservationCustomer.customer, true);
                                    }
                                    return true;
                                }
                            });
                            popup.show();
                        }
                    }
                }));

                //add labels
                if (relatedForm.customerForm != null) {
                    if (relatedForm.customerForm.isRequested()) {
                        formItem.addLabel("Requested", GraphicsUtils.getColor(R.color.bootstrapWarning));
                    }
                    if (relatedForm.customerForm.isScheduled()) {
                        formItem.addLabel("Scheduled: " + relatedForm.customerForm.scheduledTimeLabel(), GraphicsUtils.getColor(R.color.bootstrapWarning));
                    }
                } else {
                    // "None" marks a related form for which the customer has no form on record
                    // yet.
                    formItem.addLabel("None", GraphicsUtils.getColor(R.color.bootstrapDefault));
                }
            }
        }

		//actions
		addItem(new SectionItem("Actions"));
        // Cancel is offered only to users who can modify, and only while the status is not already
        // 2, the cancelled code.
        if (allowModify() && mReservationCustomer.status != 2) {
			addItem(new TableItem(TableItem.Style.Default, "Cancel", "", null, new GroupedTableAdapter.TableItemHandler() {
				@Override
				public void onSelected(TableItem item) {

                    // The activity is captured when the row is tapped and used for the progress
                    // dialog; the error path still calls getActivity() when the callback runs.
                    final Activity activity = getActivity();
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

                            //show progress dialog
                            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Cancelling", true);

                            //should this be sent?
                            Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
                            // Whether the service sends cancel notifications follows the location
                            // setting, and defaults to true when there is no auth info.
                            // authInfo.location is dereferenced without a null check.
                            boolean sendNotifications = (authInfo != null) ? authInfo.location.sendInternalReservationCancelNotifications : true;

                            //cancel
                            mReservationCustomer.cancel(sendNotifications, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                                @Override
                                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                                    // Success only dismisses the dialog; the table is not rebuilt
                                    // here.
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Exception e) {

                                    progressDialog.dismiss();

                                    //log error, show alert
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}));
		}
        // Confirm appears only while status is 0, the unconfirmed code, and the user can modify.
        if (allowModify() && mReservationCustomer.status == 0) {
            addItem(new TableItem(TableItem.Style.Default, "Confirm", "", null, new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(TableItem item) {

                    final Activity activity = getActivity();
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

                            //show progress dialog
                            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Confirming", true);

                            //should this be sent?
                            Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
                            // Uses the location's confirm-notification setting and defaults to
                            // true when no auth info is available.
                            boolean sendNotifications = (authInfo != null) ? authInfo.location.sendInternalReservationConfirmNotifications : true;

                            //confirm
                            mReservationCustomer.confirm(sendNotifications, new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                                @Override
                                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                                    progressDialog.dismiss();
                                    // Unlike the other actions, a successful confirm finishes the
                                    // host activity captured at tap time, which closes this
                                    // screen.
                                    activity.finish();
                                }

                                @Override
                                public void onError(Exception e) {

                                    progressDialog.dismiss();

                                    //log error, show alert
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
                        }
                    });
					AlertDialog alert = builder.create();
					alert.show();
				}
			}));
        }
		// Check-in and no-show rows are offered only while neither flag is set. Unlike Cancel and
		// Confirm they are not gated by allowModify, so users without edit rights still see them.
		if (!mReservationCustomer.checkedIn && !mReservationCustomer.noShow) {
			addItem(new TableItem(TableItem.Style.Default, "Check-in", "", null, new GroupedTableAdapter.TableItemHandler() {
				@Override
				public void onSelected(TableItem item) {

                    final Activity activity = getActivity();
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

                            //show progress dialog
                            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Checking-in", true);

                            //check-in
                            mReservationCustomer.checkIn(new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                                @Override
                                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Exception e) {

                                    progressDialog.dismiss();

                                    //log error, show alert
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}));
			// Records a no-show through noShow after confirmation. Once either flag is recorded,
			// the condition above hides both rows.
			addItem(new TableItem(TableItem.Style.Default, "Didn't show", "", null, new GroupedTableAdapter.TableItemHandler() {
				@Override
				public void onSelected(TableItem item) {

                    final Activity activity = getActivity();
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

                            //show progress dialog
                            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Updating", true);

                            //record no-show
                            mReservationCustomer.noShow(new ServiceTaskResponseHandler<ServiceGetResponse<ReservationCustomer>>() {

                                @Override
                                public void onTaskCompleted(ServiceGetResponse<ReservationCustomer> response) {
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Exception e) {

                                    progressDialog.dismiss();

                                    //log error, show alert
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}));
		}
        // Send Email is always shown, whatever the permissions or status.
        addItem(new TableItem(TableItem.Style.Default, "Send Email", "", null, new GroupedTableAdapter.TableItemHandler() {
            @Override
            public void onSelected(TableItem item) {

                // options and optionValues are parallel arrays indexed by the tapped position, so
                // both must keep the same length and order. For example, tapping index 3, "Send
                // SMS Reminder", passes type "reminderSMS" to the email call.
                final String[] options = {"Send Reservation", "Send Confirmation", "Send Email Reminder", "Send SMS Reminder", "Send Review Request"};
                final String[] optionValues = {"received", "confirmation", "reminderEmail", "reminderSMS", "reviewRequest"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Date")
                        .setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                //option
                                String type = optionValues[which];

                                //show dialog
                                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Sending Email", true);

                                //email
                                mReservationCustomer.email(type, new ServiceTaskResponseHandler<ServiceResponse>() {
                                    @Override
                                    public void onTaskCompleted(ServiceResponse response) {
                                        progressDialog.dismiss();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        progressDialog.dismiss();

                                        //log error, show alert
                                        ServiceException.handle(TAG, getActivity(), e);
                                    }
                                });
                            }
                        });
                builder.create().show();
            }
        }));
        // Move and Rebook both require allowModify.
        if (allowModify()) {
            addItem(new TableItem(TableItem.Style.Default, "Move", "", null, new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(TableItem item) {
                    // Move passes the reservation and this customer to ReservationMoveActivity,
                    // with null as the last argument.
                    ReservationMoveActivity.startNewInstance(getActivity(), mReservationCustomer.reservation, mReservationCustomer, null);
                }
            }));
            addItem(new TableItem(TableItem.Style.Default, "Rebook", "", null, new GroupedTableAdapter.TableItemHandler() {
                @Override
                public void onSelected(TableItem item) {

                    // Parallel arrays again: the label at position which maps to a week count in
                    // optionValues. For example, index 9, "10 Weeks", gives offset 10, and the new
                    // date is startTimeUTC plus 70 days.
                    final String[] options = {"Today", "1 Week", "2 Weeks", "3 Weeks", "4 Weeks", "5 Weeks", "6 Weeks", "7 Weeks", "8 Weeks", "10 Weeks", "12 Weeks", "16 Weeks"};
                    final Integer[] optionValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 12, 16};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Date")
                            .setItems(options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    //offset
                                    Integer offset = optionValues[which];

                                    //date
                                    Date date = null;
                                    // Offset 0 ("Today") uses the current time directly. Any other
                                    // offset adds offset times 7 days to the original start and
                                    // clamps the result to now if it lies in the past. For
                                    // example, a reservation three weeks ago rebooked at "2 Weeks"
                                    // lands one week ago and becomes now.
                                    if (offset.equals(0)) {
                                        date = new Date();
                                    } else {
                                        date = DateUtils.addDays(mReservationCustomer.reservation.startTimeUTC, offset * 7);
                                        if (date.before(new Date())) {
                                            date = new Date();
                                        }
                                    }

                                    //end with a reservation search
                                    ReservationNewActivity.startNewInstance(getActivity(), 0, date, null, mReservationCustomer.customer, mReservationCustomer.reservation, mReservationCustomer);
                                }
                            });
                    builder.create().show();
                }
            }));
        }
		// Delete is shown to users who can modify, as long as the customer is not already marked
		// deleted.
		if (allowModify() && !mReservationCustomer.deleted) {
			addItem(new TableItem(TableItem.Style.Default, "Delete", "", null, new GroupedTableAdapter.TableItemHandler() {
				@Override
				public void onSelected(TableItem item) {

                    final Activity activity = getActivity();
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

                            //show progress dialog
                            final ProgressDialog progressDialog = ProgressDialog.show(activity, null, "Deleting", true);

                            //delete
                            mReservationCustomer.delete(new ServiceTaskResponseHandler<ServiceResponse>() {

                                @Override
                                public void onTaskCompleted(ServiceResponse response) {
                                    // After a delete only the dialog is dismissed; the rows are
                                    // not changed here.
                                    progressDialog.dismiss();
                                }

                                @Override
                                public void onError(Exception e) {

                                    progressDialog.dismiss();

                                    //log error, show alert
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}));
		}

        //permissions
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        // The sale section is shown when there is no auth info, no employee on it, or an employee
        // with allowOrders. Only an employee without order rights hides it.
        if (authInfo == null || authInfo.employee == null || authInfo.employee.allowOrders) {

            //sale info
            addItem(new SectionItem("Sale"));
            // With no linked order the section offers to create one; otherwise a SaleItem shows
            // the existing order.
            if (mReservationCustomer.order == null) {
                addItem(new TableItem(TableItem.Style.Default, "Create Sale", "", null, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(TableItem item) {

                        final String[] options = {"Now", "Reservation Time"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Date")
                                .setItems(options, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        //date
                                        Date date = null;
                                        // which 0 ("Now") uses the current time, and which 1
                                        // ("Reservation Time") derives the date from the
                                        // reservation start. These are the only two options, so
                                        // date is always set before the order is built.
                                        if (which == 0) {
                                            date = new Date();
                                        } else if (which == 1) {

                                            //time offset
                                            int offset = DateUtils.getSystemTimeZone().getOffset(mReservationCustomer.reservation.startTimeUTC.getTime());

                                            //undo the offset
                                            date = DateUtils.addSeconds(mReservationCustomer.reservation.startTimeUTC, -(offset / 1000));
                                        }

                                        //create a new order
                                        final Order order = new Order();
                                        // The new order carries only the customer id and the date.
                                        // addReservationCustomer runs inside the save callback, so
                                        // a failed save never attaches the reservation customer.
                                        order.idCustomer = mReservationCustomer.customer.idCustomer;
                                        // For "Reservation Time", the date is startTimeUTC shifted
                                        // back by the system zone's offset at that instant.
                                        // getOffset returns milliseconds, which are divided by
                                        // 1000 for addSeconds: in a +2 hour zone, 7,200,000 ms
                                        // becomes -7,200 seconds and the start moves two hours
                                        // earlier. In a negative-offset zone it moves later.
                                        order.date = date;

                                        //show dialog
                                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Creating sale", true);

                                        //record the order
                                        order.save(new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

                                            @Override
                                            public void onError(Exception exception) {

                                                //progress
                                                progressDialog.dismiss();

                                                //service exception
                                                ServiceException.handle(TAG, getActivity(), exception);
                                            }

                                            @Override
                                            public void onTaskCompleted(ServiceGetResponse<Order> result) {

                                                //record aggregate
                                                order.addReservationCustomer(mReservationCustomer, new ServiceTaskResponseHandler<ServiceGetResponse<Order>>() {

                                                    @Override
                                                    public void onTaskCompleted(ServiceGetResponse<Order> saturateResult) {

                                                        //record the order
                                                        mReservationCustomer.order = order;

                                                        //load the list
                                                        loadTable();

                                                        //progress
                                                        progressDialog.dismiss();

                                                        //show the sale
                                                        Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                                                        // By this point the order is cached on the model and
                                                        // the table has been rebuilt, so the section shows
                                                        // the SaleItem instead of Create Sale when the user
                                                        // returns. The order goes to SaleEditActivity as the
                                                        // "order" extra.
                                                        intent.putExtra("order", order);
                                                        intent.putExtra("editOnOpen", true); // automatically open edit view
                                                        startActivity(intent);
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {

                                                        //progress
                                                        progressDialog.dismiss();

                                                        //service exception
                                                        ServiceException.handle(TAG, getActivity(), e);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                        builder.create().show();
                    }
                }));
            } else {
                // Tapping the sale row opens the linked order in SaleEditActivity, without the
                // editOnOpen flag that is set right after creation.
                addItem(new SaleItem(mReservationCustomer.order, new GroupedTableAdapter.TableItemHandler() {
                    @Override
                    public void onSelected(TableItem item) {
                        Intent intent = new Intent(getActivity(), SaleEditActivity.class);
                        intent.putExtra("order", mReservationCustomer.order);
                        startActivity(intent);
                    }
                }));
            }
        }

        //bottom spacer
        addItem(new BottomSpacerItem());
	}

    /**
     * Builds a CustomerForm tied to the given form, the customer and this reservation customer.
     * With request true, the service is asked to request the form and a toast confirms it. With
     * request false, defaults are fetched and the edit dialog opens. The related-forms popup calls
     * it with false for add and true for request.
     */
    public void newForm(Form form, Customer customer, boolean request) {

        //create a new form
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Loading", true);

        //create form
        CustomerForm customerForm = new CustomerForm();
        customerForm.form = form;
        customerForm.idForm = form.idForm;
        customerForm.customer = customer;
        customerForm.idCustomer = customer.idCustomer;
        customerForm.idReservationCustomer = mReservationCustomer.idReservationCustomer;
        // prefill is copied from the form's own default setting; form and customer are
        // dereferenced without null checks.
        customerForm.prefill = form.prefillWithPreviousFormDefault;

        if (request) {

            //request
            customerForm.request(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {

                @Override
                public void onError(Exception exception) {
                    progressDialog.dismiss();
                    ServiceException.handle(TAG, getActivity(), exception);
                }

                @Override
                public void onTaskCompleted(ServiceGetResponse<CustomerForm> result) {

                    // A successful request only shows a toast; no dialog opens and the table is
                    // not reloaded.
                    progressDialog.dismiss();

                    //notify
                    Toast.makeText(getActivity(), "Form requested.", Toast.LENGTH_SHORT).show();
                }
            });
        } else {

            //defaults
            customerForm.defaults(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {

                @Override
                public void onError(Exception exception) {
                    progressDialog.dismiss();
                    ServiceException.handle(TAG, getActivity(), exception);
                }

                @Override
                public void onTaskCompleted(ServiceGetResponse<CustomerForm> result) {

                    //stop progress
                    progressDialog.dismiss();

                    //create the form
                    CustomerFormEditDialog formDialog = new CustomerFormEditDialog();
                    // The editor receives result.item, the form returned by the defaults call, not
                    // the local customerForm built above.
                    formDialog.setCustomerForm(result.item);
                    formDialog.show(getChildFragmentManager(), "CustomerFormEditDialog");
                }
            });
        }
    }

	//////////////////////////////////////////////////////////////////////////////////
	/////   Actions
	//////////////////////////////////////////////////////////////////////////////////

    private void showEditDetailsDialog() {
        // Each call creates a new dialog on the child fragment manager and hands it the current
        // model. It is reached from the shared row handler and from the edit menu item.
        ReservationCustomerEditDetailsDialog dialog = new ReservationCustomerEditDetailsDialog();
        dialog.setReservationCustomer(mReservationCustomer);
        dialog.show(getChildFragmentManager(), "ReservationCustomerEditDetailsDialog");
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The edit item appears only when allowModify holds, and the print item only when
        // PrinterManager reports a printer. invalidateOptionsMenu after loading re-runs this
        // check.
        if (allowModify()) {
            inflater.inflate(R.menu.menu_edit, menu);
        }
        if (PrinterManager.hasPrinter()) {
            inflater.inflate(R.menu.menu_print, menu);
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

        // Handles edit and print, then returns the superclass result for every item instead of
        // returning true.
        if (id == R.id.action_edit) {

            //edit details
            showEditDetailsDialog();

        } else if (id == R.id.action_print) {

            //printer
            printReservation();
        }
        return super.onOptionsItemSelected(item);
	}

    /**
     * Prints this attendee's reservation as ReservationViewFragment prints a reservation.
     */
    public void printReservation() {
        // The document is laid out top to bottom in call order: optional header, title,
        // reservation info, a thick rule, label-value rows, optional footer. The rendered image
        // then goes to the selected printer.
        DocumentWriter.ImageWriter imageWriter = new DocumentWriter.ImageWriter(385);
        Auth.Info authInfo = DataManager.getInstance().getAuthInfo();
        // With no auth info there is no location, so header and footer are skipped; each also
        // requires non-empty text.
        Location location = (authInfo != null) ? authInfo.location : null;
        if (location != null && location.receiptHeader != null && location.receiptHeader.length() > 0) {
            imageWriter.addCenteredText(location.receiptHeader, DocumentWriter.Font.Large);
            imageWriter.addLargeSpace();
        }
        imageWriter.addLeftText("Reservation", DocumentWriter.Font.BoldLarge);
        imageWriter.addLeftText(mReservationCustomer.reservation.infoLabel);
        imageWriter.addSmallSpace();
        imageWriter.addThickLine();
        imageWriter.addLeftRightText("Customer", mReservationCustomer.customer.displayName, DocumentWriter.Alignment.OuterCenter);
        imageWriter.addLeftRightText("Date", mReservationCustomer.reservation.dateLabel, DocumentWriter.Alignment.OuterCenter);
        // Optional rows are dropped, not printed blank: status when its label is null, price when
        // null or not above zero, notes when null or empty. Customer and date always print, and
        // they dereference customer and reservation directly.
        if (mReservationCustomer.statusLabel != null)
            imageWriter.addLeftRightText("Status", mReservationCustomer.statusLabel, DocumentWriter.Alignment.OuterCenter);
        if (mReservationCustomer.price != null && mReservationCustomer.price > 0)
            imageWriter.addLeftRightText("Price", mReservationCustomer.priceLabel, DocumentWriter.Alignment.OuterCenter);
        if (mReservationCustomer.notes != null && mReservationCustomer.notes.length() > 0)
            imageWriter.addLeftRightText("Notes", mReservationCustomer.notes, DocumentWriter.Alignment.OuterCenter);
        if (mReservationCustomer.customFields != null) {
            for (CustomField customField : mReservationCustomer.customFields) {
                // Only fields marked customerVisible are printed, unlike the table, which lists
                // every custom field.
                if (customField.customerVisible)
                    imageWriter.addLeftRightText(customField.name, customField.valueLabel, DocumentWriter.Alignment.OuterCenter);
            }
        }
        imageWriter.addLargeSpace();
        if (location != null && location.receiptFooter != null && location.receiptFooter.length() > 0) {
            imageWriter.addCenteredText(location.receiptFooter, DocumentWriter.Font.Large);
            imageWriter.addLargeSpace();
        }
        // getImage renders the accumulated layout, and the false flag is passed unchanged to
        // sendImageToSelectedPrinter.
        PrinterManager.getSharedManager().sendImageToSelectedPrinter(getActivity(), imageWriter.getImage(), false);
    }
}
