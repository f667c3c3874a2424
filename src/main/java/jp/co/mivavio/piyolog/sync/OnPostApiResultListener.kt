/*
 * Callback contract for an API call that either returns a status with data or fails.
 */
package jp.co.mivavio.piyolog.sync

import org.json.JSONObject

interface OnPostApiResultListener {
    fun onComplete(status: PiyoLogSync.ApiStatusCode, data: JSONObject)
    fun onServerError()
}
