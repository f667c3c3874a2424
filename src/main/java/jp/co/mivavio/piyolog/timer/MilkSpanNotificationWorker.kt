/*
 * A WorkManager worker that, each time it runs, posts one reminder notification which opens
 * InitialActivity when tapped and is dismissed on tap. The body text uses the optional "nickname"
 * input string when one is present and a generic text otherwise. On Android O and later, the
 * high-importance channel "piyolog_milk_span" with a custom sound, vibration and lights is created
 * before posting. On older versions the same sound, defaults and priority come from the builder
 * alone. Every run posts under the same fixed id, so a new reminder replaces one that is still
 * showing.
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
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.co.mivavio.piyolog.InitialActivity
import jp.co.mivavio.piyolog.R

class MilkSpanNotificationWorker(
    private val context: Context,
    private val workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        /**
         * Fixed id passed to notify, so repeated runs update one notification instead of stacking
         * new ones.
         */
        val notificationId = 58234
    }

    override fun doWork(): Result {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val startApp = Intent(context, InitialActivity::class.java)
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent that matches this request code
        // and intent, then creates a fresh one.
        val pendingStartApp = PendingIntent.getActivity(context, 12735, startApp, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE)

        // The android.resource URI points at a raw resource in this package; the builder uses it
        // below O and the channel uses it from O on.
        val uri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.notification_sound)
        // getString returns null when the caller put no "nickname" key, which selects the generic
        // text below.
        val nickName = workerParams.inputData.getString("nickname")
        val text = if (nickName != null) {
            // The nickname is passed as the single format argument of the localized string.
            context.getString(R.string.service_milk_span_notification_text_format, nickName)
        } else {
            context.getString(R.string.service_milk_span_notification_text)
        }

        // From O on, the builder must be tied to a channel id; the plain constructor is only used
        // on older versions.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Notification.Builder(context, "piyolog_milk_span")
        } else {
            Notification.Builder(context)
        }
        notificationBuilder
            .setTicker(context.getString(R.string.service_milk_span_notification_ticker))
            .setContentTitle(context.getString(R.string.service_milk_span_notification_title))
            .setContentText(text)
            .setContentIntent(pendingStartApp)
            .setSmallIcon(R.drawable.ic_stat_app)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setColor(ContextCompat.getColor(context, R.color.main_pink))
            .setSound(uri)
            .setDefaults(Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setPriority(Notification.PRIORITY_MAX) // for devices earlier than Android O
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setAutoCancel(true)
        // The reminder category lets the system treat this notification as a user-scheduled
        // reminder.
        notificationBuilder.setCategory(Notification.CATEGORY_REMINDER)

        // From O on, sound, vibration, lights and importance are taken from the channel, not from
        // the builder settings above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name_piyolog_milk_span)
            val channel = NotificationChannel("piyolog_milk_span", name, NotificationManager.IMPORTANCE_HIGH)
            channel.enableVibration(true)
            channel.enableLights(true)
            channel.setSound(uri, AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(
                AudioAttributes.USAGE_NOTIFICATION).build())
            // Creating a channel whose id already exists does not reset the sound or importance
            // stored for it, so channel settings changed later only reach new installs.
            notificationManager.createNotificationChannel(channel)

            notificationBuilder.setChannelId("piyolog_milk_span")
        }

        val notification = notificationBuilder.build()
        notificationManager.notify(notificationId, notification)

        // Success is returned without conditions, so WorkManager never retries this work.
        return Result.success()
    }
}
