/*
 * Process-wide cache of the account's client list, kept in shared preferences together with the
 * time it was last fetched. The first access loads the saved list; syncClientListIfNeeded fetches
 * again when nothing is loaded or the saved list is an hour old, and a successful fetch replaces
 * the cache and saves it.
 */
package jp.co.mivavio.piyolog.sync

import android.content.Context
import jp.co.mivavio.piyolog.AppController
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import unnamed.BabyRepository
import unnamed.ClientInfo
import unnamed.ClientParser
import unnamed.Clock

object ClientList {

    private const val clientsListKey: String = "clients_list"
    private const val clientsListUpdateTimeKey: String = "clients_list_update_time"

    /**
     * Replaced, not changed in place, by updateClientList, so a list handed out earlier keeps the
     * old entries.
     */
    private var clients: ArrayList<ClientInfo> = ArrayList()
    /**
     * Null means no usable list is held, which makes the next syncClientListIfNeeded fetch.
     */
    private var lastUpdateTime: Date? = null

    /**
     * Returns the cached list itself, not a copy.
     */
    @JvmStatic
    fun allClients(): ArrayList<ClientInfo> = clients

    /**
     * Runs on first access to the object, so saved clients are ready before any lookup.
     */
    init {
        loadClientList()
    }

    @JvmStatic
    fun client(clientId: Int): ClientInfo? {
        for (client in clients) {
            if (client.clientId == clientId) {
                return client
            }
        }
        return null
    }

    private fun loadClientList() {
        val context: Context = AppController.instance.applicationContext
        val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)

        // With nothing saved, the list stays empty and lastUpdateTime null.
        val json = prefs.getString(clientsListKey, null) ?: return
        val array = JSONArray(json)

        clients = ArrayList()
        for (i in 0 until array.length()) {
            val jsonObject = array.getJSONObject(i)
            val client = ClientParser.fromJson(jsonObject)
            // Entries the parser cannot read are skipped.
            if (client != null) {
                clients.add(client)
            }
        }

        // An empty result leaves lastUpdateTime null so a fetch happens next time.
        if (clients.isEmpty()) {
            return
        }

        lastUpdateTime = Date(prefs.getLong(clientsListUpdateTimeKey, 0L))
    }

    private fun saveClientList() {
        // Nothing is written for an empty list or a missing time, so prefs keep whatever was saved
        // before.
        if (clients.isEmpty()) {
            return
        }

        val updateTime = lastUpdateTime ?: return

        val context: Context = AppController.instance.applicationContext
        val prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)

        val array = JSONArray()
        for (client in clients) {
            val json = JSONObject()
            json.put("client_id", client.clientId)
            json.put("name", client.name)
            json.put("support_name", client.supportName)
            json.put("role", client.role.rawValue())
            json.put("status", client.status.getValue())
            array.put(json)
        }

        prefs.edit()
            .putString(clientsListKey, array.toString())
            .putLong(clientsListUpdateTimeKey, updateTime.time)
            .apply()
    }

    private fun syncClientList() {
        // Without a current user or access token the fetch is silently skipped.
        val currentUser = BabyRepository.shared().currentUser() ?: return
        val accessToken = BabyRepository.shared().accessToken() ?: return

        PiyoLogSync.shared().clientList(currentUser.userId(), accessToken, object : PiyoLogSync.OnClientListCompleteListener {
            override fun onFailed() {
            }

            override fun onSuccess(clientList: List<ClientInfo>?) {
                updateClientList(clientList ?: return)
            }
        })
    }

    @JvmStatic
    fun syncClientListIfNeeded() {
        // With the last update at 10:00, a call at 10:59 returns early (59 minutes is under one
        // hour), while one at 11:00 fetches.
        val updateTime = lastUpdateTime
        if (updateTime == null) {
            syncClientList()
            return
        }

        val now = Clock.currentTimeMillis()
        if (now - updateTime.time < 60 * 60 * 1000) {
            return
        }

        syncClientList()
    }

    private fun updateClientList(clientList: List<ClientInfo>) {
        // Copies the fetched list and stamps it with the current time before saving.
        clients = ArrayList(clientList)
        lastUpdateTime = Date()
        saveClientList()
    }
}
