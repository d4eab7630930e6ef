/*
 * Holds one utilization figure (a value, its unit string and a percentage) and moves it between
 * Android components through the Parcelable protocol. writeToParcel writes the fields in the order
 * value, unit, percentage, and both the parcel constructor and readFromParcel read them back in
 * that same order. A change to one of those three methods has to be made in the other two as well.
 * The string constants are names for kinds of utilization, and nothing in this class reads them.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UtilizationElement implements Parcelable {
    public static final String BATTERY_SELF_CONSUMPTION = "batterySelfConsumption";
    public static final String CONSUMPTION = "consumption";
    /**
     * Android looks up this static field by name to rebuild instances. createFromParcel hands the
     * parcel to the protected parcel constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<UtilizationElement> CREATOR = new Parcelable.Creator<UtilizationElement>() {
        @Override
        public UtilizationElement createFromParcel(Parcel source) {
            return new UtilizationElement(source);
        }

        @Override
        public UtilizationElement[] newArray(int size) {
            return new UtilizationElement[size];
        }
    };
    public static final String EXPORT = "export";
    public static final String IMPORT = "import";
    public static final String PRODUCTION = "production";
    public static final String SELF_CONSUMPTION_FOR_CONSUMPTION = "selfConsumptionForConsumption";
    public static final String SELF_CONSUMPTION_FOR_PRODUCTION = "selfConsumptionForProduction";
    public static final String SOLAR = "solar";
    public static final String UNKNOWN_CONSUMPTION_PERCENTAGE = "unknownConsumptionPercentage";
    public static final String UNKNOWN_PRODUCTION_PERCENTAGE = "unknownProductionPercentage";
    public static final String USED = "used";
    private Float percentage;
    private String unit;
    private Float value;

    /**
     * Value becomes 0 and unit becomes the empty string, so only the percentage can be null after
     * this constructor.
     */
    public UtilizationElement(Float percentage) {
        this.value = 0.0f;
        this.unit = "";
        this.percentage = percentage;
    }

    public Float getPercentage() {
        return this.percentage;
    }

    public String getUnit() {
        return this.unit;
    }

    public Float getValue() {
        return this.value;
    }

    /**
     * Refills this existing instance instead of creating a new one. readValue restores a null
     * Float as null, because writeValue records the null.
     */
    public void readFromParcel(Parcel source) {
        this.value = (Float) source.readValue(Float.class.getClassLoader());
        this.unit = source.readString();
        this.percentage = (Float) source.readValue(Float.class.getClassLoader());
    }

    public void setPercentage(Float percentage) {
        this.percentage = percentage;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    /**
     * Leaves all three fields null.
     */
    public UtilizationElement() {
    }

    public UtilizationElement(Float value, String unit, Float percentage) {
        this.value = value;
        this.unit = unit;
        this.percentage = percentage;
    }

    /**
     * Reads in the same order as writeToParcel. A mismatch would put the unit string's bytes into
     * a Float slot.
     */
    protected UtilizationElement(Parcel in) {
        this.value = (Float) in.readValue(Float.class.getClassLoader());
        this.unit = in.readString();
        this.percentage = (Float) in.readValue(Float.class.getClassLoader());
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the type and allows null, which plain writeFloat could not do for a
        // boxed Float.
        dest.writeValue(this.value);
        dest.writeString(this.unit);
        dest.writeValue(this.percentage);
    }
}
