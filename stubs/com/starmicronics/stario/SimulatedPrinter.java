// Stand-in for a Star Micronics printer device (receipt printer with cash drawer and barcode
// reader) that the StarIO SDK stand-in talks to; no such device can be had here.
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one printer the search finds. It keeps every byte written to it, decodes the raster images
 * and drawer pulses among them, and hands barcode lines fed to it to the connected readers.
 */
public final class SimulatedPrinter {
    public static String portName = System.getProperty("star.printer.port", "TCP:127.0.0.1");
    public static String modelName = "TSP100";
    public static boolean offline, coverOpen, paperEmpty, powered = true;

    public interface BarcodeSink { void onData(byte[] data); }

    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final List<int[]> images = new ArrayList<>();
    private static int drawerPulses, cuts;
    private static final List<BarcodeSink> readers = new CopyOnWriteArrayList<>();

    private SimulatedPrinter() {}

    public static synchronized void reset() {
        received.reset(); images.clear(); drawerPulses = 0; cuts = 0;
        offline = coverOpen = paperEmpty = false; powered = true;
    }

    public static synchronized byte[] receivedBytes() { return received.toByteArray(); }
    /** Width and height in dots of each image printed, in order. */
    public static synchronized List<int[]> printedImages() { return new ArrayList<>(images); }
    public static synchronized int drawerPulses() { return drawerPulses; }
    public static synchronized int cuts() { return cuts; }

    /** A line scanned on the attached barcode reader, sent with a line feed after it. */
    public static void scan(String line) {
        for (BarcodeSink sink : readers) sink.onData((line + "\n").getBytes());
    }

    public static void attachReader(BarcodeSink sink) { readers.add(sink); }
    public static void detachReader(BarcodeSink sink) { readers.remove(sink); }

    static StarPrinterStatus status() {
        StarPrinterStatus status = new StarPrinterStatus();
        if (!powered) return status;
        status.rawLength = 9;
        status.coverOpen = coverOpen;
        status.receiptPaperEmpty = paperEmpty;
        status.offline = offline || coverOpen || paperEmpty;
        return status;
    }

    /** Keeps the bytes and reads the commands the command builder stand-in writes. */
    static synchronized void write(byte[] data, int offset, int size) throws StarIOPortException {
        if (!powered) throw new StarIOPortException("Printer does not respond");
        received.write(data, offset, size);
        int i = offset, end = offset + size;
        while (i < end) {
            int b = data[i] & 0xff;
            if (b == 0x1b && i + 1 < end && data[i + 1] == 0x40) { i += 2; }                        // ESC @ initialise
            else if (b == 0x1d && i + 7 < end && data[i + 1] == 0x76 && data[i + 2] == 0x30) {     // GS v 0 raster image
                int bytesPerRow = (data[i + 4] & 0xff) | (data[i + 5] & 0xff) << 8;
                int rows = (data[i + 6] & 0xff) | (data[i + 7] & 0xff) << 8;
                images.add(new int[] { bytesPerRow * 8, rows });
                i += 8 + bytesPerRow * rows;
            }
            else if (b == 0x1d && i + 3 < end && data[i + 1] == 0x56) { cuts++; i += 4; }            // GS V m n cut
            else if (b == 0x1b && i + 4 < end && data[i + 1] == 0x70) { drawerPulses++; i += 5; }    // ESC p m t1 t2 drawer
            else i++;
        }
    }
}
