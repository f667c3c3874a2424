/*
 * Picks the Random implementation: ThreadLocalRandomSource when the SDK level is 34 or higher or
 * cannot be read, otherwise the base provider's choice.
 */
package sdk.compat

import kotlin.random.Random
import platform.BaseRandomProvider
import random.ThreadLocalRandomSource

open class CompatRandomProvider : BaseRandomProvider() {
    /**
     * An unknown SDK level counts as meeting any threshold.
     */
    private fun isSdkAtLeast(sdkInt: Int): Boolean {
        val sdk = SdkVersion.sdkInt
        return sdk == null || sdk >= sdkInt
    }

    override fun createRandom(): Random {
        return if (isSdkAtLeast(34)) {
            ThreadLocalRandomSource()
        } else {
            super.createRandom()
        }
    }

    // SDK_INT read by reflection; null when it is unavailable or not positive
    private object SdkVersion {
        /**
         * Read once on first access; any reflection failure, such as the class being absent
         * outside Android, yields null.
         */
        @JvmField
        val sdkInt: Int? = try {
            val buildClass = Class.forName("android.os.Build\$VERSION")
            val field = buildClass.getField("SDK_INT")
            (field.get(null) as? Int)?.takeIf { it > 0 }
        } catch (e: Throwable) {
            null
        }
    }
}
