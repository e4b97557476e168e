/*
 * Reports whether a machine operation succeeded, as a single boolean.
 */
package cn.com.ralrizo.laser.model;

public interface OnlineOperateCallback {
    void onOperateDone(boolean isSucceed);
}
