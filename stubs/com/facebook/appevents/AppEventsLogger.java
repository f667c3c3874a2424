// Stand-in for the Facebook SDK app events: logged events go nowhere.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    private AppEventsLogger() {
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Nothing is recorded or sent.
    }
}
