/*
 * Holds a device interface and separate completion and progress callbacks for firmware updates.
 * Instances are made through create, which sets the interface via init, and the setters store the
 * callbacks. The three event handlers have empty bodies, so updates arrive here without reaching
 * any stored callback.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Function;
import com.paypal.heresdk.device.providers.events.FirmwareUpdateEventSubscriber;
import com.paypal.heresdk.device.providers.model.DeviceError;

class GenericFirmwareUpdateEventSubscriber implements FirmwareUpdateEventSubscriber {
    private GenericDeviceInterface genericDeviceInterface;
    private V8Function firmwareUpdateCompletionCallback;
    private V8Function firmwareUpdateProgressCallback;

    private GenericFirmwareUpdateEventSubscriber() {

    }

    /**
     * The constructor is private, so this factory is the only way to build an instance with its
     * interface set.
     */
    public static GenericFirmwareUpdateEventSubscriber create (GenericDeviceInterface genericDeviceInterface) {
        GenericFirmwareUpdateEventSubscriber genericFirmwareUpdateEventSubscriber = new GenericFirmwareUpdateEventSubscriber();
        genericFirmwareUpdateEventSubscriber.init(genericDeviceInterface);
        return genericFirmwareUpdateEventSubscriber;
    }

    private void init(GenericDeviceInterface genericDeviceInterface) {
        this.genericDeviceInterface = genericDeviceInterface;
    }

    /**
     * Stored as given; nothing in this class calls or releases it.
     */
    public void setFirmwareUpdateCompletionCallback(V8Function firmwareUpdateCompletionCallback) {
        this.firmwareUpdateCompletionCallback = firmwareUpdateCompletionCallback;
    }

    public void setFirmwareUpdateProgressCallback(V8Function firmwareUpdateProgressCallback) {
        this.firmwareUpdateProgressCallback = firmwareUpdateProgressCallback;
    }

    @Override
    public void onFirmwareUpdateCompletion() {
    }

    @Override
    public void onFirmwareUpdateError(DeviceError deviceError) {
    }

    @Override
    public void onFirmwareUpdateProgress(String s) {
    }
}
