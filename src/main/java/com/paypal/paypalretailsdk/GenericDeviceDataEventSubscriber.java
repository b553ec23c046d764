/*
 * Forwards a generic device's data events to JS. Received bytes are Base64-encoded and passed to
 * the device impl's "received" function on the engine executor. Data errors go to the stored
 * callback through GenericUtils.notifyJS.
 */
package com.paypal.paypalretailsdk;

import android.util.Base64;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.paypal.heresdk.device.providers.events.DataEventSubscriber;
import com.paypal.heresdk.device.providers.model.DeviceError;

class GenericDeviceDataEventSubscriber implements DataEventSubscriber {
    private GenericPaymentDevice genericPaymentDevice;
    private V8Function dataCallback;

    private GenericDeviceDataEventSubscriber(GenericPaymentDevice genericPaymentDevice) {
        this.genericPaymentDevice = genericPaymentDevice;
    }

    public static GenericDeviceDataEventSubscriber create(GenericPaymentDevice genericPaymentDevice) {
        return new GenericDeviceDataEventSubscriber(genericPaymentDevice);
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        PayPalRetailObject.getEngine().getExecutor().runNoWait(() -> {
            V8Array ctorArgs = RetailSDK.jsArgs();
            // NO_WRAP keeps the encoded string on one line with no line breaks.
            ctorArgs.push(Base64.encodeToString(bytes, Base64.NO_WRAP));
            genericPaymentDevice.impl.executeVoidFunction("received", ctorArgs);
            ctorArgs.release();
        });
    }

    @Override
    public void onDataError(DeviceError deviceError) {
        // notifyJS releases the callback after its first call, so later errors reach JS only once
        // a new callback is set.
        GenericUtils.notifyJS(genericPaymentDevice.deviceInterface().jsInterface(), this.dataCallback, deviceError);
    }

    public void setDataCallback(V8Function dataCallback) {
        this.dataCallback = dataCallback;
    }

}
