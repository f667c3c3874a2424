/*
 * Holds the state of one cached file: read and write handles, the Handler its work is posted on,
 * and closed and enabled flags. It also holds the load listeners waiting for data, the shared
 * bitmap load and a weak reference to the latest editor. Every file operation checks closed under
 * the lock and returns a failure result if it is set. The file work itself runs outside the lock.
 * Equality and hashing use only the read file name.
 */
package image.cache;

import android.os.Handler;
import ad.engine.AdError;
import ad.engine.ErrorCode;
import storage.CacheHandle;
import storage.CacheReader;
import storage.CacheStorage;
import storage.Editor;
import storage.EditorUpdateTask;
import storage.FileCacheHandle;
import storage.FileCacheStorage;
import app.stream.CacheWriter;
import app.ad.TextBuilder;
import util.LoadResult;
import util.LoadResults;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LoadSession {

    public final CacheHandle readCache;

    public final CacheHandle writeCache;

    public final Handler handler;

    public final Object lock;

    public boolean closed;

    /**
     * FetchTask sets this once the write file is prepared; until then, new load listeners wait for
     * FetchTask instead of starting a read.
     */
    public boolean enabled;

    /**
     * Guarded by lock; notifiers and cleanup replace it with a new list when they take the waiting
     * listeners.
     */
    public List listeners;

    /**
     * Created by the first ImageLoader.load on this session and reused by later loads.
     */
    public PendingBitmapLoad loader;

    /**
     * Weak, so the session does not keep an editor alive; only the most recently opened editor is
     * tracked.
     */
    public WeakReference editorRef;

    public LoadSession(Handler handler, FileCacheHandle readCache, FileCacheHandle writeCache, boolean enabled) {
        this.lock = new Object();
        this.handler = handler;
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.enabled = enabled;
        this.closed = false;
        this.listeners = new ArrayList();
        this.loader = null;
        this.editorRef = null;
    }

    /**
     * Returns the read file's length as an int, or 0 if the file does not exist. It fails if the
     * session is closed, the existence check fails, or a SecurityException is thrown while the
     * length is read.
     */
    public final LoadResult getCachedLength() {
        synchronized (this.lock) {
            if (this.closed) {
                return LoadResult.failure(new AdError(ErrorCode.CACHE_LENGTH_CLOSED));
            }
        }

        FileCacheHandle handle = (FileCacheHandle) this.readCache;
        CacheStorage storage = handle.storage;
        String name = handle.name;
        LoadResult exists = ((FileCacheStorage) storage).exists(name);
        LoadResult result;
        if (!exists.ok) {
            result = LoadResult.failure(exists.error);
        } else if ((Boolean) exists.value) {
            CacheStorage fileStorage = handle.storage;
            String fileName = handle.name;
            File file = ((FileCacheStorage) fileStorage).getFile(fileName);
            try {
                result = LoadResult.success((int) file.length());
            } catch (SecurityException e) {
                result = LoadResult.failure(new AdError(ErrorCode.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION,
                        TextBuilder.start("File path: ").append(file.getAbsolutePath()).toString(), e, null));
            }
        } else {
            // A missing file counts as length 0, not as an error.
            result = LoadResult.success(0);
        }
        return result;
    }

    /**
     * If the latest editor is still alive, posts an EditorUpdateTask on the editor's own handler,
     * then returns a reader over the read file for the given index. The closed check is under the
     * lock; the reader is built after it.
     */
    public final LoadResult openReader(int index, CacheWriter writer) {
        Editor editor;
        synchronized (this.lock) {
            if (this.closed) {
                return LoadResult.failure(new AdError(ErrorCode.CACHE_OPEN_READER_CLOSED));
            }
            Reference ref = this.editorRef;
            if (ref != null) {
                editor = (Editor) ref.get();
            } else {
                editor = null;
            }
        }
        if (editor != null) {
            editor.handler.post(new EditorUpdateTask(editor));
        }
        FileCacheHandle handle = (FileCacheHandle) this.readCache;
        return LoadResult.success(new CacheReader(index, handle.name, handle.storage, this.handler, writer));
    }

    /**
     * The editor is built before the closed check, so a closed session still makes one and then
     * returns a failure. On success it replaces editorRef, so openReader and EntryCleanupTask see
     * only the newest editor.
     */
    public final LoadResult openEditor(int index, Editor.Callback callback) {
        FileCacheHandle handle = (FileCacheHandle) this.readCache;
        Editor editor = new Editor(index, handle.name, handle.storage, this.handler, callback, handle.options);
        synchronized (this.lock) {
            if (this.closed) {
                return LoadResult.failure(new AdError(ErrorCode.CACHE_OPEN_EDITOR_CLOSED));
            }
            this.editorRef = new WeakReference<>(editor);
        }
        return LoadResult.success(editor);
    }

    /**
     * True only when the session is not closed and enabled is set.
     */
    public final boolean isEnabled() {
        synchronized (this.lock) {
            boolean result = true;
            if (this.closed || !this.enabled) {
                result = false;
            }

            return result;
        }
    }

    /**
     * After the closed check, returns whatever the storage lists for the read file name.
     */
    public final LoadResults listEntries() {
        synchronized (this.lock) {
            if (this.closed) {
                return LoadResults.failure(new AdError(ErrorCode.CACHE_LIST_CLOSED));
            }
        }

        FileCacheHandle handle = (FileCacheHandle) this.readCache;
        CacheStorage storage = handle.storage;
        String name = handle.name;
        return ((FileCacheStorage) storage).listEntries(name);
    }

    /**
     * Two sessions are equal when both are exactly LoadSession and share a read file name; the
     * write handle and all state are ignored.
     */
    @Override
    public final boolean equals(Object other) {
        boolean result;
        if (this == other) {
            result = true;
        } else {
            if (other != null) {
                Class otherClass = other.getClass();
                Class ownClass = LoadSession.class;
                if (ownClass == otherClass) {
                    result = ((FileCacheHandle) ((LoadSession) other).readCache).name
                            .equals(((FileCacheHandle) this.readCache).name);
                    return result;
                }
            }

            result = false;
        }

        return result;
    }

    /**
     * Hashes only the read file name, which matches equals.
     */
    @Override
    public final int hashCode() {
        return ((FileCacheHandle) this.readCache).name.hashCode();
    }

    /**
     * PendingBitmapLoad implements this; ListenerNotifier calls onData or onError on each queued
     * listener, and EntryCleanupTask calls onError.
     */
    public interface LoadListener {

        void onError(AdError error);

        void onData(storage.CachedData data);
    }

    /**
     * Receives the result of FetchTask: onComplete once the write file is prepared, onError when
     * the session is closed or the write fails.
     */
    public interface StreamListener {
        void onError(AdError error);

        void onComplete();
    }
}
