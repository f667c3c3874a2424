/*
 * Computes a SHA-1 digest of each signing certificate of the running app and Base64-encodes each
 * one without line breaks. The results are joined with ":". An empty string is returned when the
 * package or the algorithm cannot be found.
 */
package signing

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object SignatureHasher {
    @JvmStatic
    fun getSignatureHash(ctx: Context): String {
        try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
            val signatures = info.signatures
            val sb = StringBuilder()
            val md = MessageDigest.getInstance("SHA1")
            for (signature in signatures) {
                md.update(signature.toByteArray())
                // digest() also resets md, so each signature's hash does not include the bytes of
                // the previous signatures.
                val digest = md.digest()
                sb.append(android.util.Base64.encodeToString(digest, Base64.NO_WRAP))
                sb.append(":")
            }
            if (sb.isNotEmpty()) {
                // Drops the trailing colon. For example, two signatures give "A:B" rather than
                // "A:B:".
                sb.setLength(sb.length - 1)
            }
            return sb.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        } catch (e: NoSuchAlgorithmException) {
            return ""
        }
    }
}
