/*
 * Pen that draws with an emboss mask filter on its stroke paint, so strokes look raised.
 */
package com.melretro.wkpaintview.painttools;

import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;

public class EmbossPen extends PenAbstract {

    // 浮雕效果掩膜: light from the top left
    private MaskFilter mEmboss = new EmbossMaskFilter(new float[] {1, 1, 1}, 0.4f, 6, 3.5f);

    public EmbossPen(PenProp penProp) {
        super(penProp);
        mPenPaint.setMaskFilter(mEmboss);
    }
}
