package com.melretro.wkpaintview.shapes;

import com.melretro.wkpaintview.interfaces.Shapable;
import com.melretro.wkpaintview.interfaces.ShapesInterface;

/**
 * A shape keeps the tool it draws for, and reads the tool's path and first/last points.
 */
public abstract class ShapeAbstract implements ShapesInterface {

    protected Shapable mTool;

    public ShapeAbstract(Shapable tool) {
        mTool = tool;
    }
}
