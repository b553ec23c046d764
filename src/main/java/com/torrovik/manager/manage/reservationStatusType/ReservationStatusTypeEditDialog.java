/*
 * Builds the edit form for a reservation status type and copies the edited values back into mItem.
 * loadForm adds name and short name text fields plus a colour picker whose choices come from
 * mItem.options.colors. populateItemFromForm reads the fields back by the same keys, so a key
 * changed in one method must change in the other.
 */
package com.torrovik.manager.manage.reservationStatusType;

import android.graphics.Color;

import com.torrovik.manager.FormView;
import com.torrovik.manager.manage.SettingItemEditDialog;
import com.torrovik.manager.service.ReservationStatusType;

import java.util.ArrayList;

public class ReservationStatusTypeEditDialog extends SettingItemEditDialog<ReservationStatusType> {
    
    @Override
    protected void loadForm() {
        addHeader("Info");
        addField(new FormView.Field("name", null, "Name", FormView.Field.TYPE_TEXT, mItem.name));
        addField(new FormView.Field("shortName", null, "Short Name", FormView.Field.TYPE_TEXT, mItem.shortName));
        addHeader("Color");
        ArrayList<FormView.Field.MultiDisplayValue> colorList = new ArrayList<FormView.Field.MultiDisplayValue>();
        for(ReservationStatusType.Options.Color c: mItem.options.colors) {
            // Each choice has an empty label and a swatch colour; Color.parseColor throws
            // IllegalArgumentException for a hex string it cannot parse, which stops the form from
            // building.
            colorList.add(new FormView.Field.MultiDisplayValue("", c.value, Color.parseColor(c.hex)));
        }
        addField(new FormView.Field("colour", null, "Color", FormView.Field.TYPE_MULTIPLE, mItem.colour, colorList));
        
    }
    
    @Override
    protected void populateItemFromForm() {
        mItem.name = getField("name").getStringValue();
        mItem.shortName = getField("shortName").getStringValue();
        // The picker returns the value of the chosen colour entry, and the cast requires it to be
        // an Integer.
        mItem.colour = (Integer)getField("colour").getValue();
    }
}
