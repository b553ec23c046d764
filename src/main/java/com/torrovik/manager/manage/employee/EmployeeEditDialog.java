/*
 * Builds the edit form for one employee from the item in mItem and writes the edited values back
 * into that same item. loadForm adds headers and fields in display order, and each field carries a
 * string key. populateItemFromForm reads the values back by those same keys through getField, so a
 * key added or renamed in one method must change in the other too. Custom fields add and read
 * their own fields through this dialog. Each service gets its own pair of fields, keyed by the
 * service id.
 */
package com.torrovik.manager.manage.employee;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Employee;

import java.util.ArrayList;

public class EmployeeEditDialog extends SettingItemEditDialog<Employee> {
    @Override
    protected void loadForm() {

        addHeader("Info");

        // Each Field takes a key, a null second argument, a label, a type and the current value
        // from mItem. The key is the string populateItemFromForm later passes to getField.
        addField(new FormView.Field("firstName",null, "First Name", FormView.Field.TYPE_TEXT, mItem.firstName));
        addField(new FormView.Field("lastName",null, "Last Name", FormView.Field.TYPE_TEXT, mItem.lastName));
        addField(new FormView.Field("bio",null, "Bio", FormView.Field.TYPE_LONGTEXT, mItem.bio));

        // The Custom Fields header is added only when there is at least one custom field. A null
        // list is treated like an empty one, so nothing is added.
        if(mItem.customFields != null && mItem.customFields.size() > 0) {
            addHeader("Custom Fields");

            for (CustomField customField : mItem.customFields) {
                // Each custom field adds its own field or fields to this dialog. The keys it uses
                // must match the ones its loadFromForm reads back.
                customField.addToForm(this);
            }
        }

        addHeader("Contact");

        addField(new FormView.Field("email",null, "Email", FormView.Field.TYPE_TEXT, mItem.email));
        addField(new FormView.Field("phone",null, "Phone", FormView.Field.TYPE_TEXT, mItem.phone));

        addHeader("Address");

        addField(new FormView.Field("address",null, "Address", FormView.Field.TYPE_TEXT, mItem.address));
        addField(new FormView.Field("city",null, "City", FormView.Field.TYPE_TEXT, mItem.city));
        addField(new FormView.Field("region",null, "Region", FormView.Field.TYPE_TEXT, mItem.region));
        addField(new FormView.Field("postcode",null, "Postcode", FormView.Field.TYPE_TEXT, mItem.postcode));
        addField(new FormView.Field("country",null, "Country", FormView.Field.TYPE_TEXT, mItem.country));

        addHeader("Permissions");

        addField(new FormView.Field("allowRoster",null, "Allow Roster", FormView.Field.TYPE_BOOL, mItem.allowRoster));
        addField(new FormView.Field("allowTeamRoster",null, "Allow Team Roster", FormView.Field.TYPE_BOOL, mItem.allowTeamRoster));
        addField(new FormView.Field("allowTeamScheduling",null, "Allow Team Scheduling", FormView.Field.TYPE_BOOL, mItem.allowTeamScheduling));
        addField(new FormView.Field("allowModifySchedule",null, "Allow Modify Schedule", FormView.Field.TYPE_BOOL, mItem.allowModifySchedule));
        addField(new FormView.Field("allowTeamReporting",null, "Allow Team Reporting", FormView.Field.TYPE_BOOL, mItem.allowTeamReporting));
        addField(new FormView.Field("allowTeamOrders",null, "Allow Team Sales", FormView.Field.TYPE_BOOL, mItem.allowTeamOrders));
        addField(new FormView.Field("allowCustomer",null, "Allow Full Customers", FormView.Field.TYPE_BOOL, mItem.allowCustomer));

        // The option values are Integer objects because populateItemFromForm casts getValue() to
        // Integer for this field. For example, choosing "With previous reservations" stores 1 in
        // allowCustomerAccess.
        ArrayList<FormView.Field.MultiDisplayValue> customerAccessOptions = new ArrayList<>();
        customerAccessOptions.add(new FormView.Field.MultiDisplayValue("All", Integer.valueOf(0)));
        customerAccessOptions.add(new FormView.Field.MultiDisplayValue("With previous reservations", Integer.valueOf(1)));

        ArrayList<FormView.Field.MultiDisplayValue> customerDetailOptions = new ArrayList<>();
        // Detail levels map None to 0, View to 1 and Edit to 2, and the chosen number is stored in
        // allowCustomerDetail.
        customerDetailOptions.add(new FormView.Field.MultiDisplayValue("None", Integer.valueOf(0)));
        customerDetailOptions.add(new FormView.Field.MultiDisplayValue("View", Integer.valueOf(1)));
        customerDetailOptions.add(new FormView.Field.MultiDisplayValue("Edit", Integer.valueOf(2)));

        addField(new FormView.Field("allowCustomerAccess",null, "Customer Access", FormView.Field.TYPE_MULTIPLE, mItem.allowCustomerAccess, customerAccessOptions));
        addField(new FormView.Field("allowCustomerDetail",null, "Customer Detail", FormView.Field.TYPE_MULTIPLE, mItem.allowCustomerDetail, customerDetailOptions));

        // The Services section appears only when employeeServiceData has entries. Each service
        // then gets its title as a sub-header, followed by its two fields.
        if (mItem.employeeServiceData != null && mItem.employeeServiceData.size() > 0) {
            addHeader("Services");
            for (Employee.EmployeeService employeeServiceData : mItem.employeeServiceData) {
                addHeader(employeeServiceData.service.title);
                // The key embeds the service id so that fields of different services stay
                // distinct. For example, id 7 gives "employeeService[7]canPerform", and
                // populateItemFromForm rebuilds exactly this string.
                addField(new FormView.Field("employeeService[" + employeeServiceData.service.idService + "]canPerform", null, "Can Perform", FormView.Field.TYPE_BOOL, employeeServiceData.canPerform));
                addField(new FormView.Field("employeeService[" + employeeServiceData.service.idService + "]price", null, "Price", FormView.Field.TYPE_NUMBER, employeeServiceData.price));
            }
        }
    }

    @Override
    protected void populateItemFromForm() {
        // Each value is read by the key that loadForm gave its field, so keys must match character
        // for character.
        mItem.firstName = getField("firstName").getStringValue();
        mItem.lastName = getField("lastName").getStringValue();
        mItem.bio = getField("bio").getStringValue();

        // This uses the same guard as loadForm, so custom fields are read back only when they were
        // added to the form.
        if(mItem.customFields != null && mItem.customFields.size() > 0) {
            for (CustomField customField : mItem.customFields) {
                customField.loadFromForm(this);
            }
        }

        mItem.email = getField("email").getStringValue();
        mItem.phone = getField("phone").getStringValue();

        mItem.address = getField("address").getStringValue();
        mItem.city = getField("city").getStringValue();
        mItem.region = getField("region").getStringValue();
        mItem.postcode = getField("postcode").getStringValue();
        mItem.country = getField("country").getStringValue();

        mItem.allowRoster = getField("allowRoster").getBooleanValue();
        mItem.allowTeamRoster = getField("allowTeamRoster").getBooleanValue();
        mItem.allowTeamScheduling = getField("allowTeamScheduling").getBooleanValue();
        mItem.allowModifySchedule = getField("allowModifySchedule").getBooleanValue();
        mItem.allowTeamReporting = getField("allowTeamReporting").getBooleanValue();
        mItem.allowTeamOrders = getField("allowTeamOrders").getBooleanValue();
        mItem.allowCustomer = getField("allowCustomer").getBooleanValue();

        // The cast relies on the selected option's value being an Integer, which the option lists
        // built in loadForm ensure.
        mItem.allowCustomerAccess = (Integer) getField("allowCustomerAccess").getValue();
        mItem.allowCustomerDetail = (Integer) getField("allowCustomerDetail").getValue();

        // Each service's keys are rebuilt from its id just as in loadForm. The canPerform field is
        // read back as a boolean and the price as a double.
        if (mItem.employeeServiceData != null && mItem.employeeServiceData.size() > 0) {
            for (Employee.EmployeeService employeeServiceData : mItem.employeeServiceData) {
                employeeServiceData.canPerform = getField("employeeService[" + employeeServiceData.service.idService + "]canPerform").getBooleanValue();
                employeeServiceData.price = getField("employeeService[" + employeeServiceData.service.idService + "]price").getDoubleValue();
            }
        }
    }
}
