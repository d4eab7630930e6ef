// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served), written from this project's calls.
package com.github.mikephil.charting.data;

/** One value of a data set: x and y, plus optional attached data. */
public class Entry {

    private float x;
    private float y;
    private Object data;

    public Entry() {
    }

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Entry(float x, float y, Object data) {
        this(x, y);
        this.data = data;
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** Same x, same y and same attached data (null is never equal). */
    public boolean equalTo(Entry e) {
        if (e == null) {
            return false;
        }
        if (e.data != data) {
            return false;
        }
        // Allows a difference of up to 0.000001 in x and y, while MPAndroidChart's check allows
        // only the smallest positive float.
        return Math.abs(e.x - x) <= 0.000001f && Math.abs(e.y - y) <= 0.000001f;
    }

    @Override
    public String toString() {
        return "Entry, x: " + x + " y: " + y;
    }
}
