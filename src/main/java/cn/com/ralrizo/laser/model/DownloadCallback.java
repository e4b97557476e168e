/*
 * Receives the output path of a carve pass, or null when it failed.
 */
package cn.com.ralrizo.laser.model;

public interface DownloadCallback {
    void onCarveDone(String carvePath);
}
