package cn.com.ralrizo.laser.data;

public class SpeedInterItem {
    public int speed;
    public float inter;

    /**
     * Package-private, so only classes in this package create items.
     */
    SpeedInterItem(int i, float f) {
        speed = i;
        inter = f;
    }

    @Override
    public String toString() {
        return "SpeedInterItem{" +
                "speed=" + speed +
                ", inter=" + inter +
                '}';
    }
}
