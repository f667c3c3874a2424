/*
 * Builds SpannableStrings where each maximal run of ASCII digits is styled. One function scales
 * the digits by a relative size, and the other also colors them. For example, in "12 min" a single
 * span covers both characters of "12". SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at a
 * run's edges unstyled.
 */
package app.common

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

import java.util.regex.Pattern

fun String.relativeSizeDigits(relativeSize: Float): SpannableString {
    val string = SpannableString(this)

    val pattern = Pattern.compile("[0-9]+")
    val matcher = pattern.matcher(this)
    while (matcher.find()) {
        string.setSpan(RelativeSizeSpan(relativeSize), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return string
}

fun String.coloredDigits(relativeSize: Float, color: Int): SpannableString {
    val string = SpannableString(this)

    val pattern = Pattern.compile("[0-9]+")
    val matcher = pattern.matcher(this)
    while (matcher.find()) {
        string.setSpan(RelativeSizeSpan(relativeSize), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        string.setSpan(ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return string
}
