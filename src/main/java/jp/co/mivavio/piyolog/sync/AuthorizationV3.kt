/*
 * Holds a user's client credentials and formats them as an Authorization header value.
 */
package jp.co.mivavio.piyolog.sync

data class AuthorizationV3(
    val userId: String,
    val clientId: Int,
    val clientToken: String,
) {
    /**
     * For userId "u1", clientId 3, clientToken "t" this gives "PiyoLog u1:3:t".
     */
    fun makeAuthorizationHeader(): String = "PiyoLog $userId:$clientId:$clientToken"
}
