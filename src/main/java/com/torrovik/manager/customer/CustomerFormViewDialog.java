/*
 * Shows one customer form in a dialog as a read-only grouped table, with menu actions chosen from
 * the form's state: edit, request update, reopen, email and delete. Each action except edit shows
 * a progress dialog while it calls the form's asynchronous service method. It then refreshes the
 * table through loadTable, or closes the dialog after a delete. setCustomerForm must run before
 * the menu is built, because onCreateOptionsMenu reads the form's fields without a null check. The
 * table has a header with coloured status labels, followed by one row per displayable form item.
 */
package com.torrovik.manager.customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.torrovik.manager.GraphicsUtils;
import com.torrovik.manager.GroupedTableDialog;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.MyApplication;
import com.torrovik.manager.R;
import com.torrovik.manager.SignaturePath;
import com.torrovik.manager.service.CustomerForm;
import com.torrovik.manager.service.FormItem;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceGetResponse;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import org.json.JSONObject;

public class CustomerFormViewDialog extends GroupedTableDialog {
    /**
     * The single form this dialog shows. The menu, every action and the table rebuild all read it.
     */
    private CustomerForm mCustomerForm;

    public void setCustomerForm(CustomerForm customerForm) {
        this.mCustomerForm = customerForm;
    }

    /**
     * setHasOptionsMenu(true) is what makes the fragment receive onCreateOptionsMenu and
     * onOptionsItemSelected. The only dialog button is a positive "Close".
     */
    public CustomerFormViewDialog() {
        setTitle("Form");

        setHasOptionsMenu(true);
        setShowPositiveButton(true);
        setPositiveButtonTitle("Close");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Actions stack by state. An open or reopened form whose request is not REQUESTED gets
        // edit, request update, email and delete. A locked form gets reopen, email if allowed, and
        // delete. Any other state gets at most email and delete.
        if (mCustomerForm.state == CustomerForm.STATE_OPEN || mCustomerForm.state == CustomerForm.STATE_REOPENED) {
            getActivity().getMenuInflater().inflate(R.menu.menu_edit, menu);
            getActivity().getMenuInflater().inflate(R.menu.menu_request_update, menu);
        }
        else if (mCustomerForm.state == CustomerForm.STATE_LOCKED) {
            getActivity().getMenuInflater().inflate(R.menu.menu_reopen, menu);
        }

        // Email is left out while the request is REQUESTED, the same state in which loadTable
        // hides every form item.
        if (mCustomerForm.requestState != CustomerForm.REQUEST_STATE_REQUESTED) {
            getActivity().getMenuInflater().inflate(R.menu.menu_email, menu);
        }

        // Delete is added for every state, after all other entries.
        getActivity().getMenuInflater().inflate(R.menu.menu_delete, menu);
    }

    /**
     * Tag passed to ServiceException.handle by each action's error path.
     */
    private static final String TAG = "Torrovik::" + "CustomerFormViewDialog";

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("onOptionsItemSelected", TAG);
        // Each handled action returns true to mark the selection consumed. Any other item id falls
        // through to the superclass call below.
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Deleting needs an explicit confirmation. Cancel only closes the alert, and the
                // service call runs solely from "Yes, Delete".
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Form");
                builder.setMessage("Are you sure you want to delete this form?");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The progress dialog is indeterminate. It is dismissed first in both the
                        // completion and error callbacks, so it closes however the call ends.
                        final ProgressDialog progressDialog = ProgressDialog.show(CustomerFormViewDialog.this.getActivity(), null, "Deleting form", true);
                        mCustomerForm.delete(new ServiceTaskResponseHandler<ServiceResponse>() {
                            @Override
                            public void onTaskCompleted(ServiceResponse response) {
                                progressDialog.dismiss();
                                // On a response with errors the alert is shown and this dialog
                                // stays open. Only a clean response closes it and shows the toast.
                                if (response.hasErrors()) {
                                    response.getErrorAlertDialog(CustomerFormViewDialog.this.getActivity()).show();
                                    return;
                                }
                                CustomerFormViewDialog.this.dismiss();
                                Toast.makeText(CustomerFormViewDialog.this.getActivity(), "Form deleted", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(Exception ex) {
                                progressDialog.dismiss();
                                ServiceException.handle(TAG, CustomerFormViewDialog.this.getActivity(), ex);
                            }
                        });
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;

            case R.id.action_edit:
                // The edit dialog receives the same CustomerForm reference. It is shown through
                // the child fragment manager, so it belongs to this dialog. After a save its
                // callback rebuilds this table.
                CustomerFormEditDialog dialog1 = new CustomerFormEditDialog();
                dialog1.setCustomerForm(mCustomerForm);
                dialog1.show(getChildFragmentManager(), "CustomerFormEditDialog", new CustomerFormEditDialog.Callbacks() {
                    @Override
                    public void onSaveCustomerForm(CustomerForm customerForm) {
                        CustomerFormViewDialog.this.loadTable();
                    }
                });
                return true;

            case R.id.action_reopen:
                // Reopening follows the delete pattern: errors show an alert and stop. Success
                // reloads the table in place instead of closing the dialog, so the new state
                // labels appear.
                final ProgressDialog reopenProgress = ProgressDialog.show(getActivity(), null, "Re-opening", true);
                mCustomerForm.reopen(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                        reopenProgress.dismiss();
                        if (response.hasErrors()) {
                            response.getErrorAlertDialog(CustomerFormViewDialog.this.getActivity()).show();
                            return;
                        }
                        CustomerFormViewDialog.this.loadTable();
                        Toast.makeText(CustomerFormViewDialog.this.getActivity(), "Form re-opened.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception ex) {
                        reopenProgress.dismiss();
                        ServiceException.handle(TAG, CustomerFormViewDialog.this.getActivity(), ex);
                    }
                });
                return true;

            case R.id.action_email:
                final ProgressDialog emailProgress = ProgressDialog.show(getActivity(), null, "Emailing", true);
                // On completion the emailing progress is cleared and the table is rebuilt from the
                // current form before the toast appears.
                mCustomerForm.email(new ServiceTaskResponseHandler<ServiceResponse>() {
                    @Override
                    public void onTaskCompleted(ServiceResponse response) {
                        emailProgress.dismiss();
                        CustomerFormViewDialog.this.loadTable();
                        Toast.makeText(CustomerFormViewDialog.this.getActivity(), "Form emailed.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception ex) {
                        emailProgress.dismiss();
                        ServiceException.handle(TAG, CustomerFormViewDialog.this.getActivity(), ex);
                    }
                });
                return true;

            case R.id.action_request_update:
                final ProgressDialog requestUpdateProgress = ProgressDialog.show(getActivity(), null, "Request update", true);
                // The request-update result is not inspected here. The table is rebuilt from
                // mCustomerForm as it stands after the call.
                mCustomerForm.requestUpdate(new ServiceTaskResponseHandler<ServiceGetResponse<CustomerForm>>() {
                    @Override
                    public void onTaskCompleted(ServiceGetResponse<CustomerForm> response) {
                        requestUpdateProgress.dismiss();
                        CustomerFormViewDialog.this.loadTable();
                        Toast.makeText(CustomerFormViewDialog.this.getActivity(), "Update requested.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception ex) {
                        requestUpdateProgress.dismiss();
                        ServiceException.handle(TAG, CustomerFormViewDialog.this.getActivity(), ex);
                    }
                });
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The Close button only dismisses the dialog passed in.
     */
    @Override
    public void onPositiveButtonClicked(AlertDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void loadTable() {
        // The adapter is cleared first so that repeated reloads after edit, reopen or email never
        // duplicate rows. With no form set, the table stays empty.
        getAdapter().removeAllItems();
        if (mCustomerForm == null) {
            return;
        }

        // The header row carries the form title and created label. Labels are appended in a fixed
        // order: request state, then lock state, then consent. For example, a requested, locked
        // form with consent accepted reads "Requested", "Locked", "Consent Accepted".
        GroupedTableFragment.GroupedTableAdapter.TitleItem mainItem = new GroupedTableFragment.GroupedTableAdapter.TitleItem(mCustomerForm.form.title, mCustomerForm.createdLabel, null);

        // Both REQUESTED and UPDATE_REQUESTED show the same "Requested" label. Only COMPLETED
        // shows "Completed".
        if (mCustomerForm.requestState == CustomerForm.REQUEST_STATE_REQUESTED || mCustomerForm.requestState == CustomerForm.REQUEST_STATE_UPDATE_REQUESTED) {
            mainItem.addLabel("Requested", GraphicsUtils.getColor(R.color.bootstrapWarning));
        }
        if (mCustomerForm.requestState == CustomerForm.REQUEST_STATE_COMPLETED) {
            mainItem.addLabel("Completed", GraphicsUtils.getColor(R.color.bootstrapSuccess));
        }

        // state holds a single value, so at most one of "Locked" and "Re-opened" is added.
        if (mCustomerForm.state == CustomerForm.STATE_LOCKED) {
            mainItem.addLabel("Locked", GraphicsUtils.getColor(R.color.bootstrapDanger));
        }
        else if(mCustomerForm.state == CustomerForm.STATE_REOPENED) {
            mainItem.addLabel("Re-opened", GraphicsUtils.getColor(R.color.bootstrapWarning));
        }

        if (mCustomerForm.consentAccepted) {
            mainItem.addLabel("Consent Accepted", GraphicsUtils.getColor(R.color.bootstrapSuccess));
        }

        getAdapter().addItem(mainItem);

        // A form still in REQUESTED shows only its header. UPDATE_REQUESTED and the other request
        // states go on to list the items.
        if (mCustomerForm.requestState == CustomerForm.REQUEST_STATE_REQUESTED) {
            return;
        }

        // Items are added in list order. Each item's type must be non-null, and a type other than
        // section, paragraph or field adds no row.
        for (FormItem item : mCustomerForm.formItems) {
            if (item.type.equals(FormItem.TYPE_SECTION)) {
                getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle, item.name, null, null, null));
            }
            else if(item.type.equals(FormItem.TYPE_PARAGRAPH)) {
                getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, item.content, null, null, null));
            }
            else if(item.type.equals(FormItem.TYPE_FIELD)) {
                // A signature value is parsed as JSON. A parse failure leaves object null, and
                // that null is passed on to SignaturePath.fromJSONObject. A row is added only when
                // a path comes back, so a signature that yields no path shows nothing.
                if (item.dataType.equals(FormItem.DATA_TYPE_SIGNATURE)) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(item.value);
                    }
                    catch(Exception ignored) {
                        // unreadable signature data leaves object null
                    }
                    SignaturePath path = SignaturePath.fromJSONObject(object);
                    if (path != null) {
                        // The signature is drawn into a bitmap 400 dp wide and 50 dp high,
                        // converted to pixels, and wrapped with the application's resources.
                        getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.ImageItem(item.name, new BitmapDrawable(MyApplication.getMyApplicationContext().getResources(), path.getBitmap(GraphicsUtils.dpToPx(400.0F), GraphicsUtils.dpToPx(50.0F)))));
                    }
                }
                else {
                    // Every non-signature field shows its name as the title and its valueLabel as
                    // the detail text.
                    getAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle, item.name, item.valueLabel, null, null));
                }
            }
        }
    }
}
