/*
 * Lets the user pick which baby is linked to the Alexa skill, and offers buttons to open the
 * skill's store page and to show a code dialog. onCreate queries the non-deleted babies sorted by
 * creation time and then fetches the current setting from the server. Both that fetch and a link
 * request show one progress dialog. On success or failure they dismiss it and rebuild the list, so
 * the checked row always follows selectedBaby.
 */
package jp.co.mivavio.piyolog.settings

import alexa.AlexaCodeDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.image.BabyUnitSettings
import app.image.SyncApiClient
import app.input2.ProgressDialogFragment
import app.model.Baby
import app.model.DataManager
import io.realm.RealmResults
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

class AlexaSettingActivity : BaseActivity() {
    lateinit var alexaSkillButton: Button
    lateinit var alexaCodeButton: Button
    lateinit var selectBabyListView: ListView
    lateinit var selectBabyTextView: TextView
    /**
     * Wraps the names list; it stays empty until populateBabyList runs from a server callback.
     */
    private var adapter: ArrayAdapter<String>? = null
    /**
     * Non-null only while a request is running; showProgress and dismissProgress keep at most one
     * dialog on screen.
     */
    private var progressDialog: ProgressDialogFragment? = null
    lateinit var babies: RealmResults<Baby>
    /**
     * Settings last loaded from or saved to the server; its babyId decides which row
     * populateBabyList checks, and null leaves every row unchecked.
     */
    private var selectedBaby: BabyUnitSettings? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alexa_setting)
        setSupportActionBar(findViewById<Toolbar>(R.id.top_bar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.title = getText(R.string.fragment_setting_alexa_settings)

        alexaSkillButton = findViewById(R.id.alexa_skill_button)
        alexaCodeButton = findViewById(R.id.alexa_code_button)
        selectBabyListView = findViewById(R.id.select_baby_list_view)
        selectBabyTextView = findViewById(R.id.select_baby_text_view)

        alexaSkillButton.setOnClickListener {
            openAlexaSkillStore()
        }

        alexaCodeButton.setOnClickListener {
            showAlexaCodeDialog()
        }

        // List positions match indices in these results because populateBabyList adds nicknames in
        // this same order, which the click listener relies on.
        babies = DataManager.getInstance().realm
            .where(Baby::class.java)
            .equalTo("deleted", false)
            .findAll()
            .sort("createdAt")

        // ベビー選択リストビューの設定
        selectBabyListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        val names = mutableListOf<String>()
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_checked, names)
        selectBabyListView.adapter = adapter

        // A tap sends the baby to the server at once; the check mark that single-choice mode draws
        // is redrawn by populateBabyList afterwards, so a failed request puts the earlier check
        // back.
        selectBabyListView.setOnItemClickListener { _, _, position, _ ->
            val baby = babies[position]
            linkBabyToAlexa(baby!!.babyId)
        }

        // Runs last so the adapter and list view exist before the callbacks fill them.
        fetchAlexaSettings()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun fetchAlexaSettings() {
        // Without a user id or measurement, nothing is fetched, no progress is shown and the list
        // stays empty.
        val userId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return

        showProgress()

        SyncApiClient.getInstance().getAlexaSettings(userId, measurement, object : SyncApiClient.AlexaSettingsListener {
            override fun onFailure() {
                dismissProgress()
                populateBabyList()
            }

            // settings may be null, in which case no row ends up checked.
            override fun onLoaded(settings: BabyUnitSettings?) {
                selectedBaby = settings
                dismissProgress()
                populateBabyList()
            }
        })
    }

    private fun linkBabyToAlexa(babyId: String) {
        val userId = DataManager.getInstance().userId ?: return
        val measurement = DataManager.getInstance().measurement ?: return
        // Settings for the tapped baby are built and their shared units loaded before they are
        // sent.
        val settings = BabyUnitSettings(babyId)
        settings.loadSharedUnits()

        showProgress()

        SyncApiClient.getInstance().setAlexaSettings(userId, measurement, settings, object : SyncApiClient.SetAlexaSettingsListener {
            override fun onSuccess() {
                // Set only after the server confirms, so the checked row reflects the saved state.
                selectedBaby = settings
                dismissProgress()
                populateBabyList()
            }
            // selectedBaby is left unchanged here, so the rebuild below removes the check the tap
            // placed.
            override fun onFailure() {
                Toast.makeText(applicationContext, "エラー", Toast.LENGTH_SHORT).show()
                dismissProgress()
                populateBabyList()
            }
        })
    }

    // アレクサコードを表示するダイアログを出す
    private fun showAlexaCodeDialog() {
        val dialog = AlexaCodeDialog()
        dialog.show(supportFragmentManager, "alexa_code")
    }

    // Alexaスキルのストアページを開く
    private fun openAlexaSkillStore() {
        val uri = Uri.parse("https://skills-store.amazon.co.jp/deeplink/dp/B08KFD3FWF?deviceType=app&share&refSuffix=ss_copy")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    private fun showProgress() {
        // Stops a second dialog from stacking when a request starts while one is showing;
        // dismissProgress resets the field.
        if (progressDialog != null) return
        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.activity_setup_loading))
        progressDialog?.show(supportFragmentManager, "progress")
    }

    private fun populateBabyList() {
        adapter?.clear()
        val currentBabyId = if (selectedBaby != null) selectedBaby!!.babyId else ""
        var selectedIndex = -1

        // For example, if selectedBaby's id belongs to the third baby, selectedIndex ends as 2 and
        // that row is checked.
        for (i in 0 until babies.size) {
            val baby = babies[i]!!
            adapter?.add(baby.nickname)
            if (baby.babyId == currentBabyId) {
                selectedIndex = i
            }
        }
        // Drops any check left from the tap before the saved selection is applied again.
        selectBabyListView.clearChoices()
        adapter?.notifyDataSetChanged()

        if (selectedIndex >= 0) {
            selectBabyListView.setItemChecked(selectedIndex, true)
        }
    }
}
