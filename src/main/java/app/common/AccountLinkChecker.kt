/*
 * Decides whether to prompt the user to link an account, caching the server-reported link state
 * locally. check asks the server at most once per seven days while the stored state is not DONE,
 * and its callback stores DONE or YET with a timestamp through saveStatus. shouldShowLinkPrompt
 * only reads that stored code, so it stays false until a check has stored YET.
 */
package app.common

import android.content.Context
import android.util.Log
import app.image.SyncApiClient
import app.model.DataManager
import app.model.MemberRole
import java.util.Date

/*
  Prompting to link account
 */
class AccountLinkChecker {

    /**
     * Preference key holding the stored AccountLinkStatus code; a missing key reads as 0, which is
     * NOT_CHECKED.
     */
    private val key = "account_link_status"
    private val dateKey = "account_link_check_date"

    enum class AccountLinkStatus(val code: Int) {
        NOT_CHECKED(0),
        YET(1),
        DONE(2);

        companion object {
            /**
             * Codes with no matching entry fall back to NOT_CHECKED instead of throwing.
             */
            fun fromCode(code: Int): AccountLinkStatus {
                for (status in values()) {
                    if (status.code == code) return status
                }
                return NOT_CHECKED
            }
        }
    }

    private fun isLinked(context: Context): Boolean {
        val code = AppSettings.getInt(context, key, 0)
        return AccountLinkStatus.fromCode(code) == AccountLinkStatus.DONE
    }

    fun check(context: Context) {
        if (isLinked(context)) return

        val lastCheck = AppSettings.getLong(context, dateKey, 0L)
        val now = Date().time
        // 7 * 24 * 60 * 60 * 1000 is 604,800,000 ms, so a check stored six days ago skips the
        // request; a first run reads 0 and always passes.
        if (now - lastCheck < 7 * 24 * 60 * 60 * 1000) return

        val userId = DataManager.getInstance().getUserId() ?: return
        val secretKey = DataManager.getInstance().getMeasurement() ?: return

        SyncApiClient.getInstance().getAccountLinkStatus(userId, secretKey, object : SyncApiClient.AccountLinkStatusListener {
            override fun onStatus(google: Boolean?, apple: Boolean?, amazon: Boolean?, mail: Boolean?) {
                Log.d("AccountLink", "checked")
                // Any one flag being true counts as linked; null flags count the same as false.
                val linked = google == true || apple == true || amazon == true || mail == true
                val status = if (linked) AccountLinkStatus.DONE else AccountLinkStatus.YET
                saveStatus(context, status)
            }

            // A failure stores neither status nor date, so the weekly window is not restarted and
            // the next check call asks again.
            override fun onFailure() {}
        })
    }

    /**
     * True only for an admin role, a stored YET and at least 300 records; any missing piece along
     * the way yields false.
     */
    fun shouldShowLinkPrompt(context: Context): Boolean {
        val role = DataManager.getInstance()?.getMeasurement()?.role ?: return false
        if (role != MemberRole.ADMIN) return false
        if (DataManager.getInstance().getMeasurement()?.role != MemberRole.ADMIN) return false

        val code = AppSettings.getInt(context, key, 0)
        if (AccountLinkStatus.fromCode(code) != AccountLinkStatus.YET) return false

        val count = DataManager.getInstance().getRecordCount(context)
        return count >= 300
    }

    fun saveStatus(context: Context, status: AccountLinkStatus) {
        context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
            .edit()
            .putLong(dateKey, Date().time)
            .putInt(key, status.code)
            .apply()
    }
}
