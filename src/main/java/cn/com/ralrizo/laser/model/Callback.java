/*
 * Single-method hook that hands back a result as a string.
 */
package cn.com.ralrizo.laser.model;

public interface Callback {
    void onResult(String info);
}
