/*
 * Decides on each launch which screen comes next and which one-time upgrades run first. onCreate
 * copies launch extras into fields, then sends a user without setup to the setup screen or calls
 * runMigrationFlow. runMigrationFlow checks stored flags in a fixed order and starts the first
 * pending migration. A successful migration calls back into runMigrationFlow so the checks run
 * again, while a failure jumps straight to initializeSdk. initializeSdk either opens the main
 * screen directly or first initializes the ad SDKs on a background thread, and openMainActivity
 * then does one-time data rescue, analytics and baby switching before handing the saved extras to
 * MainActivity.
 */
package jp.co.mivavio.piyolog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.ad.AdConfig;
import app.ad.AdSdk;

import app.billing.PurchaseManager;

import app.common.AccountLinkChecker;
import app.common.AppSettings;
import app.common.DateUtils;

import app.image.SyncApiClient;

import app.input.InputType;

import app.model.Baby;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.MemberRole;
import app.model.Measurement;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mivavio.piyolog.setup.SetupHomeActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class InitialActivity extends AppCompatActivity {

    /**
     * Launch options read from the starting intent in onCreate and forwarded to MainActivity by
     * openMainActivity.
     */
    private boolean showTimer = false;
    private boolean showSonicThermometer = false;
    /**
     * -1 means no input type was requested; openMainActivity forwards it only when it differs from
     * -1 and the timer is not shown.
     */
    private int requestInputType = -1;
    /**
     * Baby to switch to once the main screen opens; null leaves the current selection unchanged.
     */
    private String selectBabyId = null;
    /**
     * Set only by openSetupActivity; onDestroy unregisters it when it is non-null.
     */
    private BroadcastReceiver setupReceiver = null;

    /**
     * Copies the input type order and visibility into per-baby settings for every stored baby,
     * deleted ones included, since the query has no filter.
     */
    private void migrateInputTypeOrder() {
        Log.d("Initial", "migrate input type order");
        SharedPreferences data = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = data.edit();
        // The flag is written before the copy so the runMigrationFlow call at the end moves on to
        // the next check instead of returning here.
        editor.putBoolean("migration_input_type_order", true);
        editor.apply();

        List<InputType> inputTypeList = InputType.getList(this);
        // Stores hidden, the inverse of isVisible, so a visible type maps to false.
        Map<InputType, Boolean> isHideMap = new HashMap<>();
        for (InputType inputType : inputTypeList) {
            isHideMap.put(inputType, !inputType.isVisible(getApplicationContext()));
        }

        RealmResults<Baby> babies = DataManager.getInstance().getRealm().where(Baby.class).findAll();
        for (Baby baby : babies) {
            InputType.saveOrder(getApplicationContext(), baby.getBabyId(), inputTypeList);
            InputType.saveHidden(getApplicationContext(), baby.getBabyId(), isHideMap);
        }
        runMigrationFlow();
    }

    /**
     * Asynchronous: setMigrating stays true until one of the two callbacks clears it.
     */
    private void migrateToV5() {
        Log.d("Migration", "V5 start");
        SyncApiClient.getInstance().setMigrating(true);
        BabyProfile profile = DataManager.getInstance().getBabyProfile();
        SyncApiClient.getInstance().migrateV5(profile.getName(), profile.getTitle(), new SyncApiClient.V5Callback() {
            @Override
            public void onFailure() {
                Log.d("Migration", "V5 fail");
                SyncApiClient.getInstance().setMigrating(false);
                // No flag is written on failure, so this step is tried again on the next launch,
                // and this launch skips every later step by going to initializeSdk.
                continueWithoutMigration();
            }

            @Override
            public void onSuccess() {
                Log.d("Migration", "V5 success");
                SyncApiClient.getInstance().setMigrating(false);
                SharedPreferences data = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = data.edit();
                // The flag stops runMigrationFlow from choosing this step again when it resumes.
                editor.putBoolean("migration_v5", true);
                editor.apply();
                resumeMigrationFlow();
            }
        });
    }

    /**
     * This step is marked done by a stored Measurement rather than a flag: runMigrationFlow runs
     * it whenever getMeasurement returns null.
     */
    private void migrateToV6() {
        SyncApiClient.getInstance().setMigrating(true);
        BabyProfile profile = DataManager.getInstance().getBabyProfile();
        SyncApiClient.getInstance().migrateV6(profile.getName(), profile.getTitle(), new SyncApiClient.V6Callback() {
            @Override
            public void onFailure() {
                Log.d("Migration", "V6 fail");
                SyncApiClient.getInstance().setMigrating(false);
                continueWithoutMigration();
            }

            @Override
            public void onSuccess(String userId, int clientId, String clientToken, MemberRole role) {
                Log.d("Migration", "V6 success");
                SyncApiClient.getInstance().setMigrating(false);

                // The returned client id and token are kept in the value and label fields;
                // openMainActivity later reads the value to build the analytics user id.
                Measurement measurement = new Measurement();
                measurement.setValue(clientId);
                measurement.setLabel(clientToken);
                measurement.setRole(role);

                Realm realm = DataManager.getInstance().getRealm();
                // Committing the new record makes getMeasurement non-null, so the resumed flow
                // moves past this step.
                realm.beginTransaction();
                realm.copyToRealm(measurement);
                realm.commitTransaction();
                resumeMigrationFlow();
            }
        });
    }

    private void migrateToV7() {
        SyncApiClient.getInstance().setMigrating(true);
        BabyProfile profile = DataManager.getInstance().getBabyProfile();
        // Sends the Measurement saved by migrateToV6; runMigrationFlow reaches this step only
        // after that record exists.
        Measurement measurement = DataManager.getInstance().getMeasurement();
        SyncApiClient.getInstance().migrateV7(profile.getName(), measurement, new SyncApiClient.V7Callback() {
            @Override
            public void onFailure() {
                Log.d("Migration", "V6 fail");
                SyncApiClient.getInstance().setMigrating(false);
                continueWithoutMigration();
            }

            @Override
            public void onSuccess() {
                Log.d("Migration", "V6 success");
                SyncApiClient.getInstance().setMigrating(false);
                AppSettings.putBoolean(InitialActivity.this, "migration_v7", true);
                resumeMigrationFlow();
            }
        });
    }

    /**
     * Called from migration success callbacks to rerun the ordered checks from the top.
     */
    private void resumeMigrationFlow() {
        runMigrationFlow();
    }

    /**
     * Called from failure callbacks; skips any remaining migrations for this launch and continues
     * toward the main screen.
     */
    private void continueWithoutMigration() {
        initializeSdk();
    }

    /**
     * Each check starts at most one step and returns, so steps run one at a time in this order.
     * Example: with no zero datetime2 events, the v5 and input type order flags set and no
     * Measurement, the flow runs V6, then V7, then initializeSdk.
     */
    private void runMigrationFlow() {
        Log.d("Launch", "migration flow");
        SharedPreferences data = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);

        // The v3 migration is needed only when the selected baby still has events whose datetime2
        // is 0 and the flag is unset; its result returns to onActivityResult with request code 2.
        if (DataManager.getInstance().getSelectedBaby(getApplicationContext()).getEvents().where().equalTo("datetime2", 0).findAll().size() > 0
                && !data.getBoolean("migration_v3", false)) {
            openMigrationActivity();
            return;
        }

        if (!data.getBoolean("migration_v5", false)) {
            migrateToV5();
            return;
        }

        if (!data.getBoolean("migration_input_type_order", false)) {
            migrateInputTypeOrder();
            return;
        }

        if (DataManager.getInstance().getMeasurement() == null) {
            migrateToV6();
            return;
        }

        if (!data.getBoolean("migration_v7", false)) {
            migrateToV7();
            return;
        }

        initializeSdk();
    }

    private void initializeSdk() {
        Log.d("Launch", "initialize SDK");
        // Premium users skip ad initialization entirely.
        if (PurchaseManager.getInstance().isPremium()) {
            openMainActivity();
            return;
        }

        // The Handler is bound to the looper of the thread calling initializeSdk, so
        // openMainActivity is posted back to that thread after the background initialization ends.
        final Handler handler = new Handler();
        // Ad SDK setup runs on a separate thread so it does not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdConfig adConfig = new AdConfig("YOUR_AD_APP_ID");
                AdSdk.initialize(getApplicationContext(), adConfig);

                // Initialize Mobile Ads SDK for AdMob
                MobileAds.initialize(getApplicationContext());

                // Set Test device
                MobileAds.setRequestConfiguration(
                        new RequestConfiguration.Builder()
                                .setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"))
                                .build());

                Log.d("Launch", "initialize mobile ads done");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        openMainActivity();
                    }
                });
            }
        }).start();
    }

    private void openMainActivity() {
        Log.d("Launch", "move to main");
        SharedPreferences data = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // rescueData runs once per install; the resque_data2 flag prevents repeats on later
        // launches.
        if (!data.getBoolean("resque_data2", false)) {
            DataManager.getInstance().rescueData();
            SharedPreferences.Editor editor = data.edit();
            editor.putBoolean("resque_data2", true);
            editor.apply();
        }

        logBabyStats();

        // The chosen id is saved as the selected baby, and a SWITCH_BABY local broadcast tells
        // registered receivers about the change.
        if (selectBabyId != null) {
            Baby baby = DataManager.getInstance().getBaby(this, selectBabyId);
            getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit().putString("selected_baby_id", baby.getBabyId()).apply();

            Intent switchBaby = new Intent();
            switchBaby.setAction("jp.co.mivavio.piyolog.SWITCH_BABY");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(switchBaby);
        }

        // Firebaseにユーザ情報をセット
        String userId = DataManager.getInstance().getUserId();
        Measurement measurement = DataManager.getInstance().getMeasurement();
        if (userId != null && measurement != null) {
            // Joins the user id and the stored client id, e.g. user u1 and value 12 give u1-12,
            // and sets the same id in both analytics services.
            String id = userId + "-" + measurement.getValue();
            FirebaseAnalytics.getInstance(this).setUserId(id);

            // Set user id for AppsFlyer
            AppsFlyerLib.getInstance().setCustomerUserId(id);
        }

        AccountLinkChecker checker = new AccountLinkChecker();
        checker.check(getApplicationContext());

        Intent intent = new Intent(getApplication(), MainActivity.class);
        intent.putExtra("date", new Date().getTime());
        intent.putExtra("ShowTimer", showTimer);
        intent.putExtra("ShowSonicThermometer", showSonicThermometer);
        // A requested input type is dropped when the timer is shown, so the two are never sent
        // together.
        if (!showTimer && requestInputType != -1) {
            intent.putExtra("RequestInputType", requestInputType);
        }
        // These popup extras are copied even when absent, giving null values, while popup_open_url
        // is added only if present.
        intent.putExtra("popup_title", getIntent().getStringExtra("popup_title"));
        intent.putExtra("popup_message", getIntent().getStringExtra("popup_message"));
        intent.putExtra("popup_button", getIntent().getStringExtra("popup_button"));
        if (getIntent().hasExtra("popup_open_url")) {
            intent.putExtra("popup_open_url", getIntent().getStringExtra("popup_open_url"));
        }
        startActivity(intent);
        // Finishing removes this activity so back navigation does not return to it.
        finish();
    }

    private void openMigrationActivity() {
        SyncApiClient.getInstance().setMigrating(true);
        Intent intent = new Intent(getApplicationContext(), MigrationActivity.class);
        // Request code 2 is handled in onActivityResult, which records the v3 flag on success.
        startActivityForResult(intent, 2);
    }

    /**
     * Starts setup with request code 1 and also listens for FINISH_SETUP, which closes this
     * activity without waiting for a result.
     */
    private void openSetupActivity() {
        Intent intent = new Intent(getApplication(), SetupHomeActivity.class);
        startActivityForResult(intent, 1);

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.mivavio.piyolog.FINISH_SETUP");
        setupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(setupReceiver, filter);
    }

    /**
     * Logs one baby_count event plus one baby_month event per baby not marked deleted.
     */
    private void logBabyStats() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // 登録人数
        RealmResults<Baby> babies = DataManager.getInstance().getRealm().where(Baby.class).equalTo("deleted", false).findAll();
        Bundle bundle = new Bundle();
        bundle.putString("count", String.format("%d", babies.size()));
        firebaseAnalytics.logEvent("baby_count", bundle);

        if (babies.size() > 0) {
            // 月齢分布
            for (Baby baby : babies) {
                Bundle monthBundle = new Bundle();
                String month;
                // A birthday value of 0 means no birthday and is logged as none; otherwise months
                // are bucketed, e.g. 7 logs "7", 48 logs "48", 49 logs "48+", and a negative count
                // logs before_born.
                if (baby.getBirthdayValue() != 0) {
                    int m = DateUtils.monthsBetween(baby.getBirthdayDate(), new Date());
                    if (m < 0) {
                        month = "before_born";
                    }
                    else if (m > 48) {
                        month = "48+";
                    }
                    else {
                        month = String.format("%d", m);
                    }
                }
                else {
                    month = "none";
                }
                monthBundle.putString("month", month);
                firebaseAnalytics.logEvent("baby_month", monthBundle);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from openSetupActivity.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A fresh setup needs none of the migrations
                SharedPreferences data2 = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = data2.edit();
                editor.putBoolean("migration_v3", true);
                editor.putBoolean("migration_v5", true);
                editor.putBoolean("migration_input_type_order", true);
                // Also seeds defaults: nursing timer theme 1, and growth curve source 1 when the
                // lang resource is ja, otherwise 0.
                editor.putInt("nursing_timer_theme", 1);
                int source = getString(R.string.lang).equals("ja") ? 1 : 0;
                editor.putInt("growth_curve_source", source);
                editor.apply();

                // initializeSdk is called directly, so runMigrationFlow, including the V6 and V7
                // steps, is not run on this launch.
                initializeSdk();
            }
            else {
                // A cancelled setup closes the launcher.
                finish();
            }
        }

        // Request code 2 comes from openMigrationActivity.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                SharedPreferences data2 = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = data2.edit();
                editor.putBoolean("migration_v3", true);
                editor.apply();

                // runMigrationFlow is bypassed here too, so later migration steps wait for the
                // next launch.
                initializeSdk();
            }
            else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Log.d("Launch", "initial activity start");
        Log.d("initial", "on create");
        super.onCreate(bundle);

        if (getIntent().getBooleanExtra("ShowTimer", false)) {
            showTimer = true;
        }

        if (getIntent().getBooleanExtra("ShowSonicThermometer", false)) {
            showSonicThermometer = true;
        }

        // hasExtra guards the read so the -1 default survives when no input type was sent.
        if (getIntent().hasExtra("RequestInputType")) {
            requestInputType = getIntent().getIntExtra("RequestInputType", 0);
        }

        selectBabyId = getIntent().getStringExtra("SelectBabyId");

        // Only a finished setup reaches the migration checks; otherwise setup runs and its result
        // decides what follows.
        if (DataManager.getInstance().isSetupDone(getApplicationContext())) {
            runMigrationFlow();
        }else {
            openSetupActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only if setup was opened during this activity's life.
        if (setupReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(setupReceiver);
        }
        super.onDestroy();
    }
}
