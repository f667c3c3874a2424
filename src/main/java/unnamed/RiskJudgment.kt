package unnamed

import app.model.Baby

/**
 * The answers of one allergy risk check for [baby]. The result screen scores them and sends them
 * as a survey when trace consent ([allowTrace]) is given.
 */
class RiskJudgment(val baby: Baby) {
    var isFirstChild = false
    var fatherHasAtopic = false
    var motherHasAtopic = false
    var motherHasAllergy = false
    var siblingsHaveAllergy = false
    var hasRash = false
    var itchyRash = false
    var allowTrace = false
}

/** The level a risk score falls in. */
enum class RiskLevel { LOW, MIDDLE, HIGH }

/** One judgment as it is sent to the survey: the answers, the score and the consent key. */
data class JudgmentParams(
    val birthdayYear: Int?,
    val birthdayMonth: Int?,
    val isFirstChild: Boolean,
    val hasFatherHasAtopic: Boolean,
    val hasMotherHasAtopic: Boolean,
    val hasMotherHasAllergy: Boolean,
    val hasSiblingsHaveAllergy: Boolean,
    val hasHasRash: Boolean,
    val hasItchyRash: Boolean,
    val score: Int,
    val consentKey: String,
)
