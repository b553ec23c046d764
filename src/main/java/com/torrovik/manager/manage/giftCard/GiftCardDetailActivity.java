/*
 * Opens the detail screen for a gift card passed in the "giftCard" intent extra. It builds a
 * SettingItem that names gift cards and their list, edit and detail classes. It then puts the card
 * and the SettingItem into the "item" and "setting_item" extras before calling super.onCreate, so
 * both are already in the intent when the parent's onCreate runs.
 */
package com.torrovik.manager.manage.giftCard;

import android.os.Bundle;

import com.torrovik.manager.manage.SettingItemDetailActivity;
import com.torrovik.manager.manage.SettingListFragment;
import com.torrovik.manager.service.GiftCard;

public class GiftCardDetailActivity extends SettingItemDetailActivity<GiftCard> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getSerializableExtra returns null when the extra is absent, and the cast then yields a
        // null item.
        GiftCard item = (GiftCard) getIntent().getSerializableExtra("giftCard");

        SettingListFragment.SettingItem settingItem = new SettingListFragment.SettingItem(
                "Gift Cards",
                "",
                "Gift Cards",
                "Gift Card",
                GiftCard.class,
                GiftCardListFragment.class,
                GiftCardEditDialog.class,
                GiftCardDetailFragment.class
        );

        getIntent().putExtra("item", item);
        getIntent().putExtra("setting_item", settingItem);
        super.onCreate(savedInstanceState);
    }
}
