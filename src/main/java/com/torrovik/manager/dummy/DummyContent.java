package com.torrovik.manager.dummy;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder of the items SettingDetailFragment looks up by id; it starts empty.
 */
public class DummyContent {

    public static final Map<String, DummyItem> ITEM_MAP = new HashMap<String, DummyItem>();

    public static class DummyItem {
        public final String id;
        public final String content;

        public DummyItem(String id, String content) {
            this.id = id;
            this.content = content;
        }
    }
}
