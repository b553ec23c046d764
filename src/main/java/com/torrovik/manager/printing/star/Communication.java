package com.torrovik.manager.printing.star;

import android.content.Context;

/**
 * Entry point for sending command bytes to a Star printer. Each send runs on its own thread and
 * reports back on the main thread through SendCallback.
 */
public class Communication {

    public enum Result {
        Success,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorWritePort,
        ErrorEndCheckedBlock,
    }

    public interface SendCallback {
        void onStatus(boolean result, Result communicateResult);
    }

    /**
     * Opens the port by name, sends the commands inside a checked block and releases the port.
     * Sends sharing the same lock object run one after another.
     */
    public static void sendCommands(Object lock, byte[] commands, String portName, String portSettings, int timeout, Context context, SendCallback callback) {
        new SendCommandThread(lock, commands, portName, portSettings, timeout, context, callback).start();
    }
}
