/*
 * Standalone Int and Long helpers that clamp a value to bounds or build IntProgression and
 * IntRange values. Each result depends only on the arguments.
 */
package kotlin.ranges.util

import kotlin.ranges.IntProgression
import kotlin.ranges.IntRange

fun coerceAtLeast(value: Int, minimumValue: Int): Int {
    return if (value < minimumValue) minimumValue else value
}

fun coerceAtLeast(value: Long, minimumValue: Long): Long {
    return if (value < minimumValue) minimumValue else value
}

fun coerceAtMost(value: Int, maximumValue: Int): Int {
    return if (value > maximumValue) maximumValue else value
}

fun coerceAtMost(value: Long, maximumValue: Long): Long {
    return if (value > maximumValue) maximumValue else value
}

fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
    // An inverted range has no valid value, so this rejects it instead of returning either bound.
    if (minimumValue > maximumValue) {
        throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    }
    return when {
        value < minimumValue -> minimumValue
        value > maximumValue -> maximumValue
        else -> value
    }
}

fun downTo(from: Int, to: Int): IntProgression {
    return IntProgression.fromClosedRange(from, to, -1)
}

fun step(progression: IntProgression, step: Int): IntProgression {
    RangesBase.checkStepIsPositive(step > 0, step)
    // The step keeps the direction of the original progression. For example, 10 downTo 1 with step
    // 3 gets step -3, which walks 10, 7, 4, 1.
    return IntProgression.fromClosedRange(progression.first, progression.last, if (progression.step > 0) step else -step)
}

fun until(from: Int, to: Int): IntRange {
    // to - 1 would overflow at Int.MIN_VALUE, so that case returns EMPTY. Otherwise, for example,
    // until(0, 5) gives 0..4.
    return if (to <= Int.MIN_VALUE) IntRange.EMPTY else IntRange(from, to - 1)
}
