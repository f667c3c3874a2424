package babyscale

import android.content.Context
import android.content.pm.PackageManager

/**
 * The baby scales talk Bluetooth Low Energy, so a device without BLE cannot use them.
 */
object BabyScaleDevices {

    @JvmStatic
    fun isSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
}
