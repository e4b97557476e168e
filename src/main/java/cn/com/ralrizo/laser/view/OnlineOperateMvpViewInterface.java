/*
 * Callback a view implements to learn whether an online operation succeeded.
 */
package cn.com.ralrizo.laser.view;

public interface OnlineOperateMvpViewInterface {
    void onOperateDone(boolean result);
}
