// Stand-in for the PayPal Here SDK device-provider interfaces (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.DeviceError;

public interface DeviceSubscriber {
    void discovered(Device device);
    void consented(Device device);
    void error(DeviceError deviceError);
}
