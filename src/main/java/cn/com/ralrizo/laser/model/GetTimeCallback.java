/*
 * Receives the time estimate computed by GetTimeModel as a long.
 */
package cn.com.ralrizo.laser.model;

public interface GetTimeCallback {
    void onGetTimeDone(long time);
}
