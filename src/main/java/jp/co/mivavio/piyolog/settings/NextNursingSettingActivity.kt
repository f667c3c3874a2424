/*
 * Lists two settings rows per baby, a milk span row and a fire-date row, and opens a duration or
 * fire-date dialog for the tapped row. onCreate loads the non-deleted babies sorted by creation
 * time, wires the click handler and reattaches refresh listeners to any dialogs the fragment
 * manager restored. Each dialog listener calls refreshList, which rebuilds the rows from
 * MilkSpanManager's formatted values. onStart asks for the notification permission on Android 13
 * and later. On Android 12 and later, if exact alarms cannot be scheduled, it offers to open the
 * exact-alarm settings.
 */
package jp.co.mivavio.piyolog.settings

import alexa.SettingsActivity
import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.widget.AdapterView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.input2.DurationDialogFragment
import app.input2.FireDateDialogFragment
import app.model.Baby
import app.model.DataManager
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.timer.MilkSpanManager

class NextNursingSettingActivity : SettingsActivity() {

    // MARK: - Member

    lateinit var babies: RealmResults<Baby>

    // MARK: - Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only Baby objects with deleted == false are kept, sorted ascending by createdAt.
        babies = DataManager.getInstance().realm.where(Baby::class.java)
            .equalTo("deleted", false).findAll().sort("createdAt")
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val baby = babies[position / 2] ?: return@OnItemClickListener
            when (position % 2) {
                0 -> showMilkSpanDialog(baby)
                1 -> showFireDateDialog(baby)
            }
        }
        // Dialogs restored after recreation get their listeners again.
        (supportFragmentManager.findFragmentByTag("InputMilkSpan") as? DurationDialogFragment)?.setListener { refreshList() }
        (supportFragmentManager.findFragmentByTag("InputMilkSpanFireDate") as? FireDateDialogFragment)?.setListener { refreshList() }
        // This fills the adapter once at creation. Later refreshes come only from the dialog
        // listeners, since no Realm change listener is registered here.
        refreshList()
    }

    /**
     * The launcher is registered as a property initializer, so it exists before the activity
     * reaches the started state, as the activity result API requires.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            // 許可結果は特に扱わない
        }

    override fun onStart() {
        super.onStart()
        // Both checks run on every start, so the exact-alarm prompt reappears each time the screen
        // returns while the permission is still missing.
        requestNotificationPermission()
        requestExactAlarmPermission()
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so below that no request is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun requestExactAlarmPermission() {
        // canScheduleExactAlarms exists from API 31, so older versions skip the check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                // The dialog only informs the user. The settings page opens only if the user taps
                // OK, and Cancel just dismisses it.
                AlertDialog.Builder(this)
                    .setMessage(R.string.request_exact_alarm_message)
                    .setPositiveButton("OK") { dialog, id -> openExactAlarmSettings() }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show()
            }
        }
    }

    private fun openExactAlarmSettings() {
        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
            // The package URI points the system settings page at this app's own entry.
            data = Uri.parse("package:jp.co.mivavio.piyolog")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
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

    private fun showMilkSpanDialog(baby: Baby) {
        val dialog = DurationDialogFragment.newInstance(baby)
        dialog.setListener {
            refreshList()
        }
        // This tag matches the one looked up in onCreate, so a dialog recreated after a
        // configuration change gets its refresh listener back.
        dialog.show(supportFragmentManager, "InputMilkSpan")
    }

    private fun showFireDateDialog(baby: Baby) {
        val dialog = FireDateDialogFragment.newInstance(baby)
        dialog.setListener {
            refreshList()
        }
        dialog.show(supportFragmentManager, "InputMilkSpanFireDate")
    }

    /**
     * Builds two titles and two subtitles per baby, in the same order the click handler decodes.
     * It then pairs them by index into Title/SubTitle maps for the adapter.
     */
    private fun refreshList() {
        val data = ArrayList<HashMap<String, Any>>()
        val titles = ArrayList<String>()
        val subTitles = ArrayList<String>()
        babies.forEach {
            titles.add("${it.nicknameValue} - ${getString(R.string.fragment_setting_milk_span_span_title)}")
            titles.add("${it.nicknameValue} - ${getString(R.string.fragment_setting_milk_span_fire_date_title)}")
            subTitles.add(MilkSpanManager.getInstance().formatSpan(it))
            subTitles.add(MilkSpanManager.getInstance().formatFireTime(it))
        }
        for (e: Int in titles.indices) {
            val row: HashMap<String, Any> = HashMap()
            row["Title"] = titles[e]
            row["SubTitle"] = subTitles[e]
            data.add(row)
        }
        // If adapter is null, the rows are built but nothing is shown and no error is raised.
        adapter?.setItems(data)
        adapter?.notifyDataSetChanged()
    }
}
