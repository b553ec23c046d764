/*
 * Sends a byte command to a Star printer on a background thread inside a checked block, so success
 * means the printer finished the job and afterwards was online, had its cover closed and had
 * paper. The port is taken from the caller or opened by name, and is used under a shared lock that
 * serialises threads built with the same lock object. The port is released only when this thread
 * opened it. Each stage sets communicateResult before it runs, and the outcome is handed to the
 * callback on the main looper.
 */
package com.torrovik.manager.printing.star;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

        class SendCommandThread extends Thread {
            private byte[] mCommands;
            private StarIOPort mPort;
            private Communication.SendCallback mCallback;
            private String mPortName = null;
            private String mPortSettings;
            private int mTimeout;
            private Context mContext;

            private final Object mLock;

            SendCommandThread(Object lock, byte[] commands, StarIOPort port, Communication.SendCallback callback) {
                mCommands = commands;
                mPort = port;
                mCallback = callback;

                mLock = lock;
            }

            SendCommandThread(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, Communication.SendCallback callback) {
                mCommands = commands;
                mPortName = portName;
                mPortSettings = portSettings;
                mTimeout = timeout;
                mContext = context;
                mCallback = callback;

                mLock = lock;
            }

            public void run() {
                boolean result = false;
                Communication.Result communicateResult = Communication.Result.ErrorOpenPort;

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

                        // beginCheckedBlock returns the status before sending; an offline printer
                        // stops here with ErrorBeginCheckedBlock, and no bytes are written.
                        communicateResult = Communication.Result.ErrorBeginCheckedBlock;

                        status = mPort.beginCheckedBlock();

                        if (status.offline) {
                            throw new StarIOPortException("A printer is offline.");
                        }

                        communicateResult = Communication.Result.ErrorWritePort;

                        mPort.writePort(mCommands, 0, mCommands.length);

                        communicateResult = Communication.Result.ErrorEndCheckedBlock;

                        // Set before endCheckedBlock because that call waits for the printing to
                        // complete, for up to 30000 ms.
                        mPort.setEndCheckedBlockTimeoutMillis(30000);// Waiting for the complete printing

                        status = mPort.endCheckedBlock();

                        // All three conditions are reported alike as ErrorEndCheckedBlock with
                        // result false; the exception message is not passed on, so the callback
                        // cannot tell cover, paper and offline apart.
                        if (status.coverOpen) {
                            throw new StarIOPortException("Printer cover is open");
                        }
                        else if (status.receiptPaperEmpty) {
                            throw new StarIOPortException("Receipt paper is empty");
                        }
                        else if (status.offline) {
                            throw new StarIOPortException("Printer is offline");
                        }

                        result = true;

                        communicateResult = Communication.Result.Success;
                    }
                    catch (StarIOPortException e) {
                    }

                    // Only a port opened here from mPortName is released; a caller-supplied port
                    // is left open, and mPort is cleared so the thread keeps no reference to a
                    // released port.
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

            /**
             * Posts onStatus to the main looper so the callback runs on the UI thread, later than
             * the posting thread; nothing is posted when callback is null.
             */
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
