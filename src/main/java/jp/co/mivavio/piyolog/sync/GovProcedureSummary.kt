/*
 * Holds one government procedure summary read from a sync JSON payload, with a helper that turns
 * its update timestamp into a Date. fromJson builds instances and returns null instead of throwing
 * when the JSON lacks a field, and updateDate reads only the first eight digits of updateDateTime.
 */
package jp.co.mivavio.piyolog.sync

import java.util.Date
import org.json.JSONException
import org.json.JSONObject
import app.common.DateUtils

/**
 * All fields keep the raw string forms from the JSON; only babyIds and isEApplicable are
 * converted.
 */
data class GovProcedureSummary(

    val psid: String,
    val jobId: String,
    val babyIds: List<String>,
    val prefCode: String,
    val cityCode: String,
    val serviceCode: String,
    val officialName: String,
    val aliasName: String,
    val summary: String,
    val openStartDatetime: String,
    val openEndDatetime: String,
    val procedurePeriodDateFrom: String,
    val procedurePeriodTimeFrom: String,
    val procedurePeriodDateTo: String,
    val procedurePeriodTimeTo: String,
    val isEApplicable: Boolean,
    val jurisdictionDepartment: String,
    val procedureVersion: String,
    val updateDateTime: String,
) {
    /**
     * updateDateTime の先頭8文字 (YYYYMMDD) を Date に変換
     */
    fun updateDate(): Date {
        // An empty value yields the current time rather than a parsed date.
        if (updateDateTime.isEmpty()) return Date()
        // Shorter strings fall back to 0, giving year, month and day all 0; a non-numeric prefix
        // makes toInt throw NumberFormatException out of this method.
        val dateInt = if (updateDateTime.length >= 8) updateDateTime.substring(0, 8).toInt() else 0
        // The digits are split arithmetically, e.g. 12345678 gives y=1234, m=56, d=78.
        val y = dateInt / 10000
        val m = (dateInt / 100) % 100
        val d = dateInt % 100
        return DateUtils.createDate(y, m, d, 0, 0)
    }

    companion object {
        /**
         * Any missing key, including any of the nineteen scalar fields, makes a getter throw
         * JSONException, so the whole record becomes null.
         */
        fun fromJson(json: JSONObject): GovProcedureSummary? = try {
            val babyIds = mutableListOf<String>()
            // baby_ids must be present as an array; an empty array yields an empty list.
            val bids = json.getJSONArray("baby_ids")
            for (i in 0 until bids.length()) babyIds.add(bids.getString(i))
            GovProcedureSummary(
                psid                    = json.getString("psid"),
                jobId                   = json.getString("job_id"),
                babyIds                 = babyIds,
                prefCode                = json.getString("pref_code"),
                cityCode                = json.getString("city_code"),
                serviceCode             = json.getString("service_code"),
                officialName            = json.getString("official_name"),
                aliasName               = json.getString("alias_name"),
                summary                 = json.getString("summary"),
                openStartDatetime       = json.getString("open_start_datetime"),
                openEndDatetime         = json.getString("open_end_datetime"),
                procedurePeriodDateFrom = json.getString("procedure_period_date_from"),
                procedurePeriodTimeFrom = json.getString("procedure_period_time_from"),
                procedurePeriodDateTo   = json.getString("procedure_period_date_to"),
                procedurePeriodTimeTo   = json.getString("procedure_period_time_to"),
                isEApplicable           = json.getBoolean("is_e_applicable"),
                jurisdictionDepartment     = json.getString("jurisdiction_department"),
                procedureVersion        = json.getString("procedure_version"),
                updateDateTime          = json.getString("update_date_time"),
            )
        } catch (e: JSONException) {
            // The failure is only logged, so callers must handle the null result.
            e.printStackTrace()
            null
        }
    }
}
