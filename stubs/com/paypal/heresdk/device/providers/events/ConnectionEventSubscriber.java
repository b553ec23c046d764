// Stand-in for the PayPal Here SDK device-provider interfaces (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.DeviceError;

public interface ConnectionEventSubscriber {
    void onConnected();
    void onConnectionError(DeviceError deviceError);
    void onDisconnected();
    void onDisConnectionError(DeviceError deviceError);
}
