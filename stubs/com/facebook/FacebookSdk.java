// Stand-in for the Facebook SDK: the SDK is never set up here (no application id), so automatic app
// event logging is off and no app id is known.
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static String getApplicationId() {
        return null;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return false;
    }
}
