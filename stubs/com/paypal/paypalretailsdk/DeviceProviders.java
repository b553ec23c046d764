// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import com.paypal.heresdk.device.providers.DeviceProvider;
import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.ReaderConfiguration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The generic device providers (such as Verifone's) and the readers they found. No provider SDK
 * can be had here, so the list of providers stays empty unless one is added.
 */
class DeviceProviders {
    static final List<DeviceProvider> providers = new CopyOnWriteArrayList<>();
    private static final Map<String, GenericPaymentDevice> devices = new ConcurrentHashMap<>();

    static void scan(ReaderConfiguration configuration) {
        for (DeviceProvider provider : providers) provider.scan(configuration, new GenericDeviceEventSubscriber(provider));
    }

    static void stopScanning() {
        for (DeviceProvider provider : providers) provider.stopScanning();
    }

    private static DeviceProvider provider(String identifier) {
        for (DeviceProvider provider : providers) if (provider.getIdentifier().equals(identifier)) return provider;
        throw new IllegalArgumentException("No device provider " + identifier);
    }

    static void addGenericPaymentDevice(String providerIdentifier, Device device) {
        devices.put(providerIdentifier + "/" + GenericUtils.buildDeviceId(device), new GenericPaymentDevice(provider(providerIdentifier), device));
    }

    static GenericPaymentDevice getGenericPaymentDevice(String providerIdentifier, Device device) {
        return devices.get(providerIdentifier + "/" + GenericUtils.buildDeviceId(device));
    }
}
