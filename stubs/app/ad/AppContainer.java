/* Stand-in for the Five ad SDK internals (the app keeps a copy of its public classes in app/ad): plain, shows and sends nothing. */
package app.ad;

public final class AppContainer {
    private static final AppContainer INSTANCE = new AppContainer();

    public PlayerContext context = new PlayerContext(null);

    public static AppContainer instance() {
        return INSTANCE;
    }
}
