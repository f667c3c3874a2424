/*
 * Builds an immutable SupporterConnection from one server JSON object. fromJson reads the string
 * ids and turns the optional millisecond timestamp into a Date. It maps the numeric status through
 * SupporterConnectionStatus.valueOf. Any missing or mistyped required field makes it return null
 * instead of throwing.
 */
package jp.co.mivavio.piyolog.sync

import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * 育児サポーターの繋がり
 *
 * @property supporterId サポーターのアカウントID
 * @property connectionId 繋がりのID
 * @property userId ユーザーのアカウントID
 * @property babyId サポーターがサポートしている赤ちゃんのID
 * @property from 繋がった日
 * @property role 繋がりの種類
 * @property status 繋がりのステータス
 */
class SupporterConnection(
    val supporterId: String,
    val connectionId: String,
    val userId: String,
    val babyId: String,
    val from: Date?,
    @RequestedRole val role: Int,
    val status: SupporterConnectionStatus) {
    companion object {
        fun fromJson(jsonObject: JSONObject): SupporterConnection? {
            return try {
                val supporterId = jsonObject.getString("supporter_id")
                val connectionId = jsonObject.getString("connection_id")
                val userId = jsonObject.getString("user_id")
                val babyId = jsonObject.getString("baby_id")
                // An absent from and a value of 0 both give a null date. Otherwise the number is
                // milliseconds since the epoch, so 86400000 becomes one day after it.
                val from: Long = if (jsonObject.has("from")) {
                    jsonObject.getLong("from")
                } else {
                    0
                }
                val fromDate = if (from != 0L) {
                    Date(from)
                } else  {
                    null
                }

                @RequestedRole val role = jsonObject.getInt("role")
                // Unknown status codes fall back to STOP rather than failing the parse.
                val status = SupporterConnectionStatus.valueOf(jsonObject.getInt("status"))
                SupporterConnection(supporterId, connectionId, userId, babyId, fromDate, role, status)
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
