// Stand-in for the Landi card-reader communication SDK (com.landicorp, bundled with the PayPal retail
// SDK), which no registry serves.
package com.landicorp.emv.comm.api;

public interface CommunicationCallBack {
    void onReceive(byte[] data);
    void onProgress(byte[] data);
    void onSendOK();
}
