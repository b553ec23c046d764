/*
 * Builds the product edit form and writes the edited values back to the product. loadForm creates
 * one field per product property from mItem, under string keys. populateItemFromForm reads those
 * same keys back into mItem, so a key renamed in one method must be renamed in the other. While
 * the dialog is started, a barcode reader callback fills the barcode field.
 */
package com.torrovik.manager.manage.product;

import com.torrovik.manager.FormView.Field;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.CustomField;
import com.torrovik.manager.service.Product;
import com.torrovik.manager.service.ProductCategory;
import com.torrovik.manager.service.Tax;

import java.util.ArrayList;

public class ProductEditDialog extends SettingItemEditDialog<Product> {
    @Override
    public void onStart() {
        super.onStart();

        // The callback is registered against this dialog in onStart and removed with the same key
        // in onStop, so scans reach the form only while it is visible.
        PrinterManager.getSharedManager().addBarcodeReaderCallback(this, new PrinterManager.BarcodeReaderCallback() {
            @Override
            public void onReadBarcode(String barcode) {
                setFieldValue("barcode", barcode);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        PrinterManager.getSharedManager().removeBarcodeReaderCallback(this);
    }

    @Override
    protected void loadForm() {
        addHeader("Info");
        addField(new Field("name", null, "Name", Field.TYPE_TEXT, mItem.name));
        addField(new Field("information", null, "Information", Field.TYPE_LONGTEXT, mItem.information));

        addHeader("Category");
        ArrayList<Field.MultiDisplayValue> categories = new ArrayList<Field.MultiDisplayValue>();
        for (ProductCategory pc : mItem.options.productCategories) {
            categories.add(new Field.MultiDisplayValue(pc.name, pc.idProductCategory));
        }
        // Offers each category by name, stores its idProductCategory as the value, and preselects
        // mItem's current category.
        addField(new Field("idProductCategory", null, "Category", Field.TYPE_MULTIPLE, mItem.idProductCategory, categories));

        if (mItem.customFields != null && mItem.customFields.size() > 0) {
            addHeader("Custom Fields");
            for (CustomField cf : mItem.customFields) {
                // Each custom field adds its own form fields here. It reads them back through
                // loadFromForm in populateItemFromForm.
                cf.addToForm(this);
            }
        }

        addHeader("Price");
        addField(new Field("price", null, "Price", Field.TYPE_NUMBER, mItem.price));
        addField(new Field("wholesalePrice", null, "Wholesale", Field.TYPE_NUMBER, mItem.wholesalePrice));

        addHeader("Timings");
        addField(new Field("sku", null, "SKU", Field.TYPE_TEXT, mItem.sku));
        addField(new Field("barcode", null, "Barcode", Field.TYPE_TEXT, mItem.barcode));

        addHeader("Loyalty");
        addField(new Field("loyaltyEnabled", null, "Enabled", Field.TYPE_BOOL, mItem.loyaltyEnabled));

        if (mItem.options.taxes != null && mItem.options.taxes.size() > 0) {
            addHeader("Taxes");
            for (Tax tax : mItem.options.taxes) {
                // One checkbox per available tax, keyed by its ID. For idTax 4 the key is
                // "tax[4]enabled". It starts checked when taxIDs already contains that ID.
                addField(new Field("tax[" + tax.idTax + "]enabled", null, tax.name, Field.TYPE_BOOL, mItem.taxIDs.contains(tax.idTax)));
            }
        }
    }

    @Override
    protected void populateItemFromForm() {
        mItem.name = getField("name").getStringValue();
        mItem.information = getField("information").getStringValue();
        // The category field's value is the Integer ID taken from the MultiDisplayValue list built
        // in loadForm.
        mItem.idProductCategory = (Integer)getField("idProductCategory").getValue();

        if (mItem.customFields != null && mItem.customFields.size() > 0) {
            for (CustomField cf : mItem.customFields) {
                cf.loadFromForm(this);
            }
        }

        mItem.price = getField("price").getDoubleValue();
        mItem.wholesalePrice = getField("wholesalePrice").getDoubleValue();
        mItem.sku = getField("sku").getStringValue();
        mItem.barcode = getField("barcode").getStringValue();
        mItem.loyaltyEnabled = getField("loyaltyEnabled").getBooleanValue();

        // The tax list is rebuilt from the checkboxes alone. If no taxes are available, taxIDs
        // ends up empty.
        mItem.taxIDs.clear();

        if (mItem.options.taxes != null && mItem.options.taxes.size() > 0) {
            for (Tax tax : mItem.options.taxes) {
                if (getField("tax[" + tax.idTax + "]enabled").getBooleanValue()) {
                    mItem.taxIDs.add(tax.idTax);
                }
            }
        }
    }
}
