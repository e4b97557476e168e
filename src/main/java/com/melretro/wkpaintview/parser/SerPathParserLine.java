/*
 * Turns a stroke into one SVG line element. serPathToPoints keeps only the first and last recorded
 * points, rounded, and pathsToSvg writes them as the line's two ends with the pen colour and pen
 * width. The points travel between the two methods in an untyped list of lists, each inner list
 * holding the start point then the end point. Serializer exceptions are caught and printed rather
 * than passed on.
 */
package com.melretro.wkpaintview.parser;

import android.graphics.PointF;

import com.melretro.wkpaintview.utils.PaintViewMath;
import com.melretro.wkpaintview.view.SerPath;
import com.melretro.wkpaintview.view.SerPoint;

import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * SerPathParserLine
 *
 */
public class SerPathParserLine extends SerPathParserBase {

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
        // A failure partway through is only printed, which can leave the line tag unclosed in the
        // output.
        try {
            // Paths
            for (int i = 0; i < sourcePath.size(); i++) {
                serializer.startTag(null, "line");

                serializer.attribute(null, "style", "stroke");
                // Masking with 0x00FFFFFF drops the alpha byte, so only red, green and blue reach
                // the colour string.
                serializer.attribute(null, "stroke",
                        "#" + PaintViewMath.intToHexString(serPath.getPenColor() & 0x00FFFFFF, true, 6));
                serializer.attribute(null, "stroke-width",
                        String.valueOf(serPath.getPenSize()));

                // Index 0 is the start and index 1 the end, as built by serPathToPoints.
                PointF p1 = (PointF) sourcePath.get(i).get(0);
                PointF p2 = (PointF) sourcePath.get(i).get(1);
                serializer.attribute(null, "x1", String.valueOf(p1.x));
                serializer.attribute(null, "y1", String.valueOf(p1.y));
                serializer.attribute(null, "x2", String.valueOf(p2.x));
                serializer.attribute(null, "y2", String.valueOf(p2.y));

                serializer.endTag(null, "line");
                serializer.text("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SerPoints to 'line'(SVG format)
     *
     * @param serPath SerPath
     * @return 'line'
     */
    private ArrayList serPathToPoints(SerPath serPath) {
        ArrayList destPath = new ArrayList();

        // Only the ends of the stroke count; a single recorded point yields a line of zero length.
        SerPoint p1 = serPath.mPoints.get(0);
        SerPoint p2 = serPath.mPoints.get(serPath.mPoints.size() - 1);

        ArrayList pathLine = new ArrayList();
        // Both ends are rounded with mathRound before they are stored, so the SVG gets the rounded
        // coordinates.
        pathLine.add(new PointF(
                PaintViewMath.mathRound(p1.x),
                PaintViewMath.mathRound(p1.y)));
        pathLine.add(new PointF(
                PaintViewMath.mathRound(p2.x),
                PaintViewMath.mathRound(p2.y)));
        destPath.add(pathLine);
        return destPath;
    }
}
