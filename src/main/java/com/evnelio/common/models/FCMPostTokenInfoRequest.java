/*
 * Gson request body that describes one device token registration: the client application, the
 * current and previous token, the OS and app versions, and the time zone. The osPlatform field is
 * set only by the constructors, and both set it to "Android", so there is no setter for it.
 * Equality compares just the token, the two versions and the time zone, so two requests that
 * differ only in application name or previous token count as equal.
 */
package com.evnelio.common.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FCMPostTokenInfoRequest {
    /**
     * Returns the literal "Android" and does not read the field, so this getter returns "Android"
     * even if the field held another value after deserialization.
     */
    public String getOsPlatform() {
        return "Android";
    }

    /**
     * Final and assigned only in the constructors, so a serialized request built through either
     * constructor carries osPlatform "Android".
     */
    @Expose
    @SerializedName("osPlatform")
    private final String osPlatform;

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    @Expose
    @SerializedName("clientApplicationName")
    private String clientApplicationName;

    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    /**
     * The token this device held before deviceToken; it is stored and serialized as given and may
     * be null.
     */
    @Expose
    @SerializedName("previousToken")
    private String previousToken;

    @Expose
    @SerializedName("osVersion")
    private String osVersion;

    @Expose
    @SerializedName("appVersion")
    private String appVersion;

    @Expose
    @SerializedName("timeZone")
    private String timeZone;

    public FCMPostTokenInfoRequest() {
        osPlatform = "Android";
    }

    /**
     * The osVersionName and appVersionName arguments fill the osVersion and appVersion fields,
     * which serialize under the keys osVersion and appVersion.
     */
    public FCMPostTokenInfoRequest(String clientApplicationName, String deviceToken, String previousToken, String osVersionName, String appVersionName, String timeZone) {
        osPlatform = "Android";
        this.clientApplicationName = clientApplicationName;
        this.deviceToken = deviceToken;
        this.previousToken = previousToken;
        this.osVersion = osVersionName;
        this.appVersion = appVersionName;
        this.timeZone = timeZone;
    }

    public String getClientApplicationName() {
        return clientApplicationName;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getPreviousToken() {
        return previousToken;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setClientApplicationName(String clientApplicationName) {
        this.clientApplicationName = clientApplicationName;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPreviousToken(String previousToken) {
        this.previousToken = previousToken;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Calls equals on this object's deviceToken, osVersion, appVersion and timeZone, so all four
     * must be non-null here; clientApplicationName, previousToken and osPlatform are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof FCMPostTokenInfoRequest
                && this.deviceToken.equals(((FCMPostTokenInfoRequest) obj).deviceToken)
                && this.osVersion.equals(((FCMPostTokenInfoRequest) obj).osVersion)
                && this.appVersion.equals(((FCMPostTokenInfoRequest) obj).appVersion)
                && this.timeZone.equals(((FCMPostTokenInfoRequest) obj).timeZone);
    }
}
