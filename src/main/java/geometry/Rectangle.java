/*
 * Gson data holder: JSON keys map through @SerializedName, and with @Expose each field is read and
 * written only when Gson is built to honour that annotation. Keys absent from a response leave
 * their field at 0.0. value has only a getter, so it is set solely by deserialization.
 */
package geometry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Position, size and rotation of a layout item on the site map, as the layout responses give
 * them. value is the figure shown with the item (a group's capacity).
 */
public class Rectangle {
    @Expose
    @SerializedName("x")
    private double x;
    @Expose
    @SerializedName("y")
    private double y;
    @Expose
    @SerializedName("width")
    private double width;
    @Expose
    @SerializedName("height")
    private double height;
    @Expose
    @SerializedName("rotation")
    private double rotation;
    @Expose
    @SerializedName("value")
    private double value;

    public Rectangle() {
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public double getValue() {
        return value;
    }
}
