package com.torrovik.manager.manage.tax;

import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.Tax;

public class TaxListFragment extends SettingItemListFragment<Tax> {

    /**
     * Returns a formatted TableItem for a given Tax: the name, with the amount as the subtitle.
     */
    @Override
    protected GroupedTableAdapter.TableItem getTableItemForItem(Tax tax)
    {
        return new GroupedTableAdapter.TableItem<Tax>(GroupedTableAdapter.TableItem.Style.Subtitle,
                tax.name,
                tax.amountLabel,
                tax,
                null);
    }

}
