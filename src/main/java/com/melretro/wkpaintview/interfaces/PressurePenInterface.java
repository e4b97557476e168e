package com.melretro.wkpaintview.interfaces;

/**
 * A pressure pen: its stamps may take a texture, given as a resource id or a classpath path.
 */
public interface PressurePenInterface {

    int getPenAlpha();

    void setPenAlpha(int alpha);

    void setFilterBitmapRes(int iRes);

    void setFilterBitmapRes(String penRes);
}
