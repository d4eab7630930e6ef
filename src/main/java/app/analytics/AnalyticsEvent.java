/*
 * Plain data holder with public fields; only userName goes through accessors.
 */
package app.analytics;

/**
 * One timed home-automation action, written by ActivationAnalytics under
 * HAactionsV2/siteId/userName/pushKey.
 */
public class AnalyticsEvent {

    public long siteId;
    public String deviceName;
    public String api;
    public String startTime;
    public String action;
    public long duration;
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
