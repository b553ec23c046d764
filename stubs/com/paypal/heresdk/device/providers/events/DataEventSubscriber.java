// Stand-in for the PayPal Here SDK device-provider interfaces (PayPal retail SDK internals), which
// no registry serves.
package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.DeviceError;

public interface DataEventSubscriber {
    void onDataReceived(byte[] bytes);
    void onDataError(DeviceError deviceError);
}
