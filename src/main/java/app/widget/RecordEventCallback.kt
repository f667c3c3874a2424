/*
 * Reports a record-event reply. A success status with readable main_version and minor_version
 * calls onSuccess with them. A non-success status, a missing or unreadable version, or a transport
 * failure calls onError.
 */
package app.widget

import org.json.JSONException
import org.json.JSONObject

class RecordEventCallback(private val listener: WidgetApi.RecordEventListener)
    : WidgetApi.ResponseListener {

    override fun onResult(status: WidgetApi.StatusCode, data: JSONObject) {
        if (status == WidgetApi.StatusCode.SUCCESS) {
            try {
                val main = data.getInt("main_version")
                val minor = data.getInt("minor_version")
                listener.onSuccess(main, minor)
                return
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        listener.onError()
    }

    override fun onFailure() {
        listener.onError()
    }
}
