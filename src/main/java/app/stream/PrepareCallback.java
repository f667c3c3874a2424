/*
 * Initialises a session with a fresh format holder, byte buffer and CacheWriter, then starts the
 * data flow. When the LoadSession is enabled it reads the cached length and, on success, marks the
 * download complete from offset 0 and posts a task that starts loading. Otherwise it sets offset 0
 * and posts a ChunkLoadRunnable to the listener's handler. Any failure ends in reportError on the
 * session.
 */
package app.stream;

import android.os.Handler;

import callback.Callback2;

import chunk.ChunkIndex;

import ad.engine.AdError;
import ad.engine.ErrorCode;

import download.ChunkListener;
import download.ChunkLoadRunnable;

import io.ByteReader;
import io.LoadResult;
import io.LoadResults;

import image.cache.LoadSession;

public final class PrepareCallback implements Callback2 {
    public final MediaLoader session;

    public PrepareCallback(MediaLoader session) {
        this.session = session;
    }

    @Override
    public final void accept(Object request) {
        SessionState sessionState = (SessionState) request;
        MediaLoader loader = this.session;
        sessionState.formats = new FormatHolder(loader.context);
        sessionState.buffer = new ByteReader();

        LoadSession mediaSource = loader.mediaSource;
        ChunkIndex chunkIndex = loader.chunkIndex;
        ChunkListener evtHandler = loader.listener;
        // The writer receives the loader itself, which implements DataSink.Listener, so incoming
        // data is routed back to this MediaLoader.
        CacheWriter pendingRequest = new CacheWriter(mediaSource, chunkIndex, loader, evtHandler);

        // ReadCallback drops data from any writer other than the one stored here.
        sessionState.pendingRequest = pendingRequest;

        LoadResult result;
        if (mediaSource.isEnabled()) {
            LoadResult getResult = mediaSource.getCachedLength();
            if (getResult.success) {
                int downloadedFileSize = (Integer) getResult.value;
                int offset = 0;
                // The requested offset is fixed at 0, so only a negative cached length takes the
                // error branch; e.g. 5000 bytes cached gives downloadComplete true, currentOffset
                // 0, downloadedLength 5000.
                if (downloadedFileSize >= offset) {
                    synchronized (pendingRequest.lock) {
                        pendingRequest.downloadComplete = true;
                        pendingRequest.currentOffset = offset;
                        pendingRequest.downloadedLength = downloadedFileSize;
                    }
                    // Starting the load is deferred to the loader's handler; if that handler is
                    // null or the post throws, nothing is posted, yet the result is still success.
                    Callback2 consumer = new ReleaseCallback();
                    Handler handler = loader.handler;
                    if (handler != null) {
                        try {
                            handler.post(new LoadTask(loader, consumer));
                        } catch (IllegalStateException ignored) {

                        }
                    }
                    result = LoadResults.success();
                } else {
                    AdError error = new AdError(
                            ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                            String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d", chunkIndex.entry.loadKey.getId(), offset, downloadedFileSize),
                            null,
                            null
                    );
                    result = LoadResults.failure(error);
                }
            } else {
                result = LoadResults.failure(getResult.error);
            }

        } else {
            // Not fully cached: reading begins at offset 0 and the chunk download is started on
            // the listener's handler.
            synchronized (pendingRequest.lock) {
                pendingRequest.currentOffset = 0;
            }
            Handler handler = evtHandler.handler;
            handler.post(new ChunkLoadRunnable(evtHandler, chunkIndex, pendingRequest));
            result = LoadResults.success();
        }

        // A failure moves the session to state 3 and notifies the player once.
        if (!result.success) {
            loader.reportError(sessionState, result.error);
        }
    }
}
