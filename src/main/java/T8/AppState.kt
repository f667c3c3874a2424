package T8

import android.content.Context
import app.model.Baby
import app.model.DataManager
import app.model.Measurement

/**
 * The signed-in account as the supporter screens read it: DataManager's user id and this device's
 * client (its id and token), and the babies on this device.
 */
class AppState private constructor() {
    class Account(val id: String)

    val account: Account
        get() = Account(DataManager.getInstance().userId)

    val token: Measurement
        get() = DataManager.getInstance().measurement

    /** The session holds once the user and this device's client are stored. */
    fun checkSession(context: Context): Boolean =
        DataManager.getInstance().userId != null && DataManager.getInstance().measurement != null

    /** The baby with this id on this device, or null when it is not here or deleted. */
    fun findBaby(context: Context, babyId: String): Baby? =
        DataManager.getInstance().getBaby(context, babyId)?.takeIf { !it.isDeleted }

    companion object {
        val instance = AppState()
    }
}
