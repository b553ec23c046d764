/*
 * Shows one customer's notes and formulas as two sections in a grouped table. Users with edit
 * permission can add notes from the options menu and edit or delete them from a row's context
 * menu. The customer comes in as a serialized intent extra. A notification adapter bound to the
 * customer's note list keeps that list current and redraws the table when it changes. The add and
 * edit dialog callbacks do nothing, so after a save or delete the table is redrawn only through
 * that notification handler or on the next onStart.
 */
package com.torrovik.manager.customer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.torrovik.manager.DateUtils;
import com.torrovik.manager.GroupedTableActivity;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.NotificationCenter;
import com.torrovik.manager.R;
import com.torrovik.manager.service.Customer;
import com.torrovik.manager.service.CustomerNote;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceModel;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

import java.util.ArrayList;

public class CustomerNotesActivity extends GroupedTableActivity {
    private final static String TAG = "Torrovik::" + "CustomerNotesActivity";

    public final static String ARG_CUSTOMER = "customer";
    private Customer mCustomer;

    /**
     * A customer with no permissions object counts as editable. This check is repeated in the menu
     * handlers, not only when the menus are built.
     */
    public boolean allowModify() {
        return (mCustomer.permissions == null || mCustomer.permissions.allowEdit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCustomer = (Customer)getIntent().getSerializableExtra(ARG_CUSTOMER);

        attachNotesAdapter();

        getSupportActionBar().setTitle("Notes / Formulas");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // keeps the customer's note list in sync with note change notifications and reloads the table
    public void attachNotesAdapter() {
        new ServiceModel.NotificationAdapter(NotificationCenter.getInstance(),
                CustomerNote.class, mCustomer.customerNotes,
                new ServiceModel.NotificationAdapter.Handler<CustomerNote>() {
                    @Override
                    public Boolean shouldAdd(CustomerNote item) {
                        // Only notes that belong to this screen's customer are accepted into the
                        // list.
                        return item.idCustomer.equals(mCustomer.idCustomer);
                    }

                    @Override
                    public void onChange(Type type, CustomerNote item) {
                        // The whole customer is re-announced so other listeners see its changed
                        // note list, and then this table is rebuilt.
                        NotificationCenter.getInstance().postNotification("CustomerUpdatedNotification", mCustomer);
                        Log.d(TAG, "CHANGED: " + type);
                        loadTable();
                    }
                }
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Context menu registration and a full reload happen on every start, so the table reflects
        // the list as it is when the screen returns.
        registerForContextMenu(getGroupedTableFragment().getTable());

        loadTable();
    }

    public void loadTable() {
        // The adapter is cleared first so repeated calls rebuild the table rather than appending
        // to it.
        getGroupedTableAdapter().removeAllItems();
        ArrayList<CustomerNote> notes = new ArrayList<>();
        ArrayList<CustomerNote> formulas = new ArrayList<>();
        for(CustomerNote customerNote : mCustomer.customerNotes) {
            // Notes whose type is neither note nor formula are left out of the table.
            if (customerNote.type.equals(CustomerNote.TYPE_NOTE)) {
                notes.add(customerNote);
            }
            else if (customerNote.type.equals(CustomerNote.TYPE_FORMULA)) {
                formulas.add(customerNote);
            }
        }

        // A section header is added only if that section has rows. For example, two notes and one
        // formula give 6 items: "Notes", 2 rows, "Formulas", 1 row, and the bottom spacer.
        if (notes.size() > 0) {
            getGroupedTableAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Notes"));
            for (CustomerNote note : notes) {
                getGroupedTableAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<CustomerNote>(
                        GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle,
                        note.content, DateUtils.formatDate(note.created), note, null));
            }
        }

        if (formulas.size() > 0) {
            getGroupedTableAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.SectionItem("Formulas"));
            for (CustomerNote formula : formulas) {
                getGroupedTableAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<CustomerNote>(
                        GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Subtitle,
                        formula.content, DateUtils.formatDate(formula.created), formula, null));
            }
        }

        // The spacer is always added, even when there are no notes at all.
        getGroupedTableAdapter().addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (allowModify()) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The permission is checked again here, so a menu item cannot act for a customer that has
        // no edit rights.
        if (!allowModify()) {
            return false;
        }
        int id = item.getItemId();

        if (id == R.id.action_add) {
            final CustomerNote customerNote = new CustomerNote();
            // A new note is linked to this customer before the dialog opens; the dialog fills in
            // type and content.
            customerNote.idCustomer = mCustomer.idCustomer;
            CustomerNoteEditDialog dialog = new CustomerNoteEditDialog();
            dialog.setCustomerNote(customerNote);
            dialog.show(this.getSupportFragmentManager(), "CustomerNoteEditDialog", new CustomerNoteEditDialog.Callbacks() {
                @Override
                public void onSaveCustomerNote(CustomerNote customerNote) {
                    // do nothing
                }
            });
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!allowModify()) {
            return;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        GroupedTableFragment.GroupedTableAdapter.TableItem tableItem = getGroupedTableAdapter().getItem(info.position);
        // Edit and delete are offered only on rows that carry a userInfo object.
        // onContextItemSelected casts that object to a CustomerNote.
        if (tableItem != null && tableItem.userInfo != null) {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
            getMenuInflater().inflate(R.menu.menu_delete, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!allowModify()) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        GroupedTableFragment.GroupedTableAdapter.TableItem tableItem = getGroupedTableAdapter().getItem(info.position);
        if (tableItem != null && tableItem.userInfo != null) {
            final CustomerNote customerNote = (CustomerNote)tableItem.userInfo;
            switch (item.getItemId()) {
                case R.id.action_delete:
                    final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Deleting Note");
                    // On completion the handler only closes the progress dialog, and the table is
                    // not reloaded here.
                    customerNote.delete(new ServiceTaskResponseHandler<ServiceResponse>() {
                        @Override
                        public void onTaskCompleted(ServiceResponse response) {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Exception e) {
                            progressDialog.dismiss();
                            ServiceException.handle(TAG, CustomerNotesActivity.this, e);
                        }
                    });
                    break;
                case R.id.action_edit:
                    CustomerNoteEditDialog dialog = new CustomerNoteEditDialog();
                    // The note from the row is edited in place, so the dialog changes the same
                    // object held in mCustomer.customerNotes.
                    dialog.setCustomerNote(customerNote);
                    dialog.show(this.getSupportFragmentManager(), "CustomerNoteEditDialog", new CustomerNoteEditDialog.Callbacks() {
                        @Override
                        public void onSaveCustomerNote(CustomerNote customerNote) {
                            // do nothing
                        }
                    });
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }
}
