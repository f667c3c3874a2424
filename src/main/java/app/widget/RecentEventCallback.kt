/*
 * Turns the server's reply to a recent-event request into one listener call. A reply whose main
 * and minor versions match those sent stops at onUnchanged. Otherwise the meal, sleep and napkin
 * entries are parsed and passed to onUpdated. A non-success status, a transport failure or any
 * JSONException ends in onError.
 */
package app.widget

import app.model.EventType
import org.json.JSONException
import org.json.JSONObject

/**
 * mainVersion and minorVersion are the versions the request carried, kept only to detect an
 * unchanged reply.
 */
class RecentEventCallback(private val listener: WidgetApi.RecentEventListener,
                          private val mainVersion: Int,
                          private val minorVersion: Int)
    : WidgetApi.ResponseListener {

    override fun onResult(status: WidgetApi.StatusCode, data: JSONObject) {
        if (status == WidgetApi.StatusCode.SUCCESS) {
            try {
                val main = data.getInt("main_version")
                val minor = data.getInt("minor_version")
                // Example: sent 3 and 5, reply 3 and 5 gives onUnchanged; reply 3 and 6 falls
                // through and ends in onUpdated(3, 6, ...).
                if (this.mainVersion == main && this.minorVersion == minor) {
                    listener.onUnchanged()
                    return
                }

                var meal: WidgetEvent? = null
                var sleep: WidgetEvent? = null
                var napkin: WidgetEvent? = null

                // Without a data object all three events stay null, and onUpdated still fires with
                // the new versions.
                if (data.has("data")) {
                    val ddata = data.getJSONObject("data")
                    if (ddata.has("meal")) {
                        val jmeal = ddata.getJSONObject("meal")
                        meal = WidgetEvent.fromJson(jmeal)
                        // An event whose isRecent is false is handed on as null, not left out of
                        // the call.
                        if (!meal.isRecent) {
                            meal = null
                        }
                    }
                    if (ddata.has("sleep")) {
                        val jsleep = ddata.getJSONObject("sleep")
                        sleep = WidgetEvent.fromJson(jsleep)
                        if (!sleep.isRecent) {
                            sleep = null
                        }
                    }
                    if (ddata.has("napkin")) {
                        val nap = ddata.getJSONArray("napkin")
                        // getJSONObject(0) throws JSONException on an empty array, which leads to
                        // onError.
                        val p = nap.getJSONObject(0)
                        napkin = WidgetEvent.fromJson(p)
                        // A second entry is read only when the array holds exactly two. It serves
                        // only to set rightTime on the first entry and is then dropped.
                        if (nap.length() == 2) {
                            val p2 = nap.getJSONObject(1)
                            val e2 = WidgetEvent.fromJson(p2)
                            if (napkin.type == EventType.POO &&
                                    napkin.date == e2.date && e2.type == EventType.PEE) {
                                // 同時刻にうんちとおしっこが記録されている場合
                                napkin.rightTime = 1.0
                            }
                        }
                        if (!napkin.isRecent) {
                            napkin = null
                        }
                    }
                }

                listener.onUpdated(main, minor, meal, sleep, napkin)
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
