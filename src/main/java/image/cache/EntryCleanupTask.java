/*
 * Tears down a load session that StaleEntryRemover has just closed. It detaches the waiting
 * listeners and closes the output stream of any editor still alive. It then deletes the read and
 * write cache files and fails each detached listener with a cache-deleted error. The listener list
 * is taken under the session lock, so listeners added later go to the fresh list and are not
 * failed here.
 */
package image.cache;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import storage.CacheStorage;
import storage.Editor;
import storage.FileCacheHandle;
import storage.FileCacheStorage;
import app.ad.ErrorLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EntryCleanupTask implements Runnable {
    public final LoadSession entry;

    public EntryCleanupTask(LoadSession entry) {
        this.entry = entry;
    }

    @Override
    public final void run() {
        List listeners;
        Editor editor;
        synchronized (entry.lock) {
            LoadSession session = entry;
            listeners = session.listeners;
            // The list is swapped for a new one rather than cleared, so the old list can be walked
            // safely outside the lock.
            session.listeners = new ArrayList();
            Reference ref = entry.editorRef;
            if (ref != null) {
                // The editor is held weakly and may already be collected; a null editor skips the
                // close step.
                editor = (Editor) ref.get();
            } else {
                editor = null;
            }
        }

        if (editor != null) {
            if (!editor.closed) {
                // Setting closed before closing the stream means a second cleanup finds the flag
                // set and does not close the stream again.
                editor.closed = true;
                FileOutputStream output = editor.output;
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        ErrorLogger.logException(e);
                    }

                    editor.output = null;
                }
            }
        }

        FileCacheHandle readHandle = (FileCacheHandle) entry.readCache;
        CacheStorage readStorage = readHandle.storage;
        String readName = readHandle.name;
        ((FileCacheStorage) readStorage).delete(readName);
        FileCacheHandle writeHandle = (FileCacheHandle) entry.writeCache;
        CacheStorage writeStorage = writeHandle.storage;
        String writeName = writeHandle.name;
        ((FileCacheStorage) writeStorage).delete(writeName);
        Iterator it = listeners.iterator();

        while (it.hasNext()) {
            ((LoadSession.LoadListener) it.next()).onError(new AdError(ErrorCode.CACHE_DELETED));
        }


    }
}
