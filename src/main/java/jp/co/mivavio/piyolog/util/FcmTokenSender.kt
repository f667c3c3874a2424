/*
 * Worker that uploads the device's FCM token and installation ID together with the user's
 * credentials. It skips the call when the token matches the one last saved in the PiyoLogData
 * preferences, and it writes that saved copy only after a successful upload, so a failed upload is
 * tried again on a later run.
 */
package jp.co.mivavio.piyolog.util

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import app.image.SyncApiClient
import jp.co.mivavio.piyolog.sync.sendNotificationToken
import kotlinx.coroutines.tasks.await

class FcmTokenSender(val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Both awaits suspend until the Firebase task completes and throw if the task fails; they
        // run before the input checks below.
        val fcmToken = FirebaseMessaging.getInstance().token.await()
        val fid = FirebaseInstallations.getInstance().id.await()

        val userId = inputData.getString("userId") ?: return Result.success()
        // Only an Int value is accepted, so a missing or differently typed clientId becomes 0.
        val clientId = inputData.keyValueMap["clientId"] as? Int ?: 0
        val clientToken = inputData.getString("clientToken") ?: return Result.success()

        val prevToken =
            context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                .getString("fcmToken", null) ?: ""

        if (prevToken == fcmToken) {
            Log.d("FCM_TOKEN", "same token")
            // 以前送信したトークンと同じなので何もしない。
            return Result.success()
        }

        val r = SyncApiClient.getInstance().sendNotificationToken(
            userId,
            clientId,
            clientToken,
            fid,
            fcmToken
        )

        if (r) {
            context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
                .edit()
                .putString("fcmToken", fcmToken).apply()
            return Result.success()
        }

        // Failure rather than retry, so WorkManager does not reschedule this run.
        return Result.failure()
    }

}
