/*
 * Empty callback type with no methods; ParamSetupModel accepts one but does not store it.
 */
package cn.com.ralrizo.laser.model;

public interface ParamSetupCallback {
}
