/*
 * Stores the receipt printer's configuration in app preferences and drives a Star printer from it.
 * Static getters and setters read and write the printer.* keys. The shared instance opens one
 * StarIoExtManager connection when the stored type is STAR, and passes each line of barcode data
 * from that connection to every registered callback. Print and drawer commands are rebuilt from
 * the preferences on each call and sent through Communication, and a retry dialog appears on
 * failure. Changed settings reach a live connection only after reload.
 */
package com.torrovik.manager.printing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.torrovik.manager.MyApplication;
import com.torrovik.manager.PreferencesUtil;
import com.torrovik.manager.printing.star.Communication;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExtManager;
import com.starmicronics.starioextension.StarIoExtManagerListener;

import java.util.HashMap;

public class PrinterManager {
    /**
     * Created lazily by getSharedManager. The constructor is public too, so other instances can
     * exist, each loading its own connection.
     */
    private static PrinterManager instance;

    public interface BarcodeReaderCallback {
        void onReadBarcode(String data);
    }

    /**
     * Set while a connection is loaded; load skips all work when it is non-null, and unload clears
     * it.
     */
    private StarIoExtManager starManager = null;
    /**
     * Keyed by owner object, so registering again with the same owner replaces that owner's
     * callback.
     */
    private HashMap<Object, BarcodeReaderCallback> barcodeCallbacks = new HashMap<Object, BarcodeReaderCallback>();

    public static final String TYPE_STAR = "STAR";

    public static PrinterManager getSharedManager() {
        if (instance == null)
            instance = new PrinterManager();

        return instance;
    }

    public PrinterManager() {
        load();
    }

    /**
     * Does nothing unless a port is stored, the stored type is STAR and no manager exists yet, so
     * repeated calls keep the first connection.
     */
    public void load() {
        Log.d("PrinterManager", "loading ");
        if(!hasPrinter()) return;
        if(!getType().equals(TYPE_STAR)) return;

        if (starManager != null) return;
        Log.d("PrinterManager", "loading star");
        StarIoExtManager.Type type = StarIoExtManager.Type.Standard;

        if (hasBarcodeReader()) {
            type = StarIoExtManager.Type.WithBarcodeReader;
        }

        // Port, settings and the barcode-reader choice are read only here, so later preference
        // changes need reload.
        starManager = new StarIoExtManager(type, getPort(), getPortSettings(), 1000, MyApplication.getMyApplicationContext());
        starManager.setListener(new StarIoExtManagerListener() {

            @Override
            public void onBarcodeDataReceive(byte[] data) {
                super.onBarcodeDataReceive(data);
                Log.d("PrinterManager", "barcode read");

                // Bytes are decoded with the platform default charset. One delivery can hold
                // several newline-separated scans: "A1\nB2\n" yields "A1" and then "B2", since
                // split drops trailing empty strings.
                String value = new String(data);

                for (String readValue : value.split("\n")) {
                    if (PrinterManager.isBarcodeReaderDebugMode()) {
                        Toast.makeText(MyApplication.getMyApplicationContext(), "Scanned Barcode: " + readValue, Toast.LENGTH_SHORT).show();
                    }

                    Log.d("PrinterManager", "barcode loop: " + readValue);

                    // Every registered callback receives every value, in HashMap iteration order.
                    for (BarcodeReaderCallback callback : barcodeCallbacks.values()) {
                        Log.d("PrinterManager", "callback loop: " + readValue);
                        callback.onReadBarcode(readValue);
                    }
                }
            }

            @Override
            public void onBarcodeReaderConnect() {
                super.onBarcodeReaderConnect();

                if(PrinterManager.isBarcodeReaderDebugMode()) {
                    Toast.makeText(MyApplication.getMyApplicationContext(), "Barcode reader did connect", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBarcodeReaderDisconnect() {
                super.onBarcodeReaderDisconnect();

                if(PrinterManager.isBarcodeReaderDebugMode()) {
                    Toast.makeText(MyApplication.getMyApplicationContext(), "Barcode reader did disconnect", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBarcodeReaderImpossible() {
                super.onBarcodeReaderImpossible();

                if(PrinterManager.isBarcodeReaderDebugMode()) {
                    Toast.makeText(MyApplication.getMyApplicationContext(), "Barcode reader impossible", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The connect result is only logged and, in debug mode, shown as a toast. A failed connect
        // leaves starManager set, so load will not retry until unload or reload.
        starManager.connect(new IConnectionCallback() {
            @Override
            public void onConnected(ConnectResult connectResult) {
                Log.d("PrinterManager", "did connect");
                if(PrinterManager.isBarcodeReaderDebugMode()) {
                    Toast.makeText(MyApplication.getMyApplicationContext(), "Star did connect", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDisconnected() {
                Log.d("PrinterManager", "did disconnect");
                if(PrinterManager.isBarcodeReaderDebugMode()) {
                    Toast.makeText(MyApplication.getMyApplicationContext(), "Star did disconnect", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void unload() {
        if(starManager != null) {
            // The listener is cleared before disconnecting, so no further barcode or reader events
            // reach the callbacks.
            starManager.setListener(null);
            starManager.disconnect(null);
            starManager = null;
        }
    }

    /**
     * Needed after the printer or barcode settings change, since load keeps any existing
     * connection.
     */
    public void reload() {
        unload();
        load();
    }


    // MARK: Getters and setters
    public static void setPrinter(String type, String port, String portSettings, String emulation, Integer imageWidth) {
        PreferencesUtil.setString("printer.type", type);
        PreferencesUtil.setString("printer.port", port);
        PreferencesUtil.setString("printer.portSettings", portSettings);
        PreferencesUtil.setString("printer.emulation", emulation);
        PreferencesUtil.setInt("printer.imageWidth", imageWidth);
    }

    public static void setHasBarcodeReader(Boolean value) {
        PreferencesUtil.setBoolean("printer.hasBarcodeReader", value);
    }

    public static boolean hasBarcodeReader() {
        return PreferencesUtil.getBoolean("printer.hasBarcodeReader", false);
    }

    public static void setBarcodeReaderDebugMode(Boolean value) {
        PreferencesUtil.setBoolean("printer.barcodeReaderDebugMode", value);
    }

    public static boolean isBarcodeReaderDebugMode() {
        return PreferencesUtil.getBoolean("printer.barcodeReaderDebugMode", false);
    }

    public static void setHasCashDrawer(Boolean value) {
        PreferencesUtil.setBoolean("printer.hasCashDrawer", value);
    }

    public static boolean hasCashDrawer() {
        return PreferencesUtil.getBoolean("printer.hasCashDrawer", false);
    }

    public static void setOpenDrawerAfterPayment(Boolean value) {
        PreferencesUtil.setBoolean("printer.openDrawerAfterPayment", value);
    }

    public static boolean shouldOpenDrawerAfterPayment() {
        return PreferencesUtil.getBoolean("printer.openDrawerAfterPayment", false);
    }

    public static String getType() {
        return PreferencesUtil.getString("printer.type", null);
    }

    public static String getPort() {
        return PreferencesUtil.getString("printer.port", null);
    }

    public static String getPortSettings() {
        return PreferencesUtil.getString("printer.portSettings", null);
    }

    public static String getEmulation() {
        return PreferencesUtil.getString("printer.emulation", null);
    }

    /**
     * Returns 0 when no width has been stored.
     */
    public static Integer getImageWidth() {
        return PreferencesUtil.getInt("printer.imageWidth", 0);
    }

    /**
     * A printer counts as configured whenever a port is stored, whatever its type.
     */
    public static Boolean hasPrinter() {
        return getPort() != null;
    }

    // MARK: Printer Functions
    public void sendImageToSelectedPrinter(final Context context, final Bitmap image, final Boolean openDraw) {
        // For any type other than STAR, including none, nothing is sent and nothing is reported.
        if(TYPE_STAR.equals(getType())) {
            // The stored emulation must exactly match an Emulation constant name, because valueOf
            // throws on null or on any other string.
            ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.valueOf(getEmulation()));
            builder.beginDocument();
            builder.appendBitmap(image, true);
            // Commands run in this order: the image, a partial cut with feed, then a pulse on
            // peripheral channel 1 when openDraw is true. openDraw must not be null, since it is
            // unboxed.
            builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

            if(openDraw) {
                builder.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
            }

            builder.endDocument();
            Communication.sendCommands(this, builder.getCommands(), getPort(), getPortSettings(), 10, context, new Communication.SendCallback() {
                @Override
                public void onStatus(boolean result, Communication.Result communicateResult) {
                    // On failure this shows a dialog that only its buttons can close. OK just
                    // closes it; Retry rebuilds and resends everything from the current
                    // preferences, and each new failure shows another dialog.
                    if (!result) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("Printer");
                        dialog.setMessage("There was an error printing");
                        dialog.setCancelable(false);
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        dialog.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                sendImageToSelectedPrinter(context, image, openDraw);
                            }
                        });
                        dialog.create().show();
                    }
                }
            });
        }
    }

    public void openDrawOnSelectedPrinter(final Context context) {
        // Sends only the channel 1 pulse, with the same type check, emulation rule and retry
        // dialog as printing.
        if(TYPE_STAR.equals(getType())) {
            ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.valueOf(getEmulation()));
            builder.beginDocument();
            builder.appendPeripheral(ICommandBuilder.PeripheralChannel.No1);
            builder.endDocument();
            Communication.sendCommands(this, builder.getCommands(), getPort(), getPortSettings(), 10, context, new Communication.SendCallback() {
                @Override
                public void onStatus(boolean result, Communication.Result communicateResult) {
                    if (!result) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("Printer");
                        dialog.setMessage("There was an error opening the drawer.");
                        dialog.setCancelable(false);
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        });
                        dialog.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openDrawOnSelectedPrinter(context);
                            }
                        });
                        dialog.create().show();
                    }
                }
            });
        }
    }

    // MARK: Barcode Reader Functions
    public void addBarcodeReaderCallback(Object object, BarcodeReaderCallback callback) {
        // The map keeps the owner and its callback, and the callback runs for every scan until
        // removeBarcodeReaderCallback is called with the same owner.
        Log.d("PrinterManager", "adding callback");
        barcodeCallbacks.put(object, callback);
    }

    public void removeBarcodeReaderCallback(Object object) {
        barcodeCallbacks.remove(object);
    }
}
