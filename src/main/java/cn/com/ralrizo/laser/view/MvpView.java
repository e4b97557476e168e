package cn.com.ralrizo.laser.view;

/**
 * View side of the picture-to-BMP conversion: told the path of the written file.
 */
public interface MvpView {
    void transferDone(String path);
}
