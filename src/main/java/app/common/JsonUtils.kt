/*
 * Adds JSONObject readers that return null instead of throwing when the key is absent or its value
 * can't be read as the number.
 */
package app.common

import org.json.JSONException
import org.json.JSONObject

fun JSONObject.getIntOrNull(name: String): Int? {
    if (this.has(name)) {
        try {
            return this.getInt(name)
        }
        catch (ex: JSONException) {
            return null
        }
    }
    return null
}

fun JSONObject.getLongOrNull(name: String): Long? {
    if (this.has(name)) {
        try {
            return this.getLong(name)
        }
        catch (ex: JSONException) {
            return null
        }
    }
    return null
}
