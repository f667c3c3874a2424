/*
 * Lists the non-deleted babies by nickname and opens InputEventTypeActivity for the tapped one,
 * passing its id under baby_id. A change listener on the shared DataManager realm reruns
 * refreshList whenever the realm changes. onDestroy removes that listener.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.AdapterView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import app.model.Baby
import app.model.DataManager
import jp.co.mivavio.piyolog.R

class PreInputEventTypeActivity : SettingsActivity() {

    // MARK: - Member

    lateinit var babies: RealmResults<Baby>
    /**
     * The listener is kept in a field so that the same instance can be removed in onDestroy.
     */
    private var changeListener: RealmChangeListener<Realm>? = null

    // MARK: - Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle(R.string.fragment_setting_record_setting_input_type)

        // The handler is set before babies is assigned. This works because clicks are only
        // dispatched after onCreate has returned.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val intent = Intent(applicationContext, InputEventTypeActivity::class.java)
                // A position at or beyond babies.size still starts the activity, just without a
                // baby_id extra.
                if (position < babies.size) {
                    val baby = babies[position]!!
                    intent.putExtra("baby_id", baby.babyIdValue)
                }
                this@PreInputEventTypeActivity.startActivity(intent)
            }

        babies = DataManager.getInstance().realm.where(Baby::class.java)
            .equalTo("deleted", false).findAll().sort("createdAt")
        // The listener watches the whole realm, so any write, not only a change to a Baby,
        // rebuilds the list.
        changeListener = RealmChangeListener<Realm> { refreshList() }
        val realm = DataManager.getInstance().realm
        realm.addChangeListener(changeListener!!)

        refreshList()
    }

    override fun onDestroy() {
        super.onDestroy()
        DataManager.getInstance().realm.removeChangeListener(changeListener!!)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // MARK: - Private

    private fun refreshList() {
        val data = ArrayList<HashMap<String, Any>>()
        val titles = ArrayList<String>()
        val subTitles = ArrayList<String>()
        babies.forEach {
            titles.add(it.nicknameValue)
            // The subtitle is empty for every row, so the list shows only nicknames.
            subTitles.add("")
        }
        for (e: Int in titles.indices) {
            val row: HashMap<String, Any> = HashMap()
            row["Title"] = titles[e]
            row["SubTitle"] = subTitles[e]
            data.add(row)
        }
        adapter?.setItems(data)
        adapter?.notifyDataSetChanged()
    }
}
