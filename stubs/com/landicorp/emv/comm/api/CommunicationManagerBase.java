// Stand-in for the Landi card-reader communication SDK (com.landicorp, bundled with the PayPal retail
// SDK), which no registry serves.
package com.landicorp.emv.comm.api;

/** A channel to a card reader. */
public abstract class CommunicationManagerBase {
    public enum CommunicationMode { MODE_DUPLEX, MODE_MASTERSLAVE }
    public enum DeviceCommunicationChannel { USB_HID, USB_TLV }

    protected abstract int openDevice(CommunicationCallBack callback, CommunicationMode mode);
    protected abstract int WriteDevice(byte[] data);
    public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();
}
