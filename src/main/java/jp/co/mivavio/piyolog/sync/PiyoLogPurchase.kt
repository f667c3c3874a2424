/*
 * Talks to the purchase server for health checks and for sending Android purchase receipts. Each
 * public call builds a JSON body and passes it to postApi. postApi POSTs the body on a new thread,
 * reads the reply and maps it to an ApiStatusCode. Results and failures are posted back to the
 * main looper, where an inner listener turns them into the caller's success or failed callback.
 * One instance is kept on AppController.instance and obtained through shared().
 */
package jp.co.mivavio.piyolog.sync

import android.os.Handler
import android.os.Looper
import android.util.Log
import jp.co.mivavio.piyolog.AppController
import org.json.JSONException
import org.json.JSONObject
import unnamed.ClientCredentials
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class PiyoLogPurchase {

    /**
     * Sent as the api_version field of each purchase request; health requests send an empty body
     * instead.
     */
    private val apiVersionV2 = 2.0

    /**
     * endPoint() is appended directly to serverUrl, so each value names one path under the
     * server's base address.
     */
    enum class Api {
        HEALTH() {
            override fun endPoint(): String {
                return "health"
            }
        },
        PURCHASE() {
            override fun endPoint(): String {
                return "purchase_android"
            }
        };

        abstract fun endPoint(): String
    }

    enum class ApiStatusCode(private val id: Int) {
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

        fun rawValue(): Int {
            return id
        }

        companion object {
            /**
             * Linear search over all values. Any code the server returns that is not listed, such
             * as 500, maps to LOCAL_ERROR instead of failing.
             */
            fun valueOf(id: Int): ApiStatusCode {
                for (value in values()) {
                    if (value.rawValue() == id) {
                        return value
                    }
                }
                return LOCAL_ERROR
            }
        }
    }

    /**
     * Internal callback of postApi; both methods are invoked on the main thread.
     */
    interface OnPostApiResultListener {
        fun onComplete(status: ApiStatusCode, data: JSONObject)

        fun onServerError()
    }

    private fun postApi(
        api: Api,
        params: JSONObject,
        listener: OnPostApiResultListener
    ) {
        // Each call starts a fresh thread, so postApi returns at once and the listener fires
        // later.
        Thread {
            lateinit var response: JSONObject
            try {
                val url = URL(serverUrl + api.endPoint())
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "POST"
                // Redirects are not followed, so a 3xx reply reaches the status check below and is
                // treated as a server error.
                urlConnection.instanceFollowRedirects = false
                // Both timeouts are 30000 ms, that is 30 seconds. A timeout surfaces as an
                // IOException and becomes a server error.
                urlConnection.connectTimeout = 30000
                urlConnection.readTimeout = 30000
                urlConnection.doOutput = true
                urlConnection.doInput = true
                urlConnection.setRequestProperty("Content-Type", "application/json")
                urlConnection.connect()

                // Closing the PrintStream also closes the underlying stream, which finishes the
                // request body before the status code is read.
                val outputStream = urlConnection.outputStream
                val printStream = PrintStream(outputStream)
                printStream.print(params.toString())
                printStream.close()
                outputStream.close()
                Log.d("Purchase Api:Request", params.toString())

                val statusCode = urlConnection.responseCode
                // Only 200 is accepted. A 201, 204 or any other code is reported as a server error
                // without reading a body.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    postServerErrorToMainThread(listener)
                    return@Thread
                }

                val sucessResponse = urlConnection.inputStream
                val reader =
                    BufferedReader(InputStreamReader(sucessResponse, "UTF-8"))
                val stringBuffer = StringBuffer()
                // Lines are joined without their breaks. This keeps the JSON parseable, because
                // newlines between tokens are only whitespace.
                reader.readLines().forEach {
                    stringBuffer.append(it)
                }
                sucessResponse.close()

                val responseString = stringBuffer.toString()
                Log.d("Purchase:Response", responseString)
                response = JSONObject(responseString)
                // HEALTH treats any parseable JSON reply as SUCCESS. Other APIs read the numeric
                // status field, so 302 becomes ALREADY_TRANSFFERED. If that field is missing, a
                // JSONException is thrown, which becomes a server error.
                if (api == Api.HEALTH) {
                    postCompleteToMainThread(ApiStatusCode.SUCCESS, response, listener)
                } else {
                    val status = response.getInt("status")
                    postCompleteToMainThread(ApiStatusCode.valueOf(status), response, listener)
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                postServerErrorToMainThread(listener)
            } catch (e: IOException) {
                e.printStackTrace()
                postServerErrorToMainThread(listener)
            } catch (e: JSONException) {
                e.printStackTrace()
                postServerErrorToMainThread(listener)
            }
        }.start()
    }

    /**
     * Posts to the main looper so listeners run on the UI thread. A new Handler per call works
     * because it only targets that looper.
     */
    private fun postCompleteToMainThread(
        statusCode: ApiStatusCode,
        response: JSONObject,
        listener: OnPostApiResultListener
    ) {
        Handler(Looper.getMainLooper()).post(Runnable {
            listener.onComplete(statusCode, response)
        })
    }

    private fun postServerErrorToMainThread(listener: OnPostApiResultListener) {
        Handler(Looper.getMainLooper()).post(Runnable {
            listener.onServerError()
        })
    }

    interface OnPurchaseHealthCompleteListener {
        fun success()

        fun failed()
    }

    /**
     * Sends an empty JSON body. Only a SUCCESS status calls success; every other status and every
     * transport failure calls failed.
     */
    fun health(listener: OnPurchaseHealthCompleteListener) {
        val params = JSONObject()
        postApi(Api.HEALTH, params, object : OnPostApiResultListener {
            override fun onComplete(status: ApiStatusCode, data: JSONObject) {
                if (status == ApiStatusCode.SUCCESS) {
                    listener.success()
                } else {
                    listener.failed()
                }
            }

            override fun onServerError() {
                listener.failed()
            }
        })
    }

    interface OnPurchaseSendReceiptCompleteListener {
        fun success(expirationDate: Long)

        fun failed()
    }

    fun purchase(
        userId: String,
        client: ClientCredentials,
        receipt: String,
        signature: String,
        action: String,
        listener: OnPurchaseSendReceiptCompleteListener
    ) {
        // All request fields go into one flat JSON object, with client supplying the id and token
        // pair.
        val params = JSONObject()
        params.put("api_version", apiVersionV2)
        params.put("user_id", userId)
        params.put("client_id", client.clientId)
        params.put("client_token", client.clientToken)
        params.put("receipt", receipt)
        params.put("signature", signature)
        params.put("action", action)
        postApi(Api.PURCHASE, params, object : OnPostApiResultListener {
            override fun onComplete(status: ApiStatusCode, data: JSONObject) {
                if (status == ApiStatusCode.SUCCESS) {
                    // expire_date is read as a Long only when the status is SUCCESS, and it is
                    // passed unchanged to the listener.
                    val expirationDate = data.getLong("expire_date")
                    listener.success(expirationDate)
                } else {
                    listener.failed()
                }
            }

            override fun onServerError() {
                listener.failed()
            }
        })
    }

    companion object {
        /**
         * Lazily creates one instance and stores it in AppController.instance.purchase, so later
         * calls reuse it for as long as that field holds it.
         */
        fun shared(): PiyoLogPurchase {
            with(AppController.instance) {
                if (purchase == null) {
                    purchase = PiyoLogPurchase()
                }
                return purchase!!
            }
        }

        /**
         * Base address to which each Api endPoint() is appended, relying on this trailing slash as
         * the separator.
         */
        const val serverUrl = "https://purchase.service.example/"
    }
}
