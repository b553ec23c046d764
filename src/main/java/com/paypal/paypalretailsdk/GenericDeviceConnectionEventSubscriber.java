/*
 * Tracks the connection state of one generic payment device and forwards provider connection
 * events to JS. Connect results and disconnects go through GenericUtils.notifyJS, which calls the
 * stored callback once and then releases it. Disconnection errors go instead to the device's JS
 * impl as an unsolicited "onDisconnected". The callbacks must be set before events arrive; a null
 * callback means the event is not reported.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.paypal.heresdk.device.providers.events.ConnectionEventSubscriber;
import com.paypal.heresdk.device.providers.model.DeviceError;

class GenericDeviceConnectionEventSubscriber implements ConnectionEventSubscriber {

    private static final String LOG_TAG = "native.GenericDeviceConnectionEventSubscriber";
    private static final String CARD_READER_DISCONNECTED_ERROR = "CardReaderNotConnected";
    private GenericPaymentDevice genericPaymentDevice;
    private V8Function connectCallback, disconnectCallback;
    private enum ConnectionStatus {NONE, CONNECTED, DISCONNECTED}
    /**
     * Starts as NONE and returns to NONE after a failed connect, so isConnected is true only
     * between onConnected and a disconnect.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.NONE;

    private GenericDeviceConnectionEventSubscriber(GenericPaymentDevice genericPaymentDevice) {
        this.genericPaymentDevice = genericPaymentDevice;
    }

    public static GenericDeviceConnectionEventSubscriber create(GenericPaymentDevice genericPaymentDevice) {
        return new GenericDeviceConnectionEventSubscriber(genericPaymentDevice);
    }

    /**
     * Stored as given with no twin; because notifyJS releases it after one call, each connect
     * attempt needs a fresh callback.
     */
    public void setConnectCallback(V8Function connectCallback) {
        this.connectCallback = connectCallback;
    }

    public void setDisconnectCallback(V8Function disconnectCallback) {
        this.disconnectCallback = disconnectCallback;
    }

    public boolean isConnected() {
        return (connectionStatus == ConnectionStatus.CONNECTED);
    }


    @Override
    public void onConnected() {
        this.connectionStatus = ConnectionStatus.CONNECTED;
        RetailSDK.log(logLevel.debug, LOG_TAG, "Setting status to " + this.connectionStatus);
        GenericUtils.notifyJS(genericPaymentDevice.deviceInterface().jsInterface(), this.connectCallback);
    }

    @Override
    public void onConnectionError(DeviceError deviceError) {
        this.connectionStatus = ConnectionStatus.NONE;
        RetailSDK.log(logLevel.debug, LOG_TAG, GenericUtils.buildDeviceId(genericPaymentDevice.device()) +
                " connection failed with error - " + deviceError.getMessage());
        // The JS error built from this DeviceError carries only its message; notifyJS passes an
        // empty code.
        GenericUtils.notifyJS(genericPaymentDevice.deviceInterface().jsInterface(), this.connectCallback, deviceError);
    }

    @Override
    public void onDisconnected() {
        this.connectionStatus = ConnectionStatus.DISCONNECTED;
        RetailSDK.log(logLevel.debug, LOG_TAG, genericPaymentDevice.device().getName() + " disconnected");
        GenericUtils.notifyJS(genericPaymentDevice.deviceInterface().jsInterface(), this.disconnectCallback);
    }

    /**
     * Does not use disconnectCallback; the error sent to impl carries message, code and the
     * exception's message, so getException() must be non-null here.
     */
    @Override
    public void onDisConnectionError(DeviceError deviceError) {
        this.connectionStatus = ConnectionStatus.DISCONNECTED;
        // Send unsolicited disconnect for the connected reader
        PayPalRetailObject.getEngine().getExecutor().run(()-> {
            V8Array args = RetailSDK.jsArgs().push(PayPalRetailObject.getEngine().asJsError(deviceError.getMessage(),
                    deviceError.getCode(), deviceError.getException().getMessage()));
            genericPaymentDevice.impl.executeVoidFunction("onDisconnected", args);
            args.release();
        });
    }

}
