package unnamed

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * A dialog button's action on the screen that shows the dialog, chosen by [action]:
 * 2 closes the screen (changes are discarded), 3 opens the system setting that allows exact
 * alarms for this app; any other closes only the dialog.
 */
class DialogClickListener(private val activity: Activity, private val action: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            2 -> activity.finish()
            3 -> activity.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.packageName))
            )
        }
    }
}
