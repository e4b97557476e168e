/*
 * Callbacks a host implements so creation tabs can switch mode, undo, redo and set up their views.
 */
package cn.com.ralrizo.laser.ui.creation;

import android.view.View;

public interface CreationTabCb {
    void sketchMode();
    void textMode();
    void barcodeMode();
    void eraserMode();
    void undo();
    void redo();

    void setUpView(View targetView);
}
