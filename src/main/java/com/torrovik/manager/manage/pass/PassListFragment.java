package com.torrovik.manager.manage.pass;

import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter.TableItem;
import com.torrovik.manager.manage.SettingItemListFragment;
import com.torrovik.manager.service.Pass;

/**
 * A {@link SettingItemListFragment} which shows a list of a business' passes
 */
public class PassListFragment extends SettingItemListFragment<Pass> {

	@Override
	protected TableItem getTableItemForItem(Pass pass) {
		// The row shows the name as its title and the information as its subtitle, and it carries
		// the pass itself.
		return new TableItem(TableItem.Style.Subtitle, pass.name, pass.information, pass, null);
	}
}
