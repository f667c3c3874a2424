/*
 * Runs a one-time migration that rewrites each record's second timestamp for a chosen time zone,
 * then records that the migration is done. A button tap compares the device zone with Asia/Tokyo.
 * When the rules match, it proceeds directly; otherwise a dialog lets the user pick the device
 * zone, Japan time, or neither. startMigrationWith sets the shared migrating flag and pulls the
 * user's data from the server, and on success convertRecordsToZone rewrites the records in one
 * Realm transaction, clears the flag and re-enables sync. If any record changed, a sync runs first
 * and completion is recorded from its callback; otherwise completion is recorded at once.
 */
package jp.co.mivavio.piyolog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.common.RealmQueries;
import app.image.SyncApiClient;
import app.model.BabyEvent;
import app.model.DataManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.TimeZone;

public class MigrationActivity extends BaseActivity {

    private Button updateButton;
    private RelativeLayout loadingLayout;
    /**
     * Zone ID used as the Japan reference, both to decide whether to ask the user and to recognise
     * values already converted with Japan time.
     */
    private final String zoneId = "Asia/Tokyo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);
        updateButton = findViewById(R.id.update_button);
        loadingLayout = findViewById(R.id.loading_layout);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // タイムゾーンを取得
                checkTimeZone();
            }
        });
    }

    /**
     * Final step of every completed path: detaches the sync listener so it no longer points at
     * this activity, stores migration_v3 = true in the PiyoLogData preferences, and returns
     * RESULT_OK to the caller. apply writes to disk asynchronously, but the in-memory preferences
     * see the flag at once.
     */
    private void markMigrationDone() {
        SyncApiClient.getInstance().setSyncListener(null);
        SharedPreferences pref = getSharedPreferences(
                "PiyoLogData", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("migration_v3", true);
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 記録の日時を指定したタイムゾーンで変換し直す
     *
     * @param zone 記録をつけているタイムゾーン
     */
    private void convertRecordsToZone(TimeZone zone) {

        Realm realm = DataManager.getInstance().getRealm();
        TimeZone TIME_ZONE_TOKYO = TimeZone.getTimeZone(zoneId);
        DataManager.getInstance().initialize(getApplicationContext());

        // Loads every event, including deleted ones; the loop skips those.
        RealmResults<BabyEvent> events = realm.where(BabyEvent.class).findAll();
        boolean needSync = false;
        // One transaction covers all edits, so the managed objects from events are changed in
        // place and committed together.
        realm.beginTransaction();
        for (BabyEvent event : events) {
            if (event.isDeletedFlag()) {
                continue;
            }
            // newTimeValue is the first timestamp re-expressed for the chosen zone. It is compared
            // with the stored second timestamp to choose one of three cases.
            long newTimeValue = RealmQueries.getInstance().convertToZone(event.getDateTimeValue(), zone);

            // Case 1: zero means the second timestamp was never set, so it is filled in. The minor
            // version is reset to 0 and the modified time is bumped so the change is uploaded by
            // the sync below.
            if (event.getDateTime2Value() == 0) {
//                初期化
                event.assignDateTime2(newTimeValue);
                event.assignMinorVersion(0);
                event.bumpModifiedAt(new Date().getTime());

                needSync = true;
            } else if (event.getDateTime2Value() == newTimeValue) {
//                すでに変換後の日時がセットされている場合
                continue;
            } else if (!zone.hasSameRules(TIME_ZONE_TOKYO)) {
                // Case 3: the stored value differs and the chosen zone is not Japan. It is
                // replaced only if it equals what Japan-time conversion would give. Any other
                // mismatch, and any mismatch when Japan was chosen, is left untouched.
                if (RealmQueries.getInstance().convertToZone(event.getDateTimeValue(), TIME_ZONE_TOKYO) == event.getDateTime2Value()) {
//                    アプリがJST以外で、日本時間で変換された値が記録されている場合
                    event.assignDateTime2(newTimeValue);
                    event.assignMinorVersion(0);
                    event.bumpModifiedAt(new Date().getTime());

//                    アップデート成功後にサーバーのデータを更新することができるように同期フラグをtrue
                    needSync = true;
                }
            }

        }
        // The flag is cleared and sync is re-enabled only after the commit, so the sync started
        // below runs after the rewrite is stored.
        realm.commitTransaction();
        RealmQueries.getInstance().migrating = false;
        SyncApiClient.getInstance().setSyncDisabled(false);
        // Both sync outcomes record completion, so a failed upload still ends the migration. The
        // local records already carry minor version 0 and a new modified time.
        if (needSync) {
            SyncApiClient.getInstance().setSyncListener(new SyncApiClient.SyncListener() {
                @Override
                public void onSyncSucceeded() {
                    markMigrationDone();
                }

                @Override
                public void onSyncFailed() {
                    markMigrationDone();
                }

                @Override
                public void onSyncStarted() {

                }
            });
            SyncApiClient.getInstance().runScheduledSync();
        } else {
            markMigrationDone();
        }
    }

    /**
     * hasSameRules compares offset and daylight rules, not IDs, so any zone that shares Japan's
     * rules skips the dialog.
     */
    private void checkTimeZone() {
        TimeZone timeZoneCurrent = TimeZone.getDefault();
        TimeZone timeZoneTokyo = TimeZone.getTimeZone(zoneId);

        Log.d("Migration", timeZoneCurrent.getDisplayName());
        Log.d("Migration", timeZoneCurrent.getID());
        Log.d("Migration", "raw offset :" + timeZoneCurrent.getRawOffset());
//        ミリ秒を時間に変換
        double value = (double) timeZoneCurrent.getRawOffset() / (60 * 60 * 1000);
        String gmtString;
        // Example: a raw offset of 32400000 ms gives 9.0 and logs GMT+9.0; -18000000 gives -5.0
        // and, with the format's own minus sign, GMT-5.0; zero falls to the else branch and logs
        // GMT0.0.
        if (value > 0) {
            gmtString = String.format("GMT+%.1f", value);
        } else {
            gmtString = String.format("GMT%.1f", value);
        }
        Log.d("Migration", gmtString);

//        1. 現在のタイムゾーンが日本と一致するか
        if (timeZoneCurrent.hasSameRules(timeZoneTokyo)) {
//            1.1 一致したら次の処理へ
            startMigrationWith(timeZoneCurrent);
        } else {
//            1.2 一致しなければダイアログを出す
//            ダイアログを表示するタイミングでアプリ利用者がタイムゾーンの変更を行ってもtimeZoneCurrentの時間を利用する
            TimeZoneConfirmDialog dialog = TimeZoneConfirmDialog.newInstance(timeZoneCurrent.getDisplayName(), new TimeZoneConfirmDialog.TimeZoneChoiceListener() {
                @Override
                public void onOtherTimeSelected() {
                    // Choosing neither starts nothing. The user is asked to change the device zone
                    // and tap the button again.
                    Toast.makeText(getApplicationContext(), "端末のタイムゾーンを現在記録をつけているタイムゾーン（時間帯）に変更してください。", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onDeviceTimeSelected() {
                    startMigrationWith(timeZoneCurrent);
                }

                @Override
                public void onJapanTimeSelected() {
                    startMigrationWith(timeZoneTokyo);
                }
            });
            dialog.show(getSupportFragmentManager(), "MigrationConfirm");
        }
    }

    /**
     * Shows the loading overlay and sets migrating before the server pull, so RealmQueries can see
     * that a migration is in progress. On failure or cancel, the overlay is hidden and a toast is
     * shown, and the button can be tapped again.
     */
    private void startMigrationWith(TimeZone timeZone) {
        loadingLayout.setVisibility(View.VISIBLE);
        RealmQueries.getInstance().migrating = true;
        SyncApiClient.getInstance().forceSyncToAppFromUser(new SyncApiClient.ForceSyncListener() {
            @Override
            public void onFailure() {
                loadingLayout.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "エラーが発生しました\n時間をおいてから再試行してください", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                loadingLayout.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), "ネットワーク接続を確認してください", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess() {
                // Rewriting starts only after the user's server data has been pulled, so it covers
                // the downloaded records.
                convertRecordsToZone(timeZone);
            }
        });
    }

    /**
     * 記録をつけているタイムゾーンを選択するダイアログ
     */
    public static class TimeZoneConfirmDialog extends DialogFragment {

        /**
         * One callback for each of the three dialog buttons.
         */
        public interface TimeZoneChoiceListener {
            void onJapanTimeSelected();

            void onOtherTimeSelected();

            void onDeviceTimeSelected();
        }

        private TimeZoneConfirmDialog.TimeZoneChoiceListener listener;

        private String timeZoneName;

        /**
         * Sets the zone display name, used in the message and on the positive button, and the
         * listener that receives the choice.
         */
        public static TimeZoneConfirmDialog newInstance(String timeZoneName, TimeZoneConfirmDialog.TimeZoneChoiceListener listener) {

            TimeZoneConfirmDialog dialog = new TimeZoneConfirmDialog();
            dialog.timeZoneName = timeZoneName;
            dialog.listener = listener;
            return dialog;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Drops the listener so the dialog stops referencing the activity's callback. Each
            // button checks for null before calling it.
            listener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(String.format("現在の端末のタイムゾーンは%sです。\n現在ぴよログに記録をつけているタイムゾーンを選択してください", timeZoneName));
            // Positive button maps to the device zone, neutral to "other" and negative to Japan
            // time.
            builder.setPositiveButton(this.timeZoneName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onDeviceTimeSelected();
                    }

                }
            });

            builder.setNeutralButton("それ以外", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onOtherTimeSelected();
                    }
                }
            });

            builder.setNegativeButton("日本標準時", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onJapanTimeSelected();
                    }
                }
            });

            return builder.create();
        }
    }
}
