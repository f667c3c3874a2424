/*
 * Carries a snapshot of user display preferences (icon theme, per-baby colours, four measurement
 * units and the milk timer record mode) between devices through the sync server as JSON.
 * refreshIfStale fetches at most once per 24 hours within a process and applies the result; if the
 * server returns nothing parsable it uploads a fresh local snapshot instead. applyToPreferences
 * writes only values that differ from local state, skips premium-only choices for non-premium
 * users, and notifies ChangeNotifier listeners when anything changed. snapshot, toJson and
 * fromJson convert between local state, these objects and the server format.
 */
package app.common

import android.content.Context
import android.util.Log
import app.billing.PurchaseManager
import app.image.SyncApiClient
import app.model.BabyColorTheme
import app.model.DataManager
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
  Sync user preferences between devices via the cloud
 */
class CloudPreferences(
    private val iconTheme: Int,
    private val babies: MutableList<BabyProfile>,
    private val date: Long,
    private val lengthUnit: Int,
    private val weightUnit: Int,
    private val capacityUnit: Int,
    private val temperatureUnit: Int,
    private val milkTimerRecordMode: Int
) {

    /**
     * One baby's colour choice keyed by baby id; color holds a BabyColorTheme code.
     */
    class BabyProfile(private val babyId: String, private val color: Int) {

        fun getBabyId(): String {
            return babyId
        }

        fun getColor(): Int {
            return color
        }

        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("baby_id", babyId)
            json.put("color", color)
            return json
        }

        companion object {
            /**
             * A missing baby_id makes getString throw, which yields null; a color that
             * getIntOrNull yields as null becomes 0.
             */
            fun fromJson(json: JSONObject): BabyProfile? {
                return try {
                    val babyId = json.getString("baby_id")
                    val color = json.getIntOrNull("color") ?: 0
                    BabyProfile(babyId, color)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Process-wide broadcaster reached through sharedInstance; the private constructor keeps that
     * the only instance. Listeners are held until removed and are called in the order added;
     * adding one listener twice makes it run twice, and removeListener drops one entry.
     */
    class ChangeNotifier private constructor() {

        interface Listener {
            fun onChanged()
        }

        private val listeners = mutableListOf<Listener>()

        fun addListener(listener: Listener) {
            listeners.add(listener)
        }

        fun removeListener(listener: Listener) {
            listeners.remove(listener)
        }

        fun notifyListeners() {
            listeners.forEach { it.onChanged() }
        }

        companion object {
            @JvmStatic
            val sharedInstance = ChangeNotifier()
        }
    }

    fun applyToPreferences(context: Context) {
        // Set by any write that changes local state; it gates both committing the unit editor and
        // notifying listeners.
        var shouldApply = false

        // Icon theme
        if (IconThemeManager.instance.theme.code != iconTheme) {
            val iconThemeEnumValue = IconThemeManager.IconTheme.fromCode(iconTheme)
            // A premium theme is applied only for premium users; otherwise the local theme stays
            // and no change is flagged.
            if (!iconThemeEnumValue.isPremium() || PurchaseManager.getInstance().isPremium()) {
                IconThemeManager.instance.saveTheme(context, iconThemeEnumValue)
                shouldApply = true
            }
        }

        // Baby color theme
        babies.forEach { babyProfile ->
            val babyId = babyProfile.getBabyId()
            // Babies not present on this device are skipped.
            val dataHolder = DataManager.getInstance().getBaby(context, babyId) ?: return@forEach
            val colorTheme = BabyColorTheme.fromCode(babyProfile.getColor())

            // Highlighted colours are premium-only and are skipped for other users.
            if (colorTheme.isHighlighted() && !PurchaseManager.getInstance().isPremium()) {
                return@forEach
            }

            if (dataHolder.loadBabyColor(context).code != babyProfile.getColor()) {
                dataHolder.saveBabyColor(context, BabyColorTheme.fromCode(babyProfile.getColor()))
                shouldApply = true
            }
        }

        // Units
        val editor = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit()
        // Units are compared by enum ordinal but stored as ordinal + 1, so a cloud lengthUnit of 0
        // is written as 1 to unit_system_length.
        if (Localizer.getInstance().lengthUnit.ordinal != lengthUnit) {
            editor.putInt("unit_system_length", lengthUnit + 1)
            shouldApply = true
        }
        if (Localizer.getInstance().weightUnit.ordinal != weightUnit) {
            editor.putInt("unit_system_weight", weightUnit + 1)
            shouldApply = true
        }
        if (Localizer.getInstance().capacityUnit.ordinal != capacityUnit) {
            editor.putInt("unit_system_capacity", capacityUnit + 1)
            shouldApply = true
        }
        if (Localizer.getInstance().temperatureUnit.ordinal != temperatureUnit) {
            editor.putInt("unit_system_temperature", temperatureUnit + 1)
            shouldApply = true
        }
        // The editor is committed only when something changed; with no change its pending state is
        // simply dropped.
        if (shouldApply) {
            editor.apply()
        }

        // The milk timer mode is written on every call and never sets shouldApply, so a change to
        // it alone notifies no listeners.
        AppSettings.putInt(context, "milk_timer_record_mode", milkTimerRecordMode)

        if (shouldApply) {
            CloudPreferences.ChangeNotifier.sharedInstance.notifyListeners()
        }
    }

    /**
     * Writes the same keys fromJson reads, with units as enum ordinals and the date as epoch
     * milliseconds.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("icon_theme", iconTheme)

        val babyArray = JSONArray()
        babies.forEach { babyProfile ->
            babyArray.put(babyProfile.toJson())
        }
        json.put("babies", babyArray)
        json.put("date", date)
        json.put("length_unit", lengthUnit)
        json.put("weight_unit", weightUnit)
        json.put("capacity_unit", capacityUnit)
        json.put("temperature_unit", temperatureUnit)
        json.put("milk_timer_record_mode", milkTimerRecordMode)
        return json
    }

    companion object {
        /**
         * Constant switch read by refreshIfStale and upload; while false both return at once.
         */
        private val enabled = true
        /**
         * In-memory time of the last fetch that reached the server; it is 0 at process start, so
         * the first refreshIfStale in a process always requests.
         */
        private var lastFetchTime: Long = 0

        @JvmStatic
        fun refreshIfStale(context: Context) {
            if (!enabled) return

            val now = Date().time
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
            if (now - lastFetchTime < 24 * 60 * 60 * 1000) return

            // Returns quietly when no user id or measurement is available.
            val userId = DataManager.getInstance().getUserId() ?: return
            val secretKey = DataManager.getInstance().getMeasurement() ?: return

            val listener = object : SyncApiClient.CloudPreferenceListener {
                override fun onLoaded(cloudPreferences: CloudPreferences?) {
                    Log.d("CloudPref", "fetched")
                    lastFetchTime = Date().time
                    // A null result still counts as fetched for the 24-hour window, but applies
                    // nothing.
                    cloudPreferences?.applyToPreferences(context)
                }

                // A parse error is treated as no stored data: the fetch time is recorded and this
                // device's snapshot is uploaded to seed the cloud copy.
                override fun onParseError() {
                    Log.d("CloudPref", "no data")
                    lastFetchTime = Date().time
                    upload(context)
                }

                // A failed fetch leaves lastFetchTime unchanged, so the next call retries.
                override fun onFailure() {
                    Log.d("CloudPref", "failed to fetch")
                }
            }

            SyncApiClient.getInstance().fetchCloudPreference(userId, secretKey, listener)
        }

        @JvmStatic
        fun upload(context: Context) {
            if (!enabled) return

            val userId = DataManager.getInstance().getUserId() ?: return
            val secretKey = DataManager.getInstance().getMeasurement() ?: return

            val cloudPreferences = snapshot(context)

            val listener = object : SyncApiClient.SavePreferenceListener {
                override fun onSuccess() {
                    Log.d("CloudPref", "saved")
                }

                override fun onFailure() {
                    Log.d("CloudPref", "failed to save")
                }
            }

            SyncApiClient.getInstance().saveCloudPreference(userId, secretKey, cloudPreferences, listener)
        }

        /**
         * Builds from current local state, stamped with the current time, using enum ordinals for
         * units so applyToPreferences on another device compares like with like.
         */
        fun snapshot(context: Context): CloudPreferences {
            val iconThemeValue = IconThemeManager.instance.theme.code
            val dataHolders = DataManager.getInstance().getBabies(context)
            val babies = mutableListOf<BabyProfile>()

            dataHolders.forEach { dataHolder ->
                babies.add(
                    BabyProfile(
                        dataHolder.getBabyIdValue(),
                        dataHolder.loadBabyColor(context).code
                    )
                )
            }

            return CloudPreferences(
                iconThemeValue,
                babies,
                Date().time,
                Localizer.getInstance().lengthUnit.ordinal,
                Localizer.getInstance().weightUnit.ordinal,
                Localizer.getInstance().capacityUnit.ordinal,
                Localizer.getInstance().temperatureUnit.ordinal,
                AppSettings.getInt(context, "milk_timer_record_mode", 0)
            )
        }

        @JvmStatic
        fun fromJson(json: JSONObject): CloudPreferences? {
            return try {
                // Scalar fields that getIntOrNull or getLongOrNull yield as null default to 0.
                val iconTheme = json.getIntOrNull("icon_theme") ?: 0
                val babies = mutableListOf<BabyProfile>()

                if (json.has("babies")) {
                    // babies is optional; when present it must be an array of objects, or
                    // getJSONArray or getJSONObject throws and the catch returns null.
                    val babyArray = json.getJSONArray("babies")
                    for (i in 0 until babyArray.length()) {
                        val babyJson = babyArray.getJSONObject(i)
                        // One malformed baby entry makes the whole parse return null instead of
                        // dropping only that baby.
                        BabyProfile.fromJson(babyJson)?.let { babies.add(it) }
                            ?: return null
                    }
                }

                val date = json.getLongOrNull("date") ?: 0L
                val lengthUnit = json.getIntOrNull("length_unit") ?: 0
                val weightUnit = json.getIntOrNull("weight_unit") ?: 0
                val capacityUnit = json.getIntOrNull("capacity_unit") ?: 0
                val temperatureUnit = json.getIntOrNull("temperature_unit") ?: 0
                val milkTimerRecordMode = json.getIntOrNull("milk_timer_record_mode") ?: 0

                CloudPreferences(
                    iconTheme,
                    babies,
                    date,
                    lengthUnit,
                    weightUnit,
                    capacityUnit,
                    temperatureUnit,
                    milkTimerRecordMode
                )
            } catch (e: JSONException) {
                e.printStackTrace()
                null
            }
        }
    }
}
