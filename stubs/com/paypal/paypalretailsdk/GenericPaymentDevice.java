// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import com.paypal.heresdk.device.providers.DeviceProvider;
import com.paypal.heresdk.device.providers.model.Device;

/** A reader found by a device provider, connected through that provider. */
class GenericPaymentDevice extends PayPalRetailObject {
    private final DeviceProvider provider;
    private final GenericDeviceInterface deviceInterface;
    private Device device;

    GenericPaymentDevice(DeviceProvider provider, Device device) {
        super(getEngine().createJsObject("PaymentDevice", null));
        this.provider = provider;
        this.device = device;
        this.deviceInterface = new GenericDeviceInterface(getEngine().createJsObject());
    }

    GenericDeviceInterface deviceInterface() {
        return deviceInterface;
    }

    Device device() {
        return device;
    }

    GenericPaymentDevice updateDevice(Device device) {
        this.device = device;
        return this;
    }

    void connect() {
        provider.connect(device, GenericDeviceConnectionEventSubscriber.create(this), GenericDeviceDataEventSubscriber.create(this));
    }
}
