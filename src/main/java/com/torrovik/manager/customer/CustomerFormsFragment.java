/*
 * Lists one customer's forms in a grouped table and offers add, edit, email, request-update,
 * re-open and delete actions on them. The form list is fetched through the customer model and kept
 * in mForms, and the table is rebuilt from that list by loadTable. A notification adapter built
 * around the same list calls loadTable again whenever it reports a change to a matching form. The
 * fragment must live inside a CustomerDetailFragment, which it casts its parent to in order to
 * check edit permission and to start new forms. Server calls show a progress dialog and report
 * failures through ServiceException.handle.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.MyApplication;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.SignaturePath;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerForm;
import com.torrovik.manager.service.FormItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceListResponse;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Use the {@link CustomerFormsFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class CustomerFormsFragment extends GroupedTableFragment {
    // Tag
    private static final String TAG = "Bookwell::" + "CustomerFormsFragment";

    // Parameters
    private static final String ARG_CUSTOMER = "customer";
    /**
     * Set in onCreate from the arguments bundle. Because it is stored as a Serializable argument,
     * it survives the fragment being recreated.
     */
    private Customer mCustomer;

    // State
    private ArrayList<CustomerForm> mForms;
    /**
     * Built anew on each successful fetch, wrapping the same list object as mForms. Its change
     * callback is what rebuilds the table after the list is updated.
     */
    private ServiceModel.NotificationAdapter mFormNotificationAdapter;

    public CustomerFormsFragment() {
        // Required empty public constructor
    }

    /**
     * The customer goes into the arguments bundle rather than a field, so that onCreate can read
     * it back after the system recreates the fragment.
     */
    public static CustomerFormsFragment newInstance(Customer customer) {
        CustomerFormsFragment fragment = new CustomerFormsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Table rows get a long-press context menu, which is built in onCreateContextMenu and
        // handled in onContextItemSelected.
        registerForContextMenu(getTable());

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Casts the parent without a check, so this fragment only works when nested in a
     * CustomerDetailFragment.
     */
    private boolean allowModify() {
        return ((CustomerDetailFragment)getParentFragment()).allowModify();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Swipe-to-refresh leads to onRefresh, which fetches the list again from the service.
        setSeparatorsEnabled(false);
        setSwipeRefreshEnabled(true);

        // Process arguments
        if (getArguments() != null) {
            mCustomer = (Customer)getArguments().getSerializable(ARG_CUSTOMER);
        }
    }

    /**
     * Fetches again even when mForms is already set, replacing both the list and its notification
     * adapter.
     */
    @Override
    public void onRefresh() {
        loadForms();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain an action_add FloatingActionButton, which is looked up by id and
        // dereferenced without a null check.
        View view = inflater.inflate(R.layout.fragment_list_add_action, container, false);

        FloatingActionButton addAction = (FloatingActionButton)view.findViewById(R.id.action_add);
        addAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_customer_forms_add, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Both entries go to the parent's newForm. The flag is true for a
                        // requested form and false for a form added directly. Unknown ids are
                        // still reported as handled.
                        switch (item.getItemId()) {
                            case R.id.action_add_form:
                                ((CustomerDetailFragment)getParentFragment()).newForm(false);
                                return true;
                            case R.id.action_request_form:
                                ((CustomerDetailFragment)getParentFragment()).newForm(true);
                                return true;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
        // Permission is read once, when the view is created. If it changes later, the button does
        // not change with it until the view is rebuilt.
        addAction.setVisibility(allowModify() ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Drawing the table first shows any list that is already held straight away, for example after
     * returning to this screen. Only a null list, meaning nothing fetched yet, starts a network
     * load.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Populate the table (if possible)
        loadTable();

        // Fetch forms
        if (mForms == null) {
            loadForms();
        }
    }

    /**
     * Asynchronous. The list and the table are only replaced in the success callback. On error,
     * mForms keeps its previous value, or null, and the loading indicator is cleared.
     */
    private void loadForms() {
        // Show loading
        setLoading(true);

        // Fetch
        mCustomer.forms(new ServiceTaskResponseHandler<ServiceListResponse<CustomerForm>>() {
            @Override
            public void onTaskCompleted(ServiceListResponse<CustomerForm> response) {
                setLoading(false);

                // Keeps the response's list object itself. The notification adapter below is
                // handed this same reference, so changes it makes show up in mForms.
                mForms = response.items;

                // Setup notification adapter
                mFormNotificationAdapter = new ServiceModel.NotificationAdapter(NotificationCenter.getInstance(),
                        CustomerForm.class, mForms, new ServiceModel.NotificationAdapter.Handler<CustomerForm>() {
                    @Override
                    public Boolean shouldAdd(CustomerForm object) {
                        // Only forms whose customer equals this fragment's customer are taken into
                        // the list. Forms for other customers are ignored.
                        return object.customer.equals(mCustomer);
                    }

                    @Override
                    public void onChange(Type type, CustomerForm object) {
                        // Every kind of change triggers a full rebuild of the table rather than an
                        // update of a single row.
                        loadTable();
                    }
                });
                // Newly added forms go to the start of the list, so they appear first in the
                // table.
                mFormNotificationAdapter.setAddToTop(true);
                loadTable();
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                ServiceException.handle(TAG, getActivity(), e);
            }
        });
    }

    /**
     * Rebuilds the whole table from mForms. Each form gets a header row showing its title, its
     * created label and status badges, followed by rows for its items. Each row points back to its
     * form through userInfo.
     */
    private void loadTable() {
        removeAllItems();

        // Check if we have the forms yet
        if (mForms == null) {
            // Nothing has been fetched yet, so the table stays empty, without even the bottom
            // spacer.
            return;
        }

        // Each form followed by its items
        if (mForms.size() > 0) {
            for (CustomerForm form : mForms) {
                GroupedTableAdapter.TableItem formHeader = new GroupedTableAdapter.TitleItem(form.form.title, form.createdLabel, null);
                formHeader.userInfo = form;
                // Badges are checked independently, so one header can carry several. For example,
                // a locked form whose request state is completed and whose consent is accepted
                // shows Completed, Locked and Consent Accepted.
                if (form.requestState.intValue() == CustomerForm.REQUEST_STATE_REQUESTED ||
                        form.requestState.intValue() == CustomerForm.REQUEST_STATE_UPDATE_REQUESTED) {
                    formHeader.addLabel("Requested", GraphicsUtils.getColor(R.color.bootstrapWarning));
                }
                if (form.requestState.intValue() == CustomerForm.REQUEST_STATE_COMPLETED) {
                    formHeader.addLabel("Completed", GraphicsUtils.getColor(R.color.bootstrapSuccess));
                }
                // Locked and Re-opened rule each other out because both come from the single state
                // value.
                if (form.state.intValue() == CustomerForm.STATE_LOCKED) {
                    formHeader.addLabel("Locked", GraphicsUtils.getColor(R.color.bootstrapDanger));
                } else if (form.state.intValue() == CustomerForm.STATE_REOPENED) {
                    formHeader.addLabel("Re-opened", GraphicsUtils.getColor(R.color.bootstrapWarning));
                }
                if (form.consentAccepted) {
                    formHeader.addLabel("Consent Accepted", GraphicsUtils.getColor(R.color.bootstrapSuccess));
                }
                addItem(formHeader);

                // Items are hidden while the form is only requested
                if (form.requestState.intValue() != CustomerForm.REQUEST_STATE_REQUESTED) {
                    // Only the plain requested state hides the item rows. A form in the
                    // update-requested state still lists its current items.
                    for (FormItem formItem : form.formItems) {
                        GroupedTableAdapter.TableItem item = null;
                        // Sections become subtitle rows. Paragraph HTML is reduced to plain text.
                        // Fields show their name and value label. Item types other than these
                        // three add no row.
                        if (formItem.type.equals(FormItem.TYPE_SECTION)) {
                            item = addItem(new GroupedTableAdapter.TableItem<String>(
                                    GroupedTableAdapter.TableItem.Style.Subtitle, formItem.name, null, null, null
                            ));
                        } else if (formItem.type.equals(FormItem.TYPE_PARAGRAPH)) {
                            item = addItem(new GroupedTableAdapter.TableItem<String>(
                                    GroupedTableAdapter.TableItem.Style.Default, Html.fromHtml(formItem.content).toString(), null, null, null
                            ));
                        } else if (formItem.type.equals(FormItem.TYPE_FIELD)) {
                            if (!formItem.dataType.equals(FormItem.DATA_TYPE_SIGNATURE)) {
                                item = addItem(new GroupedTableAdapter.TableItem<String>(
                                        GroupedTableAdapter.TableItem.Style.Subtitle, formItem.name, formItem.valueLabel, null, null
                                ));
                            } else {
                                // A signature value that is not valid JSON leaves jsonData null,
                                // and the null is passed on to SignaturePath.fromJSONObject.
                                JSONObject jsonData = null;
                                try {
                                    jsonData = new JSONObject(formItem.value);
                                } catch (Exception e) {
                                    // Ignore invalid signature data
                                }
                                SignaturePath signaturePath = SignaturePath.fromJSONObject(jsonData);
                                // When no path comes back, the signature field adds no row at all,
                                // not even its name.
                                if (signaturePath != null) {
                                    // The signature is drawn as a bitmap 400 by 50 dp in size,
                                    // converted to pixels for the current screen.
                                    item = addItem(new GroupedTableAdapter.ImageItem(formItem.name,
                                            new BitmapDrawable(MyApplication.getMyApplicationContext().getResources(),
                                                    signaturePath.getBitmap(GraphicsUtils.dpToPx(400.0f), GraphicsUtils.dpToPx(50.0f)))));
                                }
                            }
                        }
                        // Item rows also carry their form, so a long press on any row of a form
                        // opens that form's menu.
                        if (item != null) {
                            item.userInfo = form;
                        }
                    }
                }
            }
        } else {
            // Shown only when the fetch succeeded but returned an empty list.
            addItem(new GroupedTableAdapter.TableItem<String>(GroupedTableAdapter.TableItem.Style.Default,
                "No forms", ""));
        }

        // Added after every populated table, whether it lists forms or shows the empty-list row.
        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Without modify permission, no form actions are added, whatever the form's state.
        if (!allowModify()) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        GroupedTableAdapter.TableItem tableItem = getGroupedTableAdapter().getItem(info.position);
        // The exact class is compared, so a userInfo object of a CustomerForm subclass gets no
        // menu. Rows without userInfo, such as the empty-list row and the spacer, also get no
        // menu.
        if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerForm.class) {
            CustomerForm customerForm = (CustomerForm)tableItem.userInfo;
            // Open and re-opened forms can be edited or sent an update request. Locked forms can
            // only be re-opened. Any other state gets neither group.
            if (customerForm.state.intValue() == CustomerForm.STATE_OPEN || customerForm.state.intValue() == CustomerForm.STATE_REOPENED) {
                getActivity().getMenuInflater().inflate(R.menu.menu_edit, menu);
                getActivity().getMenuInflater().inflate(R.menu.menu_request_update, menu);
            } else if (customerForm.state.intValue() == CustomerForm.STATE_LOCKED) {
                getActivity().getMenuInflater().inflate(R.menu.menu_reopen, menu);
            }
            // Email is left out only while the form is in the plain requested state.
            if (customerForm.requestState.intValue() != CustomerForm.REQUEST_STATE_REQUESTED) {
                getActivity().getMenuInflater().inflate(R.menu.menu_email, menu);
            }
            // Delete is offered for every form, whatever its state.
            getActivity().getMenuInflater().inflate(R.menu.menu_delete, menu);
        }
    }

    /**
     * Each action checks the same exact-class condition on the row as the menu builder did before
     * acting on the form. These handlers do not rebuild the table themselves.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Determine the row that was clicked
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position indexes the adapter's rows, which include headers, item rows and
        // spacers, not just forms.
        GroupedTableAdapter.TableItem tableItem = getGroupedTableAdapter().getItem(info.position);
        final CustomerForm customerForm;

        switch(item.getItemId()) {
            case R.id.action_edit:
                // Edit
                if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerForm.class) {
                    CustomerFormEditDialog dialog = new CustomerFormEditDialog();
                    dialog.setCustomerForm((CustomerForm)tableItem.userInfo);
                    dialog.show(getChildFragmentManager(), "CustomerFormEditDialog");
                }
                // Reported as handled even when the row did not carry a form.
                return true;
            case R.id.action_email:
                // Email
                if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerForm.class) {
                    customerForm = (CustomerForm)tableItem.userInfo;
                    // The dialog is indeterminate. It is dismissed in both the success and the
                    // error callback, so it cannot stay on screen after the call ends.
                    final ProgressDialog emailingDialog = ProgressDialog.show(getActivity(), null, "Emailing", true);
                    customerForm.email(new ServiceTaskResponseHandler<ServiceResponse>() {
                        @Override
                        public void onTaskCompleted(ServiceResponse response) {
                            emailingDialog.dismiss();
                            Toast.makeText(getActivity(), "Form emailed.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            emailingDialog.dismiss();
                            ServiceException.handle(TAG, getActivity(), e);
                        }
                    });
                }
                return true;
            case R.id.action_request_update:
                // Request update
                if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerForm.class) {
                    customerForm = (CustomerForm)tableItem.userInfo;
                    final ProgressDialog requestingDialog = ProgressDialog.show(getActivity(), null, "Request update", true);
                    // The updated form in the response is not used here; the user only sees a
                    // toast.
                    customerForm.requestUpdate(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                        @Override
                        public void onTaskCompleted(ServiceGetResponse<CustomerForm> customer) {
                            requestingDialog.dismiss();
                            Toast.makeText(getActivity(), "Update requested.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            requestingDialog.dismiss();
                            ServiceException.handle(TAG, getActivity(), e);
                        }
                    });
                }
                return true;
            case R.id.action_reopen:
                // Re-open
                if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerForm.class) {
                    customerForm = (CustomerForm)tableItem.userInfo;
                    final ProgressDialog reopeningDialog = ProgressDialog.show(getActivity(), null, "Re-opening", true);
                    // As with update requests, the returned form is ignored and only a toast
                    // confirms success.
                    customerForm.reopen(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                        @Override
                        public void onTaskCompleted(ServiceGetResponse<CustomerForm> customer) {
                            reopeningDialog.dismiss();
                            Toast.makeText(getActivity(), "Form re-opened.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            reopeningDialog.dismiss();
                            ServiceException.handle(TAG, getActivity(), e);
                        }
                    });
                }
                return true;
            case R.id.action_delete:
                // Delete
                if (tableItem != null && tableItem.userInfo != null && tableItem.userInfo.getClass() == CustomerForm.class) {
                    // Captured as final so that the confirm button's listener can reach it after
                    // this method has returned.
                    final CustomerForm selectedCustomerForm = (CustomerForm)tableItem.userInfo;

                    // Prompt to verify
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle("Delete Form");
                    alert.setMessage("Are you sure you want to delete this form?");
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                            dialog.dismiss();
                        }
                    });
                    // The server call runs only after the user confirms. Cancel just closes the
                    // prompt.
                    alert.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Show deleting form
                            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, "Deleting form", true);

                            // Delete
                            selectedCustomerForm.delete(new ServiceTaskResponseHandler<ServiceResponse>() {
                                @Override
                                public void onTaskCompleted(ServiceResponse response) {
                                    progressDialog.dismiss();
                                    // The call can succeed at the transport level but still carry
                                    // errors. In that case an error dialog is shown in place of
                                    // the success toast.
                                    if (response.hasErrors()) {
                                        response.getErrorAlertDialog(getActivity()).show();
                                        return;
                                    }

                                    Toast.makeText(getActivity(), "Form deleted", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressDialog.dismiss();
                                    ServiceException.handle(TAG, getActivity(), e);
                                }
                            });
                        }
                    });
                    alert.create().show();
                    return true;
                }
                // Unlike the other actions, a delete on a row without a form is not reported as
                // handled here, so it falls through to the superclass.
                break;
        }
        // Reached for menu ids not handled above, and for a delete on a row that carries no form.
        return super.onContextItemSelected(item);
    }
}
