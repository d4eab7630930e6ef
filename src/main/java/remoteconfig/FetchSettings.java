/*
 * Holds an immutable pair of remote-config fetch values, a timeout and a minimum fetch interval,
 * which are created only through the nested Builder. The builder starts from default values, and
 * build copies them into a new instance.
 */
package remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

public class FetchSettings {

    private final long fetchTimeout;
    private final long minimumFetchInterval;

    public long getFetchTimeout() {
        return this.fetchTimeout;
    }

    public long getMinimumFetchInterval() {
        return this.minimumFetchInterval;
    }

    private FetchSettings(Builder builder) {
        this.fetchTimeout = builder.fetchTimeout;
        this.minimumFetchInterval = builder.minimumFetchInterval;
    }

    /**
     * Only the minimum interval can be changed here; the timeout always keeps the value set in the
     * Builder constructor.
     */
    public static class Builder {
        private long fetchTimeout;
        private long minimumFetchInterval;

        public Builder() {
            // The timeout defaults to 60, and the interval defaults to ConfigFetchHandler's
            // standard minimum.
            this.fetchTimeout = 60L;
            this.minimumFetchInterval = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;
        }

        public FetchSettings build() {
            return new FetchSettings(this);
        }

        public Builder setMinimumFetchInterval(long j) {
            // A negative value throws, while zero is accepted and stored as is.
            if (j < 0) {
                throw new IllegalArgumentException("Minimum interval between fetches has to be a non-negative number. " + j + " is an invalid argument");
            }
            this.minimumFetchInterval = j;
            return this;
        }
    }
}
