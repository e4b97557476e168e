/*
 * Pairs one speed with its inter value in public mutable fields; only code in this package can
 * construct one, as SpeedInter.toArrayList does.
 */
package cn.com.ralrizo.laser.data;

public class SpeedInterItem {
    public int speed;
    public float inter;

    SpeedInterItem(int speed, float inter) {
        this.speed = speed;
        this.inter = inter;
    }

    @Override
    public String toString() {
        return "SpeedInterItem{" +
                "speed=" + speed +
                ", inter=" + inter +
                '}';
    }
}
