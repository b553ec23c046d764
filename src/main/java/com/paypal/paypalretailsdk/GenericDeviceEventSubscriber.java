/*
 * Receives discovery, consent and error events from one device provider. discovered first
 * registers the device under the provider's identifier and then reports it to the DeviceScanner
 * singleton. consented can therefore look the device up and connect it.
 */
package com.paypal.paypalretailsdk;

import android.util.Log;

import com.paypal.heresdk.device.providers.DeviceProvider;
import com.paypal.heresdk.device.providers.events.DeviceSubscriber;
import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.DeviceError;

class GenericDeviceEventSubscriber implements DeviceSubscriber{
    private DeviceProvider deviceProvider;

    public GenericDeviceEventSubscriber(DeviceProvider deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    @Override
    public void discovered(Device device) {
        Log.d("GDEventSubscriber", String.format("Discovered reader: %s", device.id()));
        DeviceProviders.addGenericPaymentDevice(deviceProvider.getIdentifier(), device);
        DeviceScanner.getInstance().onDiscovered(device.getName(), device.getAddress(), device.getManufacturer(), device.getType());
    }

    @Override
    public void consented(Device device) {
        // Relies on an earlier discovered call having registered this device for the same
        // provider.
        DeviceProviders.getGenericPaymentDevice(deviceProvider.getIdentifier(), device).updateDevice(device).connect();
    }

    @Override
    public void error(DeviceError deviceError) {
        // Errors are only printed and logged, not passed to JS; getException() must be non-null.
        deviceError.getException().printStackTrace();
        Log.e("GDEventSubscriber", "Device Error");
    }

}
