/* Stand-in for the Five ad SDK internals (the app keeps a copy of its public classes in app/ad): plain, shows and sends nothing. */
package app.ad;

import java.util.Map;

import org.json.JSONObject;

import image.cache.CacheConfigHolder;
import image.cache.CacheSnapshot;

public final class PlayerContext {
    public final AdConfig config;
    /** No config bundle is ever fetched, so logging stays off. */
    public final CacheConfigHolder cacheConfig = new CacheConfigHolder(new CacheSnapshot(null, null, 0));
    public final Serializer serializer = new Serializer();
    public final HttpClient httpClient = new HttpClient();

    PlayerContext(AdConfig config) {
        this.config = config;
    }

    public static final class Serializer {
        public String serialize(Map params) {
            return new JSONObject(params).toString();
        }
    }

    public static final class Result {
        public final boolean success;
        Result(boolean success) {
            this.success = success;
        }
    }

    /** The ad network's servers can't be reached from here: every request fails. */
    public static final class HttpClient {
        public Result post(String url, String method, String body, String contentType) {
            return new Result(false);
        }
    }
}
