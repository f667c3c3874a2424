// Stand-in for Firebase Analytics: one instance per process; logged events and the user id go nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    private FirebaseAnalytics() {
    }

    public void logEvent(String name, Bundle params) {
        // Nothing is recorded or sent.
    }

    public void setUserId(String id) {
        // Nothing is recorded or sent.
    }

    public static class Event {
        public static final String SIGN_UP = "sign_up";

        protected Event() {
        }
    }
}
