// Stand-in for the Facebook SDK: the app settings fetched from the Graph API; only the restrictive data
// setting (a JSON text of event rules) is read.
package com.facebook.internal;

public final class FetchedAppSettings {

    private final String restrictiveDataSetting;

    public FetchedAppSettings(String restrictiveDataSetting) {
        this.restrictiveDataSetting = restrictiveDataSetting;
    }

    public String getRestrictiveDataSetting() {
        return restrictiveDataSetting;
    }
}
