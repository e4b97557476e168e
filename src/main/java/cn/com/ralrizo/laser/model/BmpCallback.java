/*
 * Receives the results of the image passes that BmpModel runs off the main thread. The string
 * arguments are null when the pass failed.
 */
package cn.com.ralrizo.laser.model;

public interface BmpCallback {
    void onBwDone(String bwPath);

    void onReserDone(String path);
    void onGrayDone(String grayPath);
    void onNetDone(String netPath);
    void onDitherDone(String ditherPath);
    void onCarveDone(String carvePath);
    void onResolutionDone(boolean isSucceed);
}
