package jp.co.mivavio.piyolog.calendar

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.R

/** Explains the calendar's notifications and opens the app's notification settings. */
class NotificationGuideDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.calendar_notification_guide_title)
            .setMessage(R.string.calendar_notification_guide_message)
            .setPositiveButton(R.string.calendar_open_settings) { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .create()

    companion object {
        const val TAG = "NotificationGuideDialog"
    }
}
