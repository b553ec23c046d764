/*
 * Adapts a USB link that frames messages with a one-byte type and a length to the communication
 * interface of UsbManager_HID, as a lazily created singleton. openDevice opens the link in TLV
 * mode and registers this object as the receive callback. Only a successful open stores the
 * CommunicationCallBack that the other methods use. WriteDevice sends each payload tagged 0x11,
 * and onReceive hands payloads of type 0x11 to the callback's onReceive and those of type 0x12 to
 * its onProgress. The inherited mUsbManager carries both directions.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback
{
    private static UsbManager_TLV instance;
    
    /**
     * Reported by getLibVersion and logged on every getInstance_2 call.
     */
    private static String libVersion = "1.1.6.1008";

    public static UsbManager_HID getInstance()
    {
        return getInstance_3();
    }

    public static UsbManager_HID getInstance(Context context)
    {
        return getInstance_2(context);
    }

    public static String getLibVersion()
    {
        return libVersion;
    }
    
    protected UsbManager_TLV(Context context)
    {
        super(context);
    }
    
    /**
     * Creates the single instance from the first non-null context. Once it exists, the context
     * argument is ignored; before that, a null context yields null. It shares its lock with
     * getInstance_3, so two threads cannot build two instances.
     */
    public static synchronized UsbManager_TLV getInstance_2(Context context)
    {
        Log.d(UsbManager_TLV.class.getSimpleName(), "UsbManager_TLV version=" + UsbManager_TLV.getLibVersion());
        if (null != instance)
        {
            return instance;
        }
        else if (null != context)
        {
            instance = new UsbManager_TLV(context);
            return instance;
        }
        return null;
    }
    
    /**
     * Never creates an instance: returns null until getInstance_2 has been called with a non-null
     * context.
     */
    public static synchronized UsbManager_TLV getInstance_3()
    {
        if (null != instance)
        {
            return instance;
        }
        return null;
    }

    
    /**
     * Called with parsed frames once openDevice has registered this object. Frames are dropped
     * when no callback is stored, when data is null, or when len is negative or larger than data.
     */
    @Override
    public void onReceive(byte type, int len, byte[] data)
    {
        Log.d(UsbManager_TLV.class.getSimpleName(), "TLV onReceive: suceess! type:[" + type + "]len:[" + len + "]data:[" + data + "]");
        byte[] sendData;
        if (mCallBack == null)
        {
            Log.e(UsbManager_TLV.class.getSimpleName(), "TLV onReceive: fail, CallBack is null");
            return ;
        }
        if (data == null || len < 0 || len > data.length)
        {
            Log.e(UsbManager_TLV.class.getSimpleName(), "TLV onReceive: fail, invalid len:[" + len + "]");
            return ;
        }
        // Types other than 0x11 and 0x12 pass both checks and are then ignored.
        if (type == 0x11)
        {
            // Copies only the first len bytes, so a 64-byte buffer with len 3 delivers a 3-byte
            // array.
            sendData = new byte[len];
            for (int i = 0; i < len; i++)
            {
                sendData[i] = data[i];
            }
            mCallBack.onReceive(sendData);
            Log.d(UsbManager_TLV.class.getSimpleName(), "TLV onReceive recvData=" + sendData);
        }
        else if (type == 0x12)
        {
            sendData = new byte[len];
            for (int i = 0; i < len; i++)
            {
                sendData[i] = data[i];
            }
            mCallBack.onProgress(sendData);
            Log.d(UsbManager_TLV.class.getSimpleName(), "TLV onProgress recvData=" + sendData);
        }
    }
    
    @Override
    protected int openDevice(CommunicationCallBack callback, CommunicationManagerBase.CommunicationMode commmode)
    {
        // Passes this object as the UsbCallback, which is how onReceive gets called.
        int iRet=(mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_TLV));
        if (iRet == 0)
        {
            mOpenFlag=true;
            mCallBack=callback;
            mCommMode=commmode;
            Log.d(UsbManager_TLV.class.getSimpleName(), "TLV OpenDevice: success");
            mbIsconnected=true;
            return 0;
        }
        else
        {
            Log.e(UsbManager_TLV.class.getSimpleName(), "TLV OpenDevice: fail, ret=" + iRet);
            // A failed open returns the code unchanged and leaves the stored callback, mode and
            // flags as they were.
            return iRet;
        }
    }
    
    @Override
    protected int WriteDevice(byte[] data)
    {
        // Uses the same 0x11 type that onReceive treats as data; 3000 is the timeout argument of
        // writeDevice.
        int iRet=(mUsbManager.writeDevice((byte) 0x11, data.length, data, 3000));
        // Any non-negative result counts as success and is reported as 0. mCallBack is used
        // without a check, and this class sets it only in openDevice, so a successful open must
        // come first.
        if (iRet >= 0)
        {
            Log.d(UsbManager_TLV.class.getSimpleName(), "TLV exchangeData: success");
            mCallBack.onSendOK();
            return 0;
        }
        else
        {
            Log.e(UsbManager_TLV.class.getSimpleName(), "TLV exchangeData: fail, ret=" + iRet);
            return iRet;
        }
    }

    @Override
    public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel()
    {
        return CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV;
    }


}
