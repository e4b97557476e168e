/*
 * Receives one callback with the long value a time request produced.
 */
package cn.com.ralrizo.laser.view;

public interface GetTimeMvpViewInterface {
    void onGetTimeDone(long time);
}
