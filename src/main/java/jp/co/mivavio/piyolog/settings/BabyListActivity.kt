/*
 * Lists the non-deleted babies by nickname, followed by one extra "add" row. Tapping a baby opens
 * EditBabyActivity with its baby_id, while the extra row opens it with no id. A Realm change
 * listener is added in onCreate and removed in onDestroy; it rebuilds the list whenever the Realm
 * changes. One particular result from the edit screen may show a help popup.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.content.Intent
import android.os.Bundle
import app.input2.HelpPopupDialog
import app.model.Baby
import app.model.DataManager
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R

class BabyListActivity : SettingsActivity() {
    lateinit var babies: RealmResults<Baby>
    /**
     * The onActivityResult parameter shadows this field, which is why that method compares against
     * this.requestCode.
     */
    private val requestCode: Int = 1872
    private var babyObserver: RealmChangeListener<Realm>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == this.requestCode) {
            // The toggle-baby help popup appears only when the result code is 2 and getBabyCount
            // returns 2.
            if (resultCode == 2) {
                val helpState = DataManager.getInstance().getBabyCount(this)
                if (helpState == 2) {
                    val dialog = HelpPopupDialog.newInstance(R.drawable.help_popup_toggle_baby, getString(R.string.help_text_toggle_baby))
                    dialog.show(supportFragmentManager, "help_popup")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setTitle(R.string.fragment_setting_edit_baby_title)
        listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(applicationContext, EditBabyActivity::class.java)
            // A position equal to babies.size is the trailing add row, so no baby_id is passed.
            if (position < babies.size) {
                val baby = babies[position]!!
                intent.putExtra("baby_id", baby.babyId)
            }
            startActivityForResult(intent, requestCode)
        }

        babies = DataManager.getInstance().realm
            .where(Baby::class.java)
            .equalTo("deleted", false)
            .findAll()
            .sort("createdAt")

        // Fires on any change to the Realm, not only to babies, and rebuilds the whole list each
        // time.
        babyObserver = RealmChangeListener { populateBabyList() }
        DataManager.getInstance().realm.addChangeListener(babyObserver!!)

        populateBabyList()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener stops it from calling populateBabyList after the activity is gone;
        // onCreate has set babyObserver, so the !! holds.
        DataManager.getInstance().realm.removeChangeListener(babyObserver!!)
    }

    private fun populateBabyList() {
        val titles: MutableList<String?> = ArrayList()
        val subtitles: MutableList<String?> = ArrayList()

        for (baby in babies) {
            titles.add(baby.nickname)
            subtitles.add("")
        }
        // Added after the loop, so the add row is always last, at index babies.size; with no
        // babies it is the only row.
        titles.add(getString(R.string.fragment_setting_edit_baby_add_title))
        subtitles.add("")

        val data = titles.indices.map { i ->
            val datum: HashMap<String, Any?> = HashMap()
            datum["Title"] = titles[i]
            datum["SubTitle"] = subtitles[i]
            datum
        }

        adapter?.setItems(data)
        adapter?.notifyDataSetChanged()
    }
}
