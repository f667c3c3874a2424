// Stand-in for the Facebook SDK app events: one logged event; only its name is read.
package com.facebook.appevents;

import android.os.Bundle;

import java.util.UUID;

public final class AppEvent {

    private final String name;

    public AppEvent(String contextName, String eventName, Double valueToSum, Bundle parameters,
                    boolean isImplicitlyLogged, boolean isInBackground, UUID currentSessionId) {
        this.name = eventName;
    }

    public String getName() {
        return name;
    }
}
