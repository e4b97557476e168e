/*
 * Checks that SpeedInter.toArrayList returns its four speed/inter pairs sorted by speed, with each
 * inter kept beside its own slot's speed. Slot 01 (700, -0.3) sorts last, and the unset slot 02
 * shows as 400/-0.02.
 */
package cn.com.ralrizo.laser.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedInterTest {

    @Test
    public void pairsAreSortedBySpeedWithTheirOwnInter() {
        SpeedInter si = new SpeedInter();
        si.setSpeed01(700);
        si.setInter01(-0.3f);
        si.setSpeed03(500);
        si.setSpeed04(500);
        si.setInter04(-0.4f);

        List<SpeedInterItem> items = si.toArrayList();

        assertEquals("[400 -0.02, 500 -0.05, 500 -0.4, 700 -0.3]", describe(items));
    }

    /**
     * Renders each item as its speed, a space and its inter. A length above 1 means something
     * already follows the opening bracket.
     */
    private static String describe(List<SpeedInterItem> items) {
        StringBuilder sb = new StringBuilder("[");
        for (SpeedInterItem item : items) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(item.speed).append(' ').append(item.inter);
        }
        return sb.append(']').toString();
    }
}
