/*
 * Holds the source plus read and write positions, a finished flag, target and limit for one
 * request.
 */
package app.stream;

import app.ad.DataSource;

public abstract class RequestBase {

    public final DataSource source;
    public int readOffset = 0;
    public int writeOffset = 0;
    public boolean finished = false;
    public Pipeline.Target target;
    public int limit;

    public RequestBase(DataSource source) {
        this.source = source;
    }
}
