/*
 * Models an account link parsed from a JSON object, with a status decoded from an integer code.
 * fromJson reads seven required keys and builds the account from them. A failure in any single key
 * makes the whole parse yield null, so callers must handle a null account.
 */
package app.model

import org.json.JSONException
import org.json.JSONObject

class LinkedAccount(
    val linkId: String,
    val applicationId: String,
    private val userId: String,
    val clientId: Int,
    var status: Status,
    val createdAt: Long,
    private var modifiedAt: Long
) {
    enum class Status(val code: Int) {
        ACTIVE(0),
        SUSPEND(1),
        DELETED(2);

        companion object {
            @JvmStatic
            fun fromCode(code: Int) : Status {
                return Lookup.fromCode(code)
            }
        }

        /**
         * Scans every Status for a matching code; any unknown code, such as 5, becomes ACTIVE
         * instead of an error.
         */
        private object Lookup {
            fun fromCode(code: Int) : Status {
                Status.values().forEach {
                    if (it.code == code) return it
                }
                return ACTIVE
            }
        }
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject) : LinkedAccount? {
            return parseJson(json)
        }

        /**
         * Every get call throws JSONException when its key is missing or cannot be converted; the
         * stack trace is printed and null is returned, and no partial object is built.
         */
        private fun parseJson(json: JSONObject): LinkedAccount? {
            return try {
                val linkId = json.getString("link_id")
                val applicationId = json.getString("application_id")
                val userId = json.getString("user_id")
                val clientId = json.getInt("client_id")
                val status = Status.fromCode(json.getInt("status"))
                val createdAt = json.getLong("created_at")
                val modifiedAt = json.getLong("modified_at")

                LinkedAccount(
                    linkId,
                    applicationId,
                    userId,
                    clientId,
                    status,
                    createdAt,
                    modifiedAt
                )
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }
}
