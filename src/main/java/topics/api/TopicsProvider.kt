/*
 * Exposes the suspending TopicsManager.getTopics call through a method that returns a
 * ListenableFuture, so callers need no coroutines. create returns null when TopicsManager.obtain
 * gives no manager; otherwise it wraps the manager in a private implementation.
 */
package topics.api

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import futures.asListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

abstract class TopicsProvider {
    abstract fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>

    private class ManagerTopicsProvider(
        private val mTopicsManager: TopicsManager,
    ) : TopicsProvider() {
        override fun getTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
            // Each call starts its own scope on Dispatchers.Default, and the Deferred from async
            // is converted into the returned future.
            return CoroutineScope(Dispatchers.Default)
                .async { mTopicsManager.getTopics(request) }
                .asListenableFuture()
        }
    }

    companion object {
        @JvmStatic
        fun create(context: Context): TopicsProvider? {
            val topicsManager: TopicsManager? = TopicsManager.obtain(context)
            return topicsManager?.let { ManagerTopicsProvider(it) }
        }
    }
}
