package jp.co.mivavio.piyolog.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the left, right and pause buttons of the running-timer notification and hands the
 * action to MilkTimerService, whose onStartCommand carries it out.
 */
public class NotificationActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceIntent = new Intent(context, MilkTimerService.class);
        serviceIntent.setAction(intent.getAction());
        context.startService(serviceIntent);
    }
}
