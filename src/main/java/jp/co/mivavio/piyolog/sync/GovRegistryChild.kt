/*
 * Holds a child's government-info registration as stored on the server, built from JSON by
 * fromJson and shown as text by summaryText. fromJson requires baby_id and status and treats the
 * other keys as optional. summaryText looks up names for the prefecture and city codes in
 * GovAreaMaster.shared, then adds the titles of the additional conditions.
 */
package jp.co.mivavio.piyolog.sync

import android.content.Context
import org.json.JSONObject
import unnamed.GovAreaMaster
import unnamed.getOrNullInt
import unnamed.getOrNullString

/**
 * ぴよログサーバ保存用行政情報（子供）
 */
data class GovRegistryChild(
    val babyId: String, val status: Int, val dateOfBirth: GovDateOfBirth?, val sex: Int?,
    val prefectureCode: String?, val cityCode: String?, val coreCityCode: String?,
    val additionalConditions: List<GovAdditionalCondition>?
) {
    /**
     * Only status 1 counts as active; any other value makes summaryText return the no-delivery
     * text.
     */
    val isActive get() = status == 1

    /** 配信設定の概要表示用テキスト */
    fun summaryText(context: Context): String {
        if (!isActive) {
            return "配信しない"
        }

        val lineList = mutableListOf<String>()

        val branch = mutableListOf<String>()
        // A code that GovAreaMaster cannot resolve is skipped silently rather than shown raw.
        prefectureCode?.let {
            GovAreaMaster.shared.findByPrefectureCode(it)?.let { prefecture ->
                branch.add(prefecture.prefectureName)
            }
        }
        cityCode?.let {
            GovAreaMaster.shared.findByCityCode(it)?.let { city ->
                branch.add(city.cityName)
            }
        }
        // Prefecture and city names are joined with no separator. This line is added even when
        // empty, so with no resolvable area and conditions A and B the result is "\nA/B".
        lineList.add(branch.joinToString(""))

        var childText = mutableListOf<String>()
        additionalConditions?.let {
            it.forEach { item ->
                childText.add(item.title)
            }
            // A null or empty condition list adds no second line.
            if (childText.isNotEmpty()) {
                lineList.add(childText.joinToString("/"))
            }
        }

        return lineList.joinToString(separator = "\n")
    }

    companion object {
        fun fromJson(json: JSONObject): GovRegistryChild {
            // getString and getInt throw JSONException when the key is missing, so these two
            // fields are mandatory.
            val babyId = json.getString("baby_id")
            val status = json.getInt("status")

            // isNull is true both for an absent key and for an explicit JSON null.
            val dateOfBirth = if (json.isNull("date_of_birth")) {
                null
            } else {
                GovDateOfBirth.fromJson(json.getJSONObject("date_of_birth"))
            }
            val sex = json.getOrNullInt("sex")
            val prefectureCode = json.getOrNullString("prefecture_code")
            val cityCode = json.getOrNullString("city_code")
            val coreCityCode = json.getOrNullString("core_city_code")

            val additionalConditions = if (json.isNull("additional_conditions")) {
                null
            } else {
                val array = json.getJSONArray("additional_conditions")
                val s = array.length()
                val v = mutableListOf<GovAdditionalCondition>()
                for (i in 0 until s) {
                    val str = array.getString(i)
                    // Each array element is read as a string and converted through
                    // GovAdditionalCondition.valueOf, keeping the array order.
                    v.add(GovAdditionalCondition.valueOf(str))
                }
                v
            }

            return GovRegistryChild(
                babyId, status, dateOfBirth, sex,
                prefectureCode, cityCode, coreCityCode, additionalConditions
            )
        }
    }
}
