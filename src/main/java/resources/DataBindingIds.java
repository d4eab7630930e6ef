/*
 * The ids run in alphabetical order of the property names after _all, which is the order data
 * binding uses when it numbers BR fields.
 */
package resources;

/** Ids of the bindable properties (the data-binding BR ids); 0 stands for all of them. */
public final class DataBindingIds {
    public static final int _all = 0;
    public static final int element = 1;
    public static final int scheduleInfo = 2;
    public static final int scheduleTitle = 3;
    public static final int sessionActive = 4;
    public static final int sessionDistance = 5;
    public static final int sessionDuration = 6;
    public static final int sessionEnergy = 7;
    public static final int status = 8;
    public static final int subStatus = 9;
}
