package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.CloudPreferences;
import app.history.RecordHistory;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.DiaryEntry;
import app.model.FoodRecord;
import app.model.LinkedAccount;
import app.model.LinkedApp;
import app.model.Measurement;
import app.model.MemberRole;
import app.model.PremiumStatus;
import app.model.SyncData;
import app.model.UserProfile;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import jp.co.mivavio.piyolog.AppController;

/**
 * Client of the app's web API: record sync, share codes, clients, account links, Alexa and
 * Assistant settings, cloud preferences and the data migrations.
 *
 * Every request is a JSON POST to the server URL plus the endpoint name, sent on its own thread;
 * the reply is a JSON object whose integer "status" is 200 on success. Listeners are always called
 * on the main thread. Version 1 requests (api_version 1.2) carry the user id and the user token,
 * version 2 requests (api_version 2.0) the user id and this device's client id and token (the
 * Measurement record).
 *
 * The server URL is the "api_server_url" setting in "PiyoLogData" (or the system property
 * "api.server.url"); without it the built-in addresses are used. See {@link #serverUrl(String)}.
 *
 * Sync: records whose minorVersion is 0 have not reached the server yet. A sync sends them with
 * the user's version pair; the server answers with its version pair and every record newer than
 * the pair sent (the records just uploaded included, now with their versions), which are merged
 * into the store.
 */
public class SyncApiClient {

    private static final String SERVER_URL = "https://api.service.example/";
    private static final String SERVER_URL_V2 = "https://api2.service.example/";
    private static final double API_VERSION = 1.2;
    private static final double API_VERSION_V2 = 2.0;

    /** HTTP and read timeouts of one request. */
    private static final int TIMEOUT_MILLIS = 60000;
    /** A sync is not started again within 3 s of the last one. */
    private static final long MINIMUM_SYNC_INTERVAL = 3000L;
    /** Delay between scheduled syncs. */
    private static final long POLLING_INTERVAL = 30000L;
    /** A sync still running after 2 min counts as lost. */
    private static final long REQUEST_TIMEOUT = 120000L;
    /** The last sync is stale after 5 min. */
    private static final long STALE_INTERVAL = 300000L;
    /** At most this many events, day logs and food records go up in one request. */
    private static final int MAX_UPLOAD = 100;

    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_NO_CHILD = 210;
    public static final int STATUS_ERROR = 400;
    public static final int STATUS_NEED_RESTORE = 401;
    public static final int STATUS_INVALID_TOKEN = 403;

    public static SyncApiClient getInstance() {
        return AppController.getSyncApiClient();
    }

    // ===== Listeners =====

    public interface SyncListener {
        void onSyncStarted();
        void onSyncSucceeded();
        void onSyncFailed();
    }

    /** Receives the milk events a sync newly brought in, after they were stored. */
    public interface NewEventsListener {
        void onNewEvents(List<BabyEvent> events);
    }

    /** onFailure: the server refused (error status); onCancel: the server could not be reached. */
    public interface ForceSyncListener {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    public interface TokenListener {
        void onSuccess();
        void onVerifyFailure();
        void onError();
    }

    public interface V5Callback {
        void onSuccess();
        void onFailure();
    }

    public interface CreateUserListener {
        void onCreated(String userId, int clientId, String clientToken);
        void onFailure();
    }

    public interface V6Callback {
        void onSuccess(String userId, int clientId, String clientToken, MemberRole role);
        void onFailure();
    }

    public interface V7Callback {
        void onSuccess();
        void onFailure();
    }

    public interface CreateCodeListener {
        void onCreated(String code, long expireTime);
        void onFailure();
    }

    /** onInvalidCode: the server refused the code; onError: the server could not be reached. */
    public interface ConfirmCodeListener {
        void onConfirmed(String userId, Measurement client);
        void onInvalidCode();
        void onError();
    }

    /** onError: no user is linked to the Google account; onFailure: the request failed. */
    public interface GoogleLoginListener {
        void onLoggedIn(String userId, int clientId, String clientToken, MemberRole role);
        void onError();
        void onFailure();
    }

    public interface GoogleAccountLinkListener {
        void onSuccess();
        void onFailure();
        void onAlreadyLinked();
        void onNoneLinked();
        void onAnotherClient();
        void onDifferentAccount();
    }

    public interface AccountLinkStatusListener {
        void onStatus(Boolean google, Boolean apple, Boolean amazon, Boolean mail);
        void onFailure();
    }

    public interface ClientListListener {
        void onLoaded(List<UserProfile> list);
        void onFailure();
    }

    public interface ClientInfoListener {
        void onLoaded(UserProfile userProfile);
        void onFailure();
    }

    public interface UpdateClientListener {
        void onUpdated(UserProfile userProfile);
        void onFailure();
    }

    public interface LinkAccountListListener {
        void onLoaded(ArrayList<LinkedAccount> list);
        void onFailure();
    }

    public interface UpdateLinkListener {
        void onUpdated(String linkId, LinkedAccount.Status status);
        void onFailure();
    }

    public interface LinkAppInfoListener {
        void onLoaded(LinkedApp linkedApp);
        void onFailure();
    }

    /** The change history of one event, oldest first. */
    public interface LinkedAccountsListener {
        void onLoaded(ArrayList<RecordHistory> result);
        void onFailure();
    }

    public interface AlexaSettingsListener {
        void onLoaded(BabyUnitSettings settings);
        void onFailure();
    }

    public interface SetAlexaSettingsListener {
        void onSuccess();
        void onFailure();
    }

    public interface AssistantSettingsListener {
        void onLoaded(LegacyBabyUnitSettings settings);
        void onFailure();
    }

    public interface SetSettingsListener {
        void onSuccess();
        void onFailure();
    }

    /** onParseError: the server holds no (readable) preferences. */
    public interface CloudPreferenceListener {
        void onLoaded(CloudPreferences cloudPreferences);
        void onParseError();
        void onFailure();
    }

    public interface SavePreferenceListener {
        void onSuccess();
        void onFailure();
    }

    /** The id is what the server gets as "type". */
    public enum ShareCodeType {
        TAKEOVER(0),
        SHARE(1),
        LINK(2);

        private final int id;

        ShareCodeType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    // ===== State =====

    private Context context;
    private SyncListener syncListener;
    private NewEventsListener eventsListener;
    private boolean syncDisabled = false;
    private boolean migrating = false;
    private boolean paused = false;
    private boolean syncing = false;
    private long lastSyncedDate = 0L;
    private long lastAccessDate = 0L;
    private long lastRequestDate = 0L;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollingTask = new Runnable() {
        @Override
        public void run() {
            sync();
        }
    };
    private boolean pollingScheduled = false;
    private RealmChangeListener<Realm> changeListener;

    /**
     * Keeps the context, reads the time of the last sync and uploads local changes shortly after
     * they are written.
     */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences pref = this.context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        lastSyncedDate = pref.getLong("last_synced_date", 0);
        if (changeListener == null) {
            changeListener = new RealmChangeListener<Realm>() {
                @Override
                public void onChange(Realm realm) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncIfNeedUpload();
                        }
                    }, 100);
                }
            };
            DataManager.getInstance().getRealm().addChangeListener(changeListener);
        }
    }

    private Context context() {
        if (context == null) {
            context = AppController.getInstance().getApplicationContext();
        }
        return context;
    }

    public void setSyncListener(SyncListener listener) {
        syncListener = listener;
    }

    public void setEventsListener(NewEventsListener listener) {
        eventsListener = listener;
    }

    /** While disabled no sync starts (e.g. during an import). */
    public void setSyncDisabled(boolean disabled) {
        syncDisabled = disabled;
    }

    /** While a migration runs no sync starts. */
    public void setMigrating(boolean migrating) {
        this.migrating = migrating;
    }

    public boolean isMigrating() {
        return migrating;
    }

    /** While paused (app in the background) scheduled syncs do nothing. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** A user and this device's client are stored, and sync is neither disabled nor migrating. */
    public boolean canSync() {
        if (syncDisabled || migrating) return false;
        DataManager dm = DataManager.getInstance();
        return dm.getUserId() != null && dm.getMeasurement() != null;
    }

    public long getLastSyncedDate() {
        return lastSyncedDate;
    }

    private void setLastSyncedDate(long date) {
        lastSyncedDate = date;
        context().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                .edit().putLong("last_synced_date", date).apply();
    }

    /** True when the last successful sync is more than 5 minutes old. */
    public boolean isLastSyncStale() {
        return System.currentTimeMillis() - lastSyncedDate > STALE_INTERVAL;
    }

    /** A sync running for more than 2 minutes is given up. */
    public boolean isSyncing() {
        if (syncing && System.currentTimeMillis() - lastRequestDate > REQUEST_TIMEOUT) {
            syncing = false;
        }
        return syncing;
    }

    // ===== Scheduled sync =====

    /** Syncs now and then every 30 s until cancelScheduledSync. */
    public void runScheduledSync() {
        sync();
    }

    public void cancelScheduledSync() {
        mainHandler.removeCallbacks(pollingTask);
        pollingScheduled = false;
    }

    private void schedulePolling() {
        cancelScheduledSync();
        mainHandler.postDelayed(pollingTask, POLLING_INTERVAL);
        pollingScheduled = true;
    }

    private void sync() {
        if (isSyncing()) return;
        if (!canSync() || paused) return;
        if (System.currentTimeMillis() - lastAccessDate < MINIMUM_SYNC_INTERVAL) {
            schedulePolling();
            return;
        }
        startSync(syncListener, true);
    }

    /** Uploads at once when local records are waiting and no sync runs. */
    private void syncIfNeedUpload() {
        if (isSyncing() || !canSync() || paused) return;
        if (!hasUnsyncedRecords()) return;
        startSync(syncListener, pollingScheduled);
    }

    /** One sync now, reported to the given listener only (e.g. for a widget). */
    public void syncNow(SyncListener listener) {
        if (!canSync()) {
            if (listener != null) listener.onSyncFailed();
            return;
        }
        if (isSyncing()) {
            if (listener != null) listener.onSyncFailed();
            return;
        }
        startSync(listener, false);
    }

    private boolean hasUnsyncedRecords() {
        Realm realm = DataManager.getInstance().getRealm();
        return realm.where(Baby.class).equalTo("minorVersion", 0).count() > 0
                || realm.where(BabyEvent.class).equalTo("minorVersion", 0).count() > 0
                || realm.where(DiaryEntry.class).equalTo("minorVersion", 0).count() > 0
                || realm.where(FoodRecord.class).equalTo("minorVersion", 0).count() > 0
                || realm.where(SyncData.class).equalTo("minorVersion", 0).count() > 0
                || realm.where(PremiumStatus.class).equalTo("minorVersion", 0).count() > 0;
    }

    private JSONObject credentials(String userId, Measurement client) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("api_version", API_VERSION_V2);
        params.put("user_id", userId);
        params.put("client_id", client.getValue());
        params.put("client_token", client.getLabel());
        return params;
    }

    private static JSONArray lastOf(RealmResults<?> results, boolean limit) throws JSONException {
        JSONArray array = new JSONArray();
        int from = limit && results.size() > MAX_UPLOAD ? results.size() - MAX_UPLOAD : 0;
        for (int i = from; i < results.size(); i++) {
            Object o = results.get(i);
            if (o instanceof Baby) array.put(((Baby) o).toJson());
            else if (o instanceof BabyEvent) array.put(((BabyEvent) o).toJson());
            else if (o instanceof DiaryEntry) array.put(((DiaryEntry) o).toJson());
            else if (o instanceof FoodRecord) array.put(((FoodRecord) o).toJson());
        }
        return array;
    }

    private JSONObject unsyncedData() throws JSONException {
        Realm realm = DataManager.getInstance().getRealm();
        JSONObject data = new JSONObject();
        RealmResults<Baby> babies = realm.where(Baby.class).equalTo("minorVersion", 0).findAll();
        if (babies.size() > 0) data.put("baby", lastOf(babies, false));
        RealmResults<BabyEvent> events = realm.where(BabyEvent.class).equalTo("minorVersion", 0).sort("modifiedAt").findAll();
        if (events.size() > 0) data.put("baby_event", lastOf(events, true));
        RealmResults<DiaryEntry> dayLogs = realm.where(DiaryEntry.class).equalTo("minorVersion", 0).sort("modifiedAt").findAll();
        if (dayLogs.size() > 0) data.put("day_log", lastOf(dayLogs, true));
        RealmResults<FoodRecord> foods = realm.where(FoodRecord.class).equalTo("minorVersion", 0).sort("modifiedAt").findAll();
        if (foods.size() > 0) data.put("food_record", lastOf(foods, true));
        SyncData custom = realm.where(SyncData.class).equalTo("minorVersion", 0).findFirst();
        if (custom != null) data.put("custom_event_info", custom.toJson());
        PremiumStatus purchase = realm.where(PremiumStatus.class).equalTo("minorVersion", 0).findFirst();
        if (purchase != null) data.put("purchase_info", purchase.toJson());
        return data;
    }

    private void startSync(final SyncListener listener, final boolean poll) {
        final BabyProfile user = DataManager.getInstance().getBabyProfile();
        final Measurement client = DataManager.getInstance().getMeasurement();
        if (user == null || client == null) return;
        syncing = true;
        cancelScheduledSync();
        if (listener != null) listener.onSyncStarted();

        JSONObject params;
        try {
            params = credentials(user.getName(), client);
            params.put("main_version", user.getSecondVersion());
            params.put("minor_version", user.getFirstVersion());
            params.put("app", "PiyoLog for android");
            JSONObject data = unsyncedData();
            if (data.length() > 0) params.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            syncing = false;
            syncFailed(listener);
            if (poll) schedulePolling();
            return;
        }
        lastRequestDate = System.currentTimeMillis();
        post(true, "sync", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                syncing = false;
                if (status != STATUS_SUCCESS) {
                    Log.d("Sync", "failed status = " + status);
                    syncFailed(listener);
                } else {
                    try {
                        List<BabyEvent> added = applyData(data);
                        syncSucceeded(listener);
                        if (!added.isEmpty() && eventsListener != null) {
                            eventsListener.onNewEvents(added);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        syncFailed(listener);
                    }
                }
                if (poll) schedulePolling();
            }

            @Override
            public void onServerError() {
                syncing = false;
                syncFailed(listener);
                if (poll) schedulePolling();
            }
        });
    }

    private void syncFailed(SyncListener listener) {
        lastAccessDate = System.currentTimeMillis();
        if (listener != null) listener.onSyncFailed();
    }

    private void syncSucceeded(SyncListener listener) {
        lastAccessDate = System.currentTimeMillis();
        setLastSyncedDate(new Date().getTime());
        if (listener != null) listener.onSyncSucceeded();
    }

    // ===== Merging server data =====

    /**
     * Merges a reply's version pair and records into the store in one transaction. Records are
     * matched by their keys (baby id; event id within the baby; day within the baby; food id within
     * the baby) and inserted when missing. Records of babies that are not stored are skipped.
     *
     * @return the milk events that were newly inserted
     */
    private List<BabyEvent> applyData(JSONObject reply) throws JSONException {
        List<BabyEvent> added = new ArrayList<>();
        BabyProfile user = DataManager.getInstance().getBabyProfile();
        if (user == null) return added;
        int mainVersion = reply.getInt("main_version");
        int minorVersion = reply.getInt("minor_version");
        if (user.getSecondVersion() > mainVersion
                || (user.getSecondVersion() == mainVersion && user.getFirstVersion() > minorVersion)) {
            Log.d("Sync", "server is behind, not applied");
            return added;
        }
        if (!reply.has("data") && user.getSecondVersion() == mainVersion && user.getFirstVersion() == minorVersion) {
            return added;
        }
        Realm realm = DataManager.getInstance().getRealm();
        boolean own = !realm.isInTransaction();
        if (own) realm.beginTransaction();
        try {
            user.setSecondVersion(mainVersion);
            user.setFirstVersionAndSave(minorVersion);
            if (reply.has("data")) {
                added = mergeRecords(realm, user.getName(), reply.getJSONObject("data"));
            }
            if (own) realm.commitTransaction();
        } catch (JSONException | RuntimeException e) {
            if (own) realm.cancelTransaction();
            throw e;
        }
        return added;
    }

    private static Baby findBaby(Realm realm, String babyId) {
        return realm.where(Baby.class).equalTo("babyId", babyId).findFirst();
    }

    /** Must run inside a transaction. */
    private List<BabyEvent> mergeRecords(Realm realm, String userId, JSONObject data) throws JSONException {
        List<BabyEvent> added = new ArrayList<>();
        if (data.has("baby")) {
            JSONArray array = data.getJSONArray("baby");
            for (int i = 0; i < array.length(); i++) {
                JSONObject d = array.getJSONObject(i);
                Baby baby = findBaby(realm, d.getString("baby_id"));
                if (baby == null) {
                    baby = Baby.fromJson(d);
                    baby.setUserId(userId);
                    realm.copyToRealm(baby);
                } else {
                    baby.updateFromJson(d);
                }
            }
        }
        if (data.has("baby_event")) {
            JSONArray array = data.getJSONArray("baby_event");
            for (int i = 0; i < array.length(); i++) {
                JSONObject d = array.getJSONObject(i);
                Baby baby = findBaby(realm, d.getString("baby_id"));
                if (baby == null) {
                    Log.d("Sync", "no baby");
                    continue;
                }
                BabyEvent event = baby.getEvents().where().equalTo("eventId", d.getString("event_id")).findFirst();
                if (event == null) {
                    event = BabyEvent.fromJson(d);
                    baby.getEvents().add(event);
                    if (event.getEventType().isMilkEvent()) {
                        added.add(event);
                    }
                } else {
                    event.updateFromJson(d);
                }
            }
        }
        if (data.has("day_log")) {
            JSONArray array = data.getJSONArray("day_log");
            for (int i = 0; i < array.length(); i++) {
                JSONObject d = array.getJSONObject(i);
                Baby baby = findBaby(realm, d.getString("baby_id"));
                if (baby == null) {
                    Log.d("Sync", "no baby");
                    continue;
                }
                DiaryEntry entry = baby.getDailyRecordList().where().equalTo("date", d.getInt("date")).findFirst();
                if (entry == null) {
                    baby.getDailyRecordList().add(DiaryEntry.fromJson(d));
                } else {
                    entry.updateFromJson(d);
                }
            }
        }
        if (data.has("food_record")) {
            JSONArray array = data.getJSONArray("food_record");
            for (int i = 0; i < array.length(); i++) {
                JSONObject d = array.getJSONObject(i);
                Baby baby = findBaby(realm, d.getString("baby_id"));
                if (baby == null) {
                    Log.d("Sync", "no baby");
                    continue;
                }
                FoodRecord record = baby.getMemos().where().equalTo("foodId", d.getInt("food_id")).findFirst();
                if (record == null) {
                    baby.getMemos().add(FoodRecord.fromJson(d));
                } else {
                    record.applyJson(d);
                }
            }
        }
        if (data.has("custom_event_info")) {
            JSONObject d = data.getJSONObject("custom_event_info");
            SyncData custom = realm.where(SyncData.class).findFirst();
            if (custom == null) {
                realm.copyToRealm(SyncData.fromJson(d));
            } else {
                custom.updateFromJson(d);
            }
        }
        if (data.has("purchase_info")) {
            JSONObject d = data.getJSONObject("purchase_info");
            PremiumStatus purchase = realm.where(PremiumStatus.class).findFirst();
            if (purchase == null) {
                realm.copyToRealm(PremiumStatus.fromJson(d));
            } else {
                purchase.mergeJson(d);
            }
        }
        return added;
    }

    // ===== Full download =====

    /**
     * Stores the user (and the client, when given) and merges everything the server holds.
     */
    private void storeAll(String userId, String token, Measurement client, JSONObject reply) throws JSONException {
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        try {
            BabyProfile user = realm.where(BabyProfile.class).findFirst();
            if (user == null) {
                user = realm.copyToRealm(new BabyProfile());
            }
            user.setName(userId);
            if (token != null) user.setTitle(token);
            if (client != null) {
                Measurement stored = realm.where(Measurement.class).findFirst();
                if (stored == null) {
                    stored = realm.copyToRealm(new Measurement());
                }
                stored.setValue(client.getValue());
                stored.setLabel(client.getLabel());
                stored.setRole(client.getRole());
            }
            user.setSecondVersion(reply.getInt("main_version"));
            user.setFirstVersionAndSave(reply.getInt("minor_version"));
            if (reply.has("data")) {
                mergeRecords(realm, userId, reply.getJSONObject("data"));
            }
            realm.commitTransaction();
        } catch (JSONException | RuntimeException e) {
            realm.cancelTransaction();
            throw e;
        }
    }

    private void forceSyncToApp(final boolean v2, final JSONObject params, final String userId, final String token,
                                final Measurement client, final ForceSyncListener listener) {
        syncing = true;
        lastRequestDate = System.currentTimeMillis();
        post(v2, "force_sync_to_app", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    syncing = false;
                    listener.onFailure();
                    return;
                }
                try {
                    storeAll(userId, token, client, data);
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    syncing = false;
                    listener.onFailure();
                    return;
                }
                DataManager.getInstance().reloadData(context());
                syncSucceeded(syncListener);
                syncing = false;
                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                syncing = false;
                listener.onCancel();
            }
        });
    }

    /** Downloads everything of the stored user again (time zone migration). */
    public void forceSyncToAppFromUser(ForceSyncListener listener) {
        String userId = DataManager.getInstance().getUserId();
        Measurement client = DataManager.getInstance().getMeasurement();
        if (userId == null || client == null) {
            listener.onFailure();
            return;
        }
        try {
            forceSyncToApp(true, credentials(userId, client), userId, null, null, listener);
        } catch (JSONException e) {
            listener.onFailure();
        }
    }

    /** Transfer from the old app: downloads with the user token (version 1). */
    public void forceSyncToAppWithToken(String userId, String token, ForceSyncListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION);
            params.put("user_id", userId);
            params.put("token", token);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        forceSyncToApp(false, params, userId, token, null, listener);
    }

    /** Share or take-over: stores this device's client and downloads the user's records. */
    public void forceSyncToAppWithClient(String userId, Measurement client, ForceSyncListener listener) {
        if (userId == null || client == null) {
            listener.onFailure();
            return;
        }
        try {
            forceSyncToApp(true, credentials(userId, client), userId, null, client, listener);
        } catch (JSONException e) {
            listener.onFailure();
        }
    }

    // ===== Account =====

    public void confirmToken(String userId, String token, final TokenListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION);
            params.put("user_id", userId);
            params.put("token", token);
        } catch (JSONException e) {
            listener.onVerifyFailure();
            return;
        }
        post(false, "confirm_token", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status == STATUS_SUCCESS) {
                    listener.onSuccess();
                } else {
                    listener.onVerifyFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onError();
            }
        });
    }

    public void loginWithGoogle(String idToken, final GoogleLoginListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION_V2);
            params.put("id_token", idToken);
            params.put("name", Build.MODEL);
            params.put("platform", "android");
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "google_account_login", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                try {
                    listener.onLoggedIn(data.getString("user_id"), data.getInt("client_id"),
                            data.getString("client_token"), MemberRole.fromValue(data.getInt("role")));
                } catch (JSONException e) {
                    listener.onError();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void linkGoogleAccount(String userId, Measurement client, String idToken, Boolean update, Boolean checkOnly,
                                  final GoogleAccountLinkListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            params.put("id_token", idToken);
            params.put("update", update);
            params.put("check_only", checkOnly);
            params.put("platform", "android");
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "google_account_link", params, linkResult(listener));
    }

    /** The server's "result" of a link or unlink request, handed to the listener. */
    private static ResultCallback linkResult(final GoogleAccountLinkListener listener) {
        return new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                String result = data.optString("result", "");
                switch (result) {
                    case "registered":
                        listener.onSuccess();
                        return;
                    case "already":
                        listener.onAlreadyLinked();
                        return;
                    case "none":
                        listener.onNoneLinked();
                        return;
                    case "another_client":
                        listener.onAnotherClient();
                        return;
                    case "different":
                        listener.onDifferentAccount();
                        return;
                    default:
                        listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        };
    }

    /** Removes the Google account link of the user (onSuccess: unlinked, onNoneLinked: nothing was linked). */
    public void unlinkGoogleAccount(String userId, Measurement client, final GoogleAccountLinkListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            params.put("platform", "android");
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "google_account_unlink", params, linkResult(listener));
    }

    public void getAccountLinkStatus(String userId, Measurement client, final AccountLinkStatusListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "account_link_status", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    listener.onStatus(data.getBoolean("google"), data.getBoolean("apple"),
                            data.getBoolean("amazon"), data.getBoolean("mail"));
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // ===== Share codes =====

    /** role: the role the joining client gets (null for a take-over or link code). */
    public void createShareCode(String userId, Measurement client, MemberRole role, ShareCodeType type,
                                final CreateCodeListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            if (role != null) params.put("role", role.getValue());
            params.put("type", type.getId());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "share_code_create", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    listener.onCreated(data.getString("code"), data.getLong("expiration_date"));
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    /** On success the listener gets the user id and a new (not stored) client for this device. */
    public void confirmShareCode(String userId, String code, ShareCodeType type, final ConfirmCodeListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION_V2);
            params.put("user_id", userId);
            params.put("code", code);
            params.put("name", Build.MODEL);
            params.put("type", type.getId());
        } catch (JSONException e) {
            listener.onInvalidCode();
            return;
        }
        post(true, "share_code_confirm", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onInvalidCode();
                    return;
                }
                try {
                    Measurement client = new Measurement();
                    client.setValue(data.getInt("client_id"));
                    client.setLabel(data.getString("client_token"));
                    client.setRole(MemberRole.fromValue(data.getInt("role")));
                    listener.onConfirmed(data.getString("user_id"), client);
                } catch (JSONException e) {
                    listener.onInvalidCode();
                }
            }

            @Override
            public void onServerError() {
                listener.onError();
            }
        });
    }

    // ===== Clients =====

    /** Admins get every client of the user; other clients get only themselves. */
    public void getClientList(String userId, Measurement client, final ClientListListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        final boolean admin = client.getRole() == MemberRole.ADMIN;
        post(true, admin ? "client_list" : "client_info", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    List<UserProfile> list = new ArrayList<>();
                    if (admin) {
                        JSONArray clients = data.getJSONArray("clients");
                        for (int i = 0; i < clients.length(); i++) {
                            UserProfile profile = UserProfile.fromJson(clients.getJSONObject(i));
                            if (profile != null) list.add(profile);
                        }
                    } else {
                        UserProfile profile = UserProfile.fromJson(data.getJSONObject("client"));
                        if (profile != null) list.add(profile);
                    }
                    listener.onLoaded(list);
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void getClientInfo(String userId, Measurement client, final ClientInfoListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "client_info", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    listener.onLoaded(UserProfile.fromJson(data.getJSONObject("client")));
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    /** Changes the name, role or status (each only when not null) of the client clientId. */
    public void updateClient(String userId, Measurement client, int clientId, String name, MemberRole role,
                             UserProfile.UserStatus status, final UpdateClientListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            JSONObject target = new JSONObject();
            target.put("client_id", clientId);
            if (name != null) target.put("name", name);
            if (role != null) target.put("role", role.getValue());
            if (status != null) target.put("status", status.getCode());
            params.put("target_client", target);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "update_client", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    UserProfile profile = UserProfile.fromJson(data.getJSONObject("client"));
                    if (profile == null) {
                        listener.onFailure();
                    } else {
                        listener.onUpdated(profile);
                    }
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // ===== Linked apps =====

    public void getLinkAccountList(String userId, Measurement client, final LinkAccountListListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "link_account_list", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    JSONArray links = data.getJSONArray("open_links");
                    ArrayList<LinkedAccount> list = new ArrayList<>();
                    for (int i = 0; i < links.length(); i++) {
                        LinkedAccount account = LinkedAccount.fromJson(links.getJSONObject(i));
                        if (account != null) list.add(account);
                    }
                    listener.onLoaded(list);
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void updateLinkAccount(String userId, Measurement client, String linkId, LinkedAccount.Status status,
                                  final UpdateLinkListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            params.put("link_id", linkId);
            params.put("status", status.getCode());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "update_link_account", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    JSONObject link = data.getJSONObject("link");
                    listener.onUpdated(link.getString("link_id"), LinkedAccount.Status.fromCode(link.getInt("status")));
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void getLinkApplicationInfo(String userId, Measurement client, String applicationId,
                                       final LinkAppInfoListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            params.put("application_id", applicationId);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "link_application_info", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    listener.onLoaded(new LinkedApp(data.getString("application_id"), data.getString("icon_url"),
                            data.getString("app_name_jp"), data.getString("permission"),
                            data.getString("android_package"), data.getString("android_cert"),
                            data.getString("android_cert_dev")));
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // ===== Record history =====

    public void getEventExtra(String userId, Measurement client, String eventId, final LinkedAccountsListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            params.put("event_id", eventId);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "get_baby_event_extra", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                ArrayList<RecordHistory> list = new ArrayList<>();
                try {
                    JSONArray extras = data.getJSONObject("data").getJSONArray("baby_event_extra");
                    for (int i = 0; i < extras.length(); i++) {
                        list.add(RecordHistory.fromJson(extras.getJSONObject(i)));
                    }
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    listener.onFailure();
                    return;
                }
                Collections.sort(list, new Comparator<RecordHistory>() {
                    @Override
                    public int compare(RecordHistory a, RecordHistory b) {
                        return a.getDate().compareTo(b.getDate());
                    }
                });
                listener.onLoaded(list);
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // ===== Alexa and Google Assistant =====

    private static JSONObject unitSettings(JSONObject data) throws JSONException {
        return data.getJSONObject("settings");
    }

    public void getAlexaSettings(String userId, Measurement client, final AlexaSettingsListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "get_alexa_settings", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                try {
                    JSONObject s = unitSettings(data);
                    BabyUnitSettings settings = new BabyUnitSettings(s.getString("baby_id"));
                    settings.setUnits(s.getInt("unit_length"), s.getInt("unit_weight"),
                            s.getInt("unit_capacity"), s.getInt("unit_temperature"));
                    listener.onLoaded(settings);
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void setAlexaSettings(String userId, Measurement client, BabyUnitSettings settings,
                                 final SetAlexaSettingsListener listener) {
        JSONObject params = settings.toJson();
        try {
            params.put("api_version", API_VERSION_V2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "set_alexa_settings", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status == STATUS_SUCCESS) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void getGoogleAssistantSettings(String idToken, final AssistantSettingsListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION_V2);
            params.put("id_token", idToken);
            params.put("platform", "android");
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "get_google_assistant_settings", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                try {
                    JSONObject s = unitSettings(data);
                    LegacyBabyUnitSettings settings = new LegacyBabyUnitSettings(s.getString("baby_id"));
                    settings.setUnits(s.getInt("unit_length"), s.getInt("unit_weight"),
                            s.getInt("unit_capacity"), s.getInt("unit_temperature"));
                    listener.onLoaded(settings);
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void setGoogleAssistantSettings(String idToken, LegacyBabyUnitSettings settings,
                                           final SetSettingsListener listener) {
        JSONObject params = settings.toJson();
        try {
            params.put("api_version", API_VERSION_V2);
            params.put("id_token", idToken);
            params.put("platform", "android");
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "set_google_assistant_settings", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status == STATUS_SUCCESS) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // ===== Cloud preferences =====

    public void fetchCloudPreference(String userId, Measurement client, final CloudPreferenceListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "preference_fetch", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                JSONObject preference = data.optJSONObject("preference");
                CloudPreferences prefs = preference == null ? null : CloudPreferences.fromJson(preference);
                if (prefs == null) {
                    listener.onParseError();
                } else {
                    listener.onLoaded(prefs);
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void saveCloudPreference(String userId, Measurement client, CloudPreferences preferences,
                                    final SavePreferenceListener listener) {
        JSONObject params;
        try {
            params = credentials(userId, client);
            params.put("preference", preferences.toJson());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "preference_save", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status == STATUS_SUCCESS) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // ===== Migrations =====

    /** Version 5: babies, custom event titles and purchase state move to the server's form. */
    public void migrateV5(String userId, String token, final V5Callback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION);
            params.put("user_id", userId);
            params.put("token", token);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(false, "migrate_v5", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                if (data.has("data")) {
                    Realm realm = DataManager.getInstance().getRealm();
                    realm.beginTransaction();
                    try {
                        JSONObject update = data.getJSONObject("data");
                        JSONObject part = new JSONObject();
                        for (String key : new String[]{"baby", "custom_event_info", "purchase_info"}) {
                            if (update.has(key)) part.put(key, update.get(key));
                        }
                        mergeRecords(realm, userId, part);
                        realm.commitTransaction();
                    } catch (JSONException | RuntimeException e) {
                        e.printStackTrace();
                        realm.cancelTransaction();
                        listener.onFailure();
                        return;
                    }
                    DataManager.getInstance().reloadData(context());
                }
                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    /** Version 6: the user token is exchanged for a client (id, token, role) of this device. */
    /** Registers a new user; the server answers the user id it keeps and this device's client. */
    public void createUser(String userId, final CreateUserListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION_V2);
            params.put("user_id", userId);
            params.put("name", Build.MODEL);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "create_user", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                try {
                    listener.onCreated(data.getString("user_id"), data.getInt("client_id"), data.getString("client_token"));
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public void migrateV6(String userId, String token, final V6Callback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", API_VERSION_V2);
            params.put("user_id", userId);
            params.put("token", token);
            params.put("name", Build.MODEL);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "migrate_v6", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    listener.onSuccess(data.getString("user_id"), data.getInt("client_id"),
                            data.getString("client_token"), MemberRole.fromValue(data.getInt("role")));
                } catch (JSONException e) {
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    /** Version 7: the food records the server kept are added to their babies. */
    public void migrateV7(final String userId, Measurement client, final V7Callback listener) {
        if (userId == null || client == null) {
            listener.onFailure();
            return;
        }
        JSONObject params;
        try {
            params = credentials(userId, client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        post(true, "migrate_v7", params, new ResultCallback() {
            @Override
            public void onComplete(int status, JSONObject data) {
                if (status != STATUS_SUCCESS) {
                    listener.onFailure();
                    return;
                }
                JSONObject update = data.optJSONObject("data");
                if (update != null && update.has("food_record")) {
                    Realm realm = DataManager.getInstance().getRealm();
                    realm.beginTransaction();
                    try {
                        JSONObject part = new JSONObject();
                        part.put("food_record", update.get("food_record"));
                        mergeRecords(realm, userId, part);
                        realm.commitTransaction();
                    } catch (JSONException | RuntimeException e) {
                        e.printStackTrace();
                        realm.cancelTransaction();
                    }
                }
                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // ===== HTTP =====

    interface ResultCallback {
        /** The reply's "status" and the whole reply. */
        void onComplete(int status, JSONObject data);

        /** No connection, an HTTP status other than 200, or a reply without an integer status. */
        void onServerError();
    }

    /**
     * Base URL of the app's servers: the "api_server_url" setting in "PiyoLogData", else the
     * system property "api.server.url", else defaultUrl. One setting points every server the app
     * talks to (sync, widget, purchase check, ads) at one address, e.g. a local test server.
     */
    public static String serverUrl(String defaultUrl) {
        String url = null;
        AppController app = AppController.getInstance();
        if (app != null) {
            url = app.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).getString("api_server_url", null);
        }
        if (url == null || url.isEmpty()) {
            url = System.getProperty("api.server.url");
        }
        if (url == null || url.isEmpty()) {
            return defaultUrl;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    private void post(final boolean v2, final String endpoint, final JSONObject params, final ResultCallback callback) {
        final String url = serverUrl(v2 ? SERVER_URL_V2 : SERVER_URL) + endpoint;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject reply = request(url, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reply == null) {
                            callback.onServerError();
                        } else {
                            callback.onComplete(reply.optInt("status"), reply);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /** Runs on a worker thread. Null for any failure. */
    private static JSONObject request(String url, JSONObject params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Replies carry tokens, so only the endpoint is logged.
            Log.d("SyncApiClient", url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("SyncApiClient", "http status " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            JSONObject reply = new JSONObject(builder.toString());
            reply.getInt("status");
            return reply;
        } catch (IOException | JSONException e) {
            Log.d("SyncApiClient", "request failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
