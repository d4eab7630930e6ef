/*
 * Holds one charger's state as it arrives in JSON through Gson key mappings, and turns its raw
 * values (status codes, seconds, energy, distance, timestamps) into translated, locale-formatted
 * text for display. The setters for status, sub-status, schedule and several session fields call
 * notifyPropertyChanged so bound views refresh, while the remaining setters change their field
 * silently. Identity for equals and hashCode rests on reporterId alone, whereas isEqualState
 * compares the displayed state fields, so two objects can be equal yet differ in state. The object
 * moves between Android components as a Parcelable, and writeToParcel and the Parcel constructor
 * must handle fields in exactly the same order.
 */
package com.evnelio.common.models.selreRo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.evnelio.common.models.Appliance;
import com.evnelio.common.models.BillingSettings;
import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.models.response.ChargingHistoryTimeSpan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import core.AppContextHolder;
import app.dashboard.charts3.TranslationManager;
import app.dashboard.charts3.LocaleProvider;
import resources.DataBindingIds;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * BaseObservable supplies the notifyPropertyChanged calls used by the notifying setters.
 * Parcelable requires describeContents, writeToParcel and the static CREATOR defined further down.
 */
public class SelreRo extends androidx.databinding.BaseObservable implements Parcelable {

    public static String EV_CHARGER = "EV_CHARGER";
    public static String EV_CHARGER_SA = "EV_CHARGER_SA";
    public static String EV_CHARGER_STUB = "EV_CHARGER_SA_STUB";

    /**
     * Returns 0 because none of the written contents are file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Source-retention marker with no members; the compiler drops it, so it has no effect on Gson
     * mapping or parceling.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    public static final String UNDEFINED = "UNDEFINED";
    /**
     * Connected, Charging, Disconnected and Unknown are the case labels in getStatusAsString;
     * UNDEFINED and None have no case there, so a status holding either yields an empty string.
     */
    public static final String Connected = "CONNECTED";
    public static final String Charging = "CHARGING";
    public static final String Disconnected = "DISCONNECTED";
    public static final String Unknown = "UNKNOWN";
    /**
     * Holds the same string as NONE below, so both constants compare equal to a received "NONE".
     */
    public static final String None = "NONE";

    @Retention(RetentionPolicy.SOURCE)
    public @interface SubStatus {
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface ActivationState{

    }

    /**
     * getSessionSolarUsageAsString uses this as a case label, so a solar usage of "NONE" gets
     * translated text even though isSessionSolarUsageVisible reports it hidden.
     */
    public static final String NONE = "NONE";
    /**
     * The wire values here differ from the constant names, so compare against the constants rather
     * than spelling the names as literals.
     */
    public static final String IN_PROGRESS = "INPROGRESS";
    public static final String FAILED = "FAIL";

    public static final String ACTIVE = "ACTIVE";
    public static final String INACTIVE = "INACTIVE";

    public static final String Initializing = "INITIALIZING";
    public static final String LimitedCommunication = "LIMITED_COMM";
    public static final String NoCommunication = "NO_COMM";
    public static final String Warning = "WARNING";


    public static final String SolarBoost = "SOLAR_BOOST";
    public static final String ExcessPV = "EXCESS_PV";
    public static final String Fault = "FAULT";
    /**
     * Same string as Charging above, so a status and a sub-status of "CHARGING" compare equal as
     * plain strings.
     */
    public static final String SubCharging = "CHARGING";
    public static final String ScheduleCharge = "SCHEDULE_CHARGE";

    @Retention(RetentionPolicy.SOURCE)
    public @interface SolarLevel{

    }

    /**
     * Matched in getSessionSolarUsageAsString and isSessionSolarUsageVisible; any other value
     * gives empty text and hidden visibility.
     */
    public static final String MostlySolar = "MOSTLY_SOLAR";
    public static final String SolarPowered = "SOLAR_POWERED";

    @Retention(RetentionPolicy.SOURCE)
    public @interface ChargerProblemDetails {
    }


    /**
     * The two values getChargerProblemDetailsAsString translates; any other problem code yields an
     * empty string.
     */
    public static final String CableNotProperlyAttached = "CABLE_NOT_PROPERLY_ATTACHED";
    public static final String LimitedCellularConnection = "LIMITED_CELLULAR_CONNECTION";

    @Retention(RetentionPolicy.SOURCE)
    public @interface ScheduleTitle {
    }

    /**
     * The two values getScheduleTitleAsString translates; any other title yields an empty string.
     */
    public static final String ScheduledCharge = "SCHEDULED_CHARGE";
    public static final String NextScheduledCharge = "NEXT_SCHEDULED_CHARGE";


    /**
     * equals and hashCode dereference this value, so it must be set before the object is compared
     * or stored in a hash-based collection.
     */
    @Expose
    @SerializedName("reporterId")
    public Long reporterId;

    /**
     * Stays false when the JSON omits the key, because the public no-arg constructor lets Gson
     * build the object and run this initializer.
     */
    @Expose
    @SerializedName("isScenarioSupported")
    private boolean  isScenarioSupported = false;

    @Expose
    @SerializedName("serialNumber")
    private String serialNumber;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("manufacturer")
    private String manufacturer;

    @Expose
    @SerializedName("model")
    private String model;

    /**
     * Filled from the JSON key "connectionStatus"; getStatusAsString turns it into display text.
     */
    @Expose
    @SerializedName("connectionStatus")
    private String status;

    /**
     * Filled from the JSON key "connectionSubStatus"; isEqualState compares it to decide whether
     * displayed state changed.
     */
    @Expose
    @SerializedName("connectionSubStatus")
    public String subStatus;

    @Expose
    @SerializedName("actionOperationDetails")
    public List<ActionOperationDetails> actionOperationDetails;

    /**
     * Epoch milliseconds, as getSessionStartTimeAsString passes it to Calendar.setTimeInMillis.
     */
    @Expose
    @SerializedName("sessionStartTime")
    private Long sessionStartTime;

    @Expose
    @SerializedName("chargerStatus")
    private String chargerStatus;

    @Expose
    @SerializedName("sessionActive")
    private Boolean sessionActive;

    /**
     * Whole seconds; getSessionDurationAsString splits it into hours and minutes.
     */
    @Expose
    @SerializedName("sessionDuration")
    private Integer sessionDuration;

    /**
     * getSessionEnergyAsString divides this by 1000 before adding the kilowatt-hour unit.
     */
    @Expose
    @SerializedName("sessionEnergy")
    private Float sessionEnergy;

    @Expose
    @SerializedName("sessionSolarUsage")
    private String sessionSolarUsage;

    /**
     * Treated as miles: shown as-is for the "Imperial" measurement system and multiplied by
     * 1.609344 for kilometres otherwise.
     */
    @Expose
    @SerializedName("sessionDistance")
    private Float sessionDistance;

    @Expose
    @SerializedName("activationState")
    private String activationState;

    @Expose
    @SerializedName("chargerProblemDetails")
    private String chargerProblemDetails;

    @Expose
    @SerializedName("chargingHistoryTimespan")
    private ChargingHistoryTimeSpan chargingHistoryTimeSpan;

    @Expose
    @SerializedName("scheduleTitle")
    private String scheduleTitle;

    @Expose
    @SerializedName("chargerStatusSubTitle")
    private List<ChargerStatusSubtitle> chargerStatusSubtitle;

    @Expose
    @SerializedName("scheduleInfo")
    private ScheduleInfo scheduleInfo;

    @Expose
    @SerializedName("deviceTriggers")
    private List<LoadDeviceTrigger> deviceTriggers;

    @Expose
    @SerializedName("reconnectInterval")
    private Integer reconnectInterval;

    @Expose
    @SerializedName("excessPV")
    private Integer excessPV;

    /**
     * Filled from the JSON key "applianceData".
     */
    @Expose
    @SerializedName("applianceData")
    private Appliance appliance;

    @Expose
    @SerializedName("firstSessionStartTime")
    private Long firstSessionStartTime;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("communicationStatus")
    private String communicationStatus;

    /**
     * Primitive, so it reads 0 when the JSON omits it, and it is parceled with writeLong rather
     * than writeValue.
     */
    @Expose
    @SerializedName("lastCommunicationTime")
    private long lastCommunicationTime;

    @Expose
    @SerializedName("billingSettings")
    private BillingSettings billingSettings;

    @Expose
    @SerializedName("currentSessionBillingAccount")
    private String currentSessionBillingAccount;

    @Expose
    @SerializedName("latestSessionBillingAccount")
    private String latestSessionBillingAccount;

    @Expose
    @SerializedName("latestSessionBillingAccountName")
    private String latestSessionBillingAccountName;


    /**
     * Compares the fields a view shows rather than identity: status, sub-status, activation state,
     * distance, energy, type, communication status, schedule info and schedule title. Other
     * fields, such as name or session duration, do not count. Returns false for a null argument.
     * TextUtils.equals treats two nulls as equal, and two schedule infos match when both are null
     * or when ScheduleInfo.equals says so.
     */
    public boolean isEqualState(SelreRo otherState) {
        return otherState != null && (TextUtils.equals(otherState.getStatus(), getStatus())
                && TextUtils.equals(otherState.getSubStatus(), getSubStatus())
                && TextUtils.equals(otherState.getActivationState(), getActivationState())
                && compareFloat(otherState.sessionDistance, getSessionDistance())
                && compareFloat(otherState.sessionEnergy, getSessionEnergy())
                && TextUtils.equals(otherState.type,getType())
                && TextUtils.equals(otherState.activationState, getActivationState())
                && TextUtils.equals(otherState.communicationStatus, getCommunicationStatus())
                &&
                ((otherState.getScheduleInfo() == null && getScheduleInfo() == null) ||
                        (otherState.getScheduleInfo() != null && getScheduleInfo() != null && otherState.getScheduleInfo().equals(getScheduleInfo())))
                && TextUtils.equals(otherState.scheduleTitle, getScheduleTitle()));

    }

    /**
     * Null-tolerant Float comparison: both null gives true through the reference check, exactly
     * one null gives false, and two values use Float.equals, which compares bit patterns, so NaN
     * matches NaN while 0.0f and -0.0f differ.
     */
    boolean compareFloat(Float first, Float second) {
        if (first != null && second != null) {
            return first.equals(second);
        } else return (first == second);
    }

    /**
     * Identity is reporterId only; null or any object of another type returns false through the
     * instanceof check.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SelreRo)) return false;
        return this.getReporterId().equals(((SelreRo)obj).getReporterId());
    }

    /**
     * Leaves every field at its default; deserialization and the setters fill it afterwards.
     */
    public SelreRo() {
    }

    public List<ActionOperationDetails> getActionOperationDetails() {
        return actionOperationDetails;
    }

    public String getActivationState() {
        return activationState;
    }

    public Appliance getAppliance() {
        return appliance;
    }

    public BillingSettings getBillingSettings() {
        return billingSettings;
    }

    public String getChargerProblemDetails() {
        return chargerProblemDetails;
    }

    /**
     * Returns an empty string for null or for any code other than the two handled constants; the
     * text is fetched from TranslationManager on each call rather than cached.
     */
    public String getChargerProblemDetailsAsString() {
        String res = "";
        if (chargerProblemDetails == null)
            return res;
        switch (chargerProblemDetails) {
            case LimitedCellularConnection:
                res = TranslationManager.getInstance().translate("API_SelreRo_Charger_Problem_Limited_Connection__MAX_100");
                break;
            case CableNotProperlyAttached:
                res = TranslationManager.getInstance().translate("API_SelreRo_Charger_Problem_Not_Attached__MAX_100");
                break;
        }
        return res;
    }

    public String getChargerStatus() {
        return chargerStatus;
    }

    public List<ChargerStatusSubtitle> getChargerStatusSubtitle() {
        return chargerStatusSubtitle;
    }

    public ChargingHistoryTimeSpan getChargingHistoryTimeSpan() {
        return chargingHistoryTimeSpan;
    }

    public String getCommunicationStatus() {
        return communicationStatus;
    }

    public String getCurrentSessionBillingAccount() {
        return currentSessionBillingAccount;
    }

    public List<LoadDeviceTrigger> getDeviceTriggers() {
        return deviceTriggers;
    }

    public Integer getExcessPV() {
        return excessPV;
    }

    public Long getFirstSessionStartTime() {
        return firstSessionStartTime;
    }

    public long getLastCommunicationTime() {
        return lastCommunicationTime;
    }

    public String getLatestSessionBillingAccount() {
        return latestSessionBillingAccount;
    }

    public String getLatestSessionBillingAccountName() {
        return latestSessionBillingAccountName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public Integer getReconnectInterval() {
        return reconnectInterval;
    }

    public Long getReporterId() {
        return reporterId;
    }

    public ScheduleInfo getScheduleInfo() {
        return scheduleInfo;
    }

    public String getScheduleTitle() {
        return scheduleTitle;
    }

    /**
     * Returns an empty string for null or for any title other than the two handled constants.
     */
    public String getScheduleTitleAsString() {
        String res = "";
        if (scheduleTitle == null)
            return res;
        switch (scheduleTitle) {
            case ScheduledCharge:
                res = TranslationManager.getInstance().translate("API_SelreRo_Scheduled_Charge__MAX_25");
                break;
            case NextScheduledCharge:
                res = TranslationManager.getInstance().translate("API_SelreRo_Scheduled_Charge_Next__MAX_25");
                break;
        }
        return res;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Boolean getSessionActive() {
        return sessionActive;
    }


    public Float getSessionDistance() {
        return sessionDistance;
    }

    /**
     * Returns an empty string when no distance is known, otherwise a number with at most two
     * decimals plus a translated unit.
     */
    public String getSessionDistanceAsString() {
        if (sessionDistance == null)
            return "";
        // Uses the app's chosen locale for decimal and grouping separators rather than the device
        // default.
        NumberFormat format = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        // Example: a stored 10 prints "10" with the miles unit under Imperial; otherwise 10 ×
        // 1.609344 = 16.09344 prints "16.09" with the kilometres unit.
        format.setMaximumFractionDigits(2);
        String mode = LocaleProvider.getInstance().getMeasurementSystem(AppContextHolder.getInstance().getContext());
        // Only the exact string "Imperial" selects miles; a null or any other mode falls through
        // to kilometres.
        if (mode != null && mode.equals("Imperial"))
            return format.format(sessionDistance) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Miles__MAX_10");
        else
            return format.format(sessionDistance * 1.609344f) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Km__MAX_10");
    }

    public Integer getSessionDuration() {
        return sessionDuration;
    }

    /**
     * Returns an empty string for null. Example: 3725 seconds gives 1 hour and (3725 − 3600) / 60
     * = 2 minutes, shown as "1:02" with the hours unit; 1500 seconds gives 0 hours, so "25" with
     * the minutes unit.
     */
    public String getSessionDurationAsString() {
        String res = "";
        if (sessionDuration == null)
            return res;
        // Integer division discards leftover seconds, so 59 seconds shows as 0 minutes.
        int hours = sessionDuration / 3600;
        int minutes = (sessionDuration - hours * 3600) / 60;
        // Minutes are zero-padded to two digits only in the hours form, so 1 hour 5 minutes reads
        // "1:05".
        if (hours > 0)
            res = hours + ":" + String.format("%02d", minutes) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Hours__MAX_15");
        else
            res = minutes + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Minutes__MAX_15");
        return res;
    }

    public Float getSessionEnergy() {
        return sessionEnergy;
    }

    /**
     * Returns an empty string for null. Example: 7250 divided by 1000 is 7.25, formatted with the
     * app locale to at most two decimals and followed by the translated kWh unit.
     */
    public String getSessionEnergyAsString() {
        if (sessionEnergy == null)
            return "";
        NumberFormat format = NumberFormat.getInstance(LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext()));
        format.setMaximumFractionDigits(2);
        return format.format((float) (sessionEnergy / 1000)) + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_KWH__MAX_10"); // convert to kWh
    }

    public String getSessionSolarUsage() {
        return sessionSolarUsage;
    }

    /**
     * Returns an empty string for null and for any value outside the three handled constants.
     */
    public String getSessionSolarUsageAsString() {
        if (sessionSolarUsage == null) return "";
        switch (sessionSolarUsage) {
            case NONE:
                return TranslationManager.getInstance().translate("API_SelreRo_Solar_Usage_None__MAX_25");
            case MostlySolar:
                return TranslationManager.getInstance().translate("API_SelreRo_Solar_Usage_Mostly_Solar__MAX_25");
            case SolarPowered:
                return TranslationManager.getInstance().translate("API_SelreRo_Solar_Usage_Solar_Powered__MAX_25");
            default:
                return "";
        }
    }

    public Long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * An inactive session (sessionActive null or false) shows only its date, formatted in the
     * device's default time zone, and the timezone argument is not used. An active session is
     * formatted in the given zone, and the pattern depends on how far back it started.
     */
    public String getSessionStartTimeAsString(String timezone) {
        if (getSessionStartTime() == null) {
            return "";
        } else {
            if (sessionActive == null || !sessionActive) {
                Calendar startTime = Calendar.getInstance();
                startTime.setTimeInMillis(getSessionStartTime());
                SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy");
                return f.format(startTime.getTime());
            }
            // Follows the device's 24-hour setting to choose "HH:mm" or "hh:mm aa" patterns below.
            boolean is24Hour = DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext());

            if (sessionStartTime == null) return "";

            // c holds the current time in the device's default zone, while then holds the start
            // time in the requested zone; TimeZone.getTimeZone falls back to GMT for an unknown
            // ID.
            final Calendar c = Calendar.getInstance();
            final Calendar then = Calendar.getInstance();
            then.setTimeZone(TimeZone.getTimeZone(timezone));
            then.setTimeInMillis(getSessionStartTime());

            SimpleDateFormat f1;
            SimpleDateFormat f2;
            SimpleDateFormat f3;

            if (is24Hour) {
                f1 = new SimpleDateFormat("HH:mm");
                f2 = new SimpleDateFormat("EEEE, HH:mm");
                f3 = new SimpleDateFormat("MMM d, yyyy");
            } else {
                f1 = new SimpleDateFormat("hh:mm aa");
                f2 = new SimpleDateFormat("EEEE, hh:mm aa");
                f3 = new SimpleDateFormat("MMM d, yyyy");
            }
            // Each formatter gets the requested zone so printed times match the zone used for
            // then.
            f1.setTimeZone(TimeZone.getTimeZone(timezone));
            f2.setTimeZone(TimeZone.getTimeZone(timezone));
            f3.setTimeZone(TimeZone.getTimeZone(timezone));

            // Same calendar day as now gives the translated "today" label plus the time. Otherwise
            // a start less than 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms ago, which fits in an
            // int, gives weekday and time. Anything older gives the date. A start later than now
            // on another day yields a negative difference and so also takes the weekday branch.
            if (c.get(Calendar.YEAR) == then.get(Calendar.YEAR) && c.get(Calendar.MONTH) == then.get(Calendar.MONTH) && c.get(Calendar.DAY_OF_MONTH) == then.get(Calendar.DAY_OF_MONTH)) {
                // today
                return TranslationManager.getInstance().translate("API_SelreRo_Units_Today__MAX_15") + " ," + f1.format(then.getTime());
            } else if (System.currentTimeMillis() - then.getTimeInMillis() < 7 * 24 * 60 * 60 * 1000) {
                // within the last week
                return f2.format(then.getTime());
            } else {
                // older
                return f3.format(then.getTime());
            }
        }
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns an empty string for null and for status values without a case, such as UNDEFINED or
     * NONE.
     */
    public String getStatusAsString() {
        String res = "";
        if (status == null)
            return res;
        switch (status) {
            case Disconnected:
                res = TranslationManager.getInstance().translate("API_SelreRo_Status_Not_Connected__MAX_25");
                break;
            case Connected:
                res = TranslationManager.getInstance().translate("API_SelreRo_Status_Plugged_In__MAX_25");
                break;
            case Charging:
                res = TranslationManager.getInstance().translate("API_SelreRo_Status_Charging__MAX_25");
                break;
            case Unknown:
                res = TranslationManager.getInstance().translate("API_SelreRo_Status_Unknown__MAX_25");
                break;
        }
        return res;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public String getType() {
        return type;
    }

    public boolean isScenarioSupported() {
        return isScenarioSupported;
    }

    /**
     * Matches equals by hashing reporterId alone, so objects equal by identifier land in the same
     * hash bucket.
     */
    @Override
    public int hashCode() {
        return getReporterId().hashCode();
    }

    /**
     * True only for SOLAR_POWERED and MOSTLY_SOLAR; NONE, null and unknown values hide the solar
     * usage line.
     */
    public boolean isSessionSolarUsageVisible() {
        if (sessionSolarUsage == null)
            return false;
        switch (sessionSolarUsage) {
            case SolarPowered:
            case MostlySolar:
                return true;
            default:
                return false;
        }
    }

    /**
     * Setters like this one do not call notifyPropertyChanged, so bound views will not refresh
     * from this change alone.
     */
    public void setActionOperationDetails(List<ActionOperationDetails> actionOperationDetails) {
        this.actionOperationDetails = actionOperationDetails;
    }

    public void setActivationState(String activationState) {
        this.activationState = activationState;
    }

    public void setAppliance(Appliance appliance) {
        this.appliance = appliance;
    }

    public void setChargerProblemDetails(String chargerProblemDetails) {
        this.chargerProblemDetails = chargerProblemDetails;
    }

    public void setChargerStatus(String chargerStatus) {
        this.chargerStatus = chargerStatus;
    }

    public void setChargerStatusSubtitle(List<ChargerStatusSubtitle> chargerStatusSubtitle) {
        this.chargerStatusSubtitle = chargerStatusSubtitle;
    }

    public void setDeviceTriggers(List<LoadDeviceTrigger> deviceTriggers) {
        this.deviceTriggers = deviceTriggers;
    }

    public void setExcessPV(Integer excessPV) {
        this.excessPV = excessPV;
    }

    public void setFirstSessionStartTime(Long firstSessionStartTime) {
        this.firstSessionStartTime = firstSessionStartTime;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setReconnectInterval(Integer reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public void setReporterId(Long reporterId) {
        this.reporterId = reporterId;
    }

    public void setScenarioSupported(boolean scenarioSupported) {
        isScenarioSupported = scenarioSupported;
    }

    /**
     * Notifies the generated binding id for scheduleInfo so views bound to it redraw.
     */
    public void setScheduleInfo(ScheduleInfo scheduleInfo) {
        this.scheduleInfo = scheduleInfo;
        notifyPropertyChanged(DataBindingIds.scheduleInfo);
    }

    public void setScheduleTitle(String scheduleTitle) {
        this.scheduleTitle = scheduleTitle;
        notifyPropertyChanged(DataBindingIds.scheduleTitle);
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSessionActive(Boolean sessionActive) {
        this.sessionActive = sessionActive;
        notifyPropertyChanged(DataBindingIds.sessionActive);
    }

    public void setSessionDistance(Float sessionDistance) {
        this.sessionDistance = sessionDistance;
        notifyPropertyChanged(DataBindingIds.sessionDistance);
    }

    public void setSessionDuration(Integer sessionDuration) {
        this.sessionDuration = sessionDuration;
        notifyPropertyChanged(DataBindingIds.sessionDuration);
    }

    public void setSessionEnergy(Float sessionEnergy) {
        this.sessionEnergy = sessionEnergy;
        notifyPropertyChanged(DataBindingIds.sessionEnergy);
    }

    /**
     * Unlike the neighbouring session setters, this one does not notify observers, so a bound
     * start-time text keeps its old value until something else triggers a refresh.
     */
    public void setSessionStartTime(Long sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    /**
     * Notifies binding observers; views using getStatusAsString refresh only if they are bound to
     * this same id.
     */
    public void setStatus(String status) {
        this.status = status;
        notifyPropertyChanged(DataBindingIds.status);
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
        notifyPropertyChanged(DataBindingIds.subStatus);
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Copies field references, not contents, so lists and nested objects such as scheduleInfo and
     * appliance are shared between the copy and the source, and changing a shared list shows in
     * both.
     */
    public SelreRo(SelreRo charger) {
        this.reporterId = charger.reporterId;
        this.serialNumber = charger.serialNumber;
        this.name = charger.name;
        this.manufacturer = charger.manufacturer;
        this.model = charger.model;
        this.status = charger.status;
        this.subStatus = charger.subStatus;
        this.actionOperationDetails = charger.actionOperationDetails;
        this.sessionStartTime = charger.sessionStartTime;
        this.chargerStatus = charger.chargerStatus;
        this.sessionActive = charger.sessionActive;
        this.sessionDuration = charger.sessionDuration;
        this.sessionEnergy = charger.sessionEnergy;
        this.sessionSolarUsage = charger.sessionSolarUsage;
        this.sessionDistance = charger.sessionDistance;
        this.activationState = charger.activationState;
        this.chargerProblemDetails = charger.chargerProblemDetails;
        this.chargingHistoryTimeSpan = charger.chargingHistoryTimeSpan;
        this.scheduleTitle = charger.scheduleTitle;
        this.chargerStatusSubtitle = charger.chargerStatusSubtitle;
        this.scheduleInfo = charger.scheduleInfo;
        this.reconnectInterval = charger.reconnectInterval;
        this.deviceTriggers = charger.deviceTriggers;
        this.excessPV = charger.excessPV;
        this.appliance = charger.appliance;
        this.firstSessionStartTime = charger.firstSessionStartTime;
        this.type = charger.type;
        this.communicationStatus = charger.communicationStatus;
        this.isScenarioSupported = charger.isScenarioSupported;
    }

    /**
     * Field order here is the wire format; the Parcel constructor reads in this exact sequence, so
     * any field added, removed or reordered here must change there at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for boxed fields so a null survives the round trip instead of turning
        // into 0 or false.
        dest.writeValue(this.reporterId);
        dest.writeString(this.serialNumber);
        dest.writeString(this.name);
        dest.writeString(this.manufacturer);
        dest.writeString(this.model);
        dest.writeString(this.status);
        dest.writeString(this.subStatus);
        // writeTypedList writes each element through its own Parcelable methods and is read back
        // with the element type's CREATOR.
        dest.writeTypedList(this.actionOperationDetails);
        dest.writeValue(this.sessionStartTime);
        dest.writeString(this.chargerStatus);
        dest.writeValue(this.sessionActive);
        dest.writeValue(this.sessionDuration);
        dest.writeValue(this.sessionEnergy);
        dest.writeString(this.sessionSolarUsage);
        dest.writeValue(this.sessionDistance);
        dest.writeString(this.activationState);
        dest.writeString(this.chargerProblemDetails);
        // Written through Java serialization, which requires the time span type to implement
        // Serializable.
        dest.writeSerializable(this.chargingHistoryTimeSpan);
        dest.writeString(this.scheduleTitle);
        dest.writeTypedList(this.chargerStatusSubtitle);
        dest.writeParcelable(this.scheduleInfo, flags);
        // writeList records type information per element, so it is read back with readList and a
        // class loader rather than a CREATOR.
        dest.writeList(this.deviceTriggers);
        dest.writeValue(this.reconnectInterval);
        dest.writeValue(this.excessPV);
        dest.writeParcelable(this.appliance, flags);
        dest.writeValue(this.firstSessionStartTime);
        dest.writeString(this.type);
        dest.writeString(this.communicationStatus);
        dest.writeLong(this.lastCommunicationTime);
        // Parceled as 1 or 0 because it is a primitive boolean; the reader maps any non-zero value
        // back to true.
        dest.writeInt(this.isScenarioSupported ? 1 : 0);
        dest.writeParcelable(this.billingSettings, flags);
        dest.writeString(this.currentSessionBillingAccount);
        dest.writeString(this.latestSessionBillingAccount);
        dest.writeString(this.latestSessionBillingAccountName);
    }

    /**
     * Mirrors writeToParcel field by field; reading out of order would shift every later value
     * into the wrong field.
     */
    protected SelreRo(Parcel in) {
        this.reporterId = (Long) in.readValue(Long.class.getClassLoader());
        this.serialNumber = in.readString();
        this.name = in.readString();
        this.manufacturer = in.readString();
        this.model = in.readString();
        this.status = in.readString();
        this.subStatus = in.readString();
        // Rebuilds the list as a new ArrayList using the element type's CREATOR.
        this.actionOperationDetails = in.createTypedArrayList(ActionOperationDetails.CREATOR);
        this.sessionStartTime = (Long) in.readValue(Long.class.getClassLoader());
        this.chargerStatus = in.readString();
        this.sessionActive = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.sessionDuration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.sessionEnergy = (Float) in.readValue(Float.class.getClassLoader());
        this.sessionSolarUsage = in.readString();
        this.sessionDistance = (Float) in.readValue(Float.class.getClassLoader());
        this.activationState = in.readString();
        this.chargerProblemDetails = in.readString();
        this.chargingHistoryTimeSpan = (ChargingHistoryTimeSpan) in.readSerializable();
        this.scheduleTitle = in.readString();
        this.chargerStatusSubtitle = in.createTypedArrayList(ChargerStatusSubtitle.CREATOR);
        this.scheduleInfo = in.readParcelable(ScheduleInfo.class.getClassLoader());
        // readList fills an existing list, so a fresh ArrayList is created first to receive the
        // elements.
        this.deviceTriggers = new ArrayList<>();
        in.readList(this.deviceTriggers, LoadDeviceTrigger.class.getClassLoader());
        this.reconnectInterval = (Integer) in.readValue(Integer.class.getClassLoader());
        this.excessPV = (Integer) in.readValue(Integer.class.getClassLoader());
        this.appliance = in.readParcelable(Appliance.class.getClassLoader());
        this.firstSessionStartTime = (Long) in.readValue(Appliance.class.getClassLoader());
        this.type = in.readString();
        this.communicationStatus = in.readString();
        this.lastCommunicationTime = in.readLong();
        // Any non-zero int reads as true, matching the 1 or 0 written above.
        this.isScenarioSupported = in.readInt() != 0;
        this.billingSettings = in.readParcelable(BillingSettings.class.getClassLoader());
        this.currentSessionBillingAccount = in.readString();
        this.latestSessionBillingAccount = in.readString();
        this.latestSessionBillingAccountName = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator<SelreRo> CREATOR = new Creator<SelreRo>() {
        @Override
        public SelreRo createFromParcel(Parcel source) { return new SelreRo(source); }

        @Override
        public SelreRo[] newArray(int size) { return new SelreRo[size]; }
    };

}
