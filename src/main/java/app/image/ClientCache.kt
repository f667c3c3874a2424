/*
 * Keeps an in-memory list of client profiles, seeded from SharedPreferences when the object is
 * first used. The list is refreshed from the sync server at most once an hour and written back
 * after each successful fetch. ClientCacheCallback hands fetched lists to setClients, which stamps
 * lastFetched and persists both values. A null lastFetched means there is no usable cache and
 * forces the next refresh to fetch.
 */
package app.image

import android.content.Context
import app.model.DataManager
import app.model.UserProfile
import jp.co.mivavio.piyolog.AppController
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

object ClientCache {
    private var clients: ArrayList<UserProfile> = arrayListOf()
    private var lastFetched: Date? = null

    init {
        loadClients()
    }

    private fun loadClients() {
        val context = AppController.getInstance().applicationContext
        val pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val listJson = pref.getString("clients_list", null) ?: return
        val arr = JSONArray(listJson)
        val list = arrayListOf<UserProfile>()
        for (i in 0 until arr.length()) {
            val item: JSONObject = arr.getJSONObject(i)
            val profile = UserProfile.fromJson(item)
            if (profile != null) {
                list.add(profile)
            }
        }
        clients = list
        // An empty stored list leaves lastFetched null, so the next refresh fetches at once. A
        // missing timestamp reads as 0, which gives an epoch date that is always older than one
        // hour.
        if (clients.isEmpty()) {
            return
        }
        lastFetched = Date(pref.getLong("clients_list_update_time", 0))
    }

    private fun saveClients() {
        // Empty lists are never written, so whatever list was saved earlier stays on disk.
        if (clients.isEmpty()) {
            return
        }
        val fetched = lastFetched ?: return

        val context = AppController.getInstance().applicationContext
        val pref = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
        val arr = JSONArray()
        for (client in clients) {
            arr.put(client.toJson())
        }
        pref.edit().putString("clients_list", arr.toString())
            .putLong("clients_list_update_time", fetched.time).apply()
    }

    @JvmStatic
    fun findClient(id: Int): UserProfile? {
        for (client in clients) {
            if (client.clientId == id) {
                return client
            }
        }
        return null
    }

    private fun fetchClients() {
        // Without a baby profile or a measurement, no request is made and lastFetched stays
        // unchanged, so the next call tries again.
        val baby = DataManager.getInstance().getBabyProfile() ?: return
        val measurement = DataManager.getInstance().getMeasurement() ?: return

        SyncApiClient.getInstance().getClientList(baby.name, measurement, ClientCacheCallback())
    }

    @JvmStatic
    fun refreshClientsIfStale() {
        val last = lastFetched
        if (last != null) {
            // One hour is 3,600,000 ms. A fetch 30 minutes ago returns here, while one 61 minutes
            // ago falls through to fetchClients.
            if (Date().time - last.time < 3600 * 1000L) {
                return
            }
        }
        fetchClients()
    }

    private fun setClients(list: List<UserProfile>) {
        clients = ArrayList(list)
        lastFetched = Date()
        saveClients()
    }

    class ClientCacheCallback : SyncApiClient.ClientListListener {
        override fun onLoaded(list: List<UserProfile>?) {
            setClients(list ?: return)
        }

        /**
         * A failure leaves lastFetched untouched, so a later refresh retries.
         */
        override fun onFailure() {}
    }
}
