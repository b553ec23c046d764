// Stand-in for the Star Micronics StarIO Extension SDK (com.starmicronics.starioextension), which no
// registry serves.
package com.starmicronics.starioextension;

public interface IConnectionCallback {
    enum ConnectResult { Success, Failure, AlreadyConnected }

    void onConnected(ConnectResult connectResult);
    void onDisconnected();
}
