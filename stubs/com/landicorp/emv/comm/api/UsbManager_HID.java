// Stand-in for the Landi card-reader communication SDK (com.landicorp, bundled with the PayPal retail
// SDK), which no registry serves.
package com.landicorp.emv.comm.api;

import android.content.Context;

import com.landicorp.usb.manager.UsbDeviceManager;

/** A card reader on USB: the driver and the state of the open channel. */
public abstract class UsbManager_HID extends CommunicationManagerBase {
    protected final UsbDeviceManager mUsbManager;
    protected CommunicationCallBack mCallBack;
    protected CommunicationMode mCommMode;
    protected boolean mOpenFlag;
    protected boolean mbIsconnected;

    protected UsbManager_HID(Context context) {
        mUsbManager = new UsbDeviceManager(context);
    }
}
