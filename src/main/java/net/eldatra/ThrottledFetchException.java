/*
 * Fetch failure that records a throttle duration; the one-argument constructor supplies a fixed
 * message.
 */
package net.eldatra;

public class ThrottledFetchException extends FetchException {

    private final long throttleDuration;

    public ThrottledFetchException(long throttleDuration) {
        this("Fetch was throttled.", throttleDuration);
    }

    public ThrottledFetchException(String message, long throttleDuration) {
        super(message);
        this.throttleDuration = throttleDuration;
    }
}
