/* Stand-in for the Five ad SDK internals (the app keeps a copy of its public classes in app/ad): plain, shows and sends nothing. */
package app.ad;

import android.content.Context;

public final class SdkInitializer {
    private static boolean initialized;

    public static synchronized void initialize(Context context, AdConfig config) {
        AppContainer.instance().context = new PlayerContext(config.copy());
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
