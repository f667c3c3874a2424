/*
 * Shows one reminder notification from the data a calendar alarm passed in, then reports success.
 * doWork reads the code, title and body inputs and builds a notification that opens
 * InitialActivity when tapped. On Android O and later it registers the "piyolog_calendar" channel
 * before posting. The code value is both the PendingIntent request code and the notification id,
 * so two jobs with the same code replace each other's notification; a missing code gives 0 for
 * both.
 */
package jp.co.mivavio.piyolog.calendar.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import jp.co.mivavio.piyolog.InitialActivity
import jp.co.mivavio.piyolog.R

class CalendarNotificationWorker(
    val context: Context, val workerParams: WorkerParameters) : Worker(context, workerParams) {

    override fun doWork(): Result {

        val nm = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(context, InitialActivity::class.java)
        val requestCode = workerParams.getInputData().getInt("code", 0)
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent that matches this request code
        // and intent before a new one is made.
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val title = workerParams.getInputData().getString("title")
        val message = workerParams.getInputData().getString("body")

        @Suppress("DEPRECATION")
        val builder =
            Notification.Builder(context, "piyolog_calendar")
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.twotone_calendar_month_24)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources, R.mipmap.ic_launcher))
                .setColor(context.getColor(R.color.custom_black))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_REMINDER)
        }

        // Creating a channel whose id already exists does not fail, so this step can run on every
        // job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = context.getString(R.string.birthday_notification_title)
            val notificationChannel = NotificationChannel(
                "piyolog_calendar",
                channelName,
                NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableVibration(true)
            notificationChannel.enableLights(true)
            nm.createNotificationChannel(notificationChannel)
            // The id set here must match the channel id created just above and given to the
            // builder.
            builder.setChannelId("piyolog_calendar")
        }

        val notification = builder.build()


        nm.notify(requestCode, notification)

        return Result.success()
    }
}
