/*
 * Sends a prepared byte command to a Star printer on a background thread without a checked block.
 * It opens a port by name or uses one supplied by the caller, reads the printer status once to
 * confirm the printer answers, writes the bytes, and releases only a port it opened itself. The
 * shared lock object serialises threads built with the same lock, so their sends do not interleave
 * on the port. The outcome is posted to the main looper as a boolean plus a Communication.Result
 * naming the stage that failed.
 */
package com.torrovik.manager.printing.star;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

class SendCommandDoNotCheckConditionThread extends  Thread {
    private byte[] mCommands;
    private StarIOPort mPort;
    private Communication.SendCallback mCallback;
    private String mPortName = null;
    private String mPortSettings;
    private int mTimeout;
    private Context mContext;

    private final Object mLock;

    SendCommandDoNotCheckConditionThread(Object lock, byte[] commands, StarIOPort port, Communication.SendCallback callback) {
        mLock = lock;
        mCommands = commands;
        mPort = port;
        mCallback = callback;
    }

    SendCommandDoNotCheckConditionThread(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, Communication.SendCallback callback) {
        mLock = lock;
        mCommands = commands;
        mPortName = portName;
        mPortSettings = portSettings;
        mTimeout = timeout;
        mContext = context;
        mCallback = callback;
    }

    public void run() {
        boolean result = false;
        Communication.Result communicateResult = Communication.Result.ErrorOpenPort;

        // communicateResult is moved forward before each step, so when a StarIOPortException
        // escapes a step the callback reports that step; for example, a throw from getPort leaves
        // ErrorOpenPort.
        synchronized (mLock) {
            try {
                if (mPort == null) {
                    if (mPortName == null) {
                        resultSendCallback (false, communicateResult, mCallback);
                        return ;
                    }

                    mPort = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext);
                }

                if (mPort == null) {
                    communicateResult = Communication.Result.ErrorOpenPort;
                    resultSendCallback (false, communicateResult, mCallback);
                    return ;
                }

                StarPrinterStatus status;

                communicateResult = Communication.Result.ErrorWritePort;

                status = mPort.retreiveStatus();

                // A status with no raw bytes means the printer did not answer; this is reported as
                // ErrorWritePort, since no separate status code is set before retreiveStatus.
                if (status.rawLength == 0) {
                    throw new StarIOPortException("Unable to communicate with printer.");
                }

                communicateResult = Communication.Result.ErrorWritePort;

                mPort.writePort(mCommands, 0, mCommands.length);

                result = true;

                communicateResult = Communication.Result.Success;
            }
            catch (StarIOPortException e) {
            }

            // mPortName is only non-null with the name-based constructor, so a port passed in by
            // the caller stays open for the caller to release, while a port opened here is
            // released and the reference cleared.
            if (mPort != null && mPortName != null) {
                try {
                    StarIOPort.releasePort(mPort);
                }
                catch (StarIOPortException e) {
                }
                mPort = null;
            }

            resultSendCallback(result, communicateResult, mCallback);
        }
    }

    private static void resultSendCallback(final boolean result, final Communication.Result communicateResult, final Communication.SendCallback callback) {
        if (callback != null) {
            Handler handle = new Handler(Looper.getMainLooper());

            handle.post(new Runnable() {
                @Override
                public void run() {
                    callback.onStatus(result, communicateResult);
                }
            });
        }
    }
}
