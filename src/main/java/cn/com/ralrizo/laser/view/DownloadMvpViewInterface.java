/*
 * Receives one callback with the path string of a finished carve.
 */
package cn.com.ralrizo.laser.view;

public interface DownloadMvpViewInterface {
    void onCarveDone(String path);
}
