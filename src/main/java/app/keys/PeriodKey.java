/*
 * Holds a site id, a period type and a boundary flag as an immutable value. `equals` and
 * `hashCode` use the same three fields, so equal keys collide in hash maps.
 */
package app.keys;

import hashing.HashCodes;

public class PeriodKey {
    private final int siteId;
    private final int periodType;
    private final boolean includeBoundaries;

    static {
        // Builds and discards one instance when the class is initialized.
        new Builder().build();
    }

    public static class Builder {
        /**
         * `build` passes the builder's current field values: 10, 1 and false unless changed.
         */
        private int siteId = 10;

        public PeriodKey build() {
            return new PeriodKey(siteId, periodType, includeBoundaries);
        }
        private int periodType = 1;
        private boolean includeBoundaries = false;

    }

    private PeriodKey(int siteId, int periodType, boolean includeBoundaries) {
        this.siteId = siteId;
        this.periodType = periodType;
        this.includeBoundaries = includeBoundaries;
    }



    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PeriodKey)) return false;

        PeriodKey other = (PeriodKey) o;
        return siteId == other.siteId &&
               periodType == other.periodType &&
               includeBoundaries == other.includeBoundaries;
    }

    @Override
    public int hashCode() {
        return HashCodes.combine(siteId, periodType, includeBoundaries);
    }


}
