/*
 * Watches accelerometer events and calls a registered listener when the total acceleration exceeds
 * a fixed threshold. Nothing is computed until setListener supplies a listener. Each entry point
 * returns early when CrashGuard.isCrashing reports true for this instance, and any throwable is
 * handed to CrashGuard.shield.
 */
package app.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.fensatix.CrashGuard

class ShakeDetector : SensorEventListener {
    interface OnShakeListener {
        fun onShake()
    }

    private var listener: OnShakeListener? = null

    fun setListener(listener: OnShakeListener?) {
        if (CrashGuard.isCrashing(this)) return
        try {
            this.listener = listener
        } catch (e: Throwable) {
            CrashGuard.shield(e, this)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (CrashGuard.isCrashing(this)) return
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (CrashGuard.isCrashing(this)) return
        try {
            listener?.let {
                    // Dividing by standard gravity gives g units, so a device at rest reads about
                    // 1. Readings of 15, 15 and 9.81 give about 2.38, which exceeds SCALE and
                    // fires onShake.
                    val x = (event.values[0] / SensorManager.GRAVITY_EARTH).toDouble()
                    val y = (event.values[1] / SensorManager.GRAVITY_EARTH).toDouble()
                    val z = (event.values[2] / SensorManager.GRAVITY_EARTH).toDouble()
                    // total acceleration in g
                    if (Math.sqrt(x * x + y * y + z * z) > SCALE) {
                        it.onShake()
                    }
                }
        } catch (e: Throwable) {
            CrashGuard.shield(e, this)
        }
    }

    companion object {
        /**
         * The threshold, in g, that the acceleration magnitude must exceed.
         */
        private const val SCALE = 2.3
    }
}
