package com.melretro.wkpaintview.interfaces;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.melretro.wkpaintview.view.SerPath;

/**
 * A drawing tool: it takes the touch samples of one stroke and draws the stroke on a canvas.
 */
public interface ToolInterface {

    void draw(Canvas canvas);

    // 按保存的路径重绘（回退/恢复时）
    void redraw(Canvas canvas, SerPath serPath);

    void touchDown(Canvas canvas, float x, float y, float pressure);

    void touchMove(Canvas canvas, float x, float y, float pressure);

    void touchUp(Canvas canvas, float x, float y, float pressure);

    boolean hasDraw();

    Paint getPenFirstPointPaint();
}
