/*
 * Record categories keyed by integer code; fromCode scans all values and returns ALL for an
 * unknown code.
 */
package app.model

enum class RecordCategory(val code: Int) {
    ALL(0),
    MEAL(1),
    SLEEP(2),
    NAPKIN(3),
    TEMPERATURE(4),
    DIARY(5),
    EVENTS(6);

    companion object {
        fun fromCode(code: Int): RecordCategory {
            for (value in values()) {
                if (value.code == code) return value
            }
            return ALL
        }
    }
}
