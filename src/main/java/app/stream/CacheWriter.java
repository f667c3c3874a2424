/*
 * Bridges a download and playback for one cached media file. Downloaded bytes arrive through
 * onDataReceived, and prepare, markDownloadComplete and markFullyCached record how far the
 * download has got. Once startLoading runs, data is sent to the MediaLoader in order, either read
 * back from disk in chunks of up to 8192 bytes or, when the reader has caught up, straight from
 * the download. All offsets and flags are read and written under lock, and reads, errors and
 * listener wake-ups are posted to handlers outside it.
 */
package app.stream;

import android.os.Handler;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import app.chunk.ChunkIndex;
import app.disk.Loader;
import app.disk.ReadChunkTask;
import app.load.ChunkListener;
import app.load.ListenerNotifier;
import app.load.LoadCallback;
import app.load.ReadTask;
import app.load.Requester;
import app.result.Result;
import image.cache.LoadSession;

public final class CacheWriter implements DataSink, LoadCallback, Loader.Listener {
    public final ChunkIndex session;
    public final DataSink.Listener callback;
    public final LoadSession cacheFile;
    public final Object lock = new Object();
    public Loader loader;
    public boolean started;
    public boolean downloadComplete;
    /**
     * Stream position of the next byte to deliver; it only moves forward, by read or received
     * lengths.
     */
    public int currentOffset;
    public int downloadedLength;
    /**
     * True while a disk read is pending or expected, so live downloaded data must not be forwarded
     * directly.
     */
    public boolean waiting;
    public boolean closed;
    public boolean fullyCached;
    public Requester requester;

    public CacheWriter(LoadSession cacheFile, ChunkIndex session, MediaLoader callback, ChunkListener listener) {
        this.cacheFile = cacheFile;
        this.session = session;
        this.callback = callback;
        loader = null;
        started = false;
        downloadComplete = false;
        currentOffset = 0;
        downloadedLength = 0;
        waiting = true;
        closed = false;
        fullyCached = false;
        requester = null;
    }

    // ── Downloaded data ──

    @Override
    public final void onDataReceived(byte[] data, int offset, int length, int downloadOffset) {
        // Errors are built inside the lock and reported after it is released, so no callback runs
        // while lock is held.
        AdError error = null;

        synchronized (lock) {
            if (length < 0) {
                error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_NEGATIVE,
                        String.format("CcId: %s, Downloaded file size: %d, offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d",
                                session.info.ccId.value(), downloadedLength, offset, length, downloadOffset),
                        null, null);
            } else if (downloadedLength > downloadOffset) {
                // Data must not start before bytes already counted as downloaded; a repeated or
                // overlapping chunk at a lower offset ends up here.
                error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_MISMATCH,
                        String.format("CcId: %s, Downloaded file size: %d, Received data offset: %d",
                                session.info.ccId.value(), downloadedLength, downloadOffset),
                        null, null);
            } else if (started && !waiting) {
                // Live forwarding needs the chunk to start exactly at the delivery position: with
                // currentOffset 4096, a chunk at 4096 of length 1000 moves both offsets to 5096.
                if (currentOffset != downloadOffset) {
                    error = new AdError(
                            ErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_CURRENT_OFFSET_MISMATCH,
                            String.format("CcId: %s, Current offset: %d, Received data offset: %d",
                                    session.info.ccId.value(), currentOffset, downloadOffset),
                            null, null);
                } else {
                    currentOffset = downloadedLength = downloadOffset + length;
                }
            } else {
                // Before start, or while disk reads are catching up, only the downloaded length
                // grows; the disk reader later delivers these bytes from the file.
                downloadedLength = downloadOffset + length;
                return;
            }
        }

        if (error != null) {
            ((MediaLoader) callback).reportErrorAsync(error);
        } else {
            MediaLoader ml = (MediaLoader) callback;
            ReadCallback cb = new ReadCallback(ml, this, length, offset, downloadOffset, data);
            Handler h = ml.handler;
            if (h != null) {
                // If the post throws IllegalStateException, that chunk is dropped without a
                // report.
                try { h.post(new LoadTask(ml, cb)); } catch (IllegalStateException e) {}
            }
        }
    }

    // ── Data read from disk ──

    public final void onDiskDataRead(Loader disk, byte[] data, int bytesRead) {
        int readOffset = -1;
        AdError error = null;

        delivery:
        {
            synchronized (lock) {
                // A read from a loader other than the current one is ignored, though the next read
                // is still scheduled below.
                if (loader != disk) break delivery;

                // The position before the advance is where the delivered bytes start in the
                // stream.
                readOffset = currentOffset;
                if (bytesRead < 0) {
                    error = new AdError(
                            ErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_NEGATIVE_SIZE,
                            String.format("CcId: %s, Current offset: %d, Downloaded file size: %d, length: %d",
                                    session.info.ccId.value(), currentOffset, downloadedLength, bytesRead));
                } else {
                    currentOffset += bytesRead;
                    // A read that began at the end of a complete download found nothing left, so
                    // delivery is finished.
                    if (downloadComplete && readOffset == downloadedLength) {
                        closed = true;
                    } else if (currentOffset > downloadedLength) {
                        error = new AdError(
                                ErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                                String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                        session.info.ccId.value(), currentOffset, downloadedLength),
                                null, null);
                    }
                }
            }

            if (error != null) {
                ((MediaLoader) callback).reportErrorAsync(error);
            } else if (bytesRead > 0) {
                MediaLoader ml = (MediaLoader) callback;
                // Disk data always starts at index 0 of the buffer, unlike live data, which keeps
                // its received offset.
                ReadCallback cb = new ReadCallback(ml, this, bytesRead, 0, readOffset, data);
                Handler h = ml.handler;
                if (h != null) {
                    try { h.post(new LoadTask(ml, cb)); } catch (IllegalStateException e) {}
                }
            }
        }
        // Runs after every read outcome so the loop continues or switches to waiting for live
        // data.
        scheduleNextRead();
    }

    // ── Schedule next disk read ──

    public final void scheduleNextRead() {
        AdError error = null;

        synchronized (lock) {
            if (closed) return;
            if (!started) return;

            // With data still on disk, or a finished download, another chunk is read: 20000 bytes
            // downloaded at offset 16384 gives a read of 3616.
            if (downloadComplete || currentOffset < downloadedLength) {
                waiting = true;
                Loader diskLoader = loader;
                int chunkSize;
                synchronized (lock) {
                    chunkSize = Math.min(downloadedLength - currentOffset, 8192);
                }
                diskLoader.handler.post(new ReadChunkTask(diskLoader, chunkSize));
                return;
            } else if (currentOffset == downloadedLength) {
                // Reader has caught up with an unfinished download; new data will now be forwarded
                // by onDataReceived.
                waiting = false;
                return;
            } else {
                error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_SHOULD_LOAD_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                        String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                session.info.ccId.value(), currentOffset, downloadedLength),
                        null, null);
            }
        }

        if (error != null) {
            ((MediaLoader) callback).reportErrorAsync(error);
        }
    }

    // ── Start disk-based data delivery ──

    public final void startLoading() {
        AdError error = null;
        boolean didDownload = false;
        boolean doPlaybackStart;
        synchronized (lock) {
            // Runs at most once; a second call, or a call after delivery has closed, does nothing.
            if (started || closed) return;
            started = true;
            if (downloadComplete || currentOffset < downloadedLength) {
                waiting = true;
                // The reader opens at the current position, so bytes already delivered are not
                // read again.
                Result result = cacheFile.openReader(currentOffset, this);
                if (result.success) {
                    loader = (Loader) result.value;
                } else {
                    error = result.error;
                }
            } else if (currentOffset == downloadedLength) {
                waiting = false;
            } else {
                error = new AdError(
                        ErrorCode.MOVIE_FILE_IO_MEDIATOR_START_LOADING_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                        String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                session.info.ccId.value(), currentOffset, downloadedLength),
                        null, null);
            }
            // Taken under the lock so the follow-up steps act on a consistent snapshot.
            didDownload = waiting;
            doPlaybackStart = fullyCached && started;
            if (doPlaybackStart) {
                // Cleared so that the resume below happens once per fullyCached signal.
                fullyCached = false;
            }
        }

        if (error != null) {
            ((MediaLoader) callback).reportErrorAsync(error);
        } else {
            if (doPlaybackStart) {
                Requester r = requester;
                // The cast assumes prepare stored a ReadTask.PrepareRequester before the fully
                // cached flag was set.
                ReadTask.PrepareRequester req = (ReadTask.PrepareRequester) r;
                ReadTask task = req.readTask;
                // only a task in state 3 is moved to state 1 and has its listener notified
                boolean resume = false;
                synchronized (task.lock) {
                    if (task.state == 3) {
                        task.state = 1;
                        resume = true;
                    }
                }
                if (resume) {
                    ChunkListener listener = task.listener;
                    listener.handler.post(new ListenerNotifier(listener));
                }
            }
            // Starts the first disk read; the loop then continues from onDiskDataRead.
            if (didDownload) {
                scheduleNextRead();
            }
        }
    }

    // ── Download state update ──

    @Override
    public final void prepare(int downloadedSize, boolean isComplete, ReadTask.PrepareRequester req, boolean fullyCached) {
        int savedOffset;
        synchronized (lock) {
            // The position is read in the same locked block that replaces the sizes, so the check
            // below sees one consistent state.
            savedOffset = currentOffset;
            downloadComplete = isComplete;
            downloadedLength = downloadedSize;
            this.fullyCached = fullyCached;
            requester = req;
        }

        // A finished download shorter than the delivery position cannot satisfy it: offset 6000
        // against a complete size of 5000 is an error.
        if (isComplete && savedOffset > downloadedSize) {
            AdError error = new AdError(
                    ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_NOT_FULL_CACHED,
                    String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d",
                            session.info.ccId.value(), savedOffset, downloadedSize),
                    null, null);
            ((MediaLoader) callback).reportErrorAsync(error);
        } else {
            MediaLoader ml = (MediaLoader) callback;
            // In every other case a ReleaseCallback is posted to the loader's handler.
            ReleaseCallback cb = new ReleaseCallback();
            Handler h = ml.handler;
            if (h != null) {
                try { h.post(new LoadTask(ml, cb)); } catch (IllegalStateException e) {}
            }
        }
    }

    /**
     * Reports whether startLoading has run, even if delivery has since closed.
     */
    @Override
    public final boolean isLoading() {
        synchronized (lock) {
            return started;
        }
    }

    @Override
    public final void markDownloadComplete() {
        synchronized (lock) {
            downloadComplete = true;
            // If the reader already sits at the end, no further read will find data, so delivery
            // closes now.
            if (currentOffset == downloadedLength) {
                closed = true;
            }
        }
    }

    /**
     * Only sets the flag; the resume it triggers happens in startLoading.
     */
    @Override
    public final void markFullyCached() {
        synchronized (lock) {
            fullyCached = true;
        }
    }

}
