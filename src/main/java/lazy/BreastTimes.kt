package lazy

/**
 * Breastfeeding times read from an imported line: seconds on the left and right side, and the
 * text kept as memo.
 */
data class BreastTimes(val left: Double, val right: Double, val memo: String)
