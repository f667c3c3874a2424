/*
 * Talks to the purchase server. Each public call builds a JSON body, and postInBackground runs the
 * POST on a fresh thread. The reply is mapped to a ResultCode and posted to the main looper. There
 * a private StatusListener wrapper, either HealthCallback or ExpireDateCallback, turns it into
 * success or failure on the caller's public listener. Transport, HTTP and parsing problems end in
 * onError, which both wrappers report as onFailure.
 */
package app.image

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.model.Measurement
import jp.co.mivavio.piyolog.AppController
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class PurchaseApi {
    private val apiVersion = 2.0

    /**
     * Instances are obtained from AppController, not constructed here.
     */
    companion object PurchaseApiHolder {
        @JvmStatic
        fun getInstance(): PurchaseApi {
            return AppController.getPurchaseApi()
        }
    }

    /**
     * Each constant supplies the path that performRequest appends to the server base URL.
     */
    enum class Endpoint {
        HEALTH {
            override fun getPath(): String = "health"
        },
        PURCHASE {
            override fun getPath(): String = "purchase_android"
        };

        abstract fun getPath(): String
    }

    private enum class ResultCode(val code: Int) {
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

        companion object {
            /**
             * Does a linear search over the declared codes. Any value not listed, such as 999,
             * maps to LOCAL_ERROR, which both callbacks treat as failure.
             */
            fun fromCode(code: Int): ResultCode {
                for (v in ResultCode.entries) {
                    if (v.code == code) {
                        return v
                    }
                }
                return LOCAL_ERROR
            }
        }
    }

    /**
     * onResult carries the mapped server status with the whole response object. onError covers
     * every failure that happens before a status can be read.
     */
    private interface StatusListener {
        fun onResult(status: ResultCode, data: JSONObject)
        fun onError()
    }

    interface ExpireDateListener {
        fun onExpireDate(expireDate: Long)
        fun onFailure()
    }

    interface HealthListener {
        fun success()
        fun onFailure()
    }

    private class ExpireDateCallback(private val listener: ExpireDateListener) : StatusListener {
        override fun onResult(status: ResultCode, data: JSONObject) {
            // Every status other than SUCCESS, including the 3xx and 4xx codes, becomes plain
            // onFailure. Only SUCCESS reads expire_date, which must then be present as a number.
            if (status != ResultCode.SUCCESS) {
                listener.onFailure()
                return
            }
            val expireDate = data.getLong("expire_date")
            listener.onExpireDate(expireDate)
        }

        override fun onError() {
            listener.onFailure()
        }
    }

    fun checkHealth(listener: HealthListener) {
        postInBackground(Endpoint.HEALTH, JSONObject(), HealthCallback(listener))
    }

    private class HealthCallback(private val listener: HealthListener) : StatusListener {
        override fun onResult(status: ResultCode, data: JSONObject) {
            // performRequest gives HEALTH replies SUCCESS whenever it gets a 200 with parseable
            // JSON, so failures normally arrive through onError.
            if (status != ResultCode.SUCCESS) {
                listener.onFailure()
                return
            }
            listener.success()
        }

        override fun onError() {
            listener.onFailure()
        }
    }

    fun verifyPurchase(
        userId: String,
        client: Measurement,
        receipt: String,
        signature: String,
        action: String,
        listener: ExpireDateListener
    ) {
        val params = JSONObject()
        // apiVersion goes out as the double 2.0. The client's value and label are sent as
        // client_id and client_token.
        params.put("api_version", apiVersion)
        params.put("user_id", userId)
        params.put("client_id", client.value)
        params.put("client_token", client.label)
        params.put("receipt", receipt)
        params.put("signature", signature)
        params.put("action", action)

        postInBackground(Endpoint.PURCHASE, params, ExpireDateCallback(listener))
    }

    private fun postInBackground(endpoint: Endpoint, params: JSONObject, listener: StatusListener) {
        // Each request gets its own thread, and this instance is passed along so the notify
        // helpers can post back to the main thread.
        val thread = Thread(Runnable { performRequest(endpoint, params, this, listener) })
        thread.start()
    }

    private fun performRequest(endpoint: Endpoint, params: JSONObject, purchaseApi: PurchaseApi, listener: StatusListener) {
        try {
            val url = URL(SyncApiClient.serverUrl("https://purchase.shop.example/") + endpoint.getPath())
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // With redirects off, a 3xx reply keeps its own status code and so fails the 200 check
            // below.
            connection.instanceFollowRedirects = false
            // Connecting and reading each have a 15-second limit. A timeout surfaces as an
            // IOException and becomes onError.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            connection.doInput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.connect()
            val dataOutputStream = connection.outputStream
            val printStream = PrintStream(dataOutputStream)
            printStream.print(params.toString())
            printStream.close()
            dataOutputStream.close()
            // The request body carries tokens and receipts, so only the endpoint is logged
            Log.d("Purchase Api:Request", endpoint.getPath())
            val responseCode = connection.responseCode
            // Any HTTP status other than 200, including other 2xx codes, is reported as an error
            // without reading the body.
            if (responseCode != 200) {
                purchaseApi.notifyError(listener)
                return
            }
            val inputStream = connection.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            val response = StringBuffer()
            // Lines are joined without their line breaks before parsing.
            for (line in reader.lineSequence()) {
                response.append(line)
            }
            inputStream.close()
            val responseJson = response.toString()
            Log.d("Purchase:Response", responseJson)
            val responseObj = JSONObject(responseJson)
            // Health checks skip the status field, so any 200 reply with a parseable JSON object
            // counts as SUCCESS.
            if (endpoint == Endpoint.HEALTH) {
                purchaseApi.notifyResult(ResultCode.SUCCESS, responseObj, listener)
                return
            }
            // A missing or non-integer status throws JSONException, which the catch below reports
            // as an error.
            val statusCode = responseObj.getInt("status")
            val statusResult = ResultCode.fromCode(statusCode)
            purchaseApi.notifyResult(statusResult, responseObj, listener)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            purchaseApi.notifyError(listener)
        } catch (e: IOException) {
            e.printStackTrace()
            purchaseApi.notifyError(listener)
        } catch (e: JSONException) {
            e.printStackTrace()
            purchaseApi.notifyError(listener)
        }
    }

    /**
     * Posting to the main looper makes the listener callbacks run on the UI thread, whichever
     * background thread finished the request.
     */
    private fun notifyResult(status: ResultCode, data: JSONObject, listener: StatusListener) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable { deliverResult(listener, status, data) })
    }

    private fun deliverResult(listener: StatusListener, status: ResultCode, data: JSONObject) {
        listener.onResult(status, data)
    }

    private fun notifyError(listener: StatusListener) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable { deliverError(listener) })
    }

    private fun deliverError(listener: StatusListener) {
        listener.onError()
    }
}
