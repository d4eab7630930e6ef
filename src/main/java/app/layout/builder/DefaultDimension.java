/*
 * Gson fills both fields from the response, and a missing value stays 0. The copy constructor
 * duplicates both fields, so a layout can keep its own copy.
 */
package app.layout.builder;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The site's default module size, as the physical layout response gives it (JSON
 * "siteDefaultDimension": {"width", "height"}).
 */
public class DefaultDimension {
    @Expose
    @SerializedName("width")
    private double width;
    @Expose
    @SerializedName("height")
    private double height;

    public DefaultDimension() {
    }

    /**
     * A null argument throws NullPointerException.
     */
    public DefaultDimension(DefaultDimension siteDefaultDimension) {
        this.width = siteDefaultDimension.width;
        this.height = siteDefaultDimension.height;
    }
}
