package cn.com.ralrizo.laser.view;

/**
 * View side of the device connection. The device's answer itself comes from native code through
 * the view's isConnected(int).
 */
public interface ConnectMvpViewInterface {
    void onConnectDone(boolean result);

    void isConnectedAsk();
}
