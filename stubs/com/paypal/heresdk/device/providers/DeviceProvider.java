// Stand-in for the PayPal Here SDK device-provider interfaces (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.device.providers;

import com.paypal.heresdk.device.providers.events.ConnectionEventSubscriber;
import com.paypal.heresdk.device.providers.events.DataEventSubscriber;
import com.paypal.heresdk.device.providers.events.DeviceSubscriber;
import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.ReaderConfiguration;

/** A maker's reader SDK: finds its readers and connects them. */
public interface DeviceProvider {
    String getIdentifier();
    void scan(ReaderConfiguration configuration, DeviceSubscriber subscriber);
    void stopScanning();
    void connect(Device device, ConnectionEventSubscriber connection, DataEventSubscriber data);
}
