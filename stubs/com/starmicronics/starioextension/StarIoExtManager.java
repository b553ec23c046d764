// Stand-in for the Star Micronics StarIO Extension SDK (com.starmicronics.starioextension), which no
// registry serves.
package com.starmicronics.starioextension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.SimulatedPrinter;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

/**
 * Keeps a port open to the printer and, with a barcode reader, delivers the scanned data to its
 * listener on the main thread.
 */
public class StarIoExtManager {
    public enum Type { Standard, WithBarcodeReader }

    private final Type type;
    private final String portName, portSettings;
    private final int timeout;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile StarIoExtManagerListener listener;
    private StarIOPort port;
    private final SimulatedPrinter.BarcodeSink sink = new SimulatedPrinter.BarcodeSink() {
        @Override public void onData(final byte[] data) {
            main.post(new Runnable() {
                @Override public void run() {
                    StarIoExtManagerListener l = listener;
                    if (l != null) l.onBarcodeDataReceive(data);
                }
            });
        }
    };

    public StarIoExtManager(Type type, String portName, String portSettings, int timeout, Context context) {
        this.type = type;
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeout = timeout;
        this.context = context;
    }

    public void setListener(StarIoExtManagerListener listener) {
        this.listener = listener;
    }

    public void connect(final IConnectionCallback callback) {
        new Thread() {
            @Override public void run() {
                IConnectionCallback.ConnectResult result;
                synchronized (StarIoExtManager.this) {
                    if (port != null) {
                        result = IConnectionCallback.ConnectResult.AlreadyConnected;
                    } else {
                        try {
                            port = StarIOPort.getPort(portName, portSettings, timeout, context);
                            result = IConnectionCallback.ConnectResult.Success;
                        } catch (StarIOPortException e) {
                            result = IConnectionCallback.ConnectResult.Failure;
                        }
                    }
                }
                final IConnectionCallback.ConnectResult connectResult = result;
                final boolean reader = type == Type.WithBarcodeReader;
                // Scanned data reaches the sink from SimulatedPrinter, not from the port as in the
                // StarIO Extension SDK, so scans arrive only after a WithBarcodeReader manager
                // connects successfully.
                if (connectResult == IConnectionCallback.ConnectResult.Success && reader) SimulatedPrinter.attachReader(sink);
                main.post(new Runnable() {
                    @Override public void run() {
                        StarIoExtManagerListener l = listener;
                        if (l != null && reader) {
                            if (connectResult == IConnectionCallback.ConnectResult.Failure) l.onBarcodeReaderImpossible();
                            else l.onBarcodeReaderConnect();
                        }
                        if (callback != null) callback.onConnected(connectResult);
                    }
                });
            }
        }.start();
    }

    public void disconnect(final IConnectionCallback callback) {
        SimulatedPrinter.detachReader(sink);
        synchronized (this) {
            if (port != null) {
                try { StarIOPort.releasePort(port); } catch (StarIOPortException e) { }
                port = null;
            }
        }
        final StarIoExtManagerListener l = listener;
        main.post(new Runnable() {
            @Override public void run() {
                if (l != null && type == Type.WithBarcodeReader) l.onBarcodeReaderDisconnect();
                if (callback != null) callback.onDisconnected();
            }
        });
    }
}
