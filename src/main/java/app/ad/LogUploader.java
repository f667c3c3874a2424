/*
 * Background task that serializes an error-parameter map with the player context's serializer and
 * POSTs it as UTF-8 JSON to a fixed HTTPS logging path.
 */
package app.ad;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class LogUploader implements Runnable {

    public final Map params;

    public LogUploader(HashMap map) {
        this.params = map;
    }

    public final void run() {
        // Every exception is caught so none escapes onto the logging handler thread.
        try {
            PlayerContext context = AppContainer.instance().context;
            Uri.Builder builder = new Uri.Builder().scheme("https").authority("log.fivecdm.com");
            builder.path("ander");
            String url = builder.toString();
            String name = context.serializer.serialize(params);
            if (!context.httpClient.post(url, "POST", name, "application/json;charset=utf-8").success) {
                // upload failures are ignored
            }
        } catch (Throwable ignore) {}
    }
}
