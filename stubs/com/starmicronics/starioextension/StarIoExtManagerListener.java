// Stand-in for the Star Micronics StarIO Extension SDK (com.starmicronics.starioextension), which no
// registry serves.
package com.starmicronics.starioextension;

public abstract class StarIoExtManagerListener {
    public void onBarcodeDataReceive(byte[] data) {}
    public void onBarcodeReaderConnect() {}
    public void onBarcodeReaderDisconnect() {}
    public void onBarcodeReaderImpossible() {}
}
