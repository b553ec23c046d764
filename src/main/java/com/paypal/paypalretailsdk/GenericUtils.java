/*
 * Static helpers shared by the generic device subscribers: one builds a device key from name and
 * address, the other delivers a one-shot callback to JS on the engine executor.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.DeviceError;

public class GenericUtils {

    public static String buildDeviceId(Device device) {
        // Example: name "Reader" and address "AA" give "Reader_AA"; a null name gives "null_AA".
        return String.format("%s_%s", device.getName(), device.getAddress());
    }

    public static String buildDeviceId(String name, String address) {
        return String.format("%s_%s", name, address);
    }

    /**
     * On the executor, skips a null or undefined callback and turns a null argument into undefined
     * and a DeviceError into a JS error with only its message. It calls the callback once and then
     * releases it, so a second notify with the same callback does nothing.
     */
    public static void notifyJS(final V8Object js, final V8Function callback, Object... argsIn) {
        PayPalRetailObject.getEngine().getExecutor().run(() -> {
            if (callback == null || callback.isUndefined()) {
                return;
            }
            V8Array args = PayPalRetailObject.getEngine().createJsArray();

            for (Object i : argsIn) {
                if (i == null) {
                    args.pushUndefined();
                } else if (i instanceof DeviceError) {
                    args.push(PayPalRetailObject.getEngine()
                            .asJsError(((DeviceError) i).getMessage(), "", ""));
                } else {
                    args.push(i);
                }
            }
            if (!callback.isReleased()) {
                callback.call(js, args);
                callback.release();
            }
            args.release();
        });
    }
}
