/*
 * Bridges the completion of a coroutine Deferred to a CallbackToFutureAdapter completer.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.Deferred
import java.util.concurrent.CancellationException

internal class CompleterCallback<T>(
    private val completer: CallbackToFutureAdapter.Completer<T>,
    private val deferred: Deferred<T>
) : Function1<Throwable?, kotlin.Unit> {

    /**
     * Cancellation maps to setCancelled and other errors to setException; a null cause means the
     * deferred finished normally, so getCompleted() returns its value.
     */
    override fun invoke(e: Throwable?) {
        when {
            e != null -> when (e) {
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(e)
            }
            else -> completer.set(deferred.getCompleted())
        }
    }
}
