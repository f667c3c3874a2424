/*
 * Lists each non-deleted baby with the name of its current theme color, using the listView and
 * adapter from SettingsActivity. Tapping a row opens ColorSettingActivity with the baby's id and
 * color code. An OK result carrying both values saves the color, refreshes the list and uploads
 * preferences.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import app.common.CloudPreferences
import app.model.Baby
import app.model.BabyColorTheme
import app.model.DataManager
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R

class BabyColorListActivity : SettingsActivity() {
    lateinit var babies: RealmResults<Baby>
    /**
     * Matched in onActivityResult to pick out the color screen's result.
     */
    private val colorRequestCode = 1873

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.setTitle(R.string.fragment_setting_select_theme_color)
        listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(applicationContext, ColorSettingActivity::class.java)
            // A position past the babies list starts the color screen with no extras.
            if (position < babies.size) {
                val baby = babies[position]!!
                intent.putExtra(ColorSettingActivity.babyIdKey, baby.babyId)
                intent.putExtra(ColorSettingActivity.currentColorKey, baby.loadBabyColor(this).code)
            }
            startActivityForResult(intent, colorRequestCode)
        }

        babies = DataManager.getInstance().realm
            .where(Baby::class.java)
            .equalTo("deleted", false)
            .findAll()
            .sort("createdAt")

        populateColorList()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == colorRequestCode && resultCode == Activity.RESULT_OK) {
            // -1 stands in when the intent or extra is missing, and such a result is then ignored.
            val color = intent?.getIntExtra(ColorSettingActivity.currentColorKey, -1) ?: -1
            val bId = intent?.getStringExtra(ColorSettingActivity.babyIdKey) ?: ""
            // Both values must be present; otherwise nothing is saved, redrawn or uploaded.
            if (bId.isNotEmpty() && color != -1) {
                DataManager.getInstance().getBaby(this, bId).saveBabyColor(this, BabyColorTheme.fromCode(color))
                populateColorList()
                // Called after the local save, so the upload includes the new color.
                CloudPreferences.upload(applicationContext)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun populateColorList() {
        val titles = mutableListOf<String?>()
        val subTitles = mutableListOf<String?>()

        // Titles and subtitles are filled in parallel, so index i in both refers to the same baby
        // and to the row position the click listener reads.
        for (baby in babies) {
            titles.add(baby.nickname)
            subTitles.add(baby.loadBabyColor(this).getDisplayName(this))
        }

        // Each row becomes a map with "Title" and "SubTitle" keys, which is the form given to
        // adapter.setItems.
        val data = titles.indices.map { i ->
            val datum = HashMap<String, Any?>()
            datum["Title"] = titles[i]
            datum["SubTitle"] = subTitles[i]
            datum
        }

        adapter?.setItems(data)
        adapter?.notifyDataSetChanged()
    }
}
