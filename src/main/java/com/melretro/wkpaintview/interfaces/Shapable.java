package com.melretro.wkpaintview.interfaces;

import android.graphics.Paint;
import android.graphics.Path;

import com.melretro.wkpaintview.painttools.FirstCurrentPosition;

/**
 * A tool whose stroke a shape can draw: it hands out its path, paint and first/last points.
 */
public interface Shapable {

    Path getPath();

    void setPath(Path path);

    Paint getPaint();

    void setPaint(Paint paint);

    FirstCurrentPosition getFirstLastPoint();

    void setFirstLastPoint(float firstX, float firstY, float currentX, float currentY);

    void setShape(ShapesInterface shape);
}
