/*
 * Sends JSON POST requests to a government-procedure server and turns the replies into
 * suspend-function results. Each public suspend method builds an AuthorizationV3 and a params
 * object, then calls postGovApi. postGovApi enqueues an OkHttp call and reports back through
 * OnPostApiResultListener, posting to the main thread through a Handler. Each method's listener
 * resumes its coroutine once on every callback path, turning HTTP failures, non-200 body statuses
 * and parse failures into false, null or a status pair. The class keeps no mutable state, and
 * shared gives callers one instance.
 */
package jp.co.mivavio.piyolog.sync

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.time.Duration
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.image.SyncApiClient
import app.model.Baby
import unnamed.CommonUtils
import unnamed.GovProcedureListResult
import unnamed.LogUtils

/**
 * Sent as "api_version" only by putRegistryChild; the other requests carry no version field.
 */
private const val apiVersionGov: Double = 1.0

/**
 * Passed through SyncApiClient.serverUrl before an endpoint name is appended in postGovApi.
 */
private const val serverUrlGov: String = "https://gov.server.example/"

class PiyoLogGovApi {
    companion object {
        /**
         * Created eagerly when the companion is initialised; the class has no fields, so sharing
         * it holds no per-call state.
         */
        val shared: PiyoLogGovApi = PiyoLogGovApi()

    }

    /**
     * Each constant maps to the path segment that postGovApi appends to the base URL.
     */
    enum class GovApi {
        PUT_REGISTRY_CHILD,
        GET_REGISTRY_CHILDREN,
        GET_MY_PROCEDURE_LIST,
        GET_PROCEDURE_DETAIL;

        fun endPoint(): String = when (this) {
            PUT_REGISTRY_CHILD -> "put_registry_child"
            GET_REGISTRY_CHILDREN -> "get_registry_children"
            GET_MY_PROCEDURE_LIST -> "get_my_procedure_list"
            GET_PROCEDURE_DETAIL -> "get_procedure_detail"
        }
    }

    /**
     * onComplete receives the "status" field of a 200 response body, not the HTTP code;
     * onServerError receives the HTTP code, or 500 for local, network or parse failures.
     */
    interface OnPostApiResultListener {
        fun onComplete(status: Int, data: JSONObject?)
        fun onServerError(statusCode: Int)
    }

    /**
     * A Handler on the main looper makes the listener run on the main thread whatever thread
     * OkHttp calls back on; a new Handler is made per call.
     */
    private fun postServerErrorToMainThread(statusCode: Int, listener: OnPostApiResultListener) {
        val mainHandler = Handler(Looper.getMainLooper())
        val mainRunnable = Runnable {
            listener.onServerError(statusCode)
        }
        mainHandler.post(mainRunnable)
    }

    private fun postCompleteToMainThread(statusCode: Int, data: JSONObject?, listener: OnPostApiResultListener) {
        val mainHandler = Handler(Looper.getMainLooper())
        val mainRunnable = Runnable {
            listener.onComplete(statusCode, data)
        }
        mainHandler.post(mainRunnable)
    }

    /**
     * Builds the URL, attaches the authorization header and JSON body, and sends asynchronously;
     * the outcome is reported only through the listener, never returned.
     */
    private fun postGovApi(api: GovApi, auth: AuthorizationV3, params: JSONObject, listener: OnPostApiResultListener) {
        val jsonContentType = "application/json; charset=utf-8".toMediaType()
        val requestBody = params.toString().toRequestBody(jsonContentType)
        val url: URL
        try {
            // The endpoint is appended with no separator, so the URL for GET_PROCEDURE_DETAIL is
            // the serverUrl result followed directly by get_procedure_detail.
            url = URL(SyncApiClient.serverUrl(serverUrlGov) + api.endPoint())
        }
        catch (e: MalformedURLException) {
            e.printStackTrace()
            // This path calls the listener synchronously on the caller's thread instead of posting
            // through the Handler.
            listener.onServerError(500)
            return
        }

        val request = Request.Builder()
            .url(url)
            .header("Authorization", auth.makeAuthorizationHeader())
            .post(requestBody)
            .build()

        // A new client is built for each request, with a 30-second read timeout and OkHttp
        // defaults for the other timeouts.
        val client = OkHttpClient
            .Builder()
            .readTimeout(Duration.ofSeconds(30))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Connection and I/O failures are reported as status 500.
                postServerErrorToMainThread(500, listener)
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code
                // Any HTTP code other than 200, including other 2xx codes, goes to onServerError
                // with that code; the response is closed here because its body is never read.
                if (statusCode != 200) {
                    Log.d("PiyoLogGov:Response", "$statusCode : ${response.message}")
                    response.close()
                    postServerErrorToMainThread(statusCode, listener)
                    return
                }

                // string() reads the whole body and closes the response.
                val payload = response.body!!.string()
                try {
                    val json = JSONObject(payload)
                    // If getInteger yields null, the status becomes 500, so a 200 reply without a
                    // usable "status" still reaches onComplete, but with 500.
                    val status = CommonUtils.getInteger(json, "status") ?: 500
                    postCompleteToMainThread(status, json, listener)
                }
                catch (e: JSONException) {
                    e.printStackTrace()
                    postServerErrorToMainThread(500, listener)
                }
            }
        })
    }

    suspend fun getMyProcedureList(
        userId: String,
        clientId: Int,
        clientToken: String,
        babies: List<Baby>
    ): GovProcedureListResult {
        // The coroutine stays suspended until one of the listener methods resumes it.
        return suspendCoroutine { continuation ->
            val auth = AuthorizationV3(userId, clientId, clientToken)

            val params = JSONObject()
            val children = JSONArray()
            // Every baby, deleted ones included, is sent with its deleted flag; date_of_birth is
            // left out when fromDateNumber returns null.
            for (baby in babies) {
                val child = JSONObject()
                child.put("baby_id", baby.babyIdValue)
                child.put("deleted", baby.isDeleted)
                GovDateOfBirth.fromDateNumber(baby.birthdayValue)?.let {
                    child.put("date_of_birth", it.toJson())
                }
                child.put("sex", baby.sex)
                children.put(child)
            }
            params.put("children", children)

            postGovApi(GovApi.GET_MY_PROCEDURE_LIST, auth, params, object : OnPostApiResultListener {
                override fun onComplete(status: Int, data: JSONObject?) {
                    if (status != 200) {
                        // A body status of 210 gives a success flag of true with both lists null;
                        // any other non-200 status gives false.
                        if (status == 210) {
                            continuation.resume(GovProcedureListResult(true, null, null))
                        }
                        else {
                            continuation.resume(GovProcedureListResult(false, null, null))
                        }
                        return
                    }

                    val procedures: ArrayList<GovProcedureSummary> = ArrayList()
                    val children: ArrayList<GovRegistryChild?> = arrayListOf()

                    // items is null when data is null or has no "items" array. In that case a
                    // success result with no procedures is returned.
                    val items = data?.optJSONArray("items")
                    // Children are parsed before items is checked, so they are returned even when
                    // items is absent.
                    if (data != null && data.has("children")) {
                        val list: JSONArray = data.getJSONArray("children")
                        for (i in 0 until list.length()) {
                            val json: JSONObject = list.getJSONObject(i)
                            val child = GovRegistryChild.fromJson(json)
                            children.add(child)
                        }
                    }
                    if (items == null) {
                        val result = GovProcedureListResult(true, children, procedures)
                        continuation.resume(result)
                        return
                    }

                    for (i in 0 until items.length()) {
                        val json = items.getJSONObject(i)
                        // Entries that fromJson turns into null are skipped; for example, three
                        // items with one null yield two procedures.
                        val procedure = GovProcedureSummary.fromJson(json) ?: continue
                        procedures.add(procedure)
                    }

                    val result = GovProcedureListResult(true, children, procedures)
                    continuation.resume(result)
                }

                override fun onServerError(statusCode: Int) {
                    Log.d("PiyoLogGov", "server error")
                    // HTTP, network and parse failures all give a failed result with both lists
                    // null.
                    continuation.resume(GovProcedureListResult(false, null, null))
                }
            })
        }
    }

    suspend fun getProcedureDetail(
        userId: String,
        clientId: Int,
        clientToken: String,
        psid: String
    ): Pair<Int, GovProcedureDetail?> {
        // The first value of the pair is always a status, so callers can tell failure kinds apart
        // even when the detail is null.
        return suspendCoroutine { continuation ->
            val auth = AuthorizationV3(userId, clientId, clientToken)

            val params = JSONObject()
            params.put("psid", psid)

            postGovApi(GovApi.GET_PROCEDURE_DETAIL, auth, params, object : OnPostApiResultListener {
                override fun onComplete(status: Int, data: JSONObject?) {
                    if (status != 200) {
                        // A non-200 body status is returned as is; a 200 without an "info" object
                        // gives Pair(200, null).
                        continuation.resume(Pair(status, null))
                        return
                    }

                    val info = data?.optJSONObject("info")
                    if (info == null) {
                        continuation.resume(Pair(status, null))
                        return
                    }

                    val procedure = GovProcedureDetail.fromJson(info)
                    continuation.resume(Pair(status, procedure))
                }

                override fun onServerError(statusCode: Int) {
                    Log.d("PiyoLogGov", "server error")
                    // Here the first value is the HTTP code, or 500 for network and parse
                    // failures.
                    continuation.resume(Pair(statusCode, null))
                }
            })
        }
    }

    suspend fun getRegistryChildren(
        userId: String,
        clientId: Int,
        clientToken: String
    ): List<GovRegistryChild?>? {
        return suspendCoroutine { continuation ->
            val auth = AuthorizationV3(userId, clientId, clientToken)

            // No parameters are needed, so the body is an empty JSON object.
            val params = JSONObject()

            postGovApi(GovApi.GET_REGISTRY_CHILDREN, auth, params, object : OnPostApiResultListener {
                override fun onComplete(status: Int, data: JSONObject?) {
                    if (status == 200) {
                        Log.d("PiyoLogGov", "send notification : success")

                        val children: ArrayList<GovRegistryChild?> = arrayListOf()
                        // A null data gives an empty list rather than null, so the caller still
                        // sees success.
                        if (data == null) {
                            Log.d("PiyoLogGov", "no data")
                            continuation.resume(children)
                            return
                        }

                        // If "items" is missing or an element is not an object, the exception is
                        // swallowed and the children parsed so far are returned; a failure at
                        // index 2 returns the first two.
                        try {
                            val list: JSONArray = data.getJSONArray("items")
                            for (i in 0 until list.length()) {
                                val json: JSONObject = list.getJSONObject(i)
                                val child = GovRegistryChild.fromJson(json)
                                children.add(child)
                            }
                        }
                        catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        continuation.resume(children)
                        return
                    }

                    LogUtils.logFailure(status, "send notification : failed ", "PiyoLogGov")
                    // null means failure, in contrast with an empty list, which means success with
                    // no children.
                    continuation.resume(null)
                }

                override fun onServerError(statusCode: Int) {
                    Log.d("PiyoLogGov", "server error")
                    continuation.resume(null)
                }
            })
        }
    }

    suspend fun putRegistryChild(
        userId: String,
        clientId: Int,
        clientToken: String,
        baby: Baby,
        status: Int,
        prefectureCode: String?,
        cityCode: String?,
        coreCityCode: String?,
        additionalConditions: List<GovAdditionalCondition>?
    ): Boolean {
        return suspendCoroutine { continuation ->
            val auth = AuthorizationV3(userId, clientId, clientToken)

            val params = JSONObject()
            params.put("api_version", apiVersionGov)

            params.put("baby_id", baby.babyIdValue)
            // This request status is shadowed inside the listener below, where status means the
            // response's body status.
            params.put("status", status)
            GovDateOfBirth.fromDateNumber(baby.birthdayValue)?.let {
                params.put("date_of_birth", it.toJson())
            }
            params.put("sex", baby.sex)

            // With org.json, putting a null value removes the key, so missing codes are left out
            // of the body rather than sent as JSON null.
            params.put("prefecture_code", prefectureCode)
            params.put("city_code", cityCode)
            params.put("core_city_code", coreCityCode)

            // A null list leaves out "additional_conditions"; an empty list sends an empty array.
            if (additionalConditions != null) {
                val additional = JSONArray()
                for (c in additionalConditions) {
                    additional.put(c.value)
                }
                params.put("additional_conditions", additional)
            }

            postGovApi(GovApi.PUT_REGISTRY_CHILD, auth, params, object : OnPostApiResultListener {
                override fun onComplete(status: Int, data: JSONObject?) {
                    // Only a body status of 200 counts as success; every other outcome resumes
                    // with false.
                    if (status == 200) {
                        Log.d("PiyoLogGov", "send notification : success")
                        continuation.resume(true)
                        return
                    }

                    LogUtils.logFailure(status, "send notification : failed ", "PiyoLogGov")
                    continuation.resume(false)
                }

                override fun onServerError(statusCode: Int) {
                    Log.d("PiyoLogGov", "server error")
                    continuation.resume(false)
                }
            })
        }
    }
}
