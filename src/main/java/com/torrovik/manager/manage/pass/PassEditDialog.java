/*
 * Edits a pass in one form: text, price, use and expiry fields, then a checkbox for each available
 * service and each available tax. loadForm ticks a checkbox when its id is already in the pass's
 * list. populateItemFromForm rebuilds both id lists from the ticked boxes, so the two methods must
 * build the same field keys.
 */
package com.torrovik.manager.manage.pass;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.service.Pass;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.Tax;

/**
 * A {@link SettingItemEditDialog} to create and edit new passes.
 */

public class PassEditDialog extends SettingItemEditDialog<Pass> {
	protected void loadForm() {

		addHeader("Info");
		addField(new FormView.Field("name", null, "Name", FormView.Field.TYPE_TEXT, mItem.name));
		addField(new FormView.Field("information", null, "Information", FormView.Field.TYPE_LONGTEXT, mItem.information));
		addHeader("Price");
		addField(new FormView.Field("price", null, "Price", FormView.Field.TYPE_NUMBER, mItem.price));
		addHeader("Expiry");
		// Counts are shown as doubles in the number field and read back as integers in
		// populateItemFromForm.
		addField(new FormView.Field("numberOfUses", null, "Number of Uses", FormView.Field.TYPE_NUMBER, mItem.numberOfUses.doubleValue(), "0 for unlimited"));
		addField(new FormView.Field("expiryDays", null, "Expiry Days", FormView.Field.TYPE_NUMBER, mItem.expiryDays.doubleValue(), "0 for no expiry"));
		
		if(mItem.options.services != null && mItem.options.services.size() > 0) {
			addHeader("Services");
			
			for(Service service : mItem.options.services) {
				// Each key embeds the service id, so id 5 gives "service[5]enabled"; the key is
				// built the same way when the form is read.
				addField(new FormView.Field("service[" + service.idService + "]enabled", null, service.title, FormView.Field.TYPE_BOOL, mItem.serviceIDs.contains(service.idService)));
			}
		}
		
		if(mItem.options.taxes != null && mItem.options.taxes.size() > 0) {
			addHeader("Taxes");
			
			for(Tax tax : mItem.options.taxes) {
				addField(new FormView.Field("tax[" + tax.idTax + "]enabled", null, tax.name, FormView.Field.TYPE_BOOL, mItem.taxIDs.contains(tax.idTax)));
			}
		}
	}
	@Override
	protected void populateItemFromForm() {
		mItem.name = getField("name").getStringValue();
		mItem.information = getField("information").getStringValue();
		mItem.price = getField("price").getDoubleValue();
		mItem.numberOfUses = getField("numberOfUses").getIntegerValue();
		mItem.expiryDays = getField("expiryDays").getIntegerValue();
		
		// Clearing first means unticked taxes are dropped. The same null and empty check as in
		// loadForm keeps getField from being asked for boxes that were never added.
		mItem.taxIDs.clear();
		if(mItem.options.taxes != null && mItem.options.taxes.size() > 0) {
			for(Tax tax : mItem.options.taxes) {
				if(getField("tax[" + tax.idTax + "]enabled").getBooleanValue()) {
					mItem.taxIDs.add(tax.idTax);
				}
			}
		}
		mItem.serviceIDs.clear();
		if(mItem.options.services != null && mItem.options.services.size() > 0) {
			for(Service service : mItem.options.services) {
				if(getField("service[" + service.idService + "]enabled").getBooleanValue()) {
					mItem.serviceIDs.add(service.idService);
				}
			}
		}

	}
}
