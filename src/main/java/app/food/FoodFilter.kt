/*
 * Holds the list screen's filter switches and decides whether a food passes them. The decision
 * uses its record's eaten status. The stage filter drops foods whose mark for the chosen stage is
 * YET. The check and not-eaten filters accept a record when its status matches any enabled option.
 * buildSummary turns the same switches into an HTML label whose img tags FoodImageGetter resolves
 * to drawables by name.
 */
package app.food

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Spanned
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.model.FoodRecord
import app.model.FoodStatus

class FoodFilter(
    var termFilter : Boolean = false,
    var term: WeaningStage = WeaningStage.EARLY,
    var checkFilter : Boolean = false,
    var doneFilter : Boolean = false,
    var likeFilter : Boolean = false,
    var normalFilter : Boolean = false,
    var dislikeFilter : Boolean = false,
    var allergyFilter : Boolean = false,
    var notEaten : Boolean = false,
) {

    /**
     * The done, like, normal, dislike and allergy switches only take effect through checkFilter,
     * so they are not checked here.
     */
    fun hasAnyFilter() : Boolean {
        return termFilter || checkFilter || notEaten
    }

    /**
     * Applies the stage test first, then the status test; a food must pass every enabled group,
     * but within the status group any one matching option is enough.
     */
    fun matches(food: Food, foodRecord: FoodRecord?) : Boolean {
        if (termFilter) {
            when (term) {
                WeaningStage.EARLY -> {
                    if (!food.earlyTerm.isKnown()) return false
                }
                WeaningStage.MID -> {
                    if (!food.midTerm.isKnown()) return  false
                }
                WeaningStage.LATE -> {
                    if (!food.lateTerm.isKnown()) return false
                }
                WeaningStage.COMPLETION -> {
                    if (!food.completionTerm.isKnown()) return false
                }
                else -> {
                }
            }
        }
        if (checkFilter || notEaten) {

            // A food with no record counts only as not eaten. For example, with checkFilter and
            // likeFilter on and notEaten off, it is rejected.
            if (foodRecord == null) {
                return notEaten
            } else {
                var matched = false
                if (checkFilter) {
                    if (doneFilter && foodRecord.getStatusEnum() == FoodStatus.DONE) matched = true
                    if (likeFilter && foodRecord.getStatusEnum() == FoodStatus.LIKE) matched = true
                    if (normalFilter && foodRecord.getStatusEnum() == FoodStatus.NORMAL) matched = true
                    if (dislikeFilter && foodRecord.getStatusEnum() == FoodStatus.DISLIKE) matched = true
                    if (allergyFilter && foodRecord.getStatusEnum() == FoodStatus.ALLERGY) matched = true
                }
                // Example: checkFilter with likeFilter plus notEaten accepts a LIKE or YET record
                // and rejects a DONE one.
                if (notEaten && foodRecord.getStatusEnum() == FoodStatus.YET) matched = true

                if (!matched) return false
            }
        }
        return true
    }

    /**
     * Returns null when no filter is active; otherwise joins the labels with "、", e.g. an
     * early-stage label followed by 食べた with a like icon.
     */
    fun buildSummary(context: Context) : Spanned? {
        if (!hasAnyFilter()) return null

        val parts = mutableListOf<String>()

        if (termFilter) parts.add(term.getShortLabel())

        if (checkFilter) {
            var label = "食べた("
            // Reassigns the same prefix, so the done icon, when enabled, comes right after the
            // opening parenthesis.
            if (doneFilter) label = "食べた(" + "<img src='food_check_14'>"
            if (likeFilter) label += "<img src='food_like_14'>"
            if (normalFilter) label += "<img src='food_ok_14'>"
            if (dislikeFilter) label += "<img src='food_dislike_14'>"
            if (allergyFilter) label += "<img src='food_allergy_14'>"
            label += ")"
            parts.add(label)
        }
        if (notEaten) parts.add("食べていない")

        if (parts.size == 0) return null

        val delimited = parts.joinToString("、")

        val flags = HtmlCompat.FROM_HTML_MODE_COMPACT
        return HtmlCompat.fromHtml(delimited, flags, FoodImageGetter(context), null)

    }

    /**
     * Resolves each img src as a drawable resource name in the app package.
     */
    class FoodImageGetter(private val context:Context) : Html.ImageGetter {
        override fun getDrawable(source: String?): Drawable {
            var id = context.resources.getIdentifier(source, "drawable", context.packageName)
            // An unknown name yields id 0, for which no drawable exists, so this call fails.
            val drawable = ContextCompat.getDrawable(context, id)!!
            // Html needs explicit bounds to size the inline image; the drawable's intrinsic size
            // is used.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            return drawable
        }

    }

}
