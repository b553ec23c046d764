package com.torrovik.manager.manage.productCategory;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.ProductCategory;

public class ProductCategoryListFragment extends SettingItemListFragment<ProductCategory> {

    /**********************
     * SettingItemListFragment Delegate *
     **********************/

    /**
     * Returns a formatted TableItem for a given Product Category
     * @param category Product Category from service
     * @return TableItem
     */
    @Override
    protected GroupedTableAdapter.TableItem getTableItemForItem(ProductCategory category)
    {
        // The name is the title and the information is the subtitle. The category rides along as
        // the row's payload, and a null handler leaves the tap behaviour to the base list.
        GroupedTableAdapter.TableItem<ProductCategory> item =
                new GroupedTableAdapter.TableItem<ProductCategory>(GroupedTableAdapter.TableItem.Style.Subtitle,
                        category.name,
                        category.information,
                        category,
                        null);
        return item;
    }

}
