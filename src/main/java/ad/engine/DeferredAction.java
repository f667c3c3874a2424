/*
 * Holds a queued event and hands it to Action.dispatch when the action is invoked.
 */
package ad.engine;

import app.ad.QueuedEvent;
import app.ad.SleepType;

public final class DeferredAction implements Action {
    public final QueuedEvent task;

    public DeferredAction(SleepType scheduler, QueuedEvent task) {
        this.task = task;
    }

    @Override
    public final void invoke() {
        Action.dispatch(null, task);
    }
}
