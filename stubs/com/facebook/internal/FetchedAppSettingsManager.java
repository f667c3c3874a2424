// Stand-in for the Facebook SDK: app settings are never fetched here (no application id, no network),
// so there are none to answer with.
package com.facebook.internal;

public final class FetchedAppSettingsManager {

    private FetchedAppSettingsManager() {
    }

    public static FetchedAppSettings queryAppSettings(String applicationId, boolean forceRequery) {
        return null;
    }
}
