/*
 * Turns a stroke into one SVG circle element. serPathToPoints treats the stroke's first and last
 * recorded points as the two ends of a diameter and derives a rounded centre and radius from them.
 * pathsToSvg then writes one circle tag for each entry, using the pen colour and pen width. The
 * two methods hand data over in an untyped list of lists: each inner list holds the centre point,
 * then a point that carries the radius in both coordinates.
 */
package com.melretro.wkpaintview.parser;

import android.graphics.PointF;

import com.melretro.wkpaintview.utils.PaintViewMath;
import com.melretro.wkpaintview.view.SerPath;
import com.melretro.wkpaintview.view.SerPoint;

import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * SerPathParserCircle
 *
 */
public class SerPathParserCircle extends SerPathParserBase {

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
        // Any exception from the serializer is caught below and only printed, so the caller never
        // sees a write failure and the output may end inside an open circle tag.
        try {
            // Paths
            for (int i = 0; i < sourcePath.size(); i++) {
                serializer.startTag(null, "circle");

                serializer.attribute(null, "style", "stroke");
                serializer.attribute(null, "fill", "transparent");
                // The mask clears the alpha byte before formatting, so only the red, green and
                // blue bytes reach the colour string; for example 0xFF3366CC becomes 0x003366CC.
                serializer.attribute(null, "stroke",
                        "#" + PaintViewMath.intToHexString(serPath.getPenColor() & 0x00FFFFFF, true, 6));
                serializer.attribute(null, "stroke-width",
                        String.valueOf(serPath.getPenSize()));

                // Index 0 is the centre; index 1 carries the radius in x, and its duplicate y
                // value is never written.
                PointF cp = (PointF) sourcePath.get(i).get(0);
                PointF cr = (PointF) sourcePath.get(i).get(1);
                serializer.attribute(null, "cx", String.valueOf(cp.x));
                serializer.attribute(null, "cy", String.valueOf(cp.y));
                serializer.attribute(null, "r", String.valueOf(cr.x));

                serializer.endTag(null, "circle");
                serializer.text("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SerPoints to 'circle'(SVG format)
     *
     * @param serPath SerPath
     * @return 'circle'
     */
    private ArrayList serPathToPoints(SerPath serPath) {
        ArrayList destPath = new ArrayList();

        // Only the two end points matter, and the points between them are ignored; a single-point
        // stroke makes both ends equal and gives radius 0.
        SerPoint p1 = serPath.mPoints.get(0);
        SerPoint p2 = serPath.mPoints.get(serPath.mPoints.size() - 1);

        float x1 = p1.x;
        float x2 = p2.x;
        float y1 = p1.y;
        float y2 = p2.y;

        // The centre is the midpoint of the two ends; for ends (0,0) and (6,8) it is (3,4).
        float cx = (p1.getX() + p2.getX()) / 2;
        float cy = (p1.getY() + p2.getY()) / 2;
        // The radius is half the distance between the ends; for (0,0) and (6,8) the distance is
        // 10, so the radius is 5.
        float cr = (float) Math.sqrt(Math.pow(p1.getX() - p2.getX(), 2)
                + Math.pow(p1.getY() - p2.getY(), 2)) / 2;

        ArrayList pathCircle = new ArrayList();
        pathCircle.add(new PointF(
                PaintViewMath.mathRound(cx),
                PaintViewMath.mathRound(cy)));
        pathCircle.add(new PointF(
                PaintViewMath.mathRound(cr),
                PaintViewMath.mathRound(cr)));

        destPath.add(pathCircle);
        return destPath;
    }
}
