/*
 * Maps the server's integer connection status to this enum; valueOf(Int) returns STOP for any code
 * outside 0 to 4.
 */
package jp.co.mivavio.piyolog.sync

enum class SupporterConnectionStatus(val value: Int) {
    ACTIVE(0),
    STOP(1),
    REQUEST(2),
    DECLINED(3),
    CANCELED(4);

    companion object {
        fun valueOf(value: Int) : SupporterConnectionStatus {
            for (status in values()) {
                if (status.value == value) {
                    return status
                }
            }
            return STOP

        }
    }
}
