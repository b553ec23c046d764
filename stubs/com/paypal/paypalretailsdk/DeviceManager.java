// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk;

import android.content.Context;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds readers through DeviceScanner and connects one: the last active reader when it is found
 * again, else the first one found.
 */
public class DeviceManager {
    public interface ConnectionCallback {
        void connection(RetailSDKException exception, PaymentDevice paymentDevice);
    }

    private final List<String[]> discovered = new ArrayList<>();
    private volatile PaymentDevice activeReader;

    public PaymentDevice getActiveReader() {
        return activeReader;
    }

    synchronized void discovered(V8Object device) {
        discovered.add(new String[] { device.getString("id"), device.getString("address") });
    }

    public void connectToLastActiveReader(final ConnectionCallback callback) {
        synchronized (this) { discovered.clear(); }
        final RetailEngine engine = RetailEngine.get();
        engine.getExecutor().run(new Runnable() {
            @Override public void run() {
                DeviceScanner scanner = DeviceScanner.getInstance();
                if (scanner.impl == null) scanner.createJSScanner();
                V8Object nativeReader = scanner.impl.getObject("nativeReader");
                V8Function scanComplete = new V8Function(new V8Function.Body() {
                    @Override public Object call(V8Object receiver, V8Array parameters) {
                        RetailSDKException error = parameters.getType(0) == V8Value.UNDEFINED ? null : new RetailSDKException(parameters.getObject(0));
                        connect(error, callback);
                        return null;
                    }
                });
                // The scan reports what it finds at once, so it is stopped straight away.
                nativeReader.executeVoidFunction("start", engine.createJsArray().push(engine.createJsObject()).push(scanComplete));
                nativeReader.executeVoidFunction("stop", engine.getEmptyArray());
            }
        });
    }

    private void connect(RetailSDKException scanError, ConnectionCallback callback) {
        String[] chosen = null;
        String last = prefs().getString("lastActiveReader", null);
        synchronized (this) {
            for (String[] device : discovered) if (chosen == null || device[0].equals(last)) chosen = device;
        }
        if (chosen == null) {
            callback.connection(scanError != null ? scanError : new RetailSDKException("No card reader found", "CardReaderNotFound", "The scan found no reader"), null);
            return;
        }
        // Any reader other than the simulated one fails here with CardReaderNotConnected, even if
        // the scan found it. The PayPal retail SDK would instead open a connection to that
        // physical reader.
        if (!SimulatedMiuraBluetoothDevice.NAME.equals(chosen[0])) {
            callback.connection(new RetailSDKException("Unable to connect to " + chosen[0], "CardReaderNotConnected", "Only the simulated reader can be reached"), null);
            return;
        }
        try {
            MiuraBluetoothDevice device = new SimulatedMiuraBluetoothDevice();
            device.connect();
            // The reader answers a connection with its power-on message.
            byte[] reply = new byte[256];
            InputStream in = device.getInputStream();
            if (in.read(reply) <= 0) throw new java.io.IOException("The reader did not answer");
            activeReader = new PaymentDevice(chosen[0], device);
            prefs().edit().putString("lastActiveReader", chosen[0]).apply();
            callback.connection(null, activeReader);
        } catch (java.io.IOException e) {
            callback.connection(new RetailSDKException("Unable to connect to " + chosen[0], "CardReaderNotConnected", e.getMessage()), null);
        }
    }

    private static android.content.SharedPreferences prefs() {
        return RetailSDK.context.getSharedPreferences("RetailSDK", Context.MODE_PRIVATE);
    }
}
