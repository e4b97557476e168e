package cn.com.ralrizo.laser.view;

/**
 * View side of the image steps: each is told the output path, null when the step failed.
 */
public interface BmpMvpViewInterface {
    void onReserDone(String path);

    void onBwDone(String path);

    void onGrayDone(String path);

    void onNetDone(String path);

    void onDitherDone(String path);

    void onCarveDone(String path);

    void onResolutionDone(boolean result);
}
