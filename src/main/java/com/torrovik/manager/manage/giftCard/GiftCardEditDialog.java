/*
 * Edit form for a gift card with custom number, balance and expiry date fields. loadForm fills
 * them from mItem, and populateItemFromForm copies them back by the same identifiers. While the
 * dialog is started, a barcode read through the shared PrinterManager is written into the custom
 * number field.
 */
package com.torrovik.manager.manage.giftCard;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.printing.PrinterManager;
import com.torrovik.manager.service.GiftCard;

public class GiftCardEditDialog extends SettingItemEditDialog<GiftCard> {

    @Override
    public void onStart() {
        super.onStart();
        // The callback is keyed on this dialog and removed again in onStop, so scans reach the
        // form only between onStart and onStop.
        PrinterManager.getSharedManager().addBarcodeReaderCallback(this, new PrinterManager.BarcodeReaderCallback() {
            @Override
            public void onReadBarcode(String barcode) {
                setFieldValue("customNumber", barcode);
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
        addHeader("Details");
        addField(new FormView.Field("customNumber", null, "Custom Number", FormView.Field.TYPE_TEXT, mItem.customNumber));
        addField(new FormView.Field("balance", null, "Balance", FormView.Field.TYPE_NUMBER, mItem.balance));
        addField(new FormView.Field("expiryDate", null, "Expiry Date", FormView.Field.TYPE_DATE, mItem.expiryDate));

    }

    @Override
    protected void populateItemFromForm() {
        // These identifiers must match the ones given in loadForm; balance is read back as a
        // double and the expiry as a date.
        mItem.customNumber = getField("customNumber").getStringValue();
        mItem.balance = getField("balance").getDoubleValue();
        mItem.expiryDate = getField("expiryDate").getDateValue();
    }
}
