/*
 * Shows each incoming FCM message as a high-importance notification on the "news" channel, and
 * tapping it opens InitialActivity. Title and body come from the data payload first, then the
 * notification payload, then defaults. The notification is posted only when the notification
 * permission is granted.
 */
package jp.co.mivavio.piyolog.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.InitialActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(m: RemoteMessage) {
        val title = m.data["title"]
            ?: m.notification?.title
            ?: getString(R.string.app_name)
        val body = m.data["body"]
            ?: m.notification?.body
            ?: ""


        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every message; creating a channel again with an existing ID
        // does not duplicate it.
        val ch = NotificationChannel("news", "News", NotificationManager.IMPORTANCE_HIGH)
        ch.description = "News from PiyoLog"
        mgr.createNotificationChannel(ch)


        val intent = Intent(this, InitialActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service, and CLEAR_TOP drops any
            // activities above an existing InitialActivity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes all of these notifications share one
        // PendingIntent.
        val pi = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )


        val noti = NotificationCompat.Builder(this, "news")
            .setSmallIcon(R.drawable.ic_piyolog_system)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()


        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The ID comes from the truncated nano time, so successive messages get separate
        // notifications instead of replacing one another.
        NotificationManagerCompat.from(this).notify((System.nanoTime().toInt()), noti)
    }

    override fun onNewToken(token: String) {
    }
}
