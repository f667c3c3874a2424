/*
 * Maps stored integer allergy codes to levels; fromValue throws NoSuchElementException for any
 * unlisted code.
 */
package app.food

enum class AllergyLevel(val value: Int) {
    NONE(0),
    CAUTION(1),
    DANGER(2),
    CAREFUL(3);

    companion object {
        fun fromValue(value: Int) : AllergyLevel {
            return AllergyLevel.values().first {it.value == value}
        }
    }
}
