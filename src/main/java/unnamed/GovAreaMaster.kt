/*
 * Parses a raw JSON resource of prefectures and their cities once, on first use of shared, and
 * answers lookups by prefecture or city code with linear scans. Each City is given its parent's
 * prefecture code while parsing, and a missing key or wrong type in the resource throws a
 * JSONException.
 */
package unnamed

import jp.co.mivavio.piyolog.AppController
import jp.co.mivavio.piyolog.R
import org.json.JSONArray

/**
 * The areas that the government procedures are sent for: prefectures and their cities, read from
 * res/raw/gov_areas.json ([{"code", "name", "cities": [{"code", "name"}]}]).
 */
class GovAreaMaster private constructor(val prefectures: List<Prefecture>) {

    data class Prefecture(val prefectureCode: String, val prefectureName: String, val cities: List<City>)

    data class City(val cityCode: String, val cityName: String, val prefectureCode: String)

    fun findByPrefectureCode(code: String): Prefecture? = prefectures.firstOrNull { it.prefectureCode == code }

    /**
     * All cities are flattened again on every call, so a city code listed twice resolves to the
     * first one in file order.
     */
    fun findByCityCode(code: String): City? =
        prefectures.flatMap { it.cities }.firstOrNull { it.cityCode == code }

    companion object {
        /**
         * Built lazily and kept afterwards; if load throws, lazy stays uninitialised and the next
         * access tries again.
         */
        val shared: GovAreaMaster by lazy { load() }

        private fun load(): GovAreaMaster {
            val text = AppController.getInstance().resources.openRawResource(R.raw.gov_areas)
                .bufferedReader().use { it.readText() }
            val array = JSONArray(text)
            val prefectures = (0 until array.length()).map { i ->
                val p = array.getJSONObject(i)
                val code = p.getString("code")
                val cities = p.getJSONArray("cities")
                Prefecture(code, p.getString("name"), (0 until cities.length()).map { j ->
                    val c = cities.getJSONObject(j)
                    City(c.getString("code"), c.getString("name"), code)
                })
            }
            return GovAreaMaster(prefectures)
        }
    }
}
