package cn.com.ralrizo.laser.view;

/**
 * The parameter presenter never calls back its view.
 */
public interface ParamSetupMvpViewInterface {
}
