/*
 * Receives connect results and the notice that a connection check has finished.
 */
package cn.com.ralrizo.laser.model;

public interface ConnectCallback {
    void onConnectDone(boolean isSucceed);
    void onIsConnectedAsk();
}
