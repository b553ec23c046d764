/*
 * Builds the edit form for a service and writes the edited values back into mItem. loadForm adds
 * fields by key and populateItemFromForm reads them back by the same keys, so renaming a key needs
 * a change in both methods. The colour, category and tax fields exist only when the matching
 * option lists are loaded, which is why the colour and category reads check for the field first.
 * Each custom field adds and reads its own form fields through addToForm and loadFromForm.
 */
package com.torrovik.manager.manage.service;

import android.graphics.Color;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Service;
import com.torrovik.manager.service.ServiceCategory;
import com.torrovik.manager.service.Tax;

import java.util.ArrayList;

public class ServiceEditDialog extends SettingItemEditDialog<Service> {
	
	@Override
	protected void loadForm(){
		
		// A null item leaves the form without fields.
		if(mItem == null) {
			return;
		}
		
		addHeader("Info");
		addField(new FormView.Field("title", null, "Title", FormView.Field.TYPE_TEXT, mItem.title));
		addField(new FormView.Field("information", null, "Information", FormView.Field.TYPE_LONGTEXT, mItem.information));
		
		ArrayList<FormView.Field.MultiDisplayValue> customerTypeList = new ArrayList<FormView.Field.MultiDisplayValue>();
		// Customer type is stored as 0 for single and 1 for group, and the chosen Integer is
		// written back to customerType.
		customerTypeList.add(new FormView.Field.MultiDisplayValue("Single", Integer.valueOf(0)));
		customerTypeList.add(new FormView.Field.MultiDisplayValue("Group", Integer.valueOf(1)));
		addField(new FormView.Field("customerType", null, "Customer Type", FormView.Field.TYPE_MULTIPLE, mItem.customerType, customerTypeList));
		// Number fields take Double values, so integer counts are widened here (4 is shown as 4.0)
		// and read back with getIntegerValue.
		addField(new FormView.Field("customerMax", null, "Max. Customers", FormView.Field.TYPE_NUMBER, Double.valueOf(mItem.customerMax.doubleValue())));
		
		// Without loaded colour options there is no colour field, and populateItemFromForm then
		// leaves colour unchanged.
		if(mItem.options != null && mItem.options.colors != null) {
			addHeader("Color");
			ArrayList<FormView.Field.MultiDisplayValue> colorList = new ArrayList<FormView.Field.MultiDisplayValue>();
			for(Service.Options.Color c: mItem.options.colors) {
			    colorList.add(new FormView.Field.MultiDisplayValue("", c.value, Color.parseColor(c.hex)));
			}
			addField(new FormView.Field("colour", null, "Color", FormView.Field.TYPE_MULTIPLE, mItem.colour, colorList));
		    
		}
		
		// Each category choice maps its name to its id, and the chosen id is written back to
		// idServiceCategory.
		if(mItem.options != null && mItem.options.serviceCategories != null) {
			addHeader("Category");
			ArrayList<FormView.Field.MultiDisplayValue> categoryList = new ArrayList<FormView.Field.MultiDisplayValue>();
			for(ServiceCategory c: mItem.options.serviceCategories) {
			    categoryList.add(new FormView.Field.MultiDisplayValue(c.name, c.idServiceCategory));
			}
			addField(new FormView.Field("idServiceCategory", null, "Category", FormView.Field.TYPE_MULTIPLE, mItem.idServiceCategory, categoryList));
		    
		}
		
		if(mItem.customFields != null && mItem.customFields.size() > 0){
			addHeader("Custom Fields");
			for(CustomField cf : mItem.customFields){
				cf.addToForm(this);
			}
		}
		
		addHeader("Price");
		addField(new FormView.Field("price", null, "Price", FormView.Field.TYPE_NUMBER, mItem.price));
		
		addHeader("Timings");
		addField(new FormView.Field("duration", null, "Duration", FormView.Field.TYPE_NUMBER, Double.valueOf(mItem.duration.doubleValue())));
		addField(new FormView.Field("processing", null, "Processing", FormView.Field.TYPE_NUMBER, Double.valueOf(mItem.processing.doubleValue())));
		addField(new FormView.Field("finishing", null, "Finishing", FormView.Field.TYPE_NUMBER, Double.valueOf(mItem.finishing.doubleValue())));
		
		addHeader("Next Reservation Reminder");
		addField(new FormView.Field("nextReservationReminderEnabled", null, "Enabled", FormView.Field.TYPE_BOOL, mItem.nextReservationReminderEnabled));
		addField(new FormView.Field("nextReservationReminderDays", null, "Days", FormView.Field.TYPE_NUMBER, Double.valueOf(mItem.nextReservationReminderDays.doubleValue())));
		
		addHeader("Loyalty");
		addField(new FormView.Field("loyaltyEnabled", null, "Enabled", FormView.Field.TYPE_BOOL, mItem.loyaltyEnabled));
		
		addHeader("Online Booking");
		addField(new FormView.Field("allowInternet", null, "Enabled", FormView.Field.TYPE_BOOL, mItem.allowInternet));
		
		if(mItem.options != null && mItem.options.taxes != null && mItem.options.taxes.size() > 0){
			addHeader("Taxes");
			for(Tax tax : mItem.options.taxes){
				// The key embeds the tax id, so tax 7 becomes "tax[7]enabled", checked when taxIDs
				// already holds 7; populateItemFromForm builds the same key to read it back.
				addField(new FormView.Field("tax["+tax.idTax+"]enabled", null, tax.name, FormView.Field.TYPE_BOOL, Boolean.valueOf(mItem.taxIDs.contains(tax.idTax))));
			}
		}
		
	}
	
	
	@Override
	protected void populateItemFromForm(){
		
		mItem.title = getField("title").getStringValue();
		mItem.information = getField("information").getStringValue();
		// The category field exists only when options listed categories; otherwise
		// idServiceCategory keeps its value.
		if(getField("idServiceCategory") != null) {
			mItem.idServiceCategory = (Integer)getField("idServiceCategory").getValue();
		}
		mItem.customerType = (Integer)getField("customerType").getValue();
		mItem.customerMax = getField("customerMax").getIntegerValue();
		if(getField("colour") != null) {
			mItem.colour = (Integer)getField("colour").getValue();
		}
		
		if(mItem.customFields != null && mItem.customFields.size() > 0){
			for(CustomField cf : mItem.customFields){
				// Each custom field reads its own values back from the fields it added in
				// loadForm.
				cf.loadFromForm(this);
			}
		}
		
		// Price is the only number read back as a Double; the timing and reminder values are
		// converted to Integer.
		mItem.price = getField("price").getDoubleValue();
		
		mItem.duration = getField("duration").getIntegerValue();
		mItem.processing = getField("processing").getIntegerValue();
		mItem.finishing = getField("finishing").getIntegerValue();
		
		mItem.nextReservationReminderEnabled = getField("nextReservationReminderEnabled").getBooleanValue();
		mItem.nextReservationReminderDays = getField("nextReservationReminderDays").getIntegerValue();
		
		mItem.loyaltyEnabled = getField("loyaltyEnabled").getBooleanValue();
		
		mItem.allowInternet = getField("allowInternet").getBooleanValue();
		
		// taxIDs is cleared, then rebuilt from the checked boxes, so unchecking a tax removes it.
		// The new order follows options.taxes.
		// Without loaded options no tax boxes were shown, so taxIDs is left as it was.
		if(mItem.options != null) {
			mItem.taxIDs.clear();
		}
		if(mItem.options != null && mItem.options.taxes != null && mItem.options.taxes.size() > 0){
			for(Tax tax : mItem.options.taxes){
				// getField is not checked for null here; it finds each field because the loop
				// walks the same options.taxes list that created the fields in loadForm.
				if(getField("tax["+tax.idTax+"]enabled").getBooleanValue()){
					mItem.taxIDs.add(tax.idTax);
				}
			}
		}
		
	}

}
