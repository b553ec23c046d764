// Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario), which no registry serves.
// It talks to the one SimulatedPrinter.
package com.starmicronics.stario;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StarIOPort {
    private final String portName;
    private int endCheckedBlockTimeoutMillis = 10000;
    private boolean released;

    private StarIOPort(String portName) {
        this.portName = portName;
    }

    /** Lists the printers on the interface the prefix names (TCP:, BT:, USB:, Manual:). */
    public static List<PortInfo> searchPrinter(String target) throws StarIOPortException {
        List<PortInfo> found = new ArrayList<>();
        if (SimulatedPrinter.powered && SimulatedPrinter.portName.startsWith(target))
            found.add(new PortInfo(SimulatedPrinter.portName, SimulatedPrinter.modelName));
        return found;
    }

    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        if (portName == null || !portName.equalsIgnoreCase(SimulatedPrinter.portName) || !SimulatedPrinter.powered)
            throw new StarIOPortException("Failed to open port " + portName);
        return new StarIOPort(portName);
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) port.released = true;
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        checkOpen();
        return SimulatedPrinter.status();
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        checkOpen();
        SimulatedPrinter.write(data, offset, size);
    }

    public void setEndCheckedBlockTimeoutMillis(int millis) {
        endCheckedBlockTimeoutMillis = millis;
    }

    /** The simulated printer prints at once, so the status after the job is the status now. */
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        if (endCheckedBlockTimeoutMillis <= 0) throw new StarIOPortException("Timed out waiting for printing");
        return retreiveStatus();
    }

    private void checkOpen() throws StarIOPortException {
        if (released) throw new StarIOPortException("Port " + portName + " is released");
    }
}
