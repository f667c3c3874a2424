/*
 * Turns an incoming broadcast into background work. It copies the broadcast's "nickname" string
 * extra into WorkManager input data and enqueues a one-time MilkSpanNotificationWorker, so the
 * notification work runs outside this short receiver callback.
 */
package jp.co.mivavio.piyolog.timer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class MilkSpanBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BroadcastReceiver", "Received!");

        final String nickname = intent.getStringExtra("nickname");
        final Data inputData = new Data.Builder()
                .putString("nickname", nickname)
                .build();

        final WorkRequest workRequest = new OneTimeWorkRequest.Builder(MilkSpanNotificationWorker.class)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);

        setResultCode(Activity.RESULT_OK);
    }
}
