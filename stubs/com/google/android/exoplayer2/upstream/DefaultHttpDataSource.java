/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.upstream.DefaultHttpDataSource): an HTTP data source
   with a user agent; it opens no connection here. */
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSource implements DataSource {
    private final String userAgent;

    private DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public static final class Factory implements DataSource.Factory {
        private String userAgent;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(userAgent);
        }
    }
}
