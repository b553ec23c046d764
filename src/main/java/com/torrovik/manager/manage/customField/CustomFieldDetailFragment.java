/*
 * Renders one custom field read-only as a grouped table with Info, Options and Values sections,
 * taking every value from mItem. Booleans are shown as Yes/No, while the data type and default
 * value come from CustomField label helpers instead of raw fields.
 */
package com.torrovik.manager.manage.customField;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemDetailGroupedTableFragment;
import com.torrovik.manager.service.CustomField;

public class CustomFieldDetailFragment extends SettingItemDetailGroupedTableFragment<CustomField> {

    @Override
    public void loadTable() {
        // Base-class loading runs before any row here is appended, so these sections follow
        // whatever it adds.
        super.loadTable();
        addSectionHeaderItem("Info");
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Name", mItem.name));
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Code", mItem.code));
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Data Type", mItem.getDataTypeLabel()));

        addSectionHeaderItem("Options");
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Historical values", mItem.history ? "Yes" : "No"));
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Customer Visible", mItem.customerVisible ? "Yes" : "No"));
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Customer Editable", mItem.customerEditable ? "Yes" : "No"));

        addSectionHeaderItem("Values");
        addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Default value", mItem.getDefaultValueLabel()));
        // The raw values text is listed only for multiple-value fields; for any other data type
        // the Values section holds just the default value row.
        if(mItem.dataType == CustomField.DATA_TYPE_MULTIPLE)
            addItem(new GroupedTableFragment.GroupedTableAdapter.TableItem<>(GroupedTableFragment.GroupedTableAdapter.TableItem.Style.Default, "Values", mItem.values));

        // The spacer is appended last so it always closes the table, whichever branch ran above.
        addItem(new GroupedTableFragment.GroupedTableAdapter.BottomSpacerItem());
    }
}
