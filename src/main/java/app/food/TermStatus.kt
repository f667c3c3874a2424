/*
 * Maps integer codes 0–7 to term statuses; fromCode throws NoSuchElementException for any other
 * code.
 */
package app.food

enum class TermStatus(val code: Int) {
    AUTO(0),ADJUSTED_AUTO(1),NONE(2),YET(3),EARLY(4),MID(5),LATE(6),COMPLETION(7);

    companion object {
        fun fromCode(code: Int): TermStatus {
            return values().first { it.code == code }
        }
    }

}
