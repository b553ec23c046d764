/*
 * Shows one employee across four tabs, Info, Permissions, Services and Image. Each tab is a
 * GroupedTableFragment whose rows are added by a Builder closure. Because the closures read the
 * mItem field, they see whatever it holds when build is called, not when loadTabs runs. Most rows
 * appear only when mItem.saturated is true. openDeleteDialog asks for confirmation and a
 * retain-appointments choice, deletes through the service, then clears the detail fragment inside
 * a SettingItemListActivity or finishes any other host activity.
 */
package com.torrovik.manager.manage.employee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.torrovik.manager.BuildableFragment;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemDetailTabbedGroupTableFragment;
import com.torrovik.manager.manage.SettingItemListActivity;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Employee;
import com.torrovik.manager.service.ServiceException;
import com.torrovik.manager.service.ServiceResponse;
import com.torrovik.manager.service.ServiceTaskResponseHandler;

public class EmployeeDetailFragment extends SettingItemDetailTabbedGroupTableFragment<Employee>
{
    /**
     * Tag passed to ServiceException.handle to label delete errors from this screen.
     */
    private static final String TAG = "Torrovik::" + "EmployeeDetailFragment";

    @Override
    public void loadTabs()
    {
        // Declared final so the anonymous Builder can add rows to the same fragment it is attached
        // to.
        final GroupedTableFragment infoFrag = new GroupedTableFragment();
        infoFrag.setSeparatorsEnabled(false);
        infoFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build()
            {
                infoFrag.addSectionHeaderItem("Info");
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "First Name", mItem.firstName));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Last Name", mItem.lastName));
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Bio", mItem.bio));

                // Name and bio above show even for an unsaturated employee; every other row in
                // this tab depends on saturated.
                if(mItem.saturated)
                {
                    // The Custom Fields heading is added only when there is at least one field, so
                    // a null or empty list leaves no empty section. Each row pairs the field name
                    // with its valueLabel.
                    if (mItem.customFields != null && mItem.customFields.size() > 0) {
                        infoFrag.addSectionHeaderItem("Custom Fields");
                        for (CustomField customField : mItem.customFields) {
                            infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, customField.name, customField.valueLabel));
                        }
                    }

                    infoFrag.addSectionHeaderItem("Contact");
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Email", mItem.email));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Phone", mItem.phone));

                    infoFrag.addSectionHeaderItem("Address");
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Address", mItem.address));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "City", mItem.city));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Region", mItem.region));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Post code", mItem.postcode));
                    infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Country", mItem.country));
                }

                // The spacer is added in every case, so an unsaturated employee still gets one
                // trailing row here.
                infoFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });

        final GroupedTableFragment permissionsFrag = new GroupedTableFragment();
        permissionsFrag.setSeparatorsEnabled(false);
        permissionsFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                if(mItem.saturated)
                {
                    permissionsFrag.addSectionHeaderItem("Roster");
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Allow Roster", mItem.allowRoster ? "Yes" : "No"));
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Allow Team Roster", mItem.allowTeamRoster ? "Yes" : "No"));

                    permissionsFrag.addSectionHeaderItem("Scheduling");
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Allow Team Scheduling", mItem.allowTeamScheduling ? "Yes" : "No"));
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Allow Modify Schedule", mItem.allowModifySchedule ? "Yes" : "No"));

                    permissionsFrag.addSectionHeaderItem("Reporting");
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Allow Team Reporting", mItem.allowTeamReporting ? "Yes" : "No"));

                    permissionsFrag.addSectionHeaderItem("Sales");
                    // The row is labelled Sales but shows allowTeamOrders, the same sale/order
                    // pairing as the Sale entry mapped to MODEL_TYPE_ORDER on the custom field
                    // screens.
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Allow Team Sales", mItem.allowTeamOrders ? "Yes" : "No"));

                    permissionsFrag.addSectionHeaderItem("Customers");
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Allow Full Customers", !mItem.allowCustomer ? "No" : "Yes"));
                    // Customer Access and Customer Detail take their text from Employee label
                    // helpers rather than a Yes/No test.
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Customer Access", mItem.getAllowCustomerAccessLabel()));
                    permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, "Customer Detail", mItem.getAllowCustomerDetailLabel()));
                }

                // Added outside the saturated branch, so an unsaturated employee's Permissions tab
                // holds only this spacer.
                permissionsFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });

        final GroupedTableFragment servicesFrag = new GroupedTableFragment();
        servicesFrag.setSeparatorsEnabled(false);
        servicesFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                // All three checks must hold for the heading to appear. Services without
                // canPerform are skipped, so if none of them can be performed the heading shows
                // with no rows beneath it.
                if(mItem.saturated && mItem.employeeServiceData != null && mItem.employeeServiceData.size() > 0)
                {
                    servicesFrag.addSectionHeaderItem("Services");
                    for(Employee.EmployeeService employeeService : mItem.employeeServiceData)
                    {
                        if(employeeService.canPerform)
                            servicesFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Value1, employeeService.service.title, employeeService.priceLabel));
                    }
                }
                servicesFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });

        final GroupedTableFragment imageFrag = new GroupedTableFragment();
        imageFrag.setSeparatorsEnabled(false);
        imageFrag.setBuilder(new BuildableFragment.Builder() {
            @Override
            public void build() {
                // Only the large image is shown, and only when both images and its large entry are
                // non-null; otherwise the tab holds just the spacer.
                if(mItem.saturated && mItem.images != null && mItem.images.large != null)
                    imageFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.ImageItem(null, mItem.images.large));
                imageFrag.addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
            }
        });

        // Tabs are registered with the base class in this order: Info, Permissions, Services,
        // Image.
        addTab(new Tab("Info", infoFrag));
        addTab(new Tab("Permissions", permissionsFrag));
        addTab(new Tab("Services", servicesFrag));
        addTab(new Tab("Image", imageFrag));
    }

    @Override
    public void openDeleteDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Employee");
        // A single checkbox item. states holds its checked flag and is final so both the toggle
        // listener and the delete handler share the same array.
        final CharSequence[] items = new CharSequence[]{"Retain Old Appointments?"};
        final boolean[] states = {false};
        builder.setMultiChoiceItems(items, states, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked)
            {
                // Updates the shared flag on each toggle; states[0] starts false, so appointments
                // are not retained unless the user ticks the box.
                states[indexSelected] = isChecked;
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("Yes, Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Indeterminate progress dialog covering the request; both the success and error
                // callbacks dismiss it.
                final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Deleting employee", true);
                // states[0] is passed as the retain-old-appointments choice.
                mItem.delete(states[0], new ServiceTaskResponseHandler<ServiceResponse>() {
                    @Override
                    public void onTaskCompleted(ServiceResponse object) {
                        dialog.dismiss();
                        // isAssignableFrom also accepts subclasses of SettingItemListActivity.
                        // getActivity() is dereferenced here, so the fragment must still be
                        // attached when the response arrives.
                        if(SettingItemListActivity.class.isAssignableFrom(getActivity().getClass()))
                            ((SettingItemListActivity)getActivity()).clearDetailFragment();
                        else
                            getActivity().finish();
                    }

                    @Override
                    public void onError(Exception exception) {
                        dialog.dismiss();
                        // On failure the dialog closes and the error is reported, leaving the
                        // detail view open.
                        ServiceException.handle(TAG, getActivity(), exception);
                    }
                });
            }
        });
        // Nothing is deleted when the dialog opens; the request starts only from the positive
        // button.
        AlertDialog alert = builder.create();
        alert.show();
    }
}
