/*
 * Per-checkpoint record pairing a timing with the listener to call and the slot key it belongs to.
 * It also holds position and state fields that start at zero and false. Nothing in this class
 * updates those fields or calls the listener. ProgressListener is the callback that the handlers
 * in this package implement.
 */
package ad.playback;

import app.ad.DataSource;
import creative.SlotKey;
import tracking.AdTrackTiming;

public final class ProgressTracker {

  public final SlotKey tracker;
  public final AdTrackTiming timing;
  public final ProgressListener listener;
  public final DataSource dataSource;

  public long position;
  public long lastPosition;
  public boolean started;
  public boolean finished;

  public interface ProgressListener {
    void onProgress(long when, AdTrackTiming tracker);
  }

  public ProgressTracker(DataSource dataSource,
                         AdTrackTiming timing,
                         ProgressListener listener,
                         SlotKey tracker) {
    this.dataSource = dataSource;
    this.timing = timing;
    this.listener = listener;
    this.tracker = tracker;
    this.position = 0;
    this.lastPosition = 0;
    this.started = false;
    this.finished = false;
  }
}
