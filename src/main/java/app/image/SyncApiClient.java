/*
 * Keeps the local Realm database in step with a sync server, using JSON POST requests. Rows whose
 * minorVersion is 0 count as not yet accepted by the server: startSyncV2 sends them with the
 * stored user and client credentials, and updateData merges the reply in one transaction, matching
 * records by id, deleting duplicates and moving the local version pair forward. Three things
 * decide when a run happens: the shared isSyncing flag, a 30 s polling Handler that each sync
 * callback re-arms, and syncSequenceCount. runScheduledSync and the Realm change listener set up
 * by initialize (through syncIfNeedUpload) both lead to startSyncV2, and a NEED_RESTORE reply
 * leads through restoreV2 to a re-upload of every record newer than the server's version pair.
 * Each remaining method builds one request for postApi or postApiV2, whose OkHttp callbacks are
 * handed to the main thread, and turns the status and the reply's fields into listener calls.
 */
package app.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.RealmQuery;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jp.co.mivavio.piyolog.AppController;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.billing.PurchaseManager;
import app.common.CloudPreferences;
import app.common.HashUtil;
import app.common.JsonUtilsKt;
import app.history.RecordHistory;
import app.model.Baby;
import app.model.BabyEvent;
import app.model.BabyProfile;
import app.model.CalendarEvent;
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
import jp.co.mivavio.piyolog.sync.SupporterConnection;

/**
 * Client for the sync server. It owns the isSyncing flag and the polling timer, and shared() keeps
 * one instance on AppController. Two request styles exist side by side: postApi sends apiVersion
 * 1.2 with a user token, and postApiV2 sends apiVersionV2 2.0 with a client id and client token.
 * All result listeners run on the main thread.
 */
public class SyncApiClient {
    /**
     * Sent as "api_version" by the token-based requests (confirmToken, forceSyncToAppWithToken,
     * forceSyncToAppFromUser, migrateV5). startRestoreV2 also sends it, although it posts through
     * postApiV2 with client credentials.
     */
    private final double apiVersion = 1.2;
    /**
     * Sent as "api_version" by syncNow, startSyncV2 and every other request that carries a client
     * id and token or an id token.
     */
    private final double apiVersionV2 = 2.0;
    /**
     * Default base for postApi. The static serverUrl(String) returns it only when neither the
     * saved setting nor the system property supplies a base. The field and that method share a
     * name, and postApi passes the field to the method.
     */
    private final String serverUrl = "https://api.service.example/";
    /**
     * Default base for postApiV2. It is overridden in the same order as the V1 base, so a
     * configured address replaces both at once.
     */
    private final String serverUrlV2 = "https://api2.service.example/";

    /**
     * Live Realm result of every Baby whose minorVersion is 0. initialize builds it, and
     * syncIfNeedUpload and startSyncV2 read it by size. Because the result is live, rows committed
     * later show up without a new query, and rows drop out once their minorVersion changes.
     */
    private RealmResults unsyncedBabies;
    /**
     * Pending events sorted by modifiedAt ascending. The highest indexes therefore hold the most
     * recently modified rows, which are the ones the 100-entry window in startSyncV2 sends first.
     */
    private RealmResults unsyncedEvents;
    /**
     * Pending day logs, sorted like the events and sent through the same 100-entry window.
     */
    private RealmResults unsyncedDayLogs;
    /**
     * Pending SyncData rows. startSyncV2 serialises only the first of them, however many are
     * pending.
     */
    private RealmResults unsyncedCustomEventInfo;
    /**
     * Pending PremiumStatus rows, handled with the same first-row rule as SyncData.
     */
    private RealmResults unsyncedPurchaseInfo;
    /**
     * Pending food records, sorted by modifiedAt and sent through the last-100 window like events
     * and day logs.
     */
    private RealmResults unsyncedFoodRecord;
    /**
     * Pending calendar events. This query has no sort, so the 100-entry window in startSyncV2
     * follows Realm's own result order rather than modification time.
     */
    private RealmResults unsyncedCalendarEvents;

    /**
     * 3000 ms, which is 3 s. runScheduledSync() only re-arms polling when lastSyncedDate is this recent, and
     * enableSync refuses when lastAccessDate is this recent.
     */
    public final long minimumSyncInterval = 3000L;
    /**
     * 30000 ms, which is 30 s. This is the delay from the end of one sync to the next runScheduledSync() call
     * from the polling Handler.
     */
    private final long syncPollingInterval = 30000L;
    /**
     * 120000 ms, which is 2 min. It equals the 120 s callTimeout in postApiV2, and getIsSyncing
     * drops an isSyncing flag older than this.
     */
    private final long forceRequestTimeOut = 120000L;
    /**
     * Persisted under "last_synced_date" in the "PiyoLogData" preferences. Only successful syncs
     * move it.
     */
    private long lastSyncedDate = 0L;
    /**
     * Set on both success and failure, and read only by enableSync.
     */
    private long lastAccessDate = 0L;
    /**
     * Stamped only by startSyncV2 and syncOneShot. The force-sync methods set isSyncing without
     * stamping it, so their 2-minute expiry counts from whichever of those two ran last.
     */
    private long lastRequestDate = 0L;
    /**
     * Shared busy flag. startSyncV2, syncNow, startRestoreV2 and the three force-sync methods set
     * it, and their callbacks clear it. Because it is public, callers can read it directly, which
     * skips the 120 s expiry that isSyncing() applies.
     */
    public boolean isSyncing = false;
    /**
     * Read only in setupPollingTimer. Setting it to true stops new polls from being armed but
     * leaves any poll already queued on syncHandler.
     */
    private boolean disablePolling = false;
    /**
     * Read only at the top of startSyncV2. A paused call returns there before isSyncing, the
     * sequence count or polling are touched.
     */
    private boolean pauseSync = false;
    /**
     * Read only in syncIfNeedUpload. runScheduledSync, syncNow and the force-sync methods still
     * start requests while it is true.
     */
    private boolean migrating = false;
    /**
     * Set by initialize. Until then setLastSyncedDate keeps the date in memory only.
     */
    private Context context;
    /**
     * Handler that holds the one pending poll, or null when no poll is armed. cancelScheduledSync
     * empties and drops it, and setupPollingTimer creates a fresh one on the calling thread.
     */
    private Handler syncHandler;

    /**
     * Counts startSyncV2 calls since the last runScheduledSync(). Only syncIfNeedUpload checks it.
     */
    private int syncSequenceCount = 0;
    /**
     * syncIfNeedUpload refuses once syncSequenceCount is greater than this value. Only
     * runScheduledSync sets the count back to 0.
     */
    private final int maxSyncSequenceCount = 10;

    /// sync listener
    private SyncListener syncListener;
    /**
     * The single receiver of newly inserted milk events. setEventsListener replaces it, and while
     * it is null updateData drops the collected list.
     */
    private NewEventsListener addMilkListener;

    /**
     * onStartSync comes only from startSyncV2. onSyncSuccess and onSyncFailed come from
     * syncSucceeded and syncFailed, which the force-sync paths also reach. Everything runs on the
     * main thread.
     */
    public interface SyncListener {
        /**
         * syncNow also calls this on the listener passed to it, synchronously, right after setting
         * isSyncing.
         */
        public void onSyncStarted();
        /**
         * Reached from syncSucceeded after lastAccessDate and lastSyncedDate have been stamped.
         * syncNow instead calls its own listener and leaves this one out.
         */
        public void onSyncSucceeded();
        /**
         * Reached from syncFailed after lastAccessDate is stamped. After a NEED_RESTORE reply it
         * arrives before the restore request is built, while isSyncing is still set.
         */
        public void onSyncFailed();
    }

    /**
     * Receives milk events that updateData newly inserted, after the data has been written.
     */
    public interface NewEventsListener {
        /**
         * The list holds only events that updateData newly inserted and that pass isMilkEvent.
         * updateData never calls this with an empty list.
         */
        public void onNewEvents(final List<BabyEvent> minimumSyncInterval);
    }

    /**
     * The single instance is stored on AppController.piyoLogSync and created on first use.
     */
    public static SyncApiClient getInstance() {
        // This class keeps no static instance of its own. The shared instance is fetched from
        // AppController on every call.
        return AppController.getSyncApiClient();
    }

    /**
     * Nothing is set up here. initialize must run before syncIfNeedUpload, which reads the seven
     * result lists without a null check.
     */
    public SyncApiClient() {
    }

    /**
     * Checked only by startSyncV2. syncOneShot and the force-sync methods ignore it.
     */
    public void setPaused(boolean pauseSync) {
        // A paused client still serves syncNow, the restore path and the force-sync methods, none
        // of which read the flag.
        this.pauseSync = pauseSync;
    }

    /**
     * While a migration rewrites records, their changes are not uploaded one by one by
     * syncIfNeedUpload; the migration syncs them itself when it is done.
     */
    public void setMigrating(boolean migrating) {
        // Only syncIfNeedUpload reads this flag, so a poll or a manual runScheduledSync still
        // uploads during a migration.
        this.migrating = migrating;
    }

    /**
     * Kept in a field so the next initialize call can remove this exact listener before adding a
     * new one.
     */
    private RealmChangeListener realmChangeListener;
    /**
     * Builds the result lists that syncIfNeedUpload and startSyncV2 read by size, registers one
     * change listener and loads lastSyncedDate. It can run more than once; startSyncV2 calls it
     * again after a NullPointerException.
     */
    public void initialize(final Context context) {
        // Kept so setLastSyncedDate can reach the preferences file later.
        this.context = context;
        // The seven result lists and the change listener are all bound to this one Realm instance.
        // Realm instances are confined to their thread, so initialize and the readers of these
        // lists must share a thread.
        Realm realm = DataManager.getInstance().getRealm();
        RealmQuery<Baby> bRealmQuery = realm.where(Baby.class);
        // Every query below uses the same minorVersion 0 filter. A row leaves these live results
        // as soon as a committed change gives it another minor version.
        bRealmQuery.equalTo("minorVersion", 0);
        unsyncedBabies = bRealmQuery.findAll();

        RealmQuery<BabyEvent> eRealmQuery = realm.where(BabyEvent.class);
        eRealmQuery.equalTo("minorVersion", 0);
        // Ascending modifiedAt puts the newest edits at the end of the list, and the last-100
        // window in startSyncV2 depends on that order.
        eRealmQuery.sort("modifiedAt");
        unsyncedEvents = eRealmQuery.findAll();

        RealmQuery<DiaryEntry> dRealmQuery = realm.where(DiaryEntry.class);
        dRealmQuery.equalTo("minorVersion", 0);
        dRealmQuery.sort("modifiedAt");
        unsyncedDayLogs = dRealmQuery.findAll();

        RealmQuery<SyncData> cRealmQuery = realm.where(SyncData.class);
        cRealmQuery.equalTo("minorVersion", 0);
        unsyncedCustomEventInfo = cRealmQuery.findAll();

        RealmQuery<PremiumStatus> pRealmQuery = realm.where(PremiumStatus.class);
        pRealmQuery.equalTo("minorVersion", 0);
        unsyncedPurchaseInfo = pRealmQuery.findAll();

        RealmQuery<FoodRecord> fRealmQuery = realm.where(FoodRecord.class);
        fRealmQuery.equalTo("minorVersion", 0);
        fRealmQuery.sort("modifiedAt");
        unsyncedFoodRecord = fRealmQuery.findAll();

        RealmQuery<CalendarEvent> caRealmQuery = realm.where(CalendarEvent.class);
        caRealmQuery.equalTo("minorVersion", 0);
        // Calendar events get no sort, unlike events, day logs and food records.
        unsyncedCalendarEvents = caRealmQuery.findAll();

        // The previous listener is removed before the new one is added, so repeated init calls do
        // not stack upload triggers.
        if (realmChangeListener != null) {
            realm.removeChangeListener(realmChangeListener);
        }
        // Realm calls a change listener after commits on this Realm, including the commits
        // updateData makes while applying a reply. This is why syncIfNeedUpload tests isSyncing
        // before anything else.
        realm.addChangeListener(realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(final Object o) {
                // 変更があったら少し待ってから未同期データをアップロードする
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Every change posts its own delayed check on a Handler bound to the
                        // thread that delivered the change. Once one check starts a sync, the
                        // later ones stop at the isSyncing test.
                        syncIfNeedUpload();
                    }
                }, 100);
            }
        });

        // Must use the same preference name and key as setLastSyncedDate.
        SharedPreferences pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // A missing key yields 0. With that value isLastSyncStale returns true and the first
        // runScheduledSync passes its 3 s check.
        lastSyncedDate = pref.getLong("last_synced_date", 0);
    }

    public void setSyncListener(SyncListener listener) {
        // Holds one listener at a time. A later call replaces the earlier listener, and null
        // silences the notifications.
        syncListener = listener;
    }

    public void setEventsListener(NewEventsListener listener) {
        addMilkListener = listener;
    }

    /**
     * The in-memory value is always updated. It is persisted only once init has set context.
     */
    public void setLastSyncedDate(long lastSyncedDate) {
        // Callers pass wall-clock milliseconds, which runScheduledSync and isLastSyncStale
        // subtract from System.currentTimeMillis().
        this.lastSyncedDate = lastSyncedDate;
        // Before initialize the value survives only in memory. No later call writes it out unless
        // the date is set again after context exists.
        if (context == null) return;
        SharedPreferences pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("last_synced_date", lastSyncedDate);
        // apply writes to disk asynchronously. Readers in this process already see the new value
        // in the field.
        editor.apply();
    }

    public long getLastSyncedDate() {
        // Milliseconds since the epoch of the last successful sync, or 0 when none has been
        // recorded.
        return lastSyncedDate;
    }

    /**
     * Takes effect at the next setupPollingTimer. A poll that is already armed still fires unless
     * clearPollingTimer is called.
     */
    public void setSyncDisabled(boolean disablePolling) {
        // A poll already queued still fires unless cancelScheduledSync is called as well.
        this.disablePolling = disablePolling;
    }

    /**
     * Has a side effect: it clears a stale isSyncing. Code that reads the field directly, as
     * syncOneShot does, gets no such expiry.
     */
    public boolean isSyncing() {
        /*
            一定時間以上１処理が完了していない場合はエラーとみなす
         */
        if (isSyncing) {
            // Worked case: lastRequestDate 10,000 and now 130,001 give 120,001 ms, which is over
            // the 120,000 limit, so the flag is cleared. While lastRequestDate is still 0, a flag
            // set by a force-sync method is cleared at the first check.
            if (System.currentTimeMillis() - lastRequestDate > forceRequestTimeOut) {
                isSyncing = false;
            }
        }
        // canSync, syncIfNeedUpload and runScheduledSync all call this method, so they share the
        // expiry.
        return isSyncing;
    }

    /**
     * True when more than 300,000 ms (five minutes) have passed since lastSyncedDate. With
     * lastSyncedDate 0 it is true. Failures leave that date alone, so a run of failed syncs keeps
     * this true. Worked case: a last success at 1,000,000 and a check at 1,300,001 give 300,001
     * ms, so true. At 1,300,000 the difference is exactly 300,000, so false.
     */
    public boolean isLastSyncStale() {
        // 最終同期から5分以上経ったらtrue
        if (System.currentTimeMillis() - lastSyncedDate > 300000L) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False while a sync is running, or within 3 s of the last success or failure. lastSyncedDate
     * is not consulted here.
     */
    public boolean canSync() {
        // Calls isSyncing(), so a busy flag older than 120 s is cleared here as a side effect.
        if (isSyncing()) return false;
        // Worked case: a failure stamped at 50,000 and a check at 52,500 give 2,500 ms, which is
        // under 3,000, so false. At 53,000 the difference reaches 3,000 and the method returns
        // true.
        if (System.currentTimeMillis() - lastAccessDate < minimumSyncInterval) return false;
        return true;
    }

    /**
     * Leaves isSyncing and polling alone. Each caller clears the flag and re-arms the timer
     * itself, in its own order.
     */
    private void syncFailed() {
        Log.d("Sync", "sync failed");
        // lastSyncedDate stays as it was, so a failure does not change what isLastSyncStale or
        // runScheduledSync see.
        lastAccessDate = new Date().getTime();
        // The listener runs on the thread of the caller, which is the main thread for every path
        // through the API callbacks.
        if(syncListener != null)syncListener.onSyncFailed();
    }

    /**
     * Updates lastAccessDate and the persisted lastSyncedDate, notifies syncListener, then runs
     * ClientList.syncClientListIfNeeded(). Clearing isSyncing is left to the caller.
     */
    private void syncSucceeded() {
        // Stamped before the listener runs, so canSync already sees the new time inside
        // onSyncSucceeded.
        lastAccessDate = System.currentTimeMillis();
        // Persisted to the preferences too once initialize has set context.
        setLastSyncedDate(new Date().getTime());
        if(syncListener != null)syncListener.onSyncSucceeded();
        // Called last, after the listener has been notified.
        ClientCache.refreshClientsIfStale();
    }

    /**
     * Does nothing when no timer is armed. Nulling the Handler lets the next setupPollingTimer
     * start from a clean state.
     */
    public void cancelScheduledSync() {
        // removeCallbacksAndMessages(null) drops everything pending on this Handler, which is at
        // most the single poll posted by setupPollingTimer.
        if (syncHandler != null) {
            syncHandler.removeCallbacksAndMessages(null);
            // Setting the field to null makes a second cancel in a row a no-op.
            syncHandler = null;
        }
    }

    /**
     * The old Handler is cleared first, so at most one poll is pending. new Handler() binds to the
     * calling thread's Looper, so this must run on a thread that has one. The API callbacks that
     * call it arrive on the main thread.
     */
    private void setupPollingTimer() {
        // Clearing first keeps a single poll pending even when several callbacks re-arm in quick
        // succession.
        cancelScheduledSync();

        // pollingをしない場合はtimerを起動しない
        if (disablePolling) {
            // The old poll has already been removed above, so with polling disabled no timer is
            // left at all.
            return;
        }

        syncHandler = new Handler();
        // The poll fires 30,000 ms after this call. For example, a sync ending at t = 100,000 ms
        // polls again at t = 130,000 ms.
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Polls go through runScheduledSync, which resets syncSequenceCount before
                // starting a new sync.
                runScheduledSync();
            }
        }, syncPollingInterval);
    }

    /**
     * Triggered by the change listener registered in init. Unlike runScheduledSync(), it ignores the 3 s
     * interval and does not reset syncSequenceCount. After runScheduledSync() sets the count to 0 and its own
     * start raises it to 1, this method can start 10 more uploads (counts 1 through 10 pass,
     * ending at 11) before it logs "Too many sync".
     */
    public void syncIfNeedUpload() {
        // すでに同期中の場合は何もしない
        if (isSyncing()) {
            // Returns without re-arming polling. The running sync re-arms the timer from its own
            // callback.
            Log.d("PiyoLogSync", "Now Syncing");
            return;
        }
        // Checked after isSyncing, and only on this path. Polls and manual syncs ignore it.
        if (migrating) return;

        // The results are live, so these sizes already include rows committed just before the
        // change listener fired. If initialize has not run, these fields are null.
        if (unsyncedBabies.size() == 0 &&
                unsyncedEvents.size() == 0 &&
                unsyncedDayLogs.size() == 0 &&
                unsyncedCustomEventInfo.size() == 0 &&
                unsyncedPurchaseInfo.size() == 0 &&
                unsyncedFoodRecord.size() == 0 &&
                unsyncedCalendarEvents.size() == 0) {
            // With nothing pending no request is made. Pulling server changes is left to polling.
            Log.d("PiyoLogSync", "Not need to upload");
            return;
        }

        // Each successful sync commits to Realm, which fires the change listener and leads back
        // here. This cap ends such a chain until runScheduledSync resets the count.
        if (syncSequenceCount > maxSyncSequenceCount) {
            Log.d("PiyoLogSync", "Too many sync");
            return;
        }

        // startSyncV2 can still return silently when paused or when the profile or client is
        // missing.
        startSyncV2();
    }

    /**
     * Entry point for polling and manual sync. It resets syncSequenceCount, so upload chains
     * through syncIfNeedUpload get a new budget every time this method reaches a request.
     */
    public void runScheduledSync() {
        // すでに同期中の場合は何もしない
        if (isSyncing()) {
            // The sync already running re-arms the timer when it ends, so nothing is scheduled
            // here.
            Log.d("PiyoLogSync", "Now Syncing");
            return;
        }

        // 最終同期から最小同期間隔以内の場合はタイマーだけ再設定する
        if (System.currentTimeMillis() - lastSyncedDate < minimumSyncInterval) {
            // Worked case: lastSyncedDate 1,000 and now 3,500 give 2,500 ms, which is under 3,000,
            // so only the timer is re-armed and the next attempt comes 30 s later.
            setupPollingTimer();
            return;
        }

        // This reset is the only one in the class, so polls and manual calls are what renew the
        // upload budget of syncIfNeedUpload.
        syncSequenceCount = 0;
        startSyncV2();
    }

    /**
     * Pull-only sync with its own listener. The request carries credentials and versions but no
     * local records, and neither syncListener nor the polling timer is involved. A call made while
     * isSyncing is set fails at once.
     */
    public void syncNow(final SyncListener listener) {
        // getName supplies the user id, and the two version getters supply the local version pair
        // sent below.
        BabyProfile userInfo = DataManager.getInstance().getBabyProfile();
        // Without a profile or a client, the method returns before the listener hears anything,
        // not even a failure.
        if (userInfo == null) return;
        Measurement client = DataManager.getInstance().getMeasurement();
        if (client == null) return;
        // Reads isSyncing directly, so a stale flag is not expired here the way getIsSyncing would
        // expire it.
        if (isSyncing) {
            // 同期中の場合は失敗扱い
            listener.onSyncFailed();
            return;
        }
        // Set before the request is built, so a second syncNow arriving in the meantime is refused
        // at the check above.
        isSyncing = true;
        // Called synchronously, before anything is sent, on the caller's thread.
        listener.onSyncStarted();

        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userInfo.getName());
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            // getSecondVersion goes out as main_version and getFirstVersion as minor_version.
            // updateData compares the reply against the same pair.
            params.put("main_version", userInfo.getSecondVersion());
            params.put("minor_version", userInfo.getFirstVersion());
            JSONObject data = new JSONObject();

            // No "data" key is added to params, so the request only asks the server for its own
            // changes. Local pending rows stay pending.
            postApiV2(PiyoLogApi.SYNC, params, new OnPostApiResultListener() {
                @Override
                public void onComplete(ApiStatusCode statusCode, JSONObject result) {
                    // Cleared before any branch runs, so the listener never sees this call as
                    // still running.
                    isSyncing = false;

                    // NEED_RESTORE is reported as a failure here and does not start a restore,
                    // unlike startSyncV2.
                    if (statusCode == ApiStatusCode.NEED_RESTORE) {
                        // A NEED_RESTORE status reaches the listener as a plain failure here.
                        listener.onSyncFailed();
                        return;
                    } else if (statusCode != ApiStatusCode.SUCCESS) {
                        listener.onSyncFailed();
                        return;
                    }

                    /// insert data
                    updateData(result);
                    // Only lastSyncedDate moves. lastAccessDate, syncListener and the polling
                    // timer stay untouched on this path.
                    setLastSyncedDate((new Date()).getTime());
                    // updateData has already committed by now, so the listener reads merged data.
                    // If updateData skipped the reply, this is still reported as success.
                    listener.onSyncSucceeded();
                }

                @Override
                public void onServerError() {
                    // Transport failures, non-200 HTTP codes and unreadable bodies all end here.
                    isSyncing = false;
                    listener.onSyncFailed();
                }
            });
            // postApiV2 delivers its result through a main-thread post, so a caller on the main
            // thread stamps this time before the callback runs. Only a malformed URL calls back
            // synchronously.
            lastRequestDate = System.currentTimeMillis();
        } catch (JSONException e) {
            e.printStackTrace();
            // Cleared here because the request never went out.
            isSyncing = false;
            listener.onSyncFailed();
        } catch (NullPointerException e) {
            // A NullPointerException while building or sending ends the same way as a JSON error:
            // flag cleared, listener told.
            e.printStackTrace();
            isSyncing = false;
            listener.onSyncFailed();
        }
    }

    /**
     * Uploads pending local records and applies the server's reply. It returns without notifying
     * anyone when sync is paused, or when there is no stored user or client. Past those checks it
     * sets isSyncing, counts one step of syncSequenceCount and cancels polling before building the
     * request.
     */
    private void startSyncV2() {
        // Returns with no callback and without touching isSyncing. On the polling path no timer is
        // re-armed, so polling stays stopped until something calls runScheduledSync or
        // setupPollingTimer again.
        if (pauseSync) return;
        final BabyProfile userInfo = DataManager.getInstance().getBabyProfile();
        if (userInfo == null) return;
        final Measurement client = DataManager.getInstance().getMeasurement();
        if (client == null) return;
        // From here on every exit must clear the flag. Each catch below and each callback of the
        // request does so.
        isSyncing = true;
        // Counts only starts that got past the three early returns above.
        syncSequenceCount++;

        // pollingをキャンセルする
        cancelScheduledSync();

        // Runs before the request is built, so a JSON error below reaches the listener as a start
        // followed at once by a failure.
        if (syncListener != null) syncListener.onSyncStarted();

        // The unsynced lists exist only after init. This guard covers a first call before init,
        // but syncIfNeedUpload reads the same fields without a guard, so init must run before it.
        if (unsyncedBabies == null) initialize(AppController.getInstance().getApplicationContext());

        // The request is built fresh on each call and holds only copies taken from the live rows.
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userInfo.getName());
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("main_version", userInfo.getSecondVersion());
            // Same version mapping as syncNow: getSecondVersion as main_version, getFirstVersion
            // as minor_version.
            params.put("minor_version", userInfo.getFirstVersion());
            // A fixed client label that only the upload sync sends.
            params.put("app", "PiyoLog for android");
            JSONObject data = new JSONObject();
            // Becomes true when any pending kind below is non-empty, and decides whether "data" is
            // attached at all.
            boolean needSync = false;
            // Babies are sent in full with no 100-entry cap, unlike events, day logs, food records
            // and calendar events.
            if (unsyncedBabies.size() > 0) {
                JSONArray array = new JSONArray();
                // A raw Iterator over the raw result, which is why each element is cast to Baby.
                Iterator iterator = unsyncedBabies.iterator();
                while (iterator.hasNext()) {
                    // toJson is called on the live row, so the payload reflects the row's state at
                    // this moment.
                    array.put(((Baby) iterator.next()).toJson());
                }
                data.put("baby", array);
                needSync = true;
            }

            if (unsyncedEvents.size() > 0) {
                JSONArray array = new JSONArray();
                // 出来る限りデータを送らない
                int howMany = 100;
                // Sends at most the last 100 entries of the list. With 250 pending, indexes 150 to
                // 249 go out and 0 to 149 are not sent in this request. With 40 pending, all of 0
                // to 39 go. Day logs, food records and calendar events use the same window.
                for (int i = unsyncedEvents.size() > howMany ? unsyncedEvents.size() - howMany : 0 ; i < unsyncedEvents.size() ; i++) {
                    // Indexes into the live sorted result. The cast is needed because the field is
                    // a raw RealmResults.
                    array.put(((BabyEvent) unsyncedEvents.get(i)).toJson());
                }
                // The key names used here are the same ones updateData reads back from a reply.
                data.put("baby_event", array);
                needSync = true;
            }

            // Same window as events. For example, 130 pending day logs send indexes 30 to 129.
            if (unsyncedDayLogs.size() > 0) {
                JSONArray array = new JSONArray();
                int howMany = 100;
                for (int i = unsyncedDayLogs.size() > howMany ? unsyncedDayLogs.size() - howMany : 0 ; i < unsyncedDayLogs.size() ; i++) {
                    array.put(((DiaryEntry) unsyncedDayLogs.get(i)).toJson());
                }
                data.put("day_log", array);
                needSync = true;
            }

            if (unsyncedCustomEventInfo.size() > 0) {
                // Only one SyncData object is sent, however many rows are pending. needSync
                // is set even when that object is null. PremiumStatus below works the same way.
                SyncData info = (SyncData) unsyncedCustomEventInfo.first();
                if (info != null) {
                    // Sent as a single JSON object rather than an array, matching how updateData
                    // reads custom_event_info.
                    data.put("custom_event_info", info.toJson());
                }
                needSync = true;
            }

            if (unsyncedPurchaseInfo.size() > 0) {
                PremiumStatus info = (PremiumStatus) unsyncedPurchaseInfo.first();
                if (info != null) {
                    // Sent as a single object under purchase_info, the key that makes updateData
                    // set needAd when the server echoes it.
                    data.put("purchase_info", info.toJson());
                }
                needSync = true;
            }

            if (unsyncedFoodRecord.size() > 0) {
                JSONArray array = new JSONArray();
                int howMany = 100;
                // Worked case: 100 pending food records send indexes 0 to 99, while 101 send
                // indexes 1 to 100.
                for (int i = unsyncedFoodRecord.size() > howMany ? unsyncedFoodRecord.size() - howMany : 0 ; i < unsyncedFoodRecord.size() ; i++) {
                    array.put(((FoodRecord) unsyncedFoodRecord.get(i)).toJson());
                }
                data.put("food_record", array);
                needSync = true;
            }

            if (unsyncedCalendarEvents.size() > 0) {
                JSONArray array = new JSONArray();
                // 出来る限りデータを送らない
                int howMany = 100;
                for (int i = unsyncedCalendarEvents.size() > howMany ? unsyncedCalendarEvents.size() - howMany : 0 ; i < unsyncedCalendarEvents.size() ; i++) {
                    array.put(((CalendarEvent)unsyncedCalendarEvents.get(i)).toJson());
                }
                // Calendar events use the window too, in the unsorted order of their result.
                data.put("calendar_event", array);
                needSync = true;
            }

            // With nothing pending, the request has no "data" key and only asks the server for its
            // changes.
            if (needSync) params.put("data", data);

            // The callbacks arrive on the main thread, so updateData runs there, on DataManager's
            // Realm.
            postApiV2(PiyoLogApi.SYNC, params, new OnPostApiResultListener() {
                @Override
                public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                    // NEED_RESTORE leaves isSyncing set and the polling timer off. restoreV2
                    // carries on with the same cycle, and failedToRestore clears both.
                    if (statusCode == ApiStatusCode.NEED_RESTORE) {
                        // rawValue gives the server's number, which is 401 in this branch.
                        StringBuilder builder = new StringBuilder("failed status = ");
                        Log.d("Sync", builder.append(statusCode.rawValue()).toString());

                        // Listeners hear of a failure before the restore has been tried. If the
                        // restore succeeds, they later get onSyncSucceeded as well.
                        syncFailed();
                        // data is the whole reply. restoreV2 reads its main_version and
                        // minor_version to choose which local rows to re-send.
                        restoreV2(userInfo.getName(), client, data);
                        return;
                    } else if (statusCode != ApiStatusCode.SUCCESS) {
                        StringBuilder builder = new StringBuilder("failed status = ");
                        Log.d("Sync", builder.append(statusCode.rawValue()).toString());
                        // Every other non-success status ends the cycle in this order: flag
                        // cleared, timer re-armed, listener told.
                        isSyncing = false;
                        setupPollingTimer();
                        syncFailed();
                        return;
                    }

                    // insert data
                    updateData(data);

                    // The timer is armed before syncSucceeded, and isSyncing is cleared only after
                    // it. A listener inside onSyncSucceeded therefore still sees a running sync.
                    setupPollingTimer();

                    syncSucceeded();
                    isSyncing = false;
                }

                @Override
                public void onServerError() {
                    Log.d("Sync", "failed on server error");
                    // Reached on transport failures, non-200 codes and bodies that do not parse.
                    isSyncing = false;
                    setupPollingTimer();
                    syncFailed();
                }
            });
            // Stamped after the call is enqueued. getIsSyncing measures its 120 s limit from this
            // moment.
            lastRequestDate = System.currentTimeMillis();
        } catch (JSONException e) {
            Log.d("Sync", "failed json exception");
            e.printStackTrace();
            // On a JSON error the flag is cleared, the listener is told and then polling resumes.
            // The listener runs before the timer is armed.
            isSyncing = false;
            syncFailed();
            setupPollingTimer();
        } catch (NullPointerException e) {
            Log.d("Sync", "failed null pointer exception");
            e.printStackTrace();
            isSyncing = false;
            syncFailed();
            setupPollingTimer();
            // Rebuilds the result lists and replaces the change listener, so the next sync finds
            // the lists set even if a null one caused this exception.
            initialize(AppController.getInstance().getApplicationContext());
        }
    }

    /**
     * Re-uploads local babies, events, day logs and food records chosen from the server's version
     * pair, with no 100-entry cap. It sends apiVersion 1.2 through the V2 endpoint. On success the
     * reply is applied through updateData just like a normal sync.
     */
    private void startRestoreV2(final String userId, final Measurement client, final int main_version_forRestore, final int minor_version_forRestore) {
        // restoreV2 reaches this point with the flag still set from startSyncV2. lastRequestDate
        // is not stamped again, so the 120 s expiry still counts from the sync request.
        isSyncing = true;
        // Polling was already cancelled by startSyncV2. This keeps it off for the length of the
        // restore.
        cancelScheduledSync();

        // The local version pair sent with the restore comes from this profile.
        final BabyProfile userInfo = DataManager.getInstance().getBabyProfile();

        JSONObject params = new JSONObject();
        try {
            // Sends apiVersion 1.2 together with V2 client credentials, through the V2 base.
            params.put("api_version", apiVersion);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("main_version", userInfo.getSecondVersion());
            params.put("minor_version", userInfo.getFirstVersion());

            JSONObject data = new JSONObject();
            boolean needSync = false;

            // The four queries run on DataManager's Realm, inside a block that scopes their result
            // variables.
            Realm realm = DataManager.getInstance().getRealm();

            {
                // Selects rows with (mainVersion > M) OR (mainVersion == M AND minorVersion > m)
                // OR minorVersion == 0. With the server at 3.5, rows at 4.2 or 3.6 are sent, rows
                // at 3.5, 3.4 or 2.9 are not, and every pending row with minorVersion 0 is sent.
                RealmQuery query1 = realm.where(Baby.class);
                query1.beginGroup();
                query1.greaterThan("mainVersion", main_version_forRestore);
                query1.or();
                query1.beginGroup();
                query1.equalTo("mainVersion", main_version_forRestore);
                query1.greaterThan("minorVersion", minor_version_forRestore);
                query1.endGroup();
                query1.or();
                // This term adds every pending row, the same rows startSyncV2 would upload,
                // whatever their main version.
                query1.equalTo("minorVersion", 0);
                query1.endGroup();
                RealmResults babies = query1.findAll();


                // Same filter for events. Unlike startSyncV2, there is no 100-entry window here.
                RealmQuery bQuery2 = realm.where(BabyEvent.class);
                bQuery2.beginGroup();
                bQuery2.greaterThan("mainVersion", main_version_forRestore);
                bQuery2.or();
                bQuery2.beginGroup();
                bQuery2.equalTo("mainVersion", main_version_forRestore);
                bQuery2.greaterThan("minorVersion", minor_version_forRestore);
                bQuery2.endGroup();
                bQuery2.or();
                bQuery2.equalTo("minorVersion", 0);
                bQuery2.endGroup();
                RealmResults bEvents = bQuery2.findAll();


                // Same filter for day logs.
                RealmQuery bQuery3 = realm.where(DiaryEntry.class);
                bQuery3.beginGroup();
                bQuery3.greaterThan("mainVersion", main_version_forRestore);
                bQuery3.or();
                bQuery3.beginGroup();
                bQuery3.equalTo("mainVersion", main_version_forRestore);
                bQuery3.greaterThan("minorVersion", minor_version_forRestore);
                bQuery3.endGroup();
                bQuery3.or();
                bQuery3.equalTo("minorVersion", 0);
                bQuery3.endGroup();
                RealmResults dayLogs = bQuery3.findAll();


                // Same filter for food records.
                RealmQuery bQuery4 = realm.where(FoodRecord.class);
                bQuery4.beginGroup();
                bQuery4.greaterThan("mainVersion", main_version_forRestore);
                bQuery4.or();
                bQuery4.beginGroup();
                bQuery4.equalTo("mainVersion", main_version_forRestore);
                bQuery4.greaterThan("minorVersion", minor_version_forRestore);
                bQuery4.endGroup();
                bQuery4.or();
                bQuery4.equalTo("minorVersion", 0);
                bQuery4.endGroup();
                RealmResults foodRecords = bQuery4.findAll();


                // Only babies, events, day logs and food records are re-sent. Calendar events,
                // custom_event_info and purchase_info are not part of a restore.
                if (babies.size() > 0) {
                    JSONArray array = new JSONArray();
                    Iterator iterator = babies.iterator();
                    while (iterator.hasNext()) {
                        array.put(((Baby) iterator.next()).toJson());
                    }
                    data.put("baby", array);
                    needSync = true;
                }
                if (bEvents.size() > 0) {
                    JSONArray array = new JSONArray();
                    Iterator iterator = bEvents.iterator();
                    while (iterator.hasNext()) {
                        array.put(((BabyEvent) iterator.next()).toJson());
                    }
                    data.put("baby_event", array);
                    needSync = true;
                }
                if (dayLogs.size() > 0) {
                    JSONArray array = new JSONArray();
                    Iterator iterator = dayLogs.iterator();
                    while (iterator.hasNext()) {
                        array.put(((DiaryEntry) iterator.next()).toJson());
                    }
                    data.put("day_log", array);
                    needSync = true;
                }
                if (foodRecords.size() > 0) {
                    JSONArray array = new JSONArray();
                    Iterator iterator = foodRecords.iterator();
                    while (iterator.hasNext()) {
                        array.put(((FoodRecord) iterator.next()).toJson());
                    }
                    data.put("food_record", array);
                    needSync = true;
                }
            }
            // When nothing matches, the restore request carries only credentials and versions.
            if (needSync) params.put("data", data);

            // Goes to the restore endpoint. A successful reply is merged through updateData like a
            // sync reply.
            postApiV2(PiyoLogApi.RESTORE, params, new OnPostApiResultListener() {
                @Override
                public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                    // Any status except SUCCESS, including another NEED_RESTORE, ends the cycle. A
                    // second restore is never chained from here.
                    if (statusCode != ApiStatusCode.SUCCESS) {
                        failedToRestore();
                        return;
                    }
                    // updateData also applies the reply's version pair, so the next sync sends the
                    // restored pair.
                    updateData(data);
                    syncSucceeded();
                    // Unlike the success branch of startSyncV2, the flag is cleared here before
                    // the timer is armed.
                    isSyncing = false;
                    setupPollingTimer();
                }

                @Override
                public void onServerError() {
                    // Transport and HTTP failures take the same path as a bad status.
                    failedToRestore();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            // Only a JSONException is caught while building this request.
            failedToRestore();
        }
    }


    /**
     * Called only from the NEED_RESTORE branch of startSyncV2, with isSyncing still set and
     * polling cancelled.
     */
    private void restoreV2(final String userId, final Measurement client, final JSONObject info) {
        // The initial 1 is overwritten as soon as main_version is read. If reading fails, the
        // method returns without using it.
        int main_version_forRestore = 1;
        int minor_version_forRestore;
        try {
            // getInt throws for a missing or non-numeric key, which sends the cycle to
            // failedToRestore.
            main_version_forRestore = info.getInt("main_version");
            minor_version_forRestore = info.getInt("minor_version");
        }catch (JSONException e) {
            e.printStackTrace();
            // Clears isSyncing and re-arms polling, ending the cycle that startSyncV2 began.
            failedToRestore();
            minor_version_forRestore = 0;
            return;
        }
        // The server's pair is passed on as the lower bound for the rows to re-send.
        startRestoreV2(userId, client, main_version_forRestore, minor_version_forRestore);
    }

    /**
     * syncFailed runs before isSyncing is cleared, so onSyncFailed still sees isSyncing as true.
     * This is the reverse of the failure branches in startSyncV2.
     */
    private void failedToRestore() {
        syncFailed();
        isSyncing = false;
        // Polling resumes 30 s from here, and lastSyncedDate is unchanged. A restore that keeps
        // failing is therefore retried at that pace.
        setupPollingTimer();
    }

    /**
     * Writes a full server copy on a worker thread, using V1 credentials (user id and token).
     * Events, day logs, food records and calendar events are added to their baby without looking
     * for an existing record with the same id, unlike asyncUpdateAllData.
     */
    private void asyncInsertAllDate(final String userId, final String token, final JSONObject data, final OnAsyncInsertFinishedListener listener) {
        Log.d("PiyoLogSync", "AsyncInsertAllData");
        // Created on the caller's thread before the worker starts. This is why onSuccess and
        // onFailed are posted back to the caller's Looper rather than run on the worker.
        final Handler handler = new Handler();
        // Reading, parsing and writing all run on this thread. Only the listener calls go back
        // through handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm;
                Log.d("PiyoLogSync", "Start BackgroundInsert");
                // 未初期化の場合は初期化してから取得する
                try {
                    // Each thread needs its own Realm instance. This one is separate from
                    // DataManager's main instance.
                    realm = Realm.getDefaultInstance();
                } catch (IllegalStateException e) {
                    // Realm.getDefaultInstance throws IllegalStateException when the library has
                    // not been initialised in this process. Realm.init sets it up, and the
                    // instance is then fetched again.
                    Realm.init(AppController.getInstance().getApplicationContext());
                    realm = Realm.getDefaultInstance();
                }

                try {
                    // Both version keys are required. A reply without them goes to failed() before
                    // any transaction starts.
                    int main_version = data.getInt("main_version");
                    int minor_version = data.getInt("minor_version");

                    // A fresh unmanaged profile, built from the arguments and the reply's version
                    // pair.
                    BabyProfile userInfo = new BabyProfile();
                    userInfo.setName(userId);
                    // The V1 token is stored in the title field. forceSyncToAppFromUser later
                    // reads it back with getTitle and sends it as "token".
                    userInfo.setTitle(token);
                    // main_version goes into the second-version field and minor_version into the
                    // first, which is the mapping the request builders read.
                    userInfo.setSecondVersion(main_version);
                    DataManager.getInstance().getClass();
                    userInfo.setFirstVersionAndSave(minor_version);

                    if (!data.has("data")) {
                        Log.d("PiyoLogSync", "No Updates");
                    }

                    // An empty object makes every has() check below false, so only the profile is
                    // written.
                    JSONObject updateData = data.has("data") ? data.getJSONObject("data") : new JSONObject();

                    /// main transaction
                    realm.beginTransaction();
                    // copyToRealm stores a managed copy of userInfo. The local variable itself
                    // stays unmanaged.
                    realm.copyToRealm(userInfo);

                    /// baby
                    if (updateData.has("baby")) {
                        JSONArray array = updateData.getJSONArray("baby");

                        for (int i = 0; i < array.length(); i++) {
                            // fromJson builds an unmanaged Baby, and copyToRealm below stores it.
                            Baby baby = Baby.fromJson(array.getJSONObject(i));
                            // Every inserted baby is tied to the userId passed in, overriding
                            // whatever fromJson set.
                            baby.setUserId(userInfo.getName());
                            realm.copyToRealm(baby);
                        }
                    }

                    if (updateData.has("baby_event")) {
                        JSONArray array = updateData.getJSONArray("baby_event");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            // Child records are looked up after the babies loop, so records for
                            // babies in the same reply can attach to them. Entries whose baby is
                            // missing are dropped.
                            String babyId = d.getString("baby_id");

                            // This query runs inside the open transaction, so babies copied above
                            // in the same reply are already visible to it.
                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();
                            if (baby != null) {
                                // Adding an unmanaged event to the baby's managed list stores it
                                // in Realm as part of this transaction.
                                baby.getEvents().add(BabyEvent.fromJson(d));
                            }
                        }
                    }

                    if (updateData.has("day_log")) {
                        JSONArray array = updateData.getJSONArray("day_log");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            String babyId = d.getString("baby_id");

                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();

                            if (baby != null) {
                                DiaryEntry event = DiaryEntry.fromJson(d);
                                baby.getDailyRecordList().add(event);
                            }
                        }
                    }

                    if (updateData.has("custom_event_info")) {
                        // Added as a new row even when one already exists. The merge paths instead
                        // trim this kind to a single row.
                        realm.copyToRealm(SyncData.fromJson(updateData.getJSONObject("custom_event_info")));
                    }

                    if (updateData.has("purchase_info")) {
                        realm.copyToRealm(PremiumStatus.fromJson(updateData.getJSONObject("purchase_info")));
                    }

                    if (updateData.has("food_record")) {
                        JSONArray array = updateData.getJSONArray("food_record");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            String babyId = d.getString("baby_id");

                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();

                            if (baby != null) {
                                FoodRecord event = FoodRecord.fromJson(d);
                                // Food records live in the list returned by getMemos.
                                baby.getMemos().add(event);
                            }
                        }
                    }

                    if (updateData.has("calendar_event")) {
                        JSONArray array = updateData.getJSONArray("calendar_event");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            String babyId = d.getString("baby_id");
                            String eventId = d.getString("event_id");

                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();

                            if (baby == null) {
                                Log.d("PiyoLogSync", "no baby");
                            } else {
                                CalendarEvent event = CalendarEvent.fromJson(d);
                                // Calendar events are stored as top-level rows, not in a list on
                                // the baby. The baby lookup only decides whether the entry is
                                // kept.
                                realm.copyToRealm(event);
                            }
                        }
                    }

                    // One commit covers the profile and every record, so a JSON error anywhere
                    // above leaves none of them written.
                    realm.commitTransaction();
                } catch (JSONException e) {
                    // isInTransaction is false when the error came before beginTransaction, for
                    // example a missing version key.
                    if (realm.isInTransaction()) realm.cancelTransaction();
                    realm.close();
                    // failed() posts onFailure, and the reload below is skipped.
                    failed();
                    return;
                }
                // reload runs before onSuccess is posted, so the callback runs after
                // BabyRepository has reloaded.
                DataManager.getInstance().reloadData(AppController.getInstance());
                // Closed only after the reload has run on this thread.
                realm.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }

            // Used by the catch path. It posts onFailure to the thread on which the Handler was
            // created.
            private void failed() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Same as asyncInsertAllDate, except the Measurement are stored together with BabyProfile
     * and no token is set.
     */
    private void asyncInsertAllDateV2(final String userId, final Measurement client, final JSONObject data, final OnAsyncInsertFinishedListener listener) {
        Log.d("PiyoLogSync", "AsyncInsertAllData");
        // Created on the calling thread, so onSuccess and onFailure run there.
        // forceSyncToAppWithClient calls this from a main-thread callback.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm;
                Log.d("PiyoLogSync", "Start BackgroundInsert");
                // 未初期化の場合は初期化してから取得する
                try {
                    realm = Realm.getDefaultInstance();
                } catch (IllegalStateException e) {
                    Realm.init(AppController.getInstance().getApplicationContext());
                    realm = Realm.getDefaultInstance();
                }

                try {
                    int main_version = data.getInt("main_version");
                    int minor_version = data.getInt("minor_version");

                    BabyProfile userInfo = new BabyProfile();
                    // The user id stored is the argument. No user id is read from the reply.
                    userInfo.setName(userId);
                    userInfo.setSecondVersion(main_version);
                    DataManager.getInstance().getClass();
                    userInfo.setFirstVersionAndSave(minor_version);

                    if (!data.has("data")) {
                        Log.d("PiyoLogSync", "No Updates");
                    }

                    JSONObject updateData = data.has("data") ? data.getJSONObject("data") : new JSONObject();

                    /// main transaction
                    realm.beginTransaction();
                    // userInfo is stored here without any token.
                    realm.copyToRealm(userInfo);
                    // client is written in the same block as userInfo and the records.
                    realm.copyToRealm(client);

                    /// baby
                    if (updateData.has("baby")) {
                        JSONArray array = updateData.getJSONArray("baby");

                        for (int i = 0; i < array.length(); i++) {
                            Baby baby = Baby.fromJson(array.getJSONObject(i));
                            baby.setUserId(userInfo.getName());
                            realm.copyToRealm(baby);
                        }
                    }

                    if (updateData.has("baby_event")) {
                        JSONArray array = updateData.getJSONArray("baby_event");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            String babyId = d.getString("baby_id");

                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();
                            if (baby != null) {
                                baby.getEvents().add(BabyEvent.fromJson(d));
                            }
                        }
                    }

                    if (updateData.has("day_log")) {
                        JSONArray array = updateData.getJSONArray("day_log");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            String babyId = d.getString("baby_id");

                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();

                            if (baby != null) {
                                DiaryEntry event = DiaryEntry.fromJson(d);
                                baby.getDailyRecordList().add(event);
                            }
                        }
                    }

                    if (updateData.has("custom_event_info")) {
                        realm.copyToRealm(SyncData.fromJson(updateData.getJSONObject("custom_event_info")));
                    }

                    if (updateData.has("purchase_info")) {
                        realm.copyToRealm(PremiumStatus.fromJson(updateData.getJSONObject("purchase_info")));
                    }

                    if (updateData.has("food_record")) {
                        JSONArray array = updateData.getJSONArray("food_record");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            String babyId = d.getString("baby_id");

                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();

                            if (baby != null) {
                                FoodRecord event = FoodRecord.fromJson(d);
                                baby.getMemos().add(event);
                            }
                        }
                    }

                    if (updateData.has("calendar_event")) {
                        JSONArray array = updateData.getJSONArray("calendar_event");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject d = array.getJSONObject(i);

                            String babyId = d.getString("baby_id");
                            // getString throws JSONException for a missing key, so an entry
                            // without baby_id ends the whole insert in the catch before it reaches
                            // this check.
                            if (babyId == null) {
                                Log.d("PiyoLogSync", "no baby id");
                                continue;
                            }

                            RealmQuery<Baby> query = realm.where(Baby.class);
                            query.equalTo("babyId", babyId);
                            Baby baby = query.findFirst();

                            if (baby == null) {
                                Log.d("PiyoLogSync", "no baby");
                            } else {
                                CalendarEvent event = CalendarEvent.fromJson(d);
                                realm.copyToRealm(event);
                            }
                        }
                    }

                    realm.commitTransaction();
                } catch (JSONException e) {
                    failed();
                    return;
                }
                DataManager.getInstance().reloadData(AppController.getInstance());
                realm.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }

            private void failed() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Merges a full server copy into existing data on a worker thread. Records are matched by id
     * as in updateData, but without the milk, refresh or AdManager follow-ups. Any record that
     * exists is rewritten. A version pair behind the local one, or an unchanged pair with no
     * "data", is reported as onFailed.
     */
    private void asyncUpdateAllData(final JSONObject data, final OnAsyncInsertFinishedListener listener) {
        Log.d("PiyoLogSync", "AsyncUpdateAllData");
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm;
                Log.d("PiyoLogSync", "Start BackgroundInsert");
                // 未初期化の場合は初期化してから取得する
                try {
                    realm = Realm.getDefaultInstance();
                } catch (IllegalStateException e) {
                    Realm.init(AppController.getInstance().getApplicationContext());
                    realm = Realm.getDefaultInstance();
                }

                // Read through this thread's Realm, so the profile is a managed object that the
                // transaction below can modify.
                BabyProfile userInfo = realm.where(BabyProfile.class).findFirst();
                try {
                    if (userInfo == null) {
                        return;
                    }

                    int main_version = data.getInt("main_version");
                    int minor_version = data.getInt("minor_version");

                    // Same version rules as updateData. Here every rejection, including "no
                    // update", reaches the listener's onFailed.
                    if (userInfo.getSecondVersion() > main_version) {
                        // Worked case with a local pair of 3.5: a server main version of 2 takes
                        // this branch.
                        Log.d("PiyoLogSync", "Main Version Error, need restore");
                        realm.close();
                        failed();
                        return;
                    } else if (userInfo.getSecondVersion() == main_version && userInfo.getFirstVersion() > minor_version) {
                        // A local 3.5 against a server 3.4 lands here.
                        Log.d("PiyoLogSync", "Minor Version Error, need restore");
                        realm.close();
                        failed();
                        return;
                    } else if (!data.has("data") && main_version == userInfo.getSecondVersion() && minor_version == userInfo.getFirstVersion()) {
                        // アップデートがない場合は失敗扱い
                        Log.d("PiyoLogSync", "no update");
                        // A local 3.5 against a server 3.5 with no "data" has nothing to apply and
                        // is reported as a failure.
                        realm.close();
                        failed();
                        return;
                    }

                    // The version pair is written inside the same transaction as the records, so a
                    // JSON error rolls both back.
                    realm.beginTransaction();
                    if (main_version != userInfo.getSecondVersion()) {
                        userInfo.setSecondVersion(main_version);
                        DataManager.getInstance().getClass();
                    }
                    if (minor_version != userInfo.getFirstVersion()) {
                        userInfo.setFirstVersionAndSave(minor_version);
                    }
                    // A newer version pair without "data" still commits, updating only the
                    // profile's versions.
                    if (data.has("data")) {
                        JSONObject updateData = data.getJSONObject("data");

                        /// baby
                        if (updateData.has("baby")) {
                            JSONArray array = updateData.getJSONArray("baby");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                RealmResults babies = query.findAll();
                                // babies is live, so each deleteFromRealm shrinks it and the loop
                                // stops at one row. last() removes the later duplicates and keeps
                                // the first in result order.
                                if (babies.size() > 1) {
                                    while (babies.size() > 1) {
                                        Baby baby = (Baby) babies.last();
                                        baby.deleteFromRealm();
                                    }
                                }

                                // A fresh query after the deletes, which now finds the single
                                // survivor or nothing.
                                query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    baby = Baby.fromJson(d);
                                    baby.setUserId(userInfo.getName());
                                    realm.copyToRealm(baby);
                                } else {
                                    baby.updateFromJson(d);
                                }
                            }
                        }

                        if (updateData.has("baby_event")) {
                            JSONArray array = updateData.getJSONArray("baby_event");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    String eventId = d.getString("event_id");
                                    // Scoped to this baby's event list, so an eventId only has to
                                    // be unique within one baby.
                                    RealmQuery<BabyEvent> eQuery = baby.getEvents().where();
                                    eQuery.equalTo("eventId", eventId);
                                    RealmResults events = eQuery.findAll();
                                    if (events.size() > 1) {
                                        while (events.size() > 1) {
                                            /// 重複データの削除
                                            BabyEvent e = (BabyEvent) events.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    eQuery = baby.getEvents().where();
                                    eQuery.equalTo("eventId", eventId);
                                    BabyEvent e = eQuery.findFirst();
                                    if (e == null) {
                                        baby.getEvents().add(BabyEvent.fromJson(d));
                                    } else {
                                        e.updateFromJson(d);
                                    }
                                }
                            }
                        }

                        if (updateData.has("day_log")) {
                            JSONArray array = updateData.getJSONArray("day_log");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                // Day logs are matched by their date value within the baby. No
                                // separate id is read.
                                int date = d.getInt("date");
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    RealmQuery<DiaryEntry> eQuery = baby.getDailyRecordList().where();
                                    eQuery.equalTo("date", date);
                                    RealmResults dayLogs = eQuery.findAll();
                                    if (dayLogs.size() > 1) {
                                        while (dayLogs.size() > 1) {
                                            /// 重複データの削除
                                            DiaryEntry e = (DiaryEntry) dayLogs.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    // dayLogs is live and now holds zero or one row, so first()
                                    // returns that row.
                                    if (dayLogs.size() == 0) {
                                        baby.getDailyRecordList().add(DiaryEntry.fromJson(d));
                                    } else {
                                        DiaryEntry dayLog = (DiaryEntry) dayLogs.first();
                                        dayLog.updateFromJson(d);
                                    }
                                }
                            }
                        }

                        if (updateData.has("custom_event_info")) {
                            JSONObject d = updateData.getJSONObject("custom_event_info");
                            /// custom_event_infoは複数あったら削除する
                            RealmQuery<SyncData> eQuery = realm.where(SyncData.class);
                            // Covers every SyncData row, not one per baby. The loop trims them to
                            // one.
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 1) {
                                while (ciList.size() > 1) {
                                    SyncData e = (SyncData) ciList.last();
                                    e.deleteFromRealm();
                                }
                            }
                        }

                        // Second look at custom_event_info. After the deletes above, a fresh query
                        // finds the one remaining row or none.
                        if (updateData.has("custom_event_info")) {
                            JSONObject d = updateData.getJSONObject("custom_event_info");
                            RealmQuery<SyncData> eQuery = realm.where(SyncData.class);
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 0) {
                                SyncData customEventInfo = (SyncData) ciList.first();
                                customEventInfo.updateFromJson(d);
                            } else {
                                realm.copyToRealm(SyncData.fromJson(d));
                            }
                        }

                        if (updateData.has("purchase_info")) {
                            JSONObject d = updateData.getJSONObject("purchase_info");
                            /// purchase_infoは複数あったら削除する
                            RealmQuery<PremiumStatus> eQuery = realm.where(PremiumStatus.class);
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 1) {
                                while (ciList.size() > 1) {
                                    PremiumStatus e = (PremiumStatus) ciList.last();
                                    e.deleteFromRealm();
                                }
                            }
                        }

                        // Second look at purchase_info, with the same pattern as
                        // custom_event_info.
                        if (updateData.has("purchase_info")) {
                            JSONObject d = updateData.getJSONObject("purchase_info");
                            RealmQuery<PremiumStatus> eQuery = realm.where(PremiumStatus.class);
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 0) {
                                PremiumStatus purchaseInfo = (PremiumStatus) ciList.first();
                                // Purchase info is updated with mergeJson in every merge path, not
                                // with updateFromJson.
                                purchaseInfo.mergeJson(d);
                            } else {
                                realm.copyToRealm(PremiumStatus.fromJson(d));
                            }
                        }

                        if (updateData.has("food_record")) {
                            JSONArray array = updateData.getJSONArray("food_record");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                // foodId is an integer key, matched within this baby's getMemos
                                // list.
                                int foodId = d.getInt("food_id");
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    RealmQuery<FoodRecord> eQuery = baby.getMemos().where();
                                    eQuery.equalTo("foodId", foodId);
                                    RealmResults events = eQuery.findAll();
                                    if (events.size() > 1) {
                                        while (events.size() > 1) {
                                            /// 重複データの削除
                                            FoodRecord e = (FoodRecord) events.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    if (events.size() == 0) {
                                        baby.getMemos().add(FoodRecord.fromJson(d));
                                    } else {
                                        FoodRecord e = (FoodRecord) events.first();
                                        // Food records are updated with applyJson.
                                        e.applyJson(d);
                                    }
                                }
                            }
                        }

                        if (updateData.has("calendar_event")) {
                            JSONArray array = updateData.getJSONArray("calendar_event");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                String babyId = d.getString("baby_id");
                                String eventId = d.getString("event_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();

                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    // Calendar events are top-level rows, so babyId goes into the
                                    // query instead of narrowing a list on the baby.
                                    RealmQuery<CalendarEvent> eQuery = realm.where(CalendarEvent.class).equalTo("babyId", babyId);
                                    eQuery.equalTo("eventId", eventId);
                                    RealmResults events = eQuery.findAll();
                                    if (events.size() > 1) {
                                        while (events.size() > 1) {
                                            /// 重複データの削除
                                            CalendarEvent e = (CalendarEvent) events.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    if (events.size() == 0) {
                                        realm.copyToRealm(CalendarEvent.fromJson(d));
                                    } else {
                                        CalendarEvent e = (CalendarEvent) events.first();
                                        e.updateFromJson(d);
                                    }
                                }
                            }
                        }
                    }

                    realm.commitTransaction();
                } catch (JSONException e) {
                    if (realm.isInTransaction()) realm.cancelTransaction();
                    realm.close();
                    failed();
                    return;
                }
                // The reload runs on this worker thread, before onSuccess is posted.
                DataManager.getInstance().reloadData(AppController.getInstance());
                realm.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess();
                    }
                });
            }

            private void failed() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Like asyncUpdateAllData, but a record whose main and minor versions already match the
     * server's is left untouched, and progress is reported through onProcess.
     */
    private void asyncUpdateAllDataV2(final JSONObject data, final OnAsyncUpdateListener listener) {
        Log.d("PiyoLogSync", "AsyncUpdateAllData");
        // The Handler binds to the calling thread, which receives both the progress and the
        // completion calls.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Realm realm;
                Log.d("PiyoLogSync", "Start BackgroundInsert");
                // 未初期化の場合は初期化してから取得する
                try {
                    realm = Realm.getDefaultInstance();
                } catch (IllegalStateException e) {
                    Realm.init(AppController.getInstance().getApplicationContext());
                    realm = Realm.getDefaultInstance();
                }

                BabyProfile userInfo = realm.where(BabyProfile.class).findFirst();
                try {
                    if (userInfo == null) {
                        return;
                    }

                    int main_version = data.getInt("main_version");
                    int minor_version = data.getInt("minor_version");

                    if (userInfo.getSecondVersion() > main_version) {
                        Log.d("PiyoLogSync", "Main Version Error, need restore");
                        failed();
                        return;
                    } else if (userInfo.getSecondVersion() == main_version && userInfo.getFirstVersion() > minor_version) {
                        Log.d("PiyoLogSync", "Minor Version Error, need restore");
                        failed();
                        return;
                    } else if (!data.has("data") && main_version == userInfo.getSecondVersion() && minor_version == userInfo.getFirstVersion()) {
                        // アップデートがない場合は失敗扱い
                        Log.d("PiyoLogSync", "no update");
                        failed();
                        return;
                    }

                    realm.beginTransaction();
                    if (main_version != userInfo.getSecondVersion()) {
                        userInfo.setSecondVersion(main_version);
                        DataManager.getInstance().getClass();
                    }
                    if (minor_version != userInfo.getFirstVersion()) {
                        userInfo.setFirstVersionAndSave(minor_version);
                    }
                    if (data.has("data")) {
                        JSONObject updateData = data.getJSONObject("data");

                        /// baby
                        if (updateData.has("baby")) {
                            JSONArray array = updateData.getJSONArray("baby");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                RealmResults babies = query.findAll();
                                if (babies.size() > 1) {
                                    while (babies.size() > 1) {
                                        Baby baby = (Baby) babies.last();
                                        baby.deleteFromRealm();
                                    }
                                }

                                query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    baby = Baby.fromJson(d);
                                    baby.setUserId(userInfo.getName());
                                    realm.copyToRealm(baby);
                                } else if (baby.getMainVersion() != d.getInt("main_version") || baby.getMinorVersion() != d.getInt("minor_version")){
                                    baby.updateFromJson(d);
                                } else {
                                    //同じだったので処理しない
                                }
                            }
                        }

                        if (updateData.has("baby_event")) {
                            JSONArray array = updateData.getJSONArray("baby_event");
                            for (int i = 0; i < array.length(); i++) {
                                // Logs one line for every event in the reply.
                                Log.d("AyncUpdate", "event: "+i + "/"+ array.length());
                                // Progress goes out at i = 0, 100, 200 and so on. For 250 events,
                                // onProcess gets (0, 250), (100, 250) and (200, 250). The end is
                                // signalled by onSuccess, not by a final onProcess. Only
                                // baby_event and day_log report progress, and each array counts
                                // from 0 again.
                                if (i % 100 == 0) {
                                    // 100件ごとに進捗を通知する
                                    final int finalI = i;
                                    // Copied into final locals so the posted Runnable can read
                                    // them.
                                    final JSONArray finalArray = array;
                                    // Posted while the transaction is still open on the worker
                                    // thread. The listener runs on the Handler's thread while the
                                    // writes go on.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onProcess(finalI, finalArray.length());
                                        }
                                    });
                                }
                                JSONObject d = array.getJSONObject(i);
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    String eventId = d.getString("event_id");
                                    RealmQuery<BabyEvent> eQuery = baby.getEvents().where();
                                    eQuery.equalTo("eventId", eventId);
                                    RealmResults events = eQuery.findAll();
                                    if (events.size() > 1) {
                                        while (events.size() > 1) {
                                            /// 重複データの削除
                                            BabyEvent e = (BabyEvent) events.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    eQuery = baby.getEvents().where();
                                    eQuery.equalTo("eventId", eventId);
                                    BabyEvent e = eQuery.findFirst();
                                    if (e == null) {
                                        baby.getEvents().add(BabyEvent.fromJson(d));
                                    } else if (e.getMainVersion() != d.getInt("main_version") || e.getMinorVersion() != d.getInt("minor_version")){
                                        e.updateFromJson(d);
                                    } else {
                                        //同じだったので処理しない
                                    }
                                }
                            }
                        }

                        if (updateData.has("day_log")) {
                            JSONArray array = updateData.getJSONArray("day_log");
                            for (int i = 0; i < array.length(); i++) {
                                if (i % 100 == 0) {
                                    // 100件ごとに進捗を通知する
                                    final int finalI = i;
                                    final JSONArray finalArray = array;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onProcess(finalI, finalArray.length());
                                        }
                                    });
                                }
                                JSONObject d = array.getJSONObject(i);
                                int date = d.getInt("date");
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    RealmQuery<DiaryEntry> eQuery = baby.getDailyRecordList().where();
                                    eQuery.equalTo("date", date);
                                    RealmResults dayLogs = eQuery.findAll();
                                    if (dayLogs.size() > 1) {
                                        while (dayLogs.size() > 1) {
                                            /// 重複データの削除
                                            DiaryEntry e = (DiaryEntry) dayLogs.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    if (dayLogs.size() == 0) {
                                        baby.getDailyRecordList().add(DiaryEntry.fromJson(d));
                                    } else {
                                        DiaryEntry dayLog = (DiaryEntry) dayLogs.first();
                                        // The stored version fields are read through the realmGet$
                                        // accessors for the same skip rule.
                                        if (dayLog.realmGet$mainVersion() != d.getInt("main_version") || dayLog.realmGet$minorVersion() != d.getInt("minor_version")){
                                            dayLog.updateFromJson(d);
                                        } else {
                                            //同じだったので処理しない
                                        }
                                    }
                                }
                            }
                        }

                        if (updateData.has("custom_event_info")) {
                            JSONObject d = updateData.getJSONObject("custom_event_info");
                            /// custom_event_infoは複数あったら削除する
                            RealmQuery<SyncData> eQuery = realm.where(SyncData.class);
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 1) {
                                while (ciList.size() > 1) {
                                    SyncData e = (SyncData) ciList.last();
                                    e.deleteFromRealm();
                                }
                            }
                        }

                        if (updateData.has("custom_event_info")) {
                            JSONObject d = updateData.getJSONObject("custom_event_info");
                            RealmQuery<SyncData> eQuery = realm.where(SyncData.class);
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 0) {
                                SyncData customEventInfo = (SyncData) ciList.first();
                                // An unchanged custom_event_info row is left as it is. A differing
                                // one is rewritten with updateFromJson.
                                if (customEventInfo.realmGet$mainVersion() != d.getInt("main_version") || customEventInfo.realmGet$minorVersion() != d.getInt("minor_version")){
                                    customEventInfo.updateFromJson(d);
                                } else {
                                    //同じだったので処理しない
                                }
                            } else {
                                realm.copyToRealm(SyncData.fromJson(d));
                            }
                        }

                        if (updateData.has("purchase_info")) {
                            JSONObject d = updateData.getJSONObject("purchase_info");
                            /// purchase_infoは複数あったら削除する
                            RealmQuery<PremiumStatus> eQuery = realm.where(PremiumStatus.class);
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 1) {
                                while (ciList.size() > 1) {
                                    PremiumStatus e = (PremiumStatus) ciList.last();
                                    e.deleteFromRealm();
                                }
                            }
                        }

                        if (updateData.has("purchase_info")) {
                            JSONObject d = updateData.getJSONObject("purchase_info");
                            RealmQuery<PremiumStatus> eQuery = realm.where(PremiumStatus.class);
                            RealmResults ciList = eQuery.findAll();
                            if (ciList.size() > 0) {
                                PremiumStatus purchaseInfo = (PremiumStatus) ciList.first();
                                // Purchase info is merged only when one of its versions differs.
                                if (purchaseInfo.getMainVersion() != d.getInt("main_version") || purchaseInfo.getMinorVersion() != d.getInt("minor_version")){
                                    purchaseInfo.mergeJson(d);
                                } else {
                                    //同じだったので処理しない
                                }
                            } else {
                                realm.copyToRealm(PremiumStatus.fromJson(d));
                            }
                        }

                        if (updateData.has("food_record")) {
                            JSONArray array = updateData.getJSONArray("food_record");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                int foodId = d.getInt("food_id");
                                String babyId = d.getString("baby_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();
                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    RealmQuery<FoodRecord> eQuery = baby.getMemos().where();
                                    eQuery.equalTo("foodId", foodId);
                                    RealmResults events = eQuery.findAll();
                                    if (events.size() > 1) {
                                        while (events.size() > 1) {
                                            /// 重複データの削除
                                            FoodRecord e = (FoodRecord) events.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    if (events.size() == 0) {
                                        baby.getMemos().add(FoodRecord.fromJson(d));
                                    } else {
                                        FoodRecord e = (FoodRecord) events.first();
                                        // Food records are skipped on matching versions and
                                        // otherwise updated with applyJson.
                                        if (e.getMainVersion() != d.getInt("main_version") || e.getMinorVersion() != d.getInt("minor_version")){
                                            e.applyJson(d);
                                        } else {
                                            //同じだったので処理しない
                                        }
                                    }
                                }
                            }
                        }

                        if (updateData.has("calendar_event")) {
                            JSONArray array = updateData.getJSONArray("calendar_event");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject d = array.getJSONObject(i);
                                String babyId = d.getString("baby_id");
                                String eventId = d.getString("event_id");

                                RealmQuery<Baby> query = realm.where(Baby.class);
                                query.equalTo("babyId", babyId);
                                Baby baby = query.findFirst();

                                if (baby == null) {
                                    Log.d("PiyoLogSync", "no baby");
                                } else {
                                    RealmQuery<CalendarEvent> eQuery = realm.where(CalendarEvent.class).equalTo("babyId", babyId);
                                    eQuery.equalTo("eventId", eventId);
                                    RealmResults events = eQuery.findAll();
                                    if (events.size() > 1) {
                                        while (events.size() > 1) {
                                            /// 重複データの削除
                                            CalendarEvent e = (CalendarEvent) events.last();
                                            e.deleteFromRealm();
                                        }
                                    }
                                    if (events.size() == 0) {
                                        realm.copyToRealm(CalendarEvent.fromJson(d));
                                    } else {
                                        CalendarEvent e = (CalendarEvent) events.first();
                                        // Calendar events follow the same version skip rule.
                                        if (e.getMainVersion() != d.getInt("main_version") || e.getMinorVersion() != d.getInt("minor_version")){
                                            e.updateFromJson(d);
                                        } else {
                                            //同じだったので処理しない
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // One commit covers the profile versions and every merged record.
                    realm.commitTransaction();
                } catch (JSONException e) {
                    failed();
                    return;
                }
                DataManager.getInstance().reloadData(AppController.getInstance());
                realm.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This post reaches the listener after every onProcess, because all the
                        // progress posts went earlier to the same Handler.
                        listener.onSuccess();
                    }
                });
            }

            private void failed() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Applies a sync reply on the calling thread. The server's main/minor version pair must not be
     * behind the local one. With local 3.5, a reply of 3.4 or 2.9 is dropped with a "need restore"
     * log. A reply of 3.5 with no "data" key is dropped as no update. A reply of 3.5 or 4.0 that
     * has "data" is applied. A JSONException anywhere ends the method quietly, so the reload,
     * AdManager and milk follow-ups at the end run only for a fully parsed reply.
     */
    private void updateData(JSONObject data) {
        // DataManager's profile, read on the thread that delivers the sync callback.
        BabyProfile userInfo = DataManager.getInstance().getBabyProfile();
        if (userInfo == null) return;

        int main_version = 0;
        int minor_version = 0;
        try {
            // Both keys are required. Without them the reply is ignored and nothing is logged.
            main_version = data.getInt("main_version");
            minor_version = data.getInt("minor_version");
        } catch (JSONException e) {
            return;
        }

        // Worked case with a local 3.5: a server at 2.x is rejected here.
        if (userInfo.getSecondVersion() > main_version) {
            Log.d("PiyoLogSync", "Main Version Error, need restore");
            return;
        } else if (userInfo.getSecondVersion() == main_version && userInfo.getFirstVersion() > minor_version) {
            Log.d("PiyoLogSync", "Minor Version Error, need restore");
            return;
        } else if (!data.has("data") && main_version == userInfo.getSecondVersion() && minor_version == userInfo.getFirstVersion()) {
            // アップデートがない場合は何もしない
            Log.d("PiyoLogSync", "no update");
            return;
        }

        // DataManager's Realm. The commit below also fires the change listener that initialize
        // registered.
        Realm realm = DataManager.getInstance().getRealm();

        // 追加されたミルクイベント
        ArrayList<BabyEvent> milkEvents = new ArrayList<>();

        try {
            // The transaction starts before the version fields change, so a later JSON error rolls
            // the versions back too.
            realm.beginTransaction();

            // refresh is set only by custom_event_info and needAd only by purchase_info. Each one
            // drives exactly one follow-up after realm.commitTransaction().
            boolean updated = false;
            boolean refresh = false;
            boolean needAd = false;

            // Written to the second-version field, which is what the requests send as
            // main_version.
            if(main_version != userInfo.getSecondVersion()) {
                userInfo.setSecondVersion(main_version);
                DataManager.getInstance().getClass();
            }
            if(minor_version != userInfo.getFirstVersion()) {
                userInfo.setFirstVersionAndSave(minor_version);
            }
            if (data.has("data")) {
                JSONObject updateData = data.getJSONObject("data");

                /// baby
                if (updateData.has("baby")) {
                    JSONArray array = updateData.getJSONArray("baby");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        String babyId = d.getString("baby_id");

                        /// idの重複した子供がいたら削除
                        RealmQuery<Baby> query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        RealmResults babies = query.findAll();
                        // This loop ends only because babies gets smaller on each pass. The fresh
                        // query below then sees at most one baby with this babyId and decides
                        // between insert and update.
                        if (babies.size() > 1) {
                            while (babies.size() > 1) {
                                // last() removes the later duplicates and keeps the first row in
                                // Realm's result order.
                                Baby baby = (Baby) babies.last();
                                baby.deleteFromRealm();
                            }
                        }

                        query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        Baby baby = query.findFirst();
                        if (baby == null) {
                            // A new baby takes the local profile's user id, not one from the
                            // reply.
                            baby = Baby.fromJson(d);
                            baby.setUserId(userInfo.getName());
                            realm.copyToRealm(baby);
                            updated = true;
                        } else {
                            // updateFromJson runs in both branches. Its return value only matters
                            // while updated is still false, so a later record that did not change
                            // cannot reset the flag. The same pattern is used for every kind
                            // below.
                            if (!updated) {
                                baby.updateFromJson(d);
                            } else {
                                baby.updateFromJson(d);
                            }
                        }
                    }
                }

                if (updateData.has("baby_event")) {
                    JSONArray array = updateData.getJSONArray("baby_event");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        String babyId = d.getString("baby_id");

                        RealmQuery<Baby> query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        Baby baby = query.findFirst();
                        // Entries whose baby_id has no local baby are logged and skipped, and they
                        // do not mark the reply as updated. The same applies to day logs, food
                        // records and calendar events.
                        if (baby == null) {
                            Log.d("PiyoLogSync", "no baby");
                        } else {
                            String eventId = d.getString("event_id");
                            // Events are matched by eventId within this baby only. The same
                            // eventId under another baby is treated as a separate record.
                            RealmQuery<BabyEvent> eQuery = baby.getEvents().where();
                            eQuery.equalTo("eventId", eventId);
                            RealmResults events = eQuery.findAll();
                            if (events.size() > 1) {
                                while (events.size() > 1) {
                                    /// 重複データの削除
                                    BabyEvent e = (BabyEvent) events.last();
                                    e.deleteFromRealm();
                                }
                            }
                            eQuery = baby.getEvents().where();
                            eQuery.equalTo("eventId", eventId);
                            BabyEvent e = eQuery.findFirst();
                            if (e == null) {
                                // fromJson builds an unmanaged event. Adding it to the managed
                                // list stores a copy in Realm, so milkEvents keeps the unmanaged
                                // instance.
                                e = BabyEvent.fromJson(d);
                                baby.getEvents().add(e);
                                // Only newly inserted milk events are collected. An existing event
                                // updated from the server is not passed to addMilkListener, even
                                // when it is a milk event.
                                if (e.getEventType().isMilkEvent()) {
                                    milkEvents.add(e);
                                }
                                updated = true;
                            } else {
                                if (!updated) {
                                    e.updateFromJson(d);
                                } else {
                                    e.updateFromJson(d);
                                }
                            }
                        }
                    }
                }

                if (updateData.has("day_log")) {
                    JSONArray array = updateData.getJSONArray("day_log");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        // The date read as an int is the lookup key for the baby's day log.
                        int date = d.getInt("date");
                        String babyId = d.getString("baby_id");

                        RealmQuery<Baby> query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        Baby baby = query.findFirst();
                        if (baby == null) {
                            Log.d("PiyoLogSync", "no baby");
                        } else {
                            RealmQuery<DiaryEntry> eQuery = baby.getDailyRecordList().where();
                            // Day logs are keyed by baby and date, so the loop below leaves at
                            // most one log per baby per day.
                            eQuery.equalTo("date", date);
                            RealmResults dayLogs = eQuery.findAll();
                            if (dayLogs.size() > 1) {
                                while (dayLogs.size() > 1) {
                                    /// 重複データの削除
                                    DiaryEntry e = (DiaryEntry) dayLogs.last();
                                    e.deleteFromRealm();
                                }
                            }
                            if (dayLogs.size() == 0) {
                                DiaryEntry dayLog = DiaryEntry.fromJson(d);
                                baby.getDailyRecordList().add(dayLog);
                                updated = true;
                            } else {
                                DiaryEntry dayLog = (DiaryEntry) dayLogs.first();
                                if (!updated) {
                                    dayLog.updateFromJson(d);
                                } else {
                                    dayLog.updateFromJson(d);
                                }
                            }
                        }
                    }
                }

                if (updateData.has("custom_event_info")) {
                    JSONObject d = updateData.getJSONObject("custom_event_info");
                    /// custom_event_infoは複数あったら削除する
                    RealmQuery<SyncData> eQuery = realm.where(SyncData.class);
                    RealmResults ciList = eQuery.findAll();
                    if (ciList.size() > 1) {
                        while (ciList.size() > 1) {
                            SyncData e = (SyncData) ciList.last();
                            e.deleteFromRealm();
                        }
                    }
                    // ciList is reused after the deletes, so this check sees the surviving row. A
                    // fresh insert counts as an update.
                    if (ciList.size() > 0) {
                        SyncData customEventInfo = (SyncData) ciList.first();
                        if (!updated) {
                            customEventInfo.updateFromJson(d);
                        } else {
                            customEventInfo.updateFromJson(d);
                        }
                    } else {
                        // Inserted as a fresh row only when none exists at all.
                        realm.copyToRealm(SyncData.fromJson(d));
                        updated = true;
                    }
                    // Set whenever the key is present, whichever branch ran above.
                    refresh = true;
                }

                if (updateData.has("purchase_info")) {
                    JSONObject d = updateData.getJSONObject("purchase_info");
                    /// purchase_infoは複数あったら削除する
                    RealmQuery<PremiumStatus> eQuery = realm.where(PremiumStatus.class);
                    RealmResults piList = eQuery.findAll();
                    if (piList.size() > 1) {
                        while (piList.size() > 1) {
                            PremiumStatus e = (PremiumStatus) piList.last();
                            e.deleteFromRealm();
                        }
                    }
                    if (piList.size() > 0) {
                        PremiumStatus purchaseInfo = (PremiumStatus) piList.first();
                        if (!updated) {
                            // The existing row is merged with mergeJson. The branch below builds a
                            // new row with fromJson.
                            purchaseInfo.mergeJson(d);
                        } else {
                            purchaseInfo.mergeJson(d);
                        }
                    } else {
                        realm.copyToRealm(PremiumStatus.fromJson(d));
                        updated = true;
                    }
                    // Same rule as refresh: the key being present is enough to set it.
                    needAd = true;
                }

                if (updateData.has("food_record")) {
                    JSONArray array = updateData.getJSONArray("food_record");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        int foodId = d.getInt("food_id");
                        String babyId = d.getString("baby_id");

                        RealmQuery<Baby> query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        Baby baby = query.findFirst();
                        if (baby == null) {
                            Log.d("PiyoLogSync", "no baby");
                        } else {
                            RealmQuery<FoodRecord> eQuery = baby.getMemos().where();
                            // Food records are keyed by baby and foodId.
                            eQuery.equalTo("foodId", foodId);
                            RealmResults records = eQuery.findAll();
                            if (records.size() > 1) {
                                while (records.size() > 1) {
                                    /// 重複データの削除
                                    FoodRecord e = (FoodRecord) records.last();
                                    e.deleteFromRealm();
                                }
                            }
                            if (records.size() == 0) {
                                FoodRecord record = FoodRecord.fromJson(d);
                                baby.getMemos().add(record);
                                updated = true;
                            } else {
                                FoodRecord record = (FoodRecord) records.first();
                                if (!updated) {
                                    record.applyJson(d);
                                } else {
                                    record.applyJson(d);
                                }
                            }
                        }
                    }
                }

                if (updateData.has("calendar_event")) {
                    JSONArray array = updateData.getJSONArray("calendar_event");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        String babyId = d.getString("baby_id");
                        String eventId = d.getString("event_id");

                        RealmQuery<Baby> query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        Baby baby = query.findFirst();
                        if (baby == null) {
                            Log.d("PiyoLogSync", "no baby");
                        } else {
                            // Calendar events are matched by eventId within this baby.
                            RealmQuery<CalendarEvent> eQuery = realm.where(CalendarEvent.class).equalTo("babyId", babyId);
                            // eventId is added to the babyId condition, so duplicates are trimmed
                            // within one baby.
                            eQuery.equalTo("eventId", eventId);
                            RealmResults events = eQuery.findAll();
                            if (events.size() > 1) {
                                while (events.size() > 1) {
                                    /// 重複データの削除
                                    CalendarEvent e = (CalendarEvent) events.last();
                                    e.deleteFromRealm();
                                }
                            }
                            if (events.size() == 0) {
                                CalendarEvent event = CalendarEvent.fromJson(d);
                                // Stored as a top-level row with copyToRealm rather than added to
                                // a list on the baby.
                                realm.copyToRealm(event);
                                updated = true;
                            } else {
                                CalendarEvent event = (CalendarEvent) events.first();
                                if (!updated) {
                                    // Calendar events are the only kind whose updateFromJson
                                    // result is assigned to updated.
                                    updated = event.updateFromJson(d);
                                } else {
                                    event.updateFromJson(d);
                                }
                            }
                        }
                    }
                }
            }
            // lastCheckedDate is stamped only when no record changed. A change of the main or
            // minor version number alone does not count, because it never sets updated.
            realm.commitTransaction();
            // reload(null) runs only when the reply carried custom_event_info. Other kinds rely on
            // the records themselves being updated.
            if (refresh) {
                DataManager.getInstance().reloadData(AppController.getInstance());
            }
            // PurchaseManager, which holds the ad-free state, is created lazily on AppController. It
            // re-reads the purchase info whenever purchase_info was present in the reply, whether or
            // not the stored values differed.
            if (needAd) {
                PurchaseManager.getInstance().loadSubscriptionInfo();
            }
            // Runs after realm.commitTransaction() and only on a fully parsed reply. If addMilkListener is null,
            // the collected events are dropped.
            if (milkEvents.size() > 0 && addMilkListener != null) {
                // Called after reloadData and the purchase reload, on the same thread as
                // updateData.
                addMilkListener.onNewEvents(milkEvents);
            }
        } catch (JSONException e) {
            // 解析に失敗した場合は変更を取り消す
            e.printStackTrace();
            // The rollback also undoes the version changes, so the next sync sends the old pair
            // again.
            if (realm.isInTransaction()) realm.cancelTransaction();
        }
    }

    /**
     * Adds every food_record to its baby without a duplicate check. A reply that has "data" but no
     * "food_record" array throws JSONException and takes the catch path below.
     */
    private void updateForMigrateV7(JSONObject data) {
        if (data.has("data") == false) return;
        Realm realm = DataManager.getInstance().getRealm();
        // Opened before the try, so the catch always has a transaction to cancel.
        realm.beginTransaction();
        try {
            JSONObject updateData = data.getJSONObject("data");

            /// food_record
            JSONArray array = updateData.getJSONArray("food_record");
            for (int i = 0; i < array.length(); i++) {
                // Each record is parsed first and then placed under the baby named by its own
                // babyId.
                FoodRecord event = FoodRecord.fromJson(array.getJSONObject(i));
                String babyId = event.getBabyId();

                RealmQuery<Baby> query = realm.where(Baby.class);
                query.equalTo("babyId", babyId);
                Baby baby = query.findFirst();

                if (baby != null) {
                    baby.getMemos().add(event);
                }
            }

            realm.commitTransaction();
        } catch (JSONException e) {
            e.printStackTrace();
            // Nothing from the reply is kept after a parse error, and migrateV7 still reports
            // success.
            realm.cancelTransaction();
        }
    }

    /**
     * Adds calendar events without a duplicate check, and entries without a baby_id are skipped.
     * BabyRepository reloads whether or not parsing succeeded.
     */
    private void updateForMigrateV9(JSONObject data) {
        if (data.has("data") == false) {
            Log.d("PiyoLogSync", "no update data");
            return;
        }
        Realm realm = DataManager.getInstance().getRealm();
        try {
            JSONObject updateData = data.getJSONObject("data");
            realm.beginTransaction();

            if (updateData.has("calendar_event")) {
                JSONArray array = updateData.getJSONArray("calendar_event");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject d = array.getJSONObject(i);
                    // optString with a null fallback returns null for a missing key, whereas
                    // getString would throw.
                    String babyId = d.optString("baby_id", null);
                    // Entries without baby_id are skipped one by one, and the rest of the array is
                    // still stored.
                    if (babyId == null) {
                        Log.d("PiyoLogSync", "no baby id");
                        continue;
                    }

                    RealmQuery<Baby> query = realm.where(Baby.class);
                    query.equalTo("babyId", babyId);
                    Baby baby = query.findFirst();

                    if (baby == null) {
                        Log.d("PiyoLogSync", "no baby");
                    } else {
                        CalendarEvent event = CalendarEvent.fromJson(d);
                        // Stored as a top-level row, like calendar events in the other insert
                        // paths.
                        realm.copyToRealm(event);
                    }
                }
            }

            realm.commitTransaction();
        } catch (JSONException e) {
            e.printStackTrace();
            realm.cancelTransaction();
        }
        DataManager.getInstance().reloadData(AppController.getInstance());
    }

    /**
     * Each constant names one server endpoint. endPoint() gives the path that postApi and
     * postApiV2 append to the base URL.
     */
    public enum PiyoLogApi {
        CREATE_USER,
        SYNC,
        TRANSFER,
        RESTORE,
        RESTORE_USER,
        FORCE_SYNC_TO_SERVER,
        FORCE_SYNC_TO_APP,
        CONFIRM_TOKEN,
        GOOGLE_ACCOUNT_LINK,
        GOOGLE_ACCOUNT_UNLINK,
        GOOGLE_ACCOUNT_LOGIN,
        GET_GOOGLE_ASSISTANT_SETTINGS,
        SET_GOOGLE_ASSISTANT_SETTINGS,
        MIGRATE_V5,
        MIGRATE_V6,
        CLIENT_LIST,
        CLIENT_INFO,
        UPDATE_CLIENT,
        ACCOUNT_LINK_STATUS,
        LINK_APPLICATION_INFO,
        REQUEST_LINK_ACCOUNT,
        LINK_ACCOUNT_LIST,
        UPDATE_LINK_ACCOUNT,
        CREATE_CODE,
        CONFIRM_CODE,
        APPLE_ACCOUNT_LINK,
        APPLE_ACCOUNT_UNLINK,
        APPLE_ACCOUNT_LOGIN,
        GET_ALEXA_SETTINGS,
        SET_ALEXA_SETTINGS,
        MIGRATE_V7,
        CLOUD_PREFERENCE_FETCH,
        CLOUD_PREFERENCE_SAVE,
        GET_EVENT_EXTRA,
        REQUEST_ADD_SUPPORTER,
        GET_CONNECTIONS_OF_USER,
        STOP_SUPPORTER_CONNECTION,
        CANCEL_SUPPORTER_REQUEST,
        MIGRATE_V9,
        NOTIFICATION_TOKEN;

        /**
         * These strings form the URL path after serverUrl or serverUrlV2 and must match the
         * server. Several differ from the constant names; for example, CREATE_CODE maps to
         * "share_code_create". TRANSFER has no case and yields "", which leaves the bare base URL.
         */
        public String endPoint() {
            switch(this) {
                case CREATE_USER:
                    return "create_user";
                case SYNC:
                    return "sync";
                case RESTORE:
                    return "restore";
                case RESTORE_USER:
                    return "restore_user";
                case FORCE_SYNC_TO_SERVER:
                    return "force_sync_to_server";
                case FORCE_SYNC_TO_APP:
                    return "force_sync_to_app";
                case CONFIRM_TOKEN:
                    return "confirm_token";
                case GOOGLE_ACCOUNT_LINK:
                    return "google_account_link";
                case GOOGLE_ACCOUNT_UNLINK:
                    return "google_account_unlink";
                case GOOGLE_ACCOUNT_LOGIN:
                    return "google_account_login";
                case MIGRATE_V5:
                    return "migrate_v5";
                case GET_GOOGLE_ASSISTANT_SETTINGS:
                    return "get_google_assistant_settings";
                case SET_GOOGLE_ASSISTANT_SETTINGS:
                    return "set_google_assistant_settings";
                case MIGRATE_V6:
                    return "migrate_v6";
                case CLIENT_LIST:
                    return "client_list";
                case CLIENT_INFO:
                    return "client_info";
                case UPDATE_CLIENT:
                    return "update_client";
                case ACCOUNT_LINK_STATUS:
                    return "account_link_status";
                case LINK_APPLICATION_INFO:
                    return "link_application_info";
                case REQUEST_LINK_ACCOUNT:
                    return "request_link_account";
                case LINK_ACCOUNT_LIST:
                    return "link_account_list";
                case UPDATE_LINK_ACCOUNT:
                    return "update_link_account";
                case CREATE_CODE:
                    return "share_code_create";
                case CONFIRM_CODE:
                    return "share_code_confirm";
                case APPLE_ACCOUNT_LINK:
                    return "apple_account_link";
                case APPLE_ACCOUNT_UNLINK:
                    return "apple_account_unlink";
                case APPLE_ACCOUNT_LOGIN:
                    return "apple_account_login";
                case GET_ALEXA_SETTINGS:
                    return "get_alexa_settings";
                case SET_ALEXA_SETTINGS:
                    return "set_alexa_settings";
                case MIGRATE_V7:
                    return "migrate_v7";
                case CLOUD_PREFERENCE_FETCH:
                    return "preference_fetch";
                case CLOUD_PREFERENCE_SAVE:
                    return "preference_save";
                case GET_EVENT_EXTRA:
                    return "get_baby_event_extra";
                case REQUEST_ADD_SUPPORTER:
                    return "request_add_supporter";
                case GET_CONNECTIONS_OF_USER:
                    return "get_connections_of_user";
                case STOP_SUPPORTER_CONNECTION:
                    return "stop_supporter_connection";
                case CANCEL_SUPPORTER_REQUEST:
                    return "cancel_supporter_request";
                case MIGRATE_V9:
                    return "migrate_v9";
                case NOTIFICATION_TOKEN:
                    return "notification_token";
                default:
                    return "";
            }
        }
    }

    /**
     * SUCCESS is the value nearly every callback tests. NEED_RESTORE is the only other value with
     * its own branch, in startSyncV2 and syncNow.
     */
    public enum ApiStatusCode {
        /**
         * The ids are compared with the server's "status" field, so they must not be renumbered.
         */
        LOCAL_ERROR(100),
        INVALID_URL(101),
        INVALID_PARAMS(102),
        HTTP_REQUEST_ERROR(103),
        INVALID_RESPONSE(104),
        SUCCESS(200),
        NO_CHILD(210),
        CREATED_DEFFERENT_USER_ID(301),
        ALREADY_TRANSFFERED(302),
        ERROR(400),
        NEED_RESTORE(401),
        NEED_RESTORE_USER(402),
        INVALID_TOKEN(403),
        INVALID_HASH(404);

        private final int id;
        ApiStatusCode(int id) { this.id = id; }

        /**
         * Overloads the generated valueOf(String). Any status not listed, such as 500, maps to
         * LOCAL_ERROR.
         */
        public static ApiStatusCode valueOf(int value) {
            // A linear scan over the fourteen constants. The ids are distinct, so at most one can
            // match.
            for (ApiStatusCode type : ApiStatusCode.values()) {
                if (type.rawValue() == value) return type;
            }
            // Worked case: 200 returns SUCCESS, 401 returns NEED_RESTORE and 999 returns
            // LOCAL_ERROR.
            return LOCAL_ERROR;
        }
        public int rawValue() { return id; }
    }

    /**
     * statusCode is the parsed "status" field, and data is the whole reply object with the status
     * field still in it.
     */
    public interface OnPostApiResultListener {
        void onComplete(ApiStatusCode statusCode, JSONObject data);
        void onServerError();
    }

    /// receive result on main thread
    private void postApi(final PiyoLogApi endPoint, final JSONObject contents, final OnPostApiResultListener listener) {
        // V1 endpoint with OkHttp's default timeouts. A non-200 HTTP code, a transport failure or
        // a body without an integer "status" all reach onServerError. Otherwise onComplete gets
        // the parsed status and the whole response object.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                contents.toString());
        URL url;
        try {
            // The endpoint path is appended directly, so the base must end with a slash.
            // serverUrl(String) adds one to configured values.
            url = new URL(serverUrl(serverUrl) + endPoint.endPoint());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Called synchronously on the caller's thread. Every other result path in postApi
            // posts to the main thread.
            listener.onServerError();
            return;
        }
        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // A new client with OkHttp's default timeouts is built for every request.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Call call = client.newCall(req);
        // enqueue returns at once. The callbacks below run on OkHttp's own threads.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postServerErrorToMainThread(listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() != 200) {
                    // The body is closed unread so the response resources are released.
                    response.close();
                    postServerErrorToMainThread(listener);
                    return;
                }

                try {
                    // body().string() reads the whole body and then closes it.
                    String resStr = response.body().string();
                    JSONObject resJson = new JSONObject(resStr);
                    // The app status is read from the JSON "status" field, separately from HTTP.
                    // NEED_RESTORE arrives as HTTP 200 with status 401. Values not listed in
                    // ApiStatusCode become LOCAL_ERROR.
                    ApiStatusCode status = ApiStatusCode.valueOf(resJson.getInt("status"));
                    // Any parsed status, including failures such as 400, goes to onComplete. Only
                    // the listener decides what counts as success.
                    postCompleteToMainThread(status, resJson, listener);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    postServerErrorToMainThread(listener);
                }
            }
        });
    }

    public interface OnPostApiResultListenerV2 {
        void onComplete(ApiStatusCode statusCode, JSONObject data);
        void onServerError();
    }

    /**
     * Same contract as postApi, but against serverUrlV2, with 60 s limits for connect, write and
     * read and 120 s for the whole call.
     */
    private void postApiV2(final PiyoLogApi endPoint, final JSONObject contents, final OnPostApiResultListener listener) {
        // The request object is turned into a string once, here. Later changes to contents are not
        // sent.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                contents.toString());
        URL url;
        try {
            url = new URL(serverUrl(serverUrlV2) + endPoint.endPoint());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d("PiyoLogSync:Error Response", "URL ERROR");
            listener.onServerError();
            return;
        }
        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // A new OkHttpClient per call, so no connection pool or settings are shared between
        // requests. The 120 s callTimeout matches forceRequestTimeOut.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .callTimeout(120, TimeUnit.SECONDS)
                .build();
        // Each call gets its own client and its own Call, and nothing is kept to cancel it.
        Call call = client.newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                postServerErrorToMainThread(listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() != 200) {
                    // The HTTP code is logged, and the body is not read.
                    Log.d("PiyoLogSync:Error Response", "code = " + response.code());
                    response.close();
                    postServerErrorToMainThread(listener);
                    return;
                }

                try {
                    // Reading the body can itself time out, which is why SocketTimeoutException is
                    // caught together with JSONException.
                    String resStr = response.body().string();
                    // レスポンスにはトークンが含まれるので本文はログに出さない
                    Log.d("PiyoLogSync:Response", "length = " + resStr.length());
                    JSONObject resJson = new JSONObject(resStr);
                    // getInt throws when "status" is missing, so such a reply goes to
                    // onServerError rather than onComplete.
                    ApiStatusCode status = ApiStatusCode.valueOf(resJson.getInt("status"));
                    postCompleteToMainThread(status, resJson, listener);
                } catch (JSONException | SocketTimeoutException e) {
                    e.printStackTrace();
                    Log.d("PiyoLogSync:Error Response", "json or socket error");
                    // Parse failures and read timeouts are both reported to the listener as server
                    // errors.
                    postServerErrorToMainThread(listener);
                }
            }
        });
    }

    /**
     * The base URL: the "api_server_url" setting in "PiyoLogData", else the system property
     * "api.server.url", else defaultUrl. It points the app's servers (sync, widget, purchase
     * check) at one address, e.g. the stand-in server on this machine.
     */
    public static String serverUrl(String defaultUrl) {
        String url = null;
        // getInstance can be null before the application object exists. In that case the
        // preference step is skipped.
        AppController app = AppController.getInstance();
        if (app != null) {
            SharedPreferences pref = app.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            url = pref.getString("api_server_url", null);
        }
        // An empty saved value falls through to the system property, and an empty property falls
        // through to the default.
        if (url == null || url.isEmpty()) url = System.getProperty("api.server.url");
        // The default comes back unchanged, so the caller's default must already end with a slash.
        if (url == null || url.isEmpty()) return defaultUrl;
        // Worked case: a configured base without a trailing slash gets one, so "sync" is appended
        // after the base rather than onto its last path segment.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * OkHttp runs its callbacks on its own threads. Every onComplete and onServerError in this
     * class reaches the main thread through this post or the one below.
     */
    private void postCompleteToMainThread(final ApiStatusCode statusCode, final JSONObject data, final OnPostApiResultListener listener) {
        // A new Handler for each post, bound to the main Looper whatever thread calls this method.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(statusCode, data);
            }
        });
    }

    private void postServerErrorToMainThread(final OnPostApiResultListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onServerError();
            }
        });
    }

    public interface CreateUserListener {
        void onCreated(String userId, int clientId, String clientToken);
        void onFailure();
    }
    /**
     * onComplete ignores statusCode. Success means the reply holds user_id, client_id and
     * client_token; if any is missing, onFailed is called whatever the status.
     */
    public void createUser(final String userId, final CreateUserListener listener) {
        JSONObject params = new JSONObject();
        // HashUtil.md5 of the user id joined to a fixed suffix, sent as "hash" beside the user id.
        final String hash = HashUtil.md5(userId + "<HASH_SALT>");
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("name", defaultName());
            params.put("hash", hash);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.CREATE_USER, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                try {
                    String resUserId = data.getString("user_id");
                    int clientId = data.getInt("client_id");
                    String token = data.getString("client_token");
                    // The id and token are handed back as raw values. Storing them as a
                    // Measurement is left to the listener.
                    listener.onCreated(resUserId, clientId, token);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    /**
     * Build.MODEL is sent as the client name by createUserV2, googleAccountLoginV2, confirmCode
     * and migrateV6.
     */
    private String defaultName() {
        // The device model string from android.os.Build, sent as the client's display name.
        return Build.MODEL;
    }

    public interface GoogleLoginListener {
        void onLoggedIn(String userId, int clientId, String clientToken, MemberRole role);
        void onFailure();
        void onError();
    }

    /**
     * statusCode is not checked. A reply missing user_id, client_id, client_token or role is
     * reported as onNoUser. onFailed is used only when building the request fails or on a server
     * error.
     */
    public void loginWithGoogle(final String token, final GoogleLoginListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            // The id token alone identifies the account. No user id or client credentials are
            // sent.
            params.put("id_token", token);
            params.put("name", defaultName());
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.GOOGLE_ACCOUNT_LOGIN, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                try {
                    String resUserId = data.getString("user_id");
                    int clientId = data.getInt("client_id");
                    String token = data.getString("client_token");
                    // role arrives as an int and is mapped through MemberRole.fromValue.
                    MemberRole role = MemberRole.fromValue(data.getInt("role"));
                    listener.onLoggedIn(resUserId, clientId, token, role);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply missing any of the four fields goes to onError, kept separate from
                    // onFailure, which means the request could not be made.
                    listener.onError();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface TokenListener {
        void onSuccess();
        void onVerifyFailure();
        void onError();
    }

    /**
     * V1 token check through postApi. onServerError is kept apart from onFailed so a transport
     * failure is not reported as a bad token.
     */
    public void confirmToken(final String userId, final String token, final TokenListener listener) {
        JSONObject params = new JSONObject();
        try {
            // The V1 version, sent with the user id and the V1 token.
            params.put("api_version", apiVersion);
            params.put("user_id", userId);
            params.put("token", token);
        } catch (JSONException e) {
            // A JSON error while building the request is reported as a failed verification.
            listener.onVerifyFailure();
            return;
        }
        // Goes to the V1 base through postApi, with OkHttp's default timeouts.
        postApi(PiyoLogApi.CONFIRM_TOKEN, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                // Any status other than SUCCESS counts as a rejected token.
                if (statusCode == ApiStatusCode.SUCCESS) {
                    listener.onSuccess();
                } else {
                    listener.onVerifyFailure();
                }
            }

            @Override
            public void onServerError() {
                // Transport and HTTP failures go to onError, so callers can tell them apart from a
                // rejection.
                listener.onError();
            }
        });
    }

    /**
     * V2 check of the client id and client token. Any status other than SUCCESS is reported as
     * onFailed.
     */
    public void confirmTokenV2(final String userId, final Measurement client, final TokenListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            // Throughout this class, getValue is the client id and getLabel is the client token.
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onVerifyFailure();
            return;
        }
        postApiV2(PiyoLogApi.CONFIRM_TOKEN, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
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

    public interface GoogleAccountLinkListener {
        void onSuccess();
        void onFailure();
        void onAlreadyLinked();
        void onNoneLinked();
        void onAnotherClient();
        void onDifferentAccount();
    }
    /**
     * update and check_only are boxed. org.json's put removes the key when the value is null, so a
     * null argument leaves that field out of the request.
     */
    public void linkGoogleAccount(final String userId, final Measurement client, final String token, final Boolean update, final Boolean check_only, final GoogleAccountLinkListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("id_token", token);
            params.put("update", update);
            params.put("check_only", check_only);
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.GOOGLE_ACCOUNT_LINK, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                // statusCode is ignored. The "result" string decides the callback, and an unknown
                // value falls through to onFailed.
                try {
                    // A missing "result" key goes to the catch and onFailure.
                    String result = data.getString("result");
                    switch (result) {
                        // Each recognised string returns right after its callback, so exactly one
                        // listener method runs.
                        case "registered": listener.onSuccess();
                            return;
                        case "failed":  listener.onFailure();
                            return;
                        case "already": listener.onAlreadyLinked();
                            return;
                        case "none": listener.onNoneLinked();
                            return;
                        case "another_client": listener.onAnotherClient();
                            return;
                        case "different": listener.onDifferentAccount();
                            return;
                    }
                    // An unrecognised string reaches onFailure first and is logged afterwards.
                    listener.onFailure();
                    Log.d("AccountLink", "unknown result : " + result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }

        @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    /**
     * Uses the link listener and the same result strings. A "registered" result is reported as
     * onSuccess here too.
     */
    public void unlinkGoogleAccount(final String userId, final Measurement client, final GoogleAccountLinkListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.GOOGLE_ACCOUNT_UNLINK, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                try {
                    String result = data.getString("result");
                    switch (result) {
                        case "registered": listener.onSuccess();
                        return;
                        case "failed":  listener.onFailure();
                        return;
                        case "already": listener.onAlreadyLinked();
                        return;
                        case "none": listener.onNoneLinked();
                        return;
                        case "another_client": listener.onAnotherClient();
                        return;
                        case "different": listener.onDifferentAccount();
                        return;
                    }
                    listener.onFailure();
                    Log.d("AccountLink", "unknown result : " + result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface OnRequestAddSupporterListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Argument names differ from the wire names: caption is sent as screen_name, limitDate as
     * from, email as supporter_id and requestMessage as link_code. A null limitDate or role leaves
     * that key out, because org.json's put removes null values.
     */
    public void requestAddSupporter(final String userId, final Measurement client,
                                    final String caption, final String babyId,
                                    final Long limitDate, final Integer role,
                                    final String email, final String requestMessage,
                                    final OnRequestAddSupporterListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("screen_name", caption);
            // org.json's put removes the key for a null value, so a null babyId, caption, email or
            // requestMessage also leaves its key out.
            params.put("baby_id", babyId);
            params.put("from", limitDate);
            params.put("role", role);
            params.put("supporter_id", email);
            params.put("link_code", requestMessage);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.REQUEST_ADD_SUPPORTER, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                // Only the status matters here. The reply body is not read.
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }

                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface OnGetConnectionsOfUserListener {
        void onSuccess(ArrayList<SupporterConnection> connections);
        void onFailure();
    }

    /**
     * A connection that SupporterConnection.Companion.fromJson cannot build is skipped. A
     * malformed list or a missing "data" object fails the whole call.
     */
    public void getConnectionsOfUser(final String userId, final Measurement client,
                                             final OnGetConnectionsOfUserListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.GET_CONNECTIONS_OF_USER, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }

                ArrayList<SupporterConnection> list = new ArrayList<>();
                try {
                    // The list sits two levels down, under data and then connections. If either
                    // level is missing, the call fails.
                    JSONArray connections = data.getJSONObject("data").getJSONArray("connections");
                    int connCount = connections.length();
                    for (int i = 0; i < connCount; i++) {
                        JSONObject json = connections.getJSONObject(i);
                        SupporterConnection connection = SupporterConnection.Companion.fromJson(json);
                        // Skipped entries do not stop the loop, so the result can be shorter than
                        // the server's array.
                        if (connection == null) continue;
                        list.add(connection);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                    return;
                }

                listener.onSuccess(list);
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface OnStopSupporterConnectionListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Ends an existing supporter connection identified by the connection's id. Only the status
     * decides the callback.
     */
    public void stopSupporterConnection(final String userId, final Measurement client,
                                        final SupporterConnection connection, final OnStopSupporterConnectionListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            // getConnectionId is the only field of the connection that is sent.
            params.put("connection_id", connection.getConnectionId());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.STOP_SUPPORTER_CONNECTION, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }
                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface OnCancelSupporterRequestListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Same request shape as stopSupporterConnection, sent to the cancel endpoint, with the same
     * status-only result.
     */
    public void cancelSupporterRequest(final String userId, final Measurement client,
                                       final SupporterConnection connection, final OnCancelSupporterRequestListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("connection_id", connection.getConnectionId());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.CANCEL_SUPPORTER_REQUEST, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }
                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface LinkedAccountsListener {
        void onLoaded(ArrayList<RecordHistory> extras);
        void onFailure();
    }

    /**
     * All extras must parse, or the call fails. The list is sorted with EventExtraComparator
     * before it is delivered.
     */
    public void getEventExtra(final String userId, final Measurement client,
                              final String eventId, final LinkedAccountsListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("event_id", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.GET_EVENT_EXTRA, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }

                ArrayList<RecordHistory> list = new ArrayList<>();
                try {
                    JSONArray extras = data.getJSONObject("data").getJSONArray("baby_event_extra");
                    int extraCount = extras.length();
                    for (int i = 0; i < extraCount; i++) {
                        // RecordHistory.fromJson runs for every entry, and one bad entry fails the
                        // whole call.
                        list.add(RecordHistory.fromJson(extras.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                    return;
                }
                // Sorted ascending by getDate, so the oldest extra comes first.
                list.sort((a, b) -> a.getDate().compareTo(b.getDate()));
                listener.onLoaded(list);
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface CreateCodeListener {
        void onCreated(String code, long expirationDate);
        void onFailure();
    }

    /**
     * rawValue is sent as "type" by createCode. confirmCode uses its own mapping.
     */
    public enum ShareCodeType {
        TAKEOVER(0),
        SHARE(1),
        LINK(2);

        private final int id;
        ShareCodeType(int id){ this.id = id; }
        public int rawValue(){ return id; }
    }

    /**
     * role is optional and omitted when null. type is always sent as its rawValue.
     */
    public void createShareCode(final String userId, final Measurement client, final MemberRole role, final ShareCodeType type, final CreateCodeListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            if (role != null) {
                // role.getValue() is the int code sent on the wire.
                params.put("role", role.getValue());
            }
            // Worked case: LINK sends 2, SHARE sends 1 and TAKEOVER sends 0.
            params.put("type", type.rawValue());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.CREATE_CODE, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }
                try {
                    String code = data.getString("code");
                    // Read with getLong and passed on as it arrived, with no conversion.
                    long expiration = data.getLong("expiration_date");
                    listener.onCreated(code, expiration);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface ConfirmCodeListener {
        void onConfirmed(String userId, Measurement cre);
        void onInvalidCode();
        void onError();
    }
    /**
     * Builds Measurement from the reply, including its role. Transport and HTTP errors reach
     * onServerError; a rejected code or an incomplete reply reaches onFailed.
     */
    public void confirmShareCode(final String userId, final String code, final ShareCodeType type, final ConfirmCodeListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("code", code);
            params.put("name", defaultName());
            // Only TAKEOVER becomes 0. SHARE and LINK are both sent as 1 here, while createCode
            // sends rawValue, which is 2 for LINK.
            params.put("type", type == ShareCodeType.TAKEOVER ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onInvalidCode();
            return;
        }
        postApiV2(PiyoLogApi.CONFIRM_CODE, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onInvalidCode();
                    return;
                }
                try {
                    String resUserId = data.getString("user_id");
                    int clientId = data.getInt("client_id");
                    String token = data.getString("client_token");
                    MemberRole role = MemberRole.fromValue(data.getInt("role"));
                    // Packed the way the rest of the class reads credentials: setValue holds the
                    // client id and setLabel the client token.
                    Measurement cre = new Measurement();
                    cre.setValue(clientId); cre.setLabel(token);
                    cre.setRole(role);
                    listener.onConfirmed(resUserId, cre);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onInvalidCode();
                }
            }

            @Override
            public void onServerError() {
                listener.onError();
            }
        });
    }

    // alexa
    public interface AlexaSettingsListener {
        void onLoaded(BabyUnitSettings result);
        void onFailure();
    }
    /**
     * statusCode is not checked. A reply without a complete "settings" object gives onFailed.
     */
    public void getAlexaSettings(final String userId, final Measurement client, final AlexaSettingsListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.GET_ALEXA_SETTINGS, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                try {
                    // All five fields sit inside "settings". Any one of them missing goes to
                    // onFailure.
                    JSONObject settings = data.getJSONObject("settings");
                    String babyId = settings.getString("baby_id");
                    int unitCapacity = settings.getInt("unit_capacity");
                    int unitLength = settings.getInt("unit_length");
                    int unitWeight = settings.getInt("unit_weight");
                    int unitTemperature = settings.getInt("unit_temperature");

                    BabyUnitSettings result = new BabyUnitSettings(babyId);

                    // setUnitSystems takes length, weight, capacity, temperature, which is not the
                    // order the values are read above.
                    result.setUnits(unitLength, unitWeight, unitCapacity, unitTemperature);
                    listener.onLoaded(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface SetAlexaSettingsListener {
        void onSuccess();
        void onFailure();
    }
    public void setAlexaSettings(final String userId, final Measurement client, final BabyUnitSettings setting, final SetAlexaSettingsListener listener) {
        // The settings' own JSON becomes the request object, and the credentials are added to it.
        // A key of the same name from toJson would be overwritten.
        JSONObject params = setting.toJson();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.SET_ALEXA_SETTINGS, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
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

    // google assistant
    public interface AssistantSettingsListener {
        void onLoaded(LegacyBabyUnitSettings result);
        void onFailure();
    }
    /**
     * Authenticated by the id token rather than user and client credentials. statusCode is not
     * checked, and an incomplete "settings" object gives onFailed.
     */
    public void getGoogleAssistantSettings(final String token, final AssistantSettingsListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("id_token", token);
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.GET_GOOGLE_ASSISTANT_SETTINGS, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                try {
                    JSONObject settings = data.getJSONObject("settings");
                    String babyId = settings.getString("baby_id");
                    int unitCapacity = settings.getInt("unit_capacity");
                    int unitLength = settings.getInt("unit_length");
                    int unitWeight = settings.getInt("unit_weight");
                    int unitTemperature = settings.getInt("unit_temperature");

                    LegacyBabyUnitSettings result = new LegacyBabyUnitSettings(babyId);

                    // Same argument order as for BabyUnitSettings: length, weight, capacity,
                    // temperature.
                    result.setUnits(unitLength, unitWeight, unitCapacity, unitTemperature);
                    listener.onLoaded(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface SetSettingsListener {
        void onSuccess();
        void onFailure();
    }
    public void setGoogleAssistantSettings(final String token, final LegacyBabyUnitSettings setting, final SetSettingsListener listener) {
        // Same pattern as setAlexaSettings, with the id token and platform in place of client
        // credentials.
        JSONObject params = setting.toJson();
        try {
            params.put("api_version", apiVersionV2);
            params.put("id_token", token);
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.SET_GOOGLE_ASSISTANT_SETTINGS, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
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

    /**
     * Pulls the whole account and inserts it without merging. isSyncing is set without checking it
     * first and without stamping lastRequestDate, and polling is not cancelled. syncListener gets
     * onSyncSuccess through syncSucceeded after the insert, but never gets onStartSync.
     */
    public void forceSyncToAppWithClient(final String userId, final Measurement client, final ForceSyncListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        // Set only after the request object is built, so a JSON error above leaves the flag
        // untouched.
        isSyncing = true;
        postApiV2(PiyoLogApi.FORCE_SYNC_TO_APP, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }
                if (data == null) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }

                // The insert runs on a worker thread. This callback resumes on the main thread
                // because asyncInsertAllDateV2 creates its Handler here.
                asyncInsertAllDateV2(userId, client, data, new OnAsyncInsertFinishedListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("PiyoLogSync", "AsyncInsertAllData Success");
                        // The ad-free state is refreshed before syncSucceeded and before isSyncing is
                        // cleared.
                        PurchaseManager.getInstance().loadSubscriptionInfo();

                        syncSucceeded();
                        isSyncing = false;
                        // The caller's listener is told last, after isSyncing has been cleared.
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        Log.d("PiyoLogSync", "AsyncInsertAllData Failed");
                        isSyncing = false;
                        listener.onFailure();
                    }
                });
            }

            @Override
            public void onServerError() {
                isSyncing = false;
                // Transport failures map to onCancel, while bad statuses and insert failures map
                // to onFailure.
                listener.onCancel();
            }
        });
    }

    /**
     * V1 counterpart of forceSyncToAppV2, authenticated by user id and token through postApi.
     */
    public void forceSyncToAppWithToken(
            final String userId,
            final String token,
            final ForceSyncListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersion);
            params.put("user_id", userId);
            params.put("token", token);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        isSyncing = true;
        // Goes to the V1 base with default timeouts through postApi.
        postApi(PiyoLogApi.FORCE_SYNC_TO_APP, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }
                if (data == null) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }

                // asyncInsertAllDate stores the token in the new profile's title field.
                asyncInsertAllDate(userId, token, data, new OnAsyncInsertFinishedListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("PiyoLogSync", "AsyncInsertAllData Success");
                        PurchaseManager.getInstance().loadSubscriptionInfo();

                        syncSucceeded();
                        isSyncing = false;
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        Log.d("PiyoLogSync", "AsyncInsertAllData Failed");
                        isSyncing = false;
                        listener.onFailure();
                    }
                });
            }

            @Override
            public void onServerError() {
                isSyncing = false;
                listener.onCancel();
            }
        });
    }

    public interface OnForceUpdateSyncToAppListener {
        void onSuccess();
        void onFailure();
        void onCancel();
        /**
         * current is the index about to be processed and restarts at 0 for the day-log array after
         * the events. max is the length of the array being processed.
         */
        void onProcess(int current, int max);
    }

    /// 再度同期したデータをアプリに強制アップデートする
    public void forceUpdateSyncToApp(
            final String userId,
            final Measurement client,
            final OnForceUpdateSyncToAppListener listener) {
        // Unlike forceSyncToAppV2, this merges through asyncUpdateAllDataV2, so records already at
        // the server's version stay untouched, and progress is forwarded through onProcess. An
        // unchanged version pair with no "data" is reported as onFailed.
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        isSyncing = true;
        postApiV2(PiyoLogApi.FORCE_SYNC_TO_APP, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }
                if (data == null) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }

                // Progress and completion are posted from the worker to the thread that calls
                // asyncUpdateAllDataV2, which is the main thread here.
                asyncUpdateAllDataV2(data, new OnAsyncUpdateListener() {
                    @Override
                    public void onSuccess() {
                        PurchaseManager.getInstance().loadSubscriptionInfo();

                        syncSucceeded();
                        isSyncing = false;
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        isSyncing = false;
                        listener.onFailure();
                    }

                    @Override
                    public void onProcess(int current, int max) {
                        // Forwarded unchanged to the caller's listener.
                        listener.onProcess(current, max);
                    }
                });
            }

            @Override
            public void onServerError() {
                isSyncing = false;
                listener.onCancel();
            }
        });
    }

    /**
     * Requires BabyRepository to hold a BabyProfile, because its user id and token are read without a
     * null check. Data is merged through asyncUpdateAllData, and unlike the other force paths,
     * AdManager is not refreshed.
     */
    public void forceSyncToAppFromUser(final ForceSyncListener listener) {
        JSONObject params = new JSONObject();
        BabyProfile userInfo = DataManager.getInstance().getBabyProfile();
        try {
            params.put("api_version", apiVersion);
            params.put("user_id", userInfo.getName());
            // getTitle holds the V1 token, as written by asyncInsertAllDate.
            params.put("token", userInfo.getTitle());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        isSyncing = true;
        postApi(PiyoLogApi.FORCE_SYNC_TO_APP, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }
                if (data == null) {
                    isSyncing = false;
                    listener.onFailure();
                    return;
                }

                // This merge has no version-equality skip, unlike asyncUpdateAllDataV2, so every
                // record in the reply is rewritten.
                asyncUpdateAllData(data, new OnAsyncInsertFinishedListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("PiyoLogSync", "AsyncInsertAllData Success");
                        syncSucceeded();
                        isSyncing = false;
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure() {
                        Log.d("PiyoLogSync", "AsyncInsertAllData Failed");
                        isSyncing = false;
                        listener.onFailure();
                    }
                });
            }

            @Override
            public void onServerError() {
                isSyncing = false;
                listener.onCancel();
            }
        });
    }

    /**
     * Used by the force-sync methods. onServerError is for transport and HTTP failures, and
     * onFailed is for everything else.
     */
    public interface ForceSyncListener {
        void onSuccess();
        void onFailure();
        /**
         * Reached only from onServerError.
         */
        void onCancel();
    }

    /**
     * Called on the thread that started the insert or update, through the Handler created there.
     */
    public interface OnAsyncInsertFinishedListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * current in onProcess is the index about to be processed, not a count of finished records.
     */
    public interface OnAsyncUpdateListener {
        void onSuccess();
        void onFailure();
        void onProcess(int current, int max);
    }

    public interface AccountLinkStatusListener {
        void onStatus(Boolean google, Boolean apple, Boolean amazon, Boolean mail);
        void onFailure();
    }

    /**
     * All four flags are required. A reply missing any of them gives onFailed.
     */
    public void getAccountLinkStatus(
            final String userId,
            final Measurement client,
            final AccountLinkStatusListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.ACCOUNT_LINK_STATUS, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    try {
                        // org.json's getBoolean also accepts the strings "true" and "false". Any
                        // other value throws and leads to onFailure.
                        Boolean google = data.getBoolean("google");
                        Boolean apple = data.getBoolean("apple");
                        Boolean amazon = data.getBoolean("amazon");
                        Boolean mail = data.getBoolean("mail");
                        listener.onStatus(google, apple, amazon, mail);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    /// リンクアプリ情報
    public interface LinkAppInfoListener {
        void onLoaded(LinkedApp linkedAppInfo);
        void onFailure();
    }

    /**
     * All seven fields are required, and the app name is read from "app_name_jp".
     */
    public void getLinkApplicationInfo(
            final String userId,
            final Measurement client,
            final String applicationId,
            final LinkAppInfoListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("application_id", applicationId);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.LINK_APPLICATION_INFO, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }
                String app_id;
                String app_name;
                String icon_url;
                String permission;
                String android_package;
                String android_cert_release;
                String android_cert_dev;
                try {
                    app_id = data.getString("application_id");
                    icon_url = data.getString("icon_url");
                    app_name = data.getString("app_name_jp");

                    permission = data.getString("permission");
                    android_package = data.getString("android_package");
                    // android_cert is passed on as the release certificate and android_cert_dev as
                    // the development one.
                    android_cert_release = data.getString("android_cert");
                    android_cert_dev = data.getString("android_cert_dev");
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                    return;
                }

                // The constructor order is id, icon URL, name, permission, package, release
                // certificate, development certificate, which differs from the order the fields
                // are read.
                LinkedApp info = new LinkedApp(app_id, icon_url, app_name, permission, android_package, android_cert_release, android_cert_dev);
                listener.onLoaded(info);
                // Logged after the listener has run. The whole reply goes to the log.
                Log.d("LinkAppInfo", data.toString());
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // リンクリクエスト
    public interface OnRequestLinkAccountCompleteListener {
        void onSuccess(String linkId, String token);
        void onFailure();
    }

    /**
     * Both link_id and link_token must be present, or onFailed is called.
     */
    public void requestLinkAccount(
            final String userId,
            final Measurement client,
            final String applicationId,
            final OnRequestLinkAccountCompleteListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            params.put("application_id", applicationId);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.REQUEST_LINK_ACCOUNT, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }
                String linkId;
                String token;
                try {
                    linkId = data.getString("link_id");
                    token = data.getString("link_token");
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure();
                    return;
                }

                listener.onSuccess(linkId, token);
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    // クライアントリスト
    public interface ClientListListener {
        /**
         * onSuccess may throw JSONException. The calling code catches it and then calls onFailed,
         * after onSuccess has already started.
         */
        void onLoaded(List<UserProfile> clients) throws JSONException;
        void onFailure();
    }

    /**
     * Returns a one-item list built from CLIENT_INFO, so non-admin callers get the same list shape
     * as admins.
     */
    private void clientListForNotAdmin(
            final String userId,
            final Measurement client,
            final ClientListListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.CLIENT_INFO, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    ArrayList<UserProfile> clients = new ArrayList<>();
                    try {
                        // CLIENT_INFO returns one "client" object, which is wrapped in a list
                        // here.
                        JSONObject clientJson = data.getJSONObject("client");
                        clients.add(UserProfile.fromJson(clientJson));
                        listener.onLoaded(clients);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    /**
     * Branches on the caller's own role before any request is built.
     */
    public void getClientList(final String userId, final Measurement client, final ClientListListener listener) {
        // admin以外は自分の情報のみ取得する
        if (client.getRole() != MemberRole.ADMIN) {
            clientListForNotAdmin(userId, client, listener);
            return;
        }

        // Admins get every client. Entries that ClientParser.parse returns null for are skipped.
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.CLIENT_LIST, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    try {
                        JSONArray clients = data.getJSONArray("clients");
                        ArrayList<UserProfile> clientInfos = new ArrayList<>();
                        for (int i = 0; i < clients.length(); i++) {
                            JSONObject clientJson = clients.getJSONObject(i);
                            UserProfile info = UserProfile.fromJson(clientJson);
                            // UserProfile.fromJson can return null, and such entries are left out
                            // of the list.
                            if (info == null) continue;
                            clientInfos.add(info);
                        }
                        listener.onLoaded(clientInfos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    // クライアント情報
    public interface ClientInfoListener {
        void onLoaded(UserProfile client);
        void onFailure();
    }

    /**
     * Asks about the caller's own client, as identified by the credentials in cre.
     */
    public void getClientInfo(
            final String userId,
            final Measurement cre,
            final ClientInfoListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", cre.getValue());
            params.put("client_token", cre.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.CLIENT_INFO, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    try {
                        JSONObject clientJson = data.getJSONObject("client");
                        UserProfile info = UserProfile.fromJson(clientJson);
                        listener.onLoaded(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    // クライアントのアップデート
    public interface UpdateClientListener {
        void onUpdated(UserProfile client);
        void onFailure();
    }

    /**
     * cre authenticates the caller, while clientId names the target client. Only non-null name,
     * role and status go into target_client.
     */
    public void updateClient(
            final String userId,
            final Measurement cre,
            final int clientId,
            final String name,
            final MemberRole role,
            final UserProfile.UserStatus status,
            final UpdateClientListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", cre.getValue());
            params.put("client_token", cre.getLabel());

            JSONObject client = new JSONObject();
            // The target id is always sent, and the optional fields go in only when non-null.
            client.put("client_id", clientId);
            if (name != null) client.put("name", name);
            if (role != null) client.put("role", role.getValue());
            // status.getCode() is the int that is sent.
            if (status != null) client.put("status", status.getCode());
            params.put("target_client", client);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.UPDATE_CLIENT, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    try {
                        // The reply returns the updated client, parsed the same way as in
                        // getClientInfo.
                        JSONObject clientJson = data.getJSONObject("client");
                        UserProfile info = UserProfile.fromJson(clientJson);
                        listener.onUpdated(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    // リンクアカウントのリスト
    public interface LinkAccountListListener {
        void onLoaded(ArrayList<LinkedAccount> links);
        void onFailure();
    }

    /**
     * Lists the links in the reply's "open_links" array.
     */
    public void getLinkAccountList(
            final String userId,
            final Measurement cre,
            final LinkAccountListListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", cre.getValue());
            params.put("client_token", cre.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.LINK_ACCOUNT_LIST, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    try {
                        JSONArray openLinks = data.getJSONArray("open_links");
                        ArrayList<LinkedAccount> infos = new ArrayList<>();
                        for (int i = 0; i < openLinks.length(); i++) {
                            JSONObject linkJson = openLinks.getJSONObject(i);
                            LinkedAccount info = LinkedAccount.fromJson(linkJson);
                            // LinkedAccount.fromJson can return null, and those entries are left
                            // out.
                            if (info == null) continue;
                            infos.add(info);
                        }
                        listener.onLoaded(infos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    // リンクアカウントの更新
    public interface UpdateLinkListener {
        void onUpdated(String linkId, LinkedAccount.Status status);
        void onFailure();
    }

    /**
     * The reported link id and status are read back from the reply, not taken from the arguments.
     */
    public void updateLinkAccount(
            final String userId,
            final Measurement cre,
            final String linkId,
            final LinkedAccount.Status status,
            final UpdateLinkListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", cre.getValue());
            params.put("client_token", cre.getLabel());
            params.put("link_id", linkId);
            params.put("status", status.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.UPDATE_LINK_ACCOUNT, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    try {
                        JSONObject linkJson = data.getJSONObject("link");
                        String id = linkJson.getString("link_id");
                        // Status.fromCode maps the returned int back to the enum.
                        LinkedAccount.Status state = LinkedAccount.Status.fromCode(linkJson.getInt("status"));
                        listener.onUpdated(id, state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    public interface V6Callback {
        void onSuccess(String userId, int clientId, String clientToken, MemberRole role);
        void onFailure();
    }

    /**
     * Sends the V1 user id and token and receives client_id, client_token and role. The device
     * model is sent as the client name.
     */
    public void migrateV6(final String userId, final String token, final V6Callback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            // The V1 token goes out together with apiVersionV2.
            params.put("token", token);
            params.put("name", defaultName());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.MIGRATE_V6, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    try {
                        String resUserId = data.getString("user_id");
                        int clientId = data.getInt("client_id");
                        String token = data.getString("client_token");
                        MemberRole role = MemberRole.fromValue(data.getInt("role"));
                        listener.onSuccess(resUserId, clientId, token, role);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure();
                    }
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

    public interface V7Callback {
        void onSuccess();
        void onFailure();
    }

    /**
     * updateForMigrateV7 handles its own JSON errors, so onSuccess follows any SUCCESS status.
     */
    public void migrateV7(final String userId, final Measurement client, final V7Callback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.MIGRATE_V7, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode == ApiStatusCode.SUCCESS) {
                    // updateForMigrateV7 catches its own parse errors, so the listener hears
                    // success whether or not its records were stored.
                    updateForMigrateV7(data);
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

    public interface OnMigrateV9CompleteListener {
        void onSuccess();
        void onFailure();
    }

    /**
     * Fetches calendar events for a migration and adds them through updateForMigrateV9.
     */
    public void migrateV9(final String userId, final Measurement client, final OnMigrateV9CompleteListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }
        postApiV2(PiyoLogApi.MIGRATE_V9, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                // The success branch needs both a SUCCESS status and a reply object.
                if (statusCode == ApiStatusCode.SUCCESS && data != null) {
                    updateForMigrateV9(data);
                    // Follows even when updateForMigrateV9 rolled back on a parse error, because
                    // that method handles its own errors.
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

    /**
     * V1 migration through postApi, using the user id and the V1 token.
     */
    public void migrateV5(
            final String userId,
            final String token,
            final V5Callback listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersion);
            params.put("user_id", userId);
            params.put("token", token);
        } catch (JSONException e) {
            listener.onFailure();
            return;
        }
        postApi(PiyoLogApi.MIGRATE_V5, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }
                // Applied before the listener runs. Its own catch absorbs parse errors, so
                // onSuccess follows any SUCCESS status.
                updateDataForMigrateV5(data);
                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    /**
     * Only babies, custom_event_info and purchase_info are merged here. Events, day logs and the
     * reply's version pair are not applied.
     */
    private void updateDataForMigrateV5(JSONObject data) {
        BabyProfile userInfo = DataManager.getInstance().getBabyProfile();
        if (userInfo == null) return;

        Realm realm = DataManager.getInstance().getRealm();
        try {
            realm.beginTransaction();
            if (data.has("data")) {
                JSONObject updateData = data.getJSONObject("data");
                /// baby
                if (updateData.has("baby")) {
                    JSONArray array = updateData.getJSONArray("baby");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject d = array.getJSONObject(i);
                        String babyId = d.getString("baby_id");

                        /// idの重複した子供がいたら削除
                        RealmQuery<Baby> query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        RealmResults babies = query.findAll();
                        if (babies.size() > 1) {
                            while (babies.size() > 1) {
                                Baby baby = (Baby) babies.last();
                                baby.deleteFromRealm();
                            }
                        }

                        query = realm.where(Baby.class);
                        query.equalTo("babyId", babyId);
                        Baby baby = query.findFirst();
                        if (baby == null) {
                            baby = Baby.fromJson(d);
                            baby.setUserId(userInfo.getName());
                            realm.copyToRealm(baby);
                        } else {
                            baby.updateFromJson(d);
                        }
                    }
                }

                if (updateData.has("custom_event_info")) {
                    JSONObject d = updateData.getJSONObject("custom_event_info");
                    /// custom_event_infoは複数あったら削除する
                    RealmQuery<SyncData> eQuery = realm.where(SyncData.class);
                    RealmResults ciList = eQuery.findAll();
                    if (ciList.size() > 1) {
                        while (ciList.size() > 1) {
                            SyncData e = (SyncData) ciList.last();
                            e.deleteFromRealm();
                        }
                    }
                    if (ciList.size() > 0) {
                        SyncData customEventInfo = (SyncData) ciList.first();
                        customEventInfo.updateFromJson(d);
                    } else {
                        realm.copyToRealm(SyncData.fromJson(d));
                    }
                }

                if (updateData.has("purchase_info")) {
                    JSONObject d = updateData.getJSONObject("purchase_info");
                    /// purchase_infoは複数あったら削除する
                    RealmQuery<PremiumStatus> eQuery = realm.where(PremiumStatus.class);
                    RealmResults ciList = eQuery.findAll();
                    if (ciList.size() > 1) {
                        while (ciList.size() > 1) {
                            PremiumStatus e = (PremiumStatus) ciList.last();
                            e.deleteFromRealm();
                        }
                    }
                    if (ciList.size() > 0) {
                        PremiumStatus purchaseInfo = (PremiumStatus) ciList.first();
                        purchaseInfo.mergeJson(d);
                    } else {
                        realm.copyToRealm(PremiumStatus.fromJson(d));
                    }
                }
            }
            realm.commitTransaction();
            // The reload runs only after a successful commit. A parse error skips it.
            DataManager.getInstance().reloadData(AppController.getInstance());
        } catch (JSONException e) {
            // 解析に失敗した場合は変更を取り消す
            e.printStackTrace();
            if (realm.isInTransaction()) realm.cancelTransaction();
        }
    }

    public interface V5Callback {
        void onSuccess();
        void onFailure();
    }

    public interface OnGoogleLoginCompleteListener {
        void onSuccess(String userId, String token);
        void onFailure();
    }

    // cloud preference
    public void fetchCloudPreference(final String userId, final Measurement client, final CloudPreferenceListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.CLOUD_PREFERENCE_FETCH, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject data) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }

                JSONObject preference = null;
                try {
                    preference = data.getJSONObject("preference");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Only a missing or non-object "preference" key reaches onParseError.
                    listener.onParseError();
                    return;
                }

                CloudPreferences cloudPreference = CloudPreferences.fromJson(preference);
                // A null from CloudPreferences.fromJson is reported as onFailure, not as a parse
                // error.
                if (cloudPreference == null) {
                    listener.onFailure();
                    return;
                }
                listener.onLoaded(cloudPreference);
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface CloudPreferenceListener {
        void onLoaded(CloudPreferences result);
        void onFailure();
        void onParseError();
    }

    public void saveCloudPreference(final String userId, final Measurement client, final CloudPreferences preference, final SavePreferenceListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("api_version", apiVersionV2);
            params.put("user_id", userId);
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
            // preference.toJson() is nested as an object under "preference", the same key
            // fetchCloudPreference reads back.
            params.put("preference", preference.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure();
            return;
        }

        postApiV2(PiyoLogApi.CLOUD_PREFERENCE_SAVE, params, new OnPostApiResultListener() {
            @Override
            public void onComplete(ApiStatusCode statusCode, JSONObject result) {
                if (statusCode != ApiStatusCode.SUCCESS) {
                    listener.onFailure();
                    return;
                }

                listener.onSuccess();
            }

            @Override
            public void onServerError() {
                listener.onFailure();
            }
        });
    }

    public interface SavePreferenceListener {
        void onSuccess();
        void onFailure();
    }

}
