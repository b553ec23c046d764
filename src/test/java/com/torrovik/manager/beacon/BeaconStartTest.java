/*
 * Checks what the SDK's start-up writes to its preferences. It first checks the values left by
 * MyApplication's start. It then runs repeated Beacon.Builder builds: a stored configuration is
 * kept while the beacon id and SDK version match. It is replaced by one with an empty id when the
 * beacon id changes or the stored SDK version is older.
 */
package com.torrovik.manager.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvinia.beacon.Beacon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MyApplication starts the help-centre SDK at every start. */
@RunWith(RobolectricTestRunner.class)
public class BeaconStartTest {
    /**
     * Prefix of the SDK's preference file name and keys.
     */
    private static final String P = "com.melvinia.beacon.";

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(P + "prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void appStartInitialisesTheSdkAndAChangedBeaconIdDropsItsConfig() {
        // MyApplication.onCreate has run: beacon id, logs, install id and SDK version are stored.
        assertEquals("BEACON_ID_PLACEHOLDER", prefs().getString(P + "BEACON_ID", null));
        assertTrue(prefs().getBoolean(P + "LOGS_ENABLED", false));
        assertFalse(prefs().getString(P + "INSTALL_ID", "").isEmpty());
        assertEquals("2.3.0", prefs().getString(P + "SDK_VERSION", null));

        String config = "{\"id\":\"b1\",\"companyName\":\"Torrovik\",\"docsEnabled\":true,\"messagingEnabled\":true,"
                + "\"display\":{\"color\":\"#336699\"},\"messaging\":{\"chatEnabled\":true,\"chat\":{},"
                + "\"contactForm\":{},\"authType\":\"basic\"},\"labels\":{}}";
        // commit() writes synchronously, so the build that follows reads this config.
        prefs().edit().putString(P + "CONFIG", config).commit();
        // Same beacon id and version as at start, so the stored config is kept.
        new Beacon.Builder().withBeaconId("BEACON_ID_PLACEHOLDER").withLogsEnabled(true).build();
        assertTrue(prefs().getString(P + "CONFIG", "").contains("\"b1\""));

        new Beacon.Builder().withBeaconId("ANOTHER_BEACON").withLogsEnabled(true).build();
        assertEquals("ANOTHER_BEACON", prefs().getString(P + "BEACON_ID", null));
        // A replaced config is recognised by its empty id.
        assertTrue(prefs().getString(P + "CONFIG", "").contains("\"id\":\"\""));

        // A store left by an older SDK version drops its config on the upgrade.
        prefs().edit().putString(P + "CONFIG", config).putString(P + "SDK_VERSION", "2.2.9").commit();
        // The beacon id matches the stored one here, so only the older SDK_VERSION causes the
        // reset.
        new Beacon.Builder().withBeaconId("ANOTHER_BEACON").withLogsEnabled(true).build();
        assertTrue(prefs().getString(P + "CONFIG", "").contains("\"id\":\"\""));
        assertEquals("2.3.0", prefs().getString(P + "SDK_VERSION", null));
    }
}
