// Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics),
// which no registry reachable here serves.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> settings;

    Tracker(Map<String, String> settings) {
        this.settings = new HashMap<>(settings);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        settings.put("&ate", enabled ? "1" : "0");
    }

}
