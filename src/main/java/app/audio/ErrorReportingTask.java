/*
 * Posted on the controller's handler to run a callback with the controller's TransferState. Any
 * Throwable the callback throws becomes an uncaught-exception error for the player instead of
 * escaping the handler thread.
 */
package app.audio;

import ad.engine.AdError;
import ad.engine.ErrorCode;
import player.core.CachedMoviePlayer;

/**
 * Runs the task with the owner's source and reports anything it throws to the player.
 */
public final class ErrorReportingTask implements Runnable {

    public final util.Callback2 task;

    public final PlaybackController owner;
    public ErrorReportingTask(PlaybackController owner, StateCallback task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.accept(owner.source);
        } catch (Throwable throwable) {
            PlaybackController.Listener listener = owner.listener;
            AdError error = new AdError(ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_AUDIO_PLAYER_UNCAUGHT_EXCEPTION, null, throwable, null);
            ((CachedMoviePlayer) listener).reportError(error);
        }
    }
}
