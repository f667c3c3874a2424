// Stand-in for Firebase Remote Config: holds only the default fetch connection timeout (60 seconds) that
// the settings builder starts from.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {

    public static final long CONNECTION_TIMEOUT_IN_SECONDS = 60;

    private RemoteConfigComponent() {
    }
}
