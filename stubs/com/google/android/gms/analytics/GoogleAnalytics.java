// Stand-in for Google Analytics for Android (com.google.android.gms:play-services-analytics),
// which no registry reachable here serves.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context);
        return instance;
    }

    /** Reads the tracker settings (ga_trackingId, ga_sessionTimeout, …) from an XML resource. */
    public Tracker newTracker(int configResId) {
        Map<String, String> settings = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) name = parser.getAttributeValue(null, "name");
                else if (event == XmlPullParser.TEXT && name != null) settings.put(name, parser.getText().trim());
                else if (event == XmlPullParser.END_TAG) name = null;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable tracker configuration " + configResId, e);
        }
        // The returned tracker only keeps these settings and never sends anything, unlike the
        // library's tracker, which sends hits to Google Analytics.
        return new Tracker(settings);
    }
}
