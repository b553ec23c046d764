/*
 * Shows one tax read-only. The base class rows come first, followed by an Info section with the
 * tax's name, amount label and default-inclusion flag, and then a bottom spacer.
 */
package com.torrovik.manager.manage.tax;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemDetailGroupedTableFragment;
import com.torrovik.manager.service.Tax;

/**
 * Read-only detail view of one tax, drawn as a grouped table from mItem.
 */
public class TaxDetailFragment extends SettingItemDetailGroupedTableFragment<Tax> {

    @Override
    public void loadTable()
    {
        // The base rows are added first, so the Info section always follows them.
        super.loadTable();

        addSectionHeaderItem("Info");
        addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Default,
                "Name", mItem.name));
        addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Default,
                "Amount", mItem.amountLabel));
        addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Default,
                "Include by Default", mItem.includeByDefault != null && mItem.includeByDefault ? "Yes" : "No"));

        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }
}
