/*
 * Keeps the favourite psids as one string set in the app's private shared preferences; each add or
 * remove reads the whole set, changes one element and writes it back asynchronously.
 */
package unnamed

import android.content.Context

/** The government procedures (by psid) that the user keeps as favourites. */
object FavoriteStore {

    data class Favorites(val ids: Set<String>)

    private const val KEY = "gov_favorite_psids"

    fun getFavorites(context: Context): Favorites =
        Favorites(prefs(context).getStringSet(KEY, emptySet())!!.toSet())

    fun addFavorite(context: Context, psid: String) {
        // Set arithmetic makes adding a present id, or removing an absent one, leave the stored
        // set unchanged.
        prefs(context).edit().putStringSet(KEY, getFavorites(context).ids + psid).apply()
    }

    fun removeFavorite(context: Context, psid: String) {
        prefs(context).edit().putStringSet(KEY, getFavorites(context).ids - psid).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE)
}
