/*
 * Sends JSON POST requests to the version 3 sync API and reports the outcome through a listener on
 * the main thread. sendNotificationToken wraps this callback flow in a suspend function that
 * returns a Boolean. postApiV3 builds the URL from SyncApiClient.serverUrl plus the API endpoint,
 * sets the Authorization header from AuthorizationV3 and enqueues the call asynchronously. A
 * network failure, a non-200 code or an unparsable body ends in onServerError. Otherwise the
 * "status" field becomes the status code passed to onComplete together with the whole response
 * JSON.
 */
@file:JvmName("PiyoLogApi3Kt")

package jp.co.mivavio.piyolog.sync

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.image.SyncApiClient
import app.image.SyncApiClient.OnPostApiResultListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private val serverUrlV3 = "https://api3.sync.example/"
private val apiVersionV3 = 3.0

private fun postCompleteToMainThread(
    statusCode: SyncApiClient.ApiStatusCode,
    data: JSONObject,
    listener: OnPostApiResultListener
) {
    // OkHttp callbacks run on a worker thread, so results are posted to the main looper before the
    // listener sees them.
    Handler(Looper.getMainLooper())
        .post { listener.onComplete(statusCode, data) }
}

private fun postServerErrorToMainThread(listener: OnPostApiResultListener) {
    Handler(Looper.getMainLooper())
        .post { listener.onServerError() }
}

private fun SyncApiClient.postApiV3(
    api: SyncApiClient.PiyoLogApi,
    auth: AuthorizationV3,
    params: JSONObject,
    listener: OnPostApiResultListener
) {
    // POSTするデータ
    val mediaType = "application/json; charset=utf-8".toMediaType()
    val postBodyString: String = params.toString()
    val requestBody: RequestBody = postBodyString.toRequestBody(mediaType)

    // 送り先のURL
    val url: URL
    try {
        // A malformed URL is reported synchronously on the caller's thread, unlike the other
        // errors, which are posted to the main thread.
        url = URL(SyncApiClient.serverUrl(serverUrlV3) + api.endPoint())
    } catch (e: MalformedURLException) {
        e.printStackTrace()
        listener.onServerError()
        return
    }

    // OkhttpClienの作成
    val client: OkHttpClient = OkHttpClient.Builder().build()

    // リクエストの作成
    val request: Request = Request.Builder()
        .url(url)
        .header("Authorization", auth.makeAuthorizationHeader())
        .post(requestBody)
        .build()

    // enqueue returns at once; OkHttp later invokes exactly one of onFailure or onResponse.
    client.newCall(request).enqueue(object : Callback {
        // エラー処理
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()

            postServerErrorToMainThread(listener)
        }

        // レスポンス処理
        override fun onResponse(call: Call, response: Response) {
            // サーバーからの返送データ
            if (response.code != 200) {
                val debugResDetail = response.code.toString() + " : " + response.message
                Log.d("PiyoLogSync3:Response", debugResDetail)
                // The body is not read on this path, so the response is closed here to release the
                // connection.
                response.close()

                postServerErrorToMainThread(listener)
                return
            }

            // string() reads the whole body and closes it.
            val responseString = response.body!!.string()

            try {
                val resJson = JSONObject(responseString)

                // A missing or non-integer "status" throws JSONException, which the catch below
                // turns into a server error.
                val statusCode = SyncApiClient.ApiStatusCode.valueOf(resJson.getInt("status"))
                postCompleteToMainThread(statusCode, resJson, listener)

            } catch (e: JSONException) {
                e.printStackTrace()

                postServerErrorToMainThread(listener)
            }
        }
    })
}

/**
 * Suspends until the listener resumes it exactly once. It returns true only when the server
 * reports SUCCESS; any other status, HTTP error, network error or parse error gives false.
 */
suspend fun SyncApiClient.sendNotificationToken(
    userId: String,
    clientId: Int,
    clientToken: String,
    deviceId: String,
    fcmToken: String
): Boolean = suspendCoroutine { continuation ->

    val auth = AuthorizationV3(userId, clientId, clientToken)

    val parameter = JSONObject()
    // The version is sent as a JSON number, not a string.
    parameter.put("api_version", apiVersionV3)
    parameter.put("fcm_token", fcmToken)
    parameter.put("device_id", deviceId)
    postApiV3(
        SyncApiClient.PiyoLogApi.NOTIFICATION_TOKEN,
        auth,
        parameter,
        object : OnPostApiResultListener {
            override fun onComplete(status: SyncApiClient.ApiStatusCode, data: JSONObject) {
                if (status == SyncApiClient.ApiStatusCode.SUCCESS) {
                    Log.d("PiyoLogSyncApi3", "send notification : success")
                    continuation.resume(true)
                } else {
                    Log.d("PiyoLogSyncApi3", "send notification : failed $status")
                    continuation.resume(false)
                }
            }

            override fun onServerError() {
                Log.d("PiyoLogSyncApi3", "server error")
                continuation.resume(false)
            }

        }
    )
}
