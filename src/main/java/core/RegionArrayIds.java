/*
 * Constants are R.array ids resolved by callers through the context's resources; keys and values
 * of each region list are separate arrays.
 */
package core;

import com.solaregde.apps.monitoring.R;

/** The app's array resources, under the names the code uses. */
public final class RegionArrayIds {
    public static final int australiaRegionKeys = R.array.australiaRegionKeys;
    public static final int australiaRegionValues = R.array.australiaRegionValues;
    public static final int canadaRegionKeys = R.array.canadaRegionKeys;
    public static final int canadaRegionValues = R.array.canadaRegionValues;
    public static final int countryCodes = R.array.countryCodes;
    public static final int countryNames = R.array.countryNames;
    public static final int usRegionKeys = R.array.usRegionKeys;
    public static final int usRegionValues = R.array.usRegionValues;
}
