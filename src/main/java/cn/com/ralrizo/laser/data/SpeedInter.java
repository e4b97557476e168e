/*
 * Stores four speed/inter pairs and turns them into a list of SpeedInterItem sorted by speed.
 * Equality and hashing cover all eight fields, so two instances match only when every pair
 * matches. toArrayList builds new items on each call and logs the list before and after sorting.
 * It orders them with the inner SpeedComparator, so the result is ascending by speed whatever
 * values the setters left in the four slots.
 */
package cn.com.ralrizo.laser.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class SpeedInter {
    private static final String TAG = SpeedInter.class.getSimpleName();

    int speed01;
    float inter01;
    int speed02;
    float inter02;
    int speed03;
    float inter03;
    int speed04;
    float inter04;

    /**
     * The default pairs are 300→0, 400→-0.02, 500→-0.05 and 600→-0.1, already in ascending speed.
     */
    public SpeedInter() {
        speed01 = 300;
        inter01 = 0;
        speed02 = 400;
        inter02 = -0.02f;
        speed03 = 500;
        inter03 = -0.05f;
        speed04 = 600;
        inter04 = -0.1f;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpeedInter that = (SpeedInter) o;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
        // This keeps equals consistent with hashCode, which boxes the same floats into Float.
        return  speed01 == that.speed01 &&
                Float.compare(that.inter01, inter01) == 0 &&
                speed02 == that.speed02 &&
                Float.compare(that.inter02, inter02) == 0 &&
                speed03 == that.speed03 &&
                Float.compare(that.inter03, inter03) == 0 &&
                speed04 == that.speed04 &&
                Float.compare(that.inter04, inter04) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(speed01, inter01, speed02, inter02, speed03, inter03, speed04, inter04);
    }

    public int getSpeed01() {
        return speed01;
    }

    public void setSpeed01(int speed01) {
        this.speed01 = speed01;
    }

    /**
     * Returns a raw ArrayList of exactly four items. For example, speeds set to 600, 300, 500 and
     * 400 come back ordered 300, 400, 500, 600, each still paired with its own inter.
     * Collections.sort is stable, so pairs with equal speed keep their 01 to 04 order.
     */
    public ArrayList toArrayList() {
        ArrayList al = new ArrayList();
        al.add(new SpeedInterItem(speed01, inter01));
        al.add(new SpeedInterItem(speed02, inter02));
        al.add(new SpeedInterItem(speed03, inter03));
        al.add(new SpeedInterItem(speed04, inter04));
        Log.i(TAG, "before: " + al.toString());
        Collections.sort(al, new SpeedComparator());
        Log.i(TAG, "after: " + al.toString());
        return al;
    }

    public float getInter01() {
        return inter01;
    }

    public void setInter01(float inter01) {
        this.inter01 = inter01;
    }

    public int getSpeed02() {
        return speed02;
    }

    public void setSpeed02(int speed02) {
        this.speed02 = speed02;
    }

    public float getInter02() {
        return inter02;
    }

    public void setInter02(float inter02) {
        this.inter02 = inter02;
    }

    public int getSpeed03() {
        return speed03;
    }

    public void setSpeed03(int speed03) {
        this.speed03 = speed03;
    }

    public float getInter03() {
        return inter03;
    }

    public void setInter03(float inter03) {
        this.inter03 = inter03;
    }

    public int getSpeed04() {
        return speed04;
    }

    public void setSpeed04(int speed04) {
        this.speed04 = speed04;
    }

    public float getInter04() {
        return inter04;
    }

    public void setInter04(float inter04) {
        this.inter04 = inter04;
    }

    @Override
    public String toString() {
        return "SpeedInter{" +
                "speed01=" + speed01 +
                ", inter01=" + inter01 +
                ", speed02=" + speed02 +
                ", inter02=" + inter02 +
                ", speed03=" + speed03 +
                ", inter03=" + inter03 +
                ", speed04=" + speed04 +
                ", inter04=" + inter04 +
                '}';
    }

    /**
     * Orders SpeedInterItem elements by ascending speed and casts both arguments, so any other
     * element type throws ClassCastException. Comparing with > and < avoids the int overflow that
     * subtracting two extreme speeds could produce.
     */
    class SpeedComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            int speed1 = ((SpeedInterItem)(o1)).speed;
            int speed2 = ((SpeedInterItem)(o2)).speed;
            if (speed1 > speed2) return 1;
            if (speed1 < speed2) return -1;
            return 0;
        }
    }
}
