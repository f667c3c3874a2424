/*
 * A WorkManager worker that posts the milk timer alert, which opens InitialActivity with a
 * "ShowTimer" extra when tapped. It first computes needSound: the flag stays true only if the
 * ring, system, alarm, notification and music volumes are all above zero, the ringer mode is
 * normal and the "milk_timer_sound" preference is not false. That flag selects both the sound set
 * on the builder and, from Android O on, which of two channels is created and used,
 * "piyolog_milk_timer2" or "piyolog_milk_timer_silent". On O and later, each run also deletes the
 * channel "piyolog_milk_timer". The alert is always posted under one fixed id.
 */
package jp.co.mivavio.piyolog.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.co.mivavio.piyolog.InitialActivity
import jp.co.mivavio.piyolog.R

class MilkTimerAlertWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        /**
         * A single fixed id, so a new alert replaces an earlier one that is still shown.
         */
        val timerNotificationId = 5092
    }

    override fun doWork(): Result {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val startApp = Intent(context, InitialActivity::class.java)
        startApp.putExtra("ShowTimer", true)
        // With no update or cancel flag, a matching PendingIntent that already exists is reused as
        // is; matching ignores extras, so the ShowTimer extra is the same either way.
        val pendingStartApp = PendingIntent.getActivity(context, 0, startApp, PendingIntent.FLAG_MUTABLE)

        val uri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.alarm_sound)
        // The sound resource used whenever needSound ends up false.
        val uriSilent = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.trashbox)

        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // getStreamVolume returns the current volume index; 0 on any of these streams counts as
        // muted.
        val ringVolume  = audio.getStreamVolume(AudioManager.STREAM_RING)
        val systemVolume  = audio.getStreamVolume(AudioManager.STREAM_SYSTEM)
        val alarmVolume  = audio.getStreamVolume(AudioManager.STREAM_ALARM)
        val notificationVolume  = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        val musicVolume  = audio.getStreamVolume(AudioManager.STREAM_MUSIC)

        // The checks below can only clear the flag, so their order does not matter; for example,
        // ring 5, system 0 and the rest nonzero gives false.
        var needSound = true
        if (ringVolume == 0) {
            needSound = false
        }
        if (systemVolume == 0) {
            needSound = false
        }
        if (alarmVolume == 0) {
            needSound = false
        }
        if (notificationVolume == 0) {
            needSound = false
        }
        if (musicVolume == 0) {
            needSound = false
        }

        // Vibrate and silent ringer modes also turn the sound off, even when every volume is
        // nonzero.
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
            needSound = false
        }

        val userData = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        // The default of true means sound stays on when the preference has never been saved.
        if (userData.getBoolean("milk_timer_sound", true) == false) {
            needSound = false
        }

        // These debug logs record each stream volume so the needSound decision can be traced in
        // logcat.
        Log.d("Timer: Volume", "ring = ${ringVolume}")
        Log.d("Timer: Volume", "system = ${systemVolume}")
        Log.d("Timer: Volume", "alarm = ${alarmVolume}")
        Log.d("Timer: Volume", "notification = ${notificationVolume}")
        Log.d("Timer: Volume", "music = ${musicVolume}")

        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Notification.Builder(context, "piyolog_milk_timer2")
        } else {
            Notification.Builder(context)
        }
        notificationBuilder
            .setTicker(context.getString(R.string.service_milk_timer_fire_ticker))
            .setContentTitle(context.getString(R.string.channel_name_piyolog_milk_timer))
            .setContentText(context.getString(R.string.service_milk_timer_fire_text))
            .setContentIntent(pendingStartApp)
            .setSmallIcon(R.drawable.ic_stat_app)
            .setColor(ContextCompat.getColor(context, R.color.main_pink))
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setPriority(Notification.PRIORITY_MAX) // for devices earlier than Android O
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))

        // Below O, the URI chosen here is what plays; from O on, the channel's sound overrides it.
        if (needSound) {
            Log.d("Timer: Volume", "enable sound")
            notificationBuilder.setSound(uri)
        } else {
            notificationBuilder.setSound(uriSilent)
        }

        // This call comes after the chained setPriority, so PRIORITY_HIGH is the value that gets
        // built.
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)

        // The notification is categorized as a service notification, not as a reminder.
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // A channel's sound is fixed once the channel is created, so the two sound choices use
            // two channel ids instead of editing one channel.
            if (needSound) {
                val name = context.getString(R.string.channel_name_piyolog_milk_timer)
                val channel = NotificationChannel("piyolog_milk_timer2", name, NotificationManager.IMPORTANCE_HIGH)
                channel.enableVibration(true)
                channel.enableLights(false)
                channel.setSound(
                    uri, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(
                        AudioAttributes.USAGE_NOTIFICATION
                    ).build()
                )
                notificationManager.createNotificationChannel(channel)
                notificationBuilder.setChannelId("piyolog_milk_timer2")
            } else {
                val name = context.getString(R.string.channel_name_piyolog_milk_timer_silent)
                // The channel has the same high importance as the sound channel; only its name, id
                // and sound resource differ.
                val channel = NotificationChannel("piyolog_milk_timer_silent", name, NotificationManager.IMPORTANCE_HIGH)
                channel.enableVibration(true)
                channel.enableLights(false)
                channel.setSound(
                    uriSilent, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(
                        AudioAttributes.USAGE_NOTIFICATION
                    ).build()
                )
                notificationManager.createNotificationChannel(channel)
                notificationBuilder.setChannelId("piyolog_milk_timer_silent")
            }
            // This runs after the current channel has been created, on every O+ run, whichever
            // branch was taken.
            notificationManager.deleteNotificationChannel("piyolog_milk_timer")
        }

        val notification = notificationBuilder.build()
        // Posting under the shared id replaces any alert from an earlier timer still on screen.
        notificationManager.notify(timerNotificationId, notification)

        return Result.success()
    }
}
