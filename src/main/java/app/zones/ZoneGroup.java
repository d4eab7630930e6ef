/*
 * Groups ZonePlacement items with a count and a flag; equality and hashing use the items and the
 * flag but not the count, so groups differing only in count are equal.
 */
package app.zones;

import java.util.ArrayList;
import java.util.List;

final class ZoneGroup {
    private final List<ZonePlacement> items;
    private final int count;
    private final boolean flagged;

    ZoneGroup(List<ZonePlacement> placements, int count, boolean flag) {
        // Copies the list, so later changes to the caller's list don't alter the group; getItems
        // still returns this internal copy.
        items = new ArrayList<>(placements);
        this.count = count;
        flagged = flag;
    }

    List<ZonePlacement> getItems() {
        return items;
    }

    int getCount() {
        return count;
    }

    boolean hasSameItems(List<ZonePlacement> list) {
        return items.equals(list);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ZoneGroup)) return false;
        ZoneGroup other = (ZoneGroup) obj;
        return items.equals(other.getItems()) && flagged == other.flagged;
    }

    @Override
    public int hashCode() {
        return items.hashCode() ^ Boolean.valueOf(flagged).hashCode();
    }

    @Override
    public String toString() {
        return "{ " + items + " }";
    }
}
