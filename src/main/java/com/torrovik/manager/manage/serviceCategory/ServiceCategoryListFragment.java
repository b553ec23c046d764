package com.torrovik.manager.manage.serviceCategory;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.ServiceCategory;

public class ServiceCategoryListFragment extends SettingItemListFragment<ServiceCategory> {

    /**********************
     * SettingItemListFragment Delegate *
     **********************/

    /**
     * Returns a formatted TableItem for a given Service Category
     * @param category Service Category from service
     * @return TableItem
     */
    @Override
    protected GroupedTableAdapter.TableItem getTableItemForItem(ServiceCategory category)
    {
        // The name is the title and the information is the subtitle. The category rides along as
        // the row's payload, and a null handler leaves the tap behaviour to the base list.
        GroupedTableAdapter.TableItem<ServiceCategory> item =
                new GroupedTableAdapter.TableItem<ServiceCategory>(GroupedTableAdapter.TableItem.Style.Subtitle,
                        category.name,
                        category.information,
                        category,
                        null);
        return item;
    }

}
