/*
 * Tears a session down. It stops its CacheWriter under the writer's lock and posts the release of
 * its Loader to that loader's own handler, then detaches the MediaLoader's handler and active
 * session.
 */
package app.stream;

import callback.Callback2;

import worker.Loader;
import worker.LoaderRelease;

public final class ReleaseSessionCallback implements Callback2 {

    public final MediaLoader loader;

    public ReleaseSessionCallback(MediaLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void accept(Object request) {
        SessionState sessionState = (SessionState) request;
        final CacheWriter cacheWriter = sessionState.pendingRequest;

        // 停止缓存写入并释放加载器
        if (cacheWriter != null) {
            synchronized (cacheWriter.lock) {
                cacheWriter.started = false;
                final Loader activeLoader = cacheWriter.loader;
                if (activeLoader != null) {
                    activeLoader.handler.post(new LoaderRelease(activeLoader));
                    cacheWriter.loader = null;
                }
            }
        }

        // 解除关联
        loader.handler.removeCallbacksAndMessages(null);
        loader.handler = null;
        loader.activeSession = null;
    }
}
