// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.paypal.heresdk.device.providers.model.ReaderConfiguration;

import java.util.Arrays;

/** Finds bonded Ingenico readers (named "PayPal Chip Card Reader …" or "IWL…"). */
class IngenicoBluetoothDevice {
    private static volatile boolean scanning;

    static void ScanForDevices(ReaderConfiguration configuration, BluetoothAdapter adapter) {
        if (adapter == null || !adapter.isEnabled() || adapter.getBondedDevices() == null) return;
        scanning = true;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (!scanning) break;
            String name = device.getName();
            if (name == null || !(name.startsWith("IWL") || name.startsWith("PayPal Chip"))) continue;
            if (configuration.getName() != null && configuration.getName().length > 0 && !Arrays.asList(configuration.getName()).contains(name)) continue;
            DeviceScanner.getInstance().onDiscovered(name, device.getAddress(), "ingenico", 2);
        }
        scanning = false;
    }

    static void StopScanningForDevices() {
        scanning = false;
    }
}
