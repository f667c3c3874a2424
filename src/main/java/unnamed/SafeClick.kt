package unnamed

import android.os.SystemClock
import android.view.View

/** Taps that come sooner than this after the last handled one are dropped. */
private const val SAFE_CLICK_INTERVAL_MILLIS = 1000L

private var lastSafeClickAt = -SAFE_CLICK_INTERVAL_MILLIS

/** Like setOnClickListener, but a quick second tap (a double tap) does not run [onClick] again. */
fun View.setOnSafeClickListener(onClick: (View) -> Unit) {
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (now - lastSafeClickAt >= SAFE_CLICK_INTERVAL_MILLIS) {
            lastSafeClickAt = now
            onClick(view)
        }
    }
}
