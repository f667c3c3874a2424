/*
 * Wraps a MeasurementManager so that its calls run as coroutines on the Default dispatcher and
 * come back as AsyncResult values built by asListenableFuture. The factory from returns null when
 * MeasurementManager.from yields no manager, so callers must check for null before use. The
 * private implementation keeps the manager as its only state. Each method starts its own
 * CoroutineScope, so calls share no coroutine context and complete independently, in no guaranteed
 * order.
 */
package app.measurement

import android.content.Context
import android.net.Uri
import android.view.InputEvent
import concurrent.AsyncResult
import coroutines.CoroutineScope
import coroutines.Dispatchers
import coroutines.async
import futures.asListenableFuture
import measurementapi.DeletionRequest
import measurementapi.MeasurementManager
import measurementapi.RegistrationRequest
import measurementapi.WebRegistrationRequest

abstract class MeasurementFutures {

    abstract val measurementApiStatus: AsyncResult<Int>

    abstract fun registerSource(attributionSource: Uri, event: InputEvent?): AsyncResult<Unit>

    companion object {
        @JvmStatic
        fun from(context: Context): MeasurementFutures? {
            val measurementManager = MeasurementManager.from(context)
            return if (measurementManager != null) MeasurementFuturesImpl(measurementManager) else null
        }
    }

    private class MeasurementFuturesImpl(
        private val measurementManager: MeasurementManager
    ) : MeasurementFutures() {

        /**
         * Because this is a getter rather than a stored value, every read starts a new status
         * query and returns a new AsyncResult.
         */
        override val measurementApiStatus: AsyncResult<Int>
            get() = CoroutineScope(Dispatchers.Default).async {
                this@MeasurementFuturesImpl.measurementManager.getMeasurementApiStatus()
            }.asListenableFuture()

        override fun registerSource(attributionSource: Uri, event: InputEvent?): AsyncResult<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                this@MeasurementFuturesImpl.measurementManager.registerSource(attributionSource, event)
                // The trailing Unit makes the deferred result Unit whatever registerSource
                // returns, which matches the declared AsyncResult<Unit>. The methods below use the
                // same pattern.
                Unit
            }.asListenableFuture()
        }

        fun deleteRegistrations(deletionRequest: DeletionRequest): AsyncResult<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                this@MeasurementFuturesImpl.measurementManager.deleteRegistrations(deletionRequest)
                Unit
            }.asListenableFuture()
        }

        fun registerTrigger(trigger: Uri): AsyncResult<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                this@MeasurementFuturesImpl.measurementManager.registerTrigger(trigger)
                Unit
            }.asListenableFuture()
        }

        fun registerWebSource(request: RegistrationRequest): AsyncResult<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                this@MeasurementFuturesImpl.measurementManager.registerWebSource(request)
                Unit
            }.asListenableFuture()
        }

        fun registerWebTrigger(request: WebRegistrationRequest): AsyncResult<Unit> {
            return CoroutineScope(Dispatchers.Default).async {
                this@MeasurementFuturesImpl.measurementManager.registerWebTrigger(request)
                Unit
            }.asListenableFuture()
        }
    }
}
