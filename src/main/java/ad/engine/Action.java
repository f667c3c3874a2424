/*
 * Defines a one-method action, with helpers that wrap a queued event as an action or submit it to
 * a scheduler at once.
 */
package ad.engine;

import app.ad.QueuedEvent;
import app.ad.SleepType;

public interface Action {

    void invoke();

    static Action create(SleepType scheduler, QueuedEvent task) {
        return new DeferredAction(scheduler, task);
    }

    static void dispatch(SleepType scheduler, QueuedEvent task) {
        scheduler.submit(task);
    }
}
