/*
 * Receives the alarm broadcast that MilkTimerService schedules through AlarmManager and passes the
 * alert to WorkManager. It enqueues a one-time MilkTimerAlertWorker with no input data.
 */
package jp.co.mivavio.piyolog.timer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class MilkTimerBroadcastReceiver extends BroadcastReceiver {
    private final int requestCode = 5092;

    @Override
    public void onReceive(Context context, Intent intent) {
        final WorkRequest workRequest = new OneTimeWorkRequest.Builder(MilkTimerAlertWorker.class)
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);

        setResultCode(Activity.RESULT_OK);
    }

}
