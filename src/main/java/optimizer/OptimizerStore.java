/*
 * Keeps static, process-wide state next to stateless helpers. The state is a set of optimizer
 * serial numbers, which setOptimizers replaces as a whole, and a hex colour string. fitTextSize
 * lowers a Paint's text size one step at a time until the text fits. The two unit helpers walk
 * LayoutManager.EnergyUnit in declaration order, treating each step as a factor of 1000.
 */
package optimizer;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import app.layout.builder.LayoutManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The site's AdvantEdge optimizers (their serial numbers, and the colour that marks them, which
 * remote config may set), plus the text-fitting and energy-unit helpers the layout views share.
 */
public class OptimizerStore {
    /**
     * A HashSet, so duplicate serials collapse into one and the order of the given list is lost.
     */
    private static final Set<String> serialNumbers = new HashSet<>();
    private static String baseColor = "8E44AD";

    public static void clear() {
        serialNumbers.clear();
    }

    /**
     * A null list leaves the store empty.
     */
    public static void setOptimizers(List<String> optimizers) {
        serialNumbers.clear();
        if (optimizers != null) {
            serialNumbers.addAll(optimizers);
        }
    }

    public static Collection<String> getSerialNumbers() {
        // Returns the live set, not a copy, so callers see later changes and can also change the
        // store through it.
        return serialNumbers;
    }

    public static void setBaseColor(String color) {
        baseColor = color;
    }

    /**
     * Hex digits without a leading '#'.
     */
    public static String getColorHex() {
        return baseColor;
    }

    /**
     * Lowers the text size from start until text fits in maxWidth by maxHeight (size 1 at the
     * least); bounds receives the text's bounds at the returned size.
     */
    public static int fitTextSize(Paint paint, String text, int start, Rect bounds, double maxWidth, double maxHeight) {
        int size = start;
        while (true) {
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), bounds);
            // The size <= 1 test ends the loop even when the text still overflows; a start of 0 or
            // below is set once and returned as it is.
            if (size <= 1 || (bounds.width() <= maxWidth && bounds.height() <= maxHeight)) {
                return size;
            }
            size--;
        }
    }

    /**
     * Energy in the given units ("kWh", "MWh"...) as Wh; unknown units leave the value as is.
     */
    public static float toBaseUnits(String units, float energy) {
        float value = energy;
        // Each unit passed before the match adds a factor of 1000, so a unit in third place turns
        // 3 into 3,000,000.
        for (LayoutManager.EnergyUnit unit : LayoutManager.EnergyUnit.values()) {
            if (unit.toString().equalsIgnoreCase(units)) {
                return value;
            }
            value *= 1000;
        }
        return energy;
    }

    /**
     * Wh in the largest unit that keeps the value at 1 or more, e.g. 12500 gives ("kWh", 12.5).
     */
    public static Pair<String, Float> toDisplayUnits(float energy) {
        LayoutManager.EnergyUnit[] units = LayoutManager.EnergyUnit.values();
        int index = 0;
        float value = energy;
        // Stops at the last unit so index stays in range. With three units, 1e12 is divided twice
        // and comes back as 1e6 with the third unit's name. Negative values scale by their
        // magnitude.
        while (Math.abs(value) >= 1000 && index < units.length - 1) {
            value /= 1000;
            index++;
        }
        return new Pair<>(units[index].getDisplayName(), value);
    }
}
