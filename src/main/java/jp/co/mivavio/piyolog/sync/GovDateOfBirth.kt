/*
 * Holds a year, month and day and converts them to and from a JSONObject keyed year, month and
 * day, or from a packed integer; the parsers return null rather than throwing.
 */
package jp.co.mivavio.piyolog.sync

import org.json.JSONException
import org.json.JSONObject

data class GovDateOfBirth(val year: Int, val month: Int, val day: Int) {
    @Throws(JSONException::class)
    fun toJson() : JSONObject {
        val v = JSONObject()
        v.put("year", year)
        v.put("month", month)
        v.put("day", day)

        return v
    }

    companion object {
        /**
         * Returns null when any key is missing, or when getInt throws because a value isn't
         * numeric, printing the exception first.
         */
        fun fromJson(v: JSONObject) : GovDateOfBirth? {
            if (!v.has("year")) return null
            if (!v.has("month")) return null
            if (!v.has("day")) return null
            try {
                val year = v.getInt("year")
                val month = v.getInt("month")
                val day = v.getInt("day")

                return GovDateOfBirth(year, month, day)
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }

        // Parses a date packed as yyyyMMdd; 0 means no date
        fun fromDateNumber(v: Int): GovDateOfBirth? {
            if (v == 0) return null
            // Splits by decimal digits: 12345678 gives year 1234, month 56, day 78.
            val year = v / 10000
            val month = (v / 100) % 100
            val day = v % 100
            return GovDateOfBirth(year, month, day)
        }
    }
}
