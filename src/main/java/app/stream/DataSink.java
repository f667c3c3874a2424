/*
 * Marker interface for a data target, with an empty nested Listener type.
 */
package app.stream;

public interface DataSink {

    public static interface Listener {
    }

}
