/*
 * Simulates a Bluetooth card-reader link in process, with no radio. Bytes written to the output
 * stream are Base64-encoded and passed to a JS "MessageInterperter" object's process function on
 * the engine executor, and each Base64 string in the returned array is queued. Reading the input
 * stream takes one queued message, decodes it into the caller's buffer, and returns 0 when the
 * queue is empty. connect marks the device connected and queues one initial message; close empties
 * the queue.
 */
package com.paypal.paypalretailsdk;

import android.util.Base64;
import android.util.Log;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SimulatedMiuraBluetoothDevice extends PayPalRetailObject implements MiuraBluetoothDevice {
  private static final String LOG_TAG = SimulatedMiuraBluetoothDevice.class.getCanonicalName();

  /**
   * Filled on the executor thread and drained by whichever thread reads the input stream, so it
   * must be a concurrent queue.
   */
  private ConcurrentLinkedQueue<String> responseMessages = new ConcurrentLinkedQueue<String>();

  public static final String NAME = "PayPal Simulated Miura";
  public static final String ADDRESS = "sim-miura-address";
  private boolean isConnected = false;

  private InputStream inputStream = new InputStream () {
    @Override
    public int read() throws IOException {
      // Single-byte reads return 0 and consume nothing; only the array overload delivers data.
      return 0;
    }
    @Override
    public int read(byte[] buffer) throws IOException {
      int bytes = 0;
      String nextMessage = responseMessages.poll();
      if (nextMessage != null) {
        byte[] nextInBytes = Base64.decode(nextMessage, Base64.NO_WRAP);
        // The whole decoded message is copied, so the buffer must be at least that long or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(nextInBytes, 0, buffer, 0, nextInBytes.length);
        bytes = nextInBytes.length;
      }
      return bytes;
    }
  };

  private OutputStream outputStream = new OutputStream() {
    {
      // Instance initializer of the stream: sets the enclosing device's inherited impl while the
      // device is being constructed.
      impl = getEngine().createJsObject("MessageInterperter", null);
    }
    @Override
    public void write(int oneByte) throws IOException {
    }
    private void handleResponse(Object res) {
      if (res instanceof V8Array) {
        V8Array apduMessages = (V8Array)res;
        for (int i = 0; i < apduMessages.length(); i++) {
          String apduBase64 = apduMessages.getString(i);
          responseMessages.add(apduBase64);
        }
      } else {
        Log.e(LOG_TAG, "Wrong response received " + res.toString());
      }
    }
    @Override
    public void write(byte[] buffer) throws IOException {
      String base64Data = Base64.encodeToString(buffer, Base64.NO_WRAP);
      final V8Array args = getEngine().createJsArray().push(base64Data);
      // runNoWait returns before process runs, so responses reach the queue some time after write
      // returns and an immediate read may return 0.
      getEngine().getExecutor().runNoWait(new Runnable() {
        @Override
        public void run() {
          V8Object res = null;
          try {
            res = impl.executeObjectFunction("process", args);
            handleResponse(res);
          } finally {
            // Both JS values are released in finally, even when process or handleResponse throws.
            args.release();
            if (res != null) {
              res.release();
            }
          }
        }
      });
    }
  };

  @Override
  public void connect() {
    isConnected = true;
    // Queued on connect so the first read after connecting returns a message before anything has
    // been written.
    responseMessages.add("AUAa5hbDAQHEEURldmljZSBwb3dlcmVkIG9ukABq");
  }

  @Override
  public void close() {
    // Discards undelivered responses; a write already handed to the executor can still queue
    // responses after this.
    responseMessages.clear();
    isConnected = false;
  }

  @Override
  public InputStream getInputStream() {
    return inputStream;
  }
  @Override
  public OutputStream getOutputStream() {
    return outputStream;
  }
  @Override
  public boolean isConnected() {
    return isConnected;
  }
  @Override
  public String getAddress() {
    return ADDRESS;
  }
  @Override
  public String getName() {
    return NAME;
  }
  @Override
  public boolean isPairedToDevice() {
    return true;
  }
}
