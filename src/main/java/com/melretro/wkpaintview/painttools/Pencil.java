/*
 * A pen whose stroke paint is made translucent with alpha 150.
 */
package com.melretro.wkpaintview.painttools;

/**
 * 铅笔
 */
public class Pencil extends PenAbstract {

    public Pencil(PenProp penProp) {
        super(penProp);
        mPenPaint.setAlpha(150);
    }
}
