/*
 * Remote-config error for a throttled fetch, defaulting to the message "Fetch was throttled."
 */
package remoteconfig;

public class FetchThrottledException extends RemoteConfigException {

    public FetchThrottledException(long j) {
        this("Fetch was throttled.", j);
    }

    public FetchThrottledException(String str, long j) {
        super(str);
    }
}
