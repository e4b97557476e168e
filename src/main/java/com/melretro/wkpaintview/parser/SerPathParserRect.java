/*
 * Turns a stroke into one SVG rect element whose opposite corners are the stroke's first and last
 * recorded points. serPathToPoints passes those points through getValidRect and stores the rounded
 * top-left corner and the rounded width and height. pathsToSvg writes these as x, y, width and
 * height with the pen colour and pen width. Data moves between the two methods as an untyped list
 * of lists. Serializer exceptions are caught and printed.
 */
package com.melretro.wkpaintview.parser;

import android.graphics.PointF;
import android.graphics.RectF;

import com.melretro.wkpaintview.utils.PaintViewMath;
import com.melretro.wkpaintview.view.SerPath;
import com.melretro.wkpaintview.view.SerPoint;

import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * SerPathParserRect
 *
 */
public class SerPathParserRect extends SerPathParserBase {

    /**
     * SerPath to SVG
     *
     * @param serPath    SerPath
     * @param serializer Xml serializer
     */
    @Override
    public void toSvg(SerPath serPath, XmlSerializer serializer) {
        // Points to SVG
        pathsToSvg(serPath, serPathToPoints(serPath), serializer);
    }

    /**
     * Paths(SVG format) to SVG
     *
     * @param serPath    SerPath
     * @param sourcePath Paths(SVG format)
     * @param serializer Xml serializer
     */
    private void pathsToSvg(SerPath serPath, ArrayList<ArrayList> sourcePath, XmlSerializer serializer) {
        // Exceptions are only printed, so a failed write can leave a partial rect tag in the
        // output.
        try {
            // Paths
            for (int i = 0; i < sourcePath.size(); i++) {
                serializer.startTag(null, "rect");

                serializer.attribute(null, "style", "stroke");
                serializer.attribute(null, "fill", "transparent");
                // The alpha byte is masked off, so the colour string is built from red, green and
                // blue only.
                serializer.attribute(null, "stroke",
                        "#" + PaintViewMath.intToHexString(serPath.getPenColor() & 0x00FFFFFF, true, 6));
                serializer.attribute(null, "stroke-width",
                        String.valueOf(serPath.getPenSize()));

                // Index 1 is not a corner: it holds the width in x and the height in y.
                PointF p1 = (PointF) sourcePath.get(i).get(0);
                PointF p2 = (PointF) sourcePath.get(i).get(1);
                serializer.attribute(null, "x", String.valueOf(p1.x));
                serializer.attribute(null, "y", String.valueOf(p1.y));
                serializer.attribute(null, "width", String.valueOf(p2.x));
                serializer.attribute(null, "height", String.valueOf(p2.y));

                serializer.endTag(null, "rect");
                serializer.text("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SerPoints to 'rect'(SVG format)
     *
     * @param serPath SerPath
     * @return 'rect'
     */
    private ArrayList serPathToPoints(SerPath serPath) {
        ArrayList destPath = new ArrayList();

        // Points between the first and last are ignored; a single point gives both corners equal.
        SerPoint p1 = serPath.mPoints.get(0);
        SerPoint p2 = serPath.mPoints.get(serPath.mPoints.size() - 1);

        // The size is measured on the rectangle that getValidRect returns. If it returns left 10,
        // top 20, right 40, bottom 60, the output is x 10, y 20, width 30, height 40.
        RectF r = PaintViewMath.getValidRect(p1.x, p1.y, p2.x, p2.y);
        float rectWidth = r.right - r.left;
        float rectHeight = r.bottom - r.top;

        ArrayList pathRect = new ArrayList();
        pathRect.add(new PointF(
                PaintViewMath.mathRound(r.left),
                PaintViewMath.mathRound(r.top)));
        // Width and height are rounded on their own rather than derived from the rounded corners.
        pathRect.add(new PointF(
                PaintViewMath.mathRound(rectWidth),
                PaintViewMath.mathRound(rectHeight)));
        destPath.add(pathRect);
        return destPath;
    }
}
