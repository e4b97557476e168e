/*
 * A pen whose stroke paint gets a normal blur mask of radius 8, which softens both edges of the
 * line.
 */
package com.melretro.wkpaintview.painttools;

import android.graphics.BlurMaskFilter;
import android.graphics.MaskFilter;

public class BlurPen extends PenAbstract {

    // 笔尖边缘模糊效果掩膜
    private MaskFilter mBlur = new BlurMaskFilter(8,
            BlurMaskFilter.Blur.NORMAL);

    public BlurPen(PenProp penProp) {
        super(penProp);
        mPenPaint.setMaskFilter(mBlur);
    }
}
