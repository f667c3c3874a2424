/*
 * Coordinates one streaming session by holding the cache source, chunk index, listener, player,
 * Looper, a Handler and the active SessionState that posted callbacks work on. Errors go through
 * reportError, which moves the session to state 3 once and forwards the AdError to the player, and
 * reportErrorAsync queues that same step ahead of other handler work. The two poll methods hand
 * out chunks only in state 2, and they ask the session's CacheWriter to keep loading when their
 * queue runs low.
 */
package app.stream;

import android.os.Handler;
import android.os.Looper;

import app.ad.DataSource;

import callback.Callback2;

import chunk.ChunkIndex;

import ad.engine.AdError;

import download.ChunkListener;

import image.cache.LoadSession;

import player.core.CachedMoviePlayer;

import java.util.ArrayDeque;

public final class MediaLoader implements DataSink.Listener {

    public final DataSource context;
    public final LoadSession mediaSource;
    public final ChunkIndex chunkIndex;
    public final ChunkListener listener;
    public final EventHandler eventHandler;
    public final Looper looper;

    /**
     * Cleared by ReleaseSessionCallback; while it is null, reportErrorAsync posts nothing and the
     * report is dropped.
     */
    public Handler handler;

    /**
     * Session that every posted task passes to its callback; ReleaseSessionCallback sets it to
     * null.
     */
    public SessionState activeSession;

    public MediaLoader(DataSource context, LoadSession cursor, ChunkIndex moveDefaults, ChunkListener listener, EventHandler eventHandler, Looper looper) {
        this.context = context;
        this.mediaSource = cursor;
        this.chunkIndex = moveDefaults;
        this.listener = listener;
        this.eventHandler = eventHandler;
        this.looper = looper;
    }

    // 在处理线程的队首插入一次错误报告
    public final void reportErrorAsync(final AdError cause) {
        final Callback2 consumer = new Callback2() {
            @Override
            public final void accept(Object request) {
                final SessionState sessionState = (SessionState) request;
                reportError(sessionState, cause);
            }
        };
        // The local copy keeps the null check and the post on the same Handler even if the field
        // is cleared in between.
        final Handler handler = this.handler;
        if (handler != null) {
            try {
                handler.postAtFrontOfQueue(new RetryLoadTask(this, consumer));
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Only the first report per session reaches the player: once state is 3, later errors are
     * dropped silently.
     */
    public final void reportError(SessionState sessionState, AdError cause) {
        if (sessionState.state != 3) {
            sessionState.state = 3;
            ((CachedMoviePlayer) this.eventHandler).reportError(cause);
        }
    }

    /**
     * 从就绪队列中取出下一个数据块，队列剩余不足 3 个时继续加载
     * @return  下一个数据块，尚未就绪或队列为空时为 null
     */
    public final Chunk pollReadyChunk() {
        SessionState session = this.activeSession;
        if (session.state != 2) {
            return null;
        }
        Chunk next = null;
        boolean needRead;
        Object lock = session.readLock;
        synchronized (lock) {
            ArrayDeque queue = session.readyChunks;
            if (!queue.isEmpty()) {
                next = (Chunk) queue.pollFirst();
            }
            needRead = queue.size() < 3 ? true : false;
        }
        // Loading is triggered outside the lock so readLock is not held during it. Example: 3
        // chunks queued, one polled, 2 left, so loading resumes; an empty queue returns null and
        // also resumes loading.
        if (needRead) {
            // 队列中剩余不足 3 个时继续加载
            session.pendingRequest.startLoading();
        }
        return next;
    }

    /**
     * 从待处理队列中取出下一个数据块，队列剩余不足 3 个时继续加载
     * @return  下一个数据块，尚未就绪或队列为空时为 null
     */
    public final Chunk pollPendingChunk() {
        SessionState session = this.activeSession;
        if (session.state != 2) {
            return null;
        }
        Chunk next = null;
        boolean needRead;
        Object lock = session.pendingLock;
        synchronized (lock) {
            ArrayDeque pending = session.pendingChunks;
            if (!pending.isEmpty()) {
                next = (Chunk) pending.pollFirst();
            }
            // Same rule on the separate pendingLock and pendingChunks, so the two queues never
            // block each other, yet both drive the same CacheWriter.
            needRead = pending.size() < 3 ? true : false;
        }
        if (needRead) {
            // 队列中剩余不足 3 个时继续加载
            session.pendingRequest.startLoading();
        }
        return next;
    }

}
