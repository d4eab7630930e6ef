/*
 * Pairs a source and target DataCharacter with a DetectionResult, comparing and hashing all three
 * while tolerating nulls in each.
 */
package app.zones;

import app.decode2.DetectionResult;
import com.google.zxing.oned.rss.DataCharacter;

final class ZonePlacement {
    private final DataCharacter source;
    private final DataCharacter target;
    private final DetectionResult config;

    ZonePlacement(DataCharacter src, DataCharacter tgt, DetectionResult cfg, boolean flag) {
        source = src;
        target = tgt;
        config = cfg;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean equalOrBothNull(Object a, Object b) {
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Null contributes 0, keeping hashCode consistent with equals when parts are missing.
     */
    private static int hashOrZero(Object a) {
        if (a == null) return 0;
        return a.hashCode();
    }

    DetectionResult getConfig() {
        return config;
    }

    DataCharacter getSource() {
        return source;
    }

    DataCharacter getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ZonePlacement)) return false;
        ZonePlacement other = (ZonePlacement) obj;
        return equalOrBothNull(source, other.source)
                && equalOrBothNull(target, other.target)
                && equalOrBothNull(config, other.config);
    }

    public boolean hasNoTarget() {
        return target == null;
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes, so swapping source and target gives the same hash; this is
        // allowed because equals still tells them apart.
        return hashOrZero(source) ^ hashOrZero(target) ^ hashOrZero(config);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[ ")
                .append(source)
                .append(" , ")
                .append(target)
                .append(" : ");
        // A missing config prints as null; otherwise only its index is shown.
        Object configVal = config;
        if (configVal == null) {
            sb.append("null");
        } else {
            sb.append(config.getIndex());
        }
        sb.append(" ]");
        return sb.toString();
    }
}
