package com.torrovik.manager.manage.serviceCategory;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemDetailGroupedTableFragment;
import com.torrovik.manager.service.ServiceCategory;

/**
 * Read-only detail view of one service category, drawn as a grouped table from mItem.
 */
public class ServiceCategoryDetailFragment extends SettingItemDetailGroupedTableFragment<ServiceCategory> {

    public ServiceCategoryDetailFragment()
    {
        super();
    }

    @Override
    public void loadTable()
    {
        // The base table rows come first, so the Info section is always drawn after them.
        super.loadTable();

        addSectionHeaderItem("Info");

        addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Default,
                "Name", mItem.name));
        addItem(new GroupedTableAdapter.TableItem<Object>(GroupedTableAdapter.TableItem.Style.Default,
                "Info", mItem.information));

        // Add bottom padding.
        addItem(new GroupedTableAdapter.BottomSpacerItem());
    }
}
