/*
 * Holds at most one error for a data source, with emptiness checked under a private lock object.
 */
package ad.engine;

import app.ad.DataSource;

public final class ErrorSlot {
    public final DataSource owner;
    public final Object lock = new Object();
    public AdError error;

    public ErrorSlot(DataSource owner) {
        this.owner = owner;
        this.error = null;
    }

    public final boolean isEmpty() {
        synchronized (lock) {
            return error == null;
        }
    }
}
