/*
 * Immutable fetch settings made through Builder, with a default fetch interval of 60 seconds and
 * the Firebase Remote Config connection timeout. Builder has no setters here, so build() always
 * yields these defaults.
 */
package net.eldatra;

public class FetchConfig {

    private final long fetchIntervalSeconds;
    private final long timeoutSeconds;

    private FetchConfig(Builder builder) {
        this.fetchIntervalSeconds = builder.fetchIntervalSeconds;
        this.timeoutSeconds = builder.timeoutSeconds;
    }

    public long getFetchIntervalSeconds() {
        return fetchIntervalSeconds;
    }

    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public static class Builder {
        private long fetchIntervalSeconds = 60;
        private long timeoutSeconds = com.google.firebase.remoteconfig.RemoteConfigComponent.CONNECTION_TIMEOUT_IN_SECONDS;

        public FetchConfig build() {
            return new FetchConfig(this);
        }
    }
}
