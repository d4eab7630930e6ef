/*
 * Describes a selected time span for energy data: a period kind (day, week, month, year, billing
 * or NONE), a separately kept displayed period kind, four Calendars for period and span bounds,
 * and an optional picker end date. The setters that take millis create a GMT Calendar on first use
 * and reuse it afterwards, so a Calendar returned by a getter changes when the matching setter
 * runs later. The copy constructor builds fresh Calendars, so a copy can be edited without
 * touching its source. The Parcel code writes and reads the seven fields in one fixed order.
 */
package com.evnelio.common.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.TimeZone;

public class EnergySpanInfo implements Parcelable {

   /**
    * NONE (-1) is the starting value of both period fields until a constructor or setter assigns
    * another.
    */
   public static final int         NONE               = -1;
   public static final int         TIME_PERIOD_DAY    = 0;
   public static final int         TIME_PERIOD_WEEK   = 1;
   public static final int         TIME_PERIOD_MONTH  = 2;
   public static final int         TIME_PERIOD_YEAR   = 3;
   public static final int         TIME_PERIOD_BILLING   = 4;

   /**
    * A source-only marker for int parameters and return values that expect one of the constants
    * above; nothing checks the values at run time.
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface TimePeriod {
   }

   private int  mTimePeriod = NONE;
   /**
    * Starts equal to mTimePeriod in the period constructors, but setTimePeriod and
    * setDisplayedTimePeriod then change each field on its own.
    */
   private int  displayedTimePeriod = NONE;

   private Calendar periodStartDate;
   private Calendar periodEndDate;
   private Calendar energySpanStartDate;
   private Calendar energySpanEndDate;
   /**
    * An optional override for the span end, consulted only by getEnergySpanEndDate in week mode;
    * null means no override.
    */
   private Calendar energySpanEndPickerDate;



   public EnergySpanInfo() {
   }

   /**
    * Deep copy: each non-null Calendar is rebuilt in the source's time zone at the same instant,
    * and null fields stay null.
    */
   public EnergySpanInfo(EnergySpanInfo energySpanInfo) {
      this.mTimePeriod = energySpanInfo.getTimePeriod();
      this.displayedTimePeriod = energySpanInfo.getDisplayedTimePeriod();

      if (energySpanInfo.getPeriodStartDate() != null) {
         this.periodStartDate = Calendar.getInstance(energySpanInfo.getPeriodStartDate().getTimeZone());
         this.periodStartDate.setTimeInMillis(energySpanInfo.getPeriodStartDate().getTimeInMillis());
      }

      if (energySpanInfo.getPeriodEndDate() != null) {
         this.periodEndDate = Calendar.getInstance(energySpanInfo.getPeriodEndDate().getTimeZone());
         this.periodEndDate.setTimeInMillis(energySpanInfo.getPeriodEndDate().getTimeInMillis());
      }

      if (energySpanInfo.getEnergySpanStartDate() != null) {
         this.energySpanStartDate = Calendar.getInstance(energySpanInfo.getEnergySpanStartDate().getTimeZone());
         this.energySpanStartDate.setTimeInMillis(energySpanInfo.getEnergySpanStartDate().getTimeInMillis());
      }

      // Reads the raw end through getRealTimeEndDate, because getEnergySpanEndDate would return
      // the picker date in week mode and the copy would lose the real end.
      if (energySpanInfo.getRealTimeEndDate() != null) {
         this.energySpanEndDate = Calendar.getInstance(energySpanInfo.getRealTimeEndDate().getTimeZone());
         this.energySpanEndDate.setTimeInMillis(energySpanInfo.getRealTimeEndDate().getTimeInMillis());
      }

      if (energySpanInfo.getEnergySpandEndPickerDate() != null) {
         this.energySpanEndPickerDate = Calendar.getInstance(energySpanInfo.getEnergySpandEndPickerDate().getTimeZone());
         this.energySpanEndPickerDate.setTimeInMillis(energySpanInfo.getEnergySpandEndPickerDate().getTimeInMillis());
      }
   }

   /**
    * Example: new EnergySpanInfo(TIME_PERIOD_DAY) sets all four span and period Calendars to
    * instant 0 in GMT, so isEnergyInfoAvailable returns false until a later end is set.
    */
   public EnergySpanInfo(@TimePeriod int timePeriod) {
      this(timePeriod, 0, 0);
   }

   public EnergySpanInfo(@TimePeriod int timePeriod, long energySpanStartInMillis, long energySpanEndInMillis) {
      mTimePeriod = timePeriod;
      displayedTimePeriod = timePeriod;

      setEnergySpanStartDate(energySpanStartInMillis);
      setEnergySpanEndDate(energySpanEndInMillis);

      // The period bounds start at instant 0 here whatever span is given; callers must set them
      // afterwards.
      setPeriodStartDate(0);
      setPeriodEndDate(0);
   }

   @TimePeriod
   public int getTimePeriod() {
      return mTimePeriod;
   }

   public int getDisplayedTimePeriod() {
      return displayedTimePeriod;
   }

   /**
    * True only when both span Calendars exist and the end is strictly later; for example, start
    * 1000 and end 1000 give a difference of 0 and return false. This check reads the real end
    * field, never the week picker date.
    */
   public boolean isEnergyInfoAvailable() {
      return energySpanEndDate != null && energySpanStartDate != null && (energySpanEndDate.getTimeInMillis() - energySpanStartDate.getTimeInMillis()) > 0;
   }

   public Calendar getEnergySpanStartDate() {
      return this.energySpanStartDate;
   }

   public void setEnergySpanStartDate(long energySpanStartInMillis) {
      if (this.energySpanStartDate == null) {
         this.energySpanStartDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      }
      this.energySpanStartDate.setTimeInMillis(energySpanStartInMillis);
   }

   /**
    * Stores the caller's Calendar object itself, so later changes to that object show through
    * getEnergySpanEndDate. The Long-based setter below instead copies the millis into a Calendar
    * owned by this instance.
    */
   public void setEnergySpanPickerEndDate(Calendar energySpanEndDatePicker){
      this.energySpanEndPickerDate = energySpanEndDatePicker;
   }

   public Calendar getEnergySpanEndDate() {
      // In week mode with a picker date set, the picker date is returned; every other case,
      // including week mode with a null picker date, returns the real span end.
      if(getTimePeriod() == TIME_PERIOD_WEEK && energySpanEndPickerDate != null){
         return this.energySpanEndPickerDate;
      }
      return this.energySpanEndDate;
   }

   public void setEnergySpanEndDate(long energySpanEndInMillis) {
      if (this.energySpanEndDate == null) {
         this.energySpanEndDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      }
      this.energySpanEndDate.setTimeInMillis(energySpanEndInMillis);
   }

   public void setEnergySpanEndPickerDate(Long energySpanEndMillis) {
      // A null argument clears the override, so week mode falls back to the real end.
      if (energySpanEndMillis == null) {
         this.energySpanEndPickerDate = null;
      } else {
         if (this.energySpanEndPickerDate == null) {
            this.energySpanEndPickerDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
         }
         this.energySpanEndPickerDate.setTimeInMillis(energySpanEndMillis);
      }
   }

   public Calendar getPeriodStartDate() {
      return this.periodStartDate;
   }

   public void setPeriodEndDate(long periodEndInMillis) {
      if (this.periodEndDate == null) {
         this.periodEndDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      }
      this.periodEndDate.setTimeInMillis(periodEndInMillis);
   }

   public Calendar getPeriodEndDate() {
      return this.periodEndDate;
   }

   public void setPeriodStartDate(long periodStartInMillis) {
      if (this.periodStartDate == null) {
         this.periodStartDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      }
      this.periodStartDate.setTimeInMillis(periodStartInMillis);
   }

   public void setTimePeriod(@TimePeriod int timePeriod) {
      mTimePeriod = timePeriod;
   }

   public void setDisplayedTimePeriod(@TimePeriod int displayedTimePeriod) {
      this.displayedTimePeriod = displayedTimePeriod;
   }

   public Calendar getEnergySpandEndPickerDate() {
      return this.energySpanEndPickerDate;
   }

   public Calendar getRealTimeEndDate() {
      return this.energySpanEndDate;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(this.mTimePeriod);
      dest.writeInt(this.displayedTimePeriod);
      // The Calendars go through Java serialization, and a null field comes back null. The Parcel
      // constructor below must read in exactly this order.
      dest.writeSerializable(this.periodStartDate);
      dest.writeSerializable(this.periodEndDate);
      dest.writeSerializable(this.energySpanStartDate);
      dest.writeSerializable(this.energySpanEndDate);
      dest.writeSerializable(this.energySpanEndPickerDate);
   }

   protected EnergySpanInfo(Parcel in) {
      this.mTimePeriod = in.readInt();
      this.displayedTimePeriod = in.readInt();
      this.periodStartDate = (Calendar) in.readSerializable();
      this.periodEndDate = (Calendar) in.readSerializable();
      this.energySpanStartDate = (Calendar) in.readSerializable();
      this.energySpanEndDate = (Calendar) in.readSerializable();
      this.energySpanEndPickerDate = (Calendar) in.readSerializable();
   }

   public static final Creator<EnergySpanInfo> CREATOR = new Creator<EnergySpanInfo>() {
      @Override
      public EnergySpanInfo createFromParcel(Parcel source) {
         return new EnergySpanInfo(source);
      }

      @Override
      public EnergySpanInfo[] newArray(int size) {
         return new EnergySpanInfo[size];
      }
   };

}
