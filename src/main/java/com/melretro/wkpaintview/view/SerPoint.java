/*
 * Holds one sampled point as x, y and pressure floats, copied by clone and by Java serialization,
 * and written by serialize and read by deserialize as a 12-byte record in the order x, y,
 * pressure.
 */
package com.melretro.wkpaintview.view;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * Point with pressure, used for path serialization.
 */
public class SerPoint implements Cloneable, Serializable {
    private static final long serialVersionUID = 7512359362307073477L;
    public float x = 0, y = 0, pressure = 0;

    public SerPoint(float x, float y) {
        this.x = x;
        this.y = y;
        pressure = 0;
    }

    public SerPoint(float x, float y, float pressure) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
    }

    @Override
    public int hashCode() {
        // Weighted sum of Float hashes, which come from the float bit patterns, so 0.0f and -0.0f
        // hash differently; overflow wraps silently.
        int hash_x = new Float(x).hashCode() * 7;
        int hash_y = new Float(y).hashCode() * 11;
        int hash_pre = new Float(pressure).hashCode() * 13;
        return hash_x + hash_y + hash_pre;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SerPoint serpoint = null;
        try {
            // super.clone copies all three floats, so the copy shares nothing with the original.
            serpoint = (SerPoint) super.clone();
        } catch (CloneNotSupportedException e) {
        }

        return serpoint;
    }

    void serialize(DataOutputStream out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(pressure);
    }

    void serialize(RandomAccessFile out) throws IOException {
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(pressure);
    }

    /**
     * Reads the floats in the order serialize writes them, using 12 bytes per point.
     */
    static SerPoint deserialize(DataInputStream in) throws IOException {

        float x = in.readFloat();
        float y = in.readFloat();
        float pressure = in.readFloat();

        return new SerPoint(x, y, pressure);
    }
}
