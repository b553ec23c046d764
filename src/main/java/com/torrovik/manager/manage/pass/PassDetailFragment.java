/*
 * Shows a pass's details across three tabs (info, services and taxes), each a separate grouped
 * table without separators. Each tab's builder reads mItem when its build() runs rather than when
 * loadTabs runs. The info tab adds the use-count and expiry-days rows only when the matching flag
 * is on. The services and taxes tabs turn the pass's stored ids into display names by searching
 * the item's option lists, and they list nothing unless the item is saturated.
 */
package com.torrovik.manager.manage.pass;

import com.torrovik.manager.BuildableFragment;
import com.torrovik.manager.GroupedTableFragment;
import com.torrovik.manager.GroupedTableFragment.GroupedTableAdapter;
import com.torrovik.manager.manage.SettingItemDetailTabbedGroupTableFragment;
import com.torrovik.manager.service.Pass;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.Tax;

/**
 * A {@link SettingItemDetailTabbedGroupTableFragment}
 * for details of a pass
 */
public class PassDetailFragment extends SettingItemDetailTabbedGroupTableFragment<Pass> {
	/**
	 * Loads Tab info
	 */
	public void loadTabs() {
		GroupedTableFragment infoFrag = new GroupedTableFragment();
		infoFrag.setSeparatorsEnabled(false);
		infoFrag.setBuilder(new BuildableFragment.Builder() {
			public void build() {
				infoFrag.addSectionHeaderItem("Info");
				infoFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Title", mItem.name));
				infoFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Information", mItem.information));

				infoFrag.addSectionHeaderItem("Price");
				infoFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Price", mItem.priceLabel));
				
				infoFrag.addSectionHeaderItem("Expiry");
				infoFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Limited Use", mItem.getLimitedUse() ? "Yes" : "No"));
				if(mItem.getLimitedUse()) {
					// numberOfUses must be non-null whenever getLimitedUse() is true, since it is
					// converted with toString().
					infoFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Total Uses", mItem.numberOfUses.toString()));					
				}
				infoFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Expires", mItem.getExpires() ? "Yes" : "No"));
				if(mItem.getExpires()) {
					infoFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, "Expiry Days", mItem.expiryDays.toString()));
				}
				
				infoFrag.addItem(new GroupedTableAdapter.BottomSpacerItem());
			}
		});
		
		GroupedTableFragment servicesFrag = new GroupedTableFragment();
		servicesFrag.setSeparatorsEnabled(false);
		servicesFrag.setBuilder(new BuildableFragment.Builder() {
			public void build() {
				servicesFrag.addSectionHeaderItem("Services");
				// Lookups are made only on a saturated item; otherwise the tab shows just its
				// header and spacer.
				if(mItem.saturated) {
					// Rows follow the order of serviceIDs, not the option list: ids 3 then 7 show
					// service 3's title first. An id with no matching service adds no row, and
					// break stops at the first match. equals compares the boxed Integer values.
					for(Integer idService : mItem.serviceIDs) {
						for(Service service : mItem.options.services) {
							if(service.idService.equals(idService)) {
								servicesFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Default, service.title, ""));
								break;
							}
						}
					}
				}
				servicesFrag.addItem(new GroupedTableAdapter.BottomSpacerItem());
			}
		});
		GroupedTableFragment taxesFrag = new GroupedTableFragment();
		taxesFrag.setSeparatorsEnabled(false);
		taxesFrag.setBuilder(new BuildableFragment.Builder() {
			public void build() {
				taxesFrag.addSectionHeaderItem("Taxes");
				if(mItem.saturated) {
					// Taxes are resolved the same way, showing each tax's name with its amount
					// label.
					for(Integer idTax : mItem.taxIDs) {
						for(Tax tax : mItem.options.taxes) {
							if(tax.idTax.equals(idTax)) {
								taxesFrag.addItem(new GroupedTableAdapter.TableItem(GroupedTableAdapter.TableItem.Style.Value1, tax.name, tax.amountLabel));
								break;
							}
						}
					}
				}
				taxesFrag.addItem(new GroupedTableAdapter.BottomSpacerItem());
			}
		});
		addTab(new Tab("Info", infoFrag));
		addTab(new Tab("Services", servicesFrag));
		addTab(new Tab("Taxes", taxesFrag));
	}
}
