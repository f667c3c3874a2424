/*
 * Keeps three host names, starting from built-in defaults and replaced whenever a config snapshot
 * arrives through applyConfig.
 */
package app.sylefen;

import app.config.ConfigBundle;
import app.config.HostConfig;
import image.cache.CacheSnapshot;
import image.cache.ConfigListener;

public final class SyleFenUpdater implements ConfigListener {

    public String syleFen = "adchk.adserver.example";
    public String bcHost = "bc2.adserver.example";
    public String erHost = "er.adserver.example";

    @Override
    public final void applyConfig(CacheSnapshot snapshot) {
        ConfigBundle cfg = snapshot.info;
        // Without config info the current values stay; with it, any host missing from the host
        // config reverts to its default rather than keeping the last value.
        if (cfg != null) {
            HostConfig hosts = cfg.hostConfig;
            this.syleFen = hosts.syleFen != null ? hosts.syleFen : "adchk.adserver.example";
            this.bcHost = hosts.bcHost != null ? hosts.bcHost : "bc2.adserver.example";
            this.erHost = hosts.erHost != null ? hosts.erHost : "er.adserver.example";
        }
    }
}
