/*
 * Application subclass that doubles as a process-wide registry. onCreate stores the running
 * instance in a static field; static getters then create one helper of each type on first request
 * and return that same object afterwards. onCreate also runs the start-up sequence: the local data
 * store, sync client, ad rates, timer, localizer and purchases are set up first. Ad and
 * attribution SDKs follow, then the night-mode preference, and the unit system from the stored
 * baby profile. Last come the icon theme, consent settings, a remote-config fetch whose callback
 * loads history and defaults, and a messaging token request. The launch duration is logged at the
 * end.
 */
package jp.co.mivavio.piyolog;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.appsflyer.AppsFlyerLib;
import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ads.AdMediator;

import app.billing.PurchaseManager;

import app.common.IconThemeManager;
import app.common.InfoHistory;
import app.common.Localizer;
import app.common.AppSettings;
import app.common.RealmQueries;

import app.image.ImageFiles;
import app.image.ImageLoader;
import app.image.PurchaseApi;
import app.image.SyncApiClient;

import app.model.BabyProfile;
import app.model.DataManager;

import app.widget.WidgetApi;

import jp.co.mivavio.piyolog.timer.MilkSpanManager;

import net.eldatra.FetchConfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

public class AppController extends Application {
    /**
     * Language-wrapped context from Localizer. It is kept separately because super receives the
     * unwrapped base, so the Application's own context keeps its original configuration.
     */
    private Context baseContext;

    @Override
    protected void attachBaseContext(Context base) {
        baseContext = Localizer.wrapWithLanguage(base);
        super.attachBaseContext(base);
    }

    /**
     * Set at the start of onCreate; every static getter below dereferences it, so they may only be
     * called once onCreate has run.
     */
    private static AppController instance;
    public static AppController getInstance() {
        return instance;
    }

    private DataManager realmHelper = null;
    public static DataManager getDataManager() {
        return AppController.getInstance().ensureDataManager();
    }
    /**
     * Creates the helper on the first call and returns that object on every later call; each
     * helper below follows the same pattern.
     */
    private DataManager ensureDataManager() {
        if (realmHelper == null) {
            realmHelper = new DataManager();
        }
        return realmHelper;
    }

    private AdMediator sharedHelper = null;
    public static AdMediator getAdMediator() {
        return AppController.getInstance().ensureAdMediator();
    }
    private AdMediator ensureAdMediator() {
        if (sharedHelper == null) {
            sharedHelper = new AdMediator();
        }
        return sharedHelper;
    }

    private MilkSpanManager timerManager = null;
    public static MilkSpanManager getMilkSpanManager() {
        return AppController.getInstance().ensureMilkSpanManager();
    }
    private MilkSpanManager ensureMilkSpanManager() {
        if (timerManager == null) {
            timerManager = new MilkSpanManager();
        }
        return timerManager;
    }

    private Localizer settingsManager = null;
    public static Localizer getLocalizer() {
        return AppController.getInstance().ensureLocalizer();
    }
    private Localizer ensureLocalizer() {
        if (settingsManager == null) {
            settingsManager = new Localizer();
        }
        return settingsManager;
    }

    private RealmQueries dataStore = null;
    public static RealmQueries getRealmQueries() {
        return AppController.getInstance().ensureRealmQueries();
    }
    private RealmQueries ensureRealmQueries() {
        if (dataStore == null) {
            dataStore = new RealmQueries();
        }
        return dataStore;
    }

    private WidgetApi statsManager = null;
    public static WidgetApi getWidgetApi() {
        return AppController.getInstance().ensureWidgetApi();
    }
    private WidgetApi ensureWidgetApi() {
        if (statsManager == null) {
            statsManager = new WidgetApi();
        }
        return statsManager;
    }

    private PurchaseManager syncHelper = null;
    public static PurchaseManager getPurchaseManager() {
        return AppController.getInstance().ensurePurchaseManager();
    }
    private PurchaseManager ensurePurchaseManager() {
        if (syncHelper == null) {
            syncHelper = new PurchaseManager();
        }
        return syncHelper;
    }

    private PurchaseApi backupManager = null;
    public static PurchaseApi getPurchaseApi() {
        return AppController.getInstance().ensurePurchaseApi();
    }
    private PurchaseApi ensurePurchaseApi() {
        if (backupManager == null) {
            backupManager = new PurchaseApi();
        }
        return backupManager;
    }

    private SyncApiClient recordStore = null;
    public static SyncApiClient getSyncApiClient() {
        return AppController.getInstance().ensureSyncApiClient();
    }
    private SyncApiClient ensureSyncApiClient() {
        if (recordStore == null) {
            recordStore = new SyncApiClient();
        }
        return recordStore;
    }

    private ImageFiles sessionManager = null;
    public static ImageFiles getImageFiles() {
        return AppController.getInstance().ensureImageFiles();
    }
    private ImageFiles ensureImageFiles() {
        if (sessionManager == null) {
            sessionManager = new ImageFiles();
        }
        return sessionManager;
    }

    private ImageLoader syncManager = null;
    public static ImageLoader getImageLoader() {
        return AppController.getInstance().ensureImageLoader();
    }
    private ImageLoader ensureImageLoader() {
        if (syncManager == null) {
            syncManager = new ImageLoader();
        }
        return syncManager;
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo then returns
     * null.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    /**
     * Inverts the stored flag. An unset value or 0 gives 1, and any other value gives 0; for
     * example, stored 1 gives 0, and stored 5 also gives 0.
     */
    public int getTimeInputType() {
        SharedPreferences pref = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = pref.getInt("time_input_mode", 0);
        if (mode == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Saves the mode under the key onCreate reads at launch, then applies it at once so the
     * running process changes without a restart.
     */
    public void setNightMode(int mode) {
        SharedPreferences pref = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        pref.edit().putInt("night_mode", mode).apply();
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * Sends an analytics event with the given name and an empty parameter bundle.
     */
    public void logEvent(String str) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance().getApplicationContext());
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent(str, params);
    }

    /**
     * Sets Localizer's current language on the Application's resources in place, which affects
     * later lookups through them.
     */
    public void applyLocale() {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(Localizer.getInstance().language.getLocale());
        res.updateConfiguration(config, null);
    }

    /**
     * Handler() binds to the calling thread's looper, so this must be called on a thread with one,
     * such as the main thread. One second later it closes the DataManager and kills the process.
     */
    public void shutdown() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.d("AppController", "Shutdown!");
                DataManager.getInstance().close();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000L);
    }

    public boolean ready = false;

    public Context getWrappedContext() {
        return baseContext;
    }

    @Override
    public void onCreate() {
        // Start time for the launch duration logged at the end of this method.
        final long start = new Date().getTime();
        Log.d("Launch", "app controller start");

        // Assigned before super.onCreate and every initialization step, so code reached from them
        // can already use getInstance.
        instance = this;
        super.onCreate();
        Log.d("AppController", "onCreate");

        // The data store is initialized first because hasData and getBabyProfile are used later in
        // this method.
        DataManager.getInstance().initialize(getApplicationContext());
        Log.d("AppController", "initialize Realm");

        SyncApiClient.getInstance().initialize(getApplicationContext());
        AdMediator.getInstance().loadSavedRates(getApplicationContext());
        MilkSpanManager.getInstance().init(getApplicationContext());
        // Localizer gets the language-wrapped context rather than the application context.
        Localizer.getInstance().init(baseContext);

        PurchaseManager.getInstance().initialize(getApplicationContext());
        Log.d("AppController", "initialize PiyoLog done");

        AudienceNetworkAds.initialize(this);
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY",null, getApplicationContext());
        AppsFlyerLib.getInstance().start(this);
        Log.d("AppController", "initialize SDK");

        // set up night mode
        {
            SharedPreferences pref = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            // Below API 29, an unset preference defaults to 1 and the stored value is applied
            // unchanged.
            if (Build.VERSION.SDK_INT < 29) { // 29 = Android 10
                AppCompatDelegate.setDefaultNightMode(pref.getInt("night_mode", 1));
            }
            else {
                // From API 29, an unset preference defaults to -1, and a stored 0 is turned into
                // -1 as well; for example, 0 becomes -1, while 2 stays 2.
                int mode = pref.getInt("night_mode", -1);
                Log.d("NightMode","mode=" + mode);
                if (mode == 0) {
                    mode = -1;
                }
                AppCompatDelegate.setDefaultNightMode(mode); // support the night mode setting
            }
            Log.d("AppController", "ready night mode");
        }

        {
            // The unit system is applied only when local data exists and has a profile; otherwise
            // Localizer keeps what init set.
            if (DataManager.getInstance().hasData(getApplicationContext())) {
                BabyProfile baby = DataManager.getInstance().getBabyProfile();
                if (baby != null) {
                    Localizer.getInstance().applyUnitSystem(baby.getUnit());
                }
            }
        }

        IconThemeManager.getInstance().loadTheme(this);
        Log.d("AppController", "initialize icon theme");

        ConsentInformation cInfo = ConsentInformation.getInstance(getApplicationContext());
        cInfo.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        Log.d("AppController", "consent info");

        {
            Log.d("AppController", "initialize mobile ads");
            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            FetchConfig setting = new FetchConfig.Builder().build();
            config.setConfigSettingsAsync(setting);
            // The callback runs when the fetch finishes, whether or not it succeeded, since the
            // task result is not checked. It then loads the info history and, only when no local
            // data exists, applies remote defaults.
            config.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    InfoHistory.getInstance().load(AppController.getInstance().getApplicationContext());
                    if (!DataManager.getInstance().hasData(getApplicationContext())) {
                        AppSettings.loadRemoteDefaults(getApplicationContext());
                    }
                }
            });
        }
        Log.d("AppController", "initialize firebase");

        Log.d("AppController", "onCreateFinish");

        Log.d("AppController", "app controller create finish");

        FirebaseMessaging fm = FirebaseMessaging.getInstance();

        fm.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // The result is ignored.
            }
        });

        // Milliseconds since onCreate began; for example, a 350 ms launch logs "launch:350".
        final long current = new Date().getTime();
        String timeStr = "launch:" + (current-start);
        Log.d("AppController", timeStr);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("AppController", "onTerminate");
    }

}
