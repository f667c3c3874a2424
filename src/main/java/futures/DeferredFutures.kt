/*
 * Adapts a coroutine Deferred into a Guava ListenableFuture that completes when the Deferred does.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred

fun <T> Deferred<T>.asListenableFuture(tag: Any? = "Deferred.asListenableFuture"): ListenableFuture<T> {
    return CallbackToFutureAdapter.getFuture { completer -> completeWith(this, tag, completer) }
}

/**
 * Registers the completion callback; the returned tag serves the adapter only as a debug label for
 * the future.
 */
private fun <T> completeWith(deferred: Deferred<T>, tag: Any?, completer: CallbackToFutureAdapter.Completer<T>): Any? {
    deferred.invokeOnCompletion(CompleterCallback(completer, deferred))
    return tag
}
