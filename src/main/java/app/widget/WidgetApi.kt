/*
 * Sends widget requests to the server as JSON POSTs and routes the replies back to callbacks.
 * requestRecentEvent and recordEvent build the body and pass it to postInBackground, which runs
 * performRequest on a new thread. That thread writes the body, reads and parses the reply, then
 * posts onResult or onFailure to the main looper. RecentEventCallback and RecordEventCallback turn
 * those two calls into the public listener methods.
 */
package app.widget

import android.os.Handler
import android.os.Looper
import android.util.Log
import jp.co.mivavio.piyolog.AppController
import app.model.Measurement
import app.image.SyncApiClient
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// 複数URLを管理する。
class WidgetApi {

    /**
     * Outcome of requestRecentEvent. onUnchanged means the reply carries the versions sent.
     * onUpdated brings the new versions and events that may be null. onError covers every other
     * failure.
     */
    interface RecentEventListener {

        fun onUpdated(version1: Int, version2: Int,
                      meal: WidgetEvent?,
                      sleep: WidgetEvent?,
                      napkin: WidgetEvent?)

        fun onUnchanged()

        fun onError()
    }

    interface RecordEventListener {

        fun onSuccess(version1: Int, version2: Int)

        fun onError()
    }

    /**
     * version1 and version2 go out as main_version and minor_version, and are also given to the
     * callback for the unchanged check. A JSONException while building the body calls onError at
     * once on the calling thread, not on the main looper.
     */
    fun requestRecentEvent(userId: String, client: Measurement,
                           babyId: String,
                           version1: Int, version2: Int,
                           listener: RecentEventListener) {
        val params = JSONObject()
        try {
            params.put("api_version", 2.0)
            params.put("user_id", userId)
            params.put("client_id", client.value)
            params.put("client_token", client.label)
            params.put("baby_id", babyId)
            params.put("main_version", version1)
            params.put("minor_version", version2)
        } catch (e: JSONException) {
            e.printStackTrace()
            listener.onError()
            return
        }

        Log.d("widget", "post api")
        postInBackground(
                RequestType.RECENT_EVENT,
                params,
                RecentEventCallback(listener, version1, version2))
    }

    /**
     * Each event is serialised with toJson into the baby_event array under data; an empty list
     * sends an empty array.
     */
    fun recordEvent(userId: String, client: Measurement, babyId: String, events: List<WidgetEvent>,
                    listener: RecordEventListener) {
        val params = JSONObject()
        try {
            params.put("api_version", 2.0)
            params.put("user_id", userId)
            params.put("client_id", client.value)
            params.put("client_token", client.label)
            params.put("baby_id", babyId)
            val array = JSONArray()
            for (e in events) {
                array.put(e.toJson())
            }
            val jdata = JSONObject()
            jdata.put("baby_event", array)
            params.put("data", jdata)
        } catch (e: JSONException) {
            e.printStackTrace()
            listener.onError()
            return
        }
        postInBackground(
                RequestType.RECORD_EVENT,
                params,
                RecordEventCallback(listener))
    }

    /**
     * Sits between performRequest and the typed callbacks. onResult carries any parsed status, not
     * only SUCCESS, and onFailure means no usable reply.
     */
    interface ResponseListener {

        fun onResult(status: StatusCode, data: JSONObject)

        fun onFailure()
    }

    companion object {

        /**
         * Returns whatever AppController.getWidgetApi supplies; JvmStatic lets Java call it
         * statically.
         */
        @JvmStatic
        fun getInstance() : WidgetApi {
            return AppController.getWidgetApi()
        }

        /**
         * Runs on the thread started by postInBackground, which keeps the blocking network calls
         * off the main thread. Every path that returns normally or through the three caught
         * exceptions reaches exactly one of postFailure or dispatchResult, and the finally block
         * disconnects on each.
         */
        private fun performRequest(
               api: RequestType,
               params: JSONObject,
               widgetApi: WidgetApi,
               listener: ResponseListener) {
            val os: OutputStream
            val out: PrintStream
            var conn: HttpURLConnection? = null
            try {
                val uri = URL(SyncApiClient.serverUrl("https://api.example/") + api.getPath())
                conn = uri.openConnection() as HttpURLConnection

                conn.requestMethod = "POST"
                // Redirects are not followed, so a 3xx reply counts as non-OK below and reports
                // failure.
                conn.instanceFollowRedirects = false
                // Connect and read waits are each capped at 15000 ms. A timeout raises an
                // IOException and ends in postFailure.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                conn.doOutput = true
                conn.doInput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                os = conn.outputStream
                out = PrintStream(os)
                out.print(params.toString())
                out.close()
                os.close()
                // Only HTTP 200 is read; any other code reports failure without touching the body.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    widgetApi.postFailure(listener)
                    return
                }

                val inStream = conn.inputStream
                val reader = BufferedReader(InputStreamReader(inStream, "UTF-8"))
                // lineSequence drops line breaks, which does not matter because JSON treats them
                // as whitespace.
                val lines = reader.lineSequence()
                val buffer = StringBuffer()
                for (line in lines) {
                    buffer.append(line)
                }
                inStream.close()

                val response = JSONObject(buffer.toString())
                // A reply without an integer status throws JSONException and becomes a failure,
                // not a result.
                val status = response.getInt("status")

                widgetApi.dispatchResult(
                        StatusCode.fromCode(status),
                        response,
                        listener)
                return
            }catch (e: MalformedURLException) {
                e.printStackTrace()
            }catch (e: IOException) {
                e.printStackTrace()
            }catch (e: JSONException) {
                e.printStackTrace()
            } finally {
                conn?.disconnect()
            }
            widgetApi.postFailure(listener)
        }

         /**
          * Runs on the main thread, through the handler posted in dispatchResult.
          */
         private fun deliverResult(
                        listener: ResponseListener,
                        statusCode: StatusCode,
                        data: JSONObject) {
                listener.onResult(statusCode, data)
            }

         private fun deliverFailure(listener: ResponseListener) {
                listener.onFailure()
        }
    }

    private fun postInBackground(api: RequestType, params: JSONObject, listener: ResponseListener) {
        // performRequest gets this instance so the companion code can reach the private dispatch
        // helpers.
        val thread = Thread(Runnable { performRequest(api, params, this, listener) })
        thread.start()
    }

    private fun dispatchResult(
            status: StatusCode,
            data: JSONObject,
            listener: ResponseListener) {
        // Posting to the main looper's handler moves the listener call off the network thread onto
        // the main thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post { deliverResult(listener, status, data) }
    }

    private fun postFailure(listener: ResponseListener) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { deliverFailure(listener) }
    }

    enum class RequestType {

        RECENT_EVENT {
            override fun getPath(): String {
                return "recent_event-android_widget"
            }
        },

        RECORD_EVENT {
            override fun getPath(): String {
                return "record_event-android_widget"
            }
        };

        abstract fun getPath(): String
    }

    enum class StatusCode private constructor(private val code: Int) {

        LOCAL_ERROR(100),

        INVALID_URL(101),

        INVALID_PARAMS(102),

        HTTP_REQUEST_ERROR(103),

        INVALID_RESPONSE(104),

        SUCCESS(200),

        CREATED_DEFFERENT_USER_ID(301),

        ALREADY_TRANSFFERED(302),

        ERROR(400),

        NEED_RESTORE(401),

        NEED_RESTORE_USER(402),

        INVALID_TOKEN(403),

        INVALID_HASH(404);

        fun getCode(): Int {
            return code
        }

        companion object Lookup {

            /**
             * Linear search over values; an unknown code falls back to LOCAL_ERROR. Example: 401
             * gives NEED_RESTORE, while 500 gives LOCAL_ERROR, which the callbacks treat as an
             * error.
             */
            fun fromCode(code: Int): StatusCode {
                for (c in StatusCode.values()) {
                    if (c.getCode() == code) {
                        return c
                    }
                }
                return StatusCode.LOCAL_ERROR
            }
        }
    }
}
