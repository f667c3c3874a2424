// Stand-in for Firebase Remote Config: the values come from the app's web API stand-in instead of
// Firebase. fetchAndActivate() asks <server>remote_config (the base URL that SyncApiClient.serverUrl
// gives) on a background thread and, on the main looper, activates the values it hands out, or
// fails when it can't be reached. The getters answer from the activated values, then the in-app
// defaults set with setDefaultsAsync, else the library's static defaults ("", 0, false). Values
// convert as in the library: booleans from 1/true/t/yes/y/on and 0/false/f/no/n/off/"", longs by
// Long.parseLong.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import net.eldatra.FetchConfig;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private FetchConfig settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    private FirebaseRemoteConfig() {
    }

    /**
     * The settings are kept but fetch never reads them, so the connect timeout stays at 60
     * seconds, unlike Firebase, which applies the fetch timeout from its settings.
     */
    public Task<Void> setConfigSettingsAsync(FetchConfig settings) {
        synchronized (this) {
            this.settings = settings;
        }
        return completeLater(null, null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        Map<String, String> converted = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            Object value = entry.getValue();
            converted.put(entry.getKey(), value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value));
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(converted);
        }
        return completeLater(null, null);
    }

    /**
     * Every call fetches anew and resolves true on success in this stub, unlike Firebase, which
     * honours the minimum fetch interval and resolves false when the fetched values were already
     * active.
     */
    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> fetched = new HashMap<>();
                Exception failure = null;
                try {
                    JSONObject values = fetch().getJSONObject("values");
                    for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        fetched.put(key, values.get(key).toString());
                    }
                } catch (Exception e) {
                    failure = new FirebaseRemoteConfigException("the config could not be fetched: " + e);
                }
                final Exception error = failure;
                TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            source.setException(error);
                            return;
                        }
                        synchronized (FirebaseRemoteConfig.this) {
                            activated.clear();
                            activated.putAll(fetched);
                        }
                        source.setResult(true);
                    }
                });
            }
        }).start();
        return source.getTask();
    }

    private static JSONObject fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(app.image.SyncApiClient.serverUrl("") + "remote_config").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout((int) (RemoteConfigComponent.CONNECTION_TIMEOUT_IN_SECONDS * 1000));
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private String value(String key) {
        String value = activated.get(key);
        return value != null ? value : defaults.get(key);
    }

    public synchronized String getString(String key) {
        String value = value(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public synchronized boolean getBoolean(String key) {
        String value = value(key);
        if (value != null) {
            if (TRUE_REGEX.matcher(value).matches()) {
                return true;
            }
            if (FALSE_REGEX.matcher(value).matches()) {
                return false;
            }
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public synchronized long getLong(String key) {
        String value = value(key);
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                // Not a long: the static default answers.
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }

    private static <T> Task<T> completeLater(final T result, final Exception failure) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        TaskExecutors.MAIN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    source.setException(failure);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
