/*
 * Buffers chunks in time order for feeding a decoder. dequeue moves the front chunk of samples to
 * played, rewind moves played chunks back so they can be fed again, and trim drops chunks that lie
 * before a given time.
 */
package app.audio;

import app.stream.Chunk;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class SampleQueue {

    public final ArrayDeque samples = new ArrayDeque();

    /**
     * Chunks already handed out, oldest first, kept so that rewind can replay them.
     */
    public final ArrayDeque played = new ArrayDeque();

    public boolean enabled = true;

    public boolean endOfStream = false;

    public long lastTimeUs = 0;

    public SampleQueue() {
    }

    public final void clear() {
        samples.clear();
        played.clear();
        endOfStream = false;
        lastTimeUs = 0;
    }

    /**
     * Keeps the last chunk before the anchor and everything after it. Example: played 0, 10, 20,
     * 30 with anchor 25 gives count 3, so two chunks are dropped and 20, 30 remain.
     */
    public final void trim(long anchorTimeUs) {

        Iterator iterator;
        int count = 0;
        for(iterator = played.iterator(); iterator.hasNext();) {
            if(((Chunk)iterator.next()).timeUs >= anchorTimeUs) {
                break;
            }
            count++;
        }

        if(count != played.size()) {

            for(count--; count>0;count--) {
                played.pollFirst();
            }

            return;
        }


        count = 0;
        for(iterator = samples.iterator(); iterator.hasNext();) {
            if(((Chunk)iterator.next()).timeUs >= anchorTimeUs) {
                break;
            }
            count++;
        }

        // Every chunk in both queues lies before the anchor, or both queues are empty, so nothing
        // is kept.
        if(count == samples.size()) {

            played.clear();
            samples.clear();
        } else if(count == 0) {

            // The first unplayed chunk is already at or past the anchor, so only the newest played
            // chunk is kept.
            for(int playedSize = played.size(); playedSize>1;playedSize--) {
                played.pollFirst();
            }
        } else {

            // Example: samples 40, 50, 60 with anchor 55 gives count 2; played is cleared and one
            // sample is dropped, leaving 50, 60.
            played.clear();
            for(count--; count>0;count--) {
                samples.pollFirst();
            }
        }
    }

    public final void add(Chunk s) {
        samples.addLast(s);
        lastTimeUs = s.timeUs;

        if(s.keyFrame) {
            endOfStream = true;
        }
    }

    /**
     * Example: played 0, 10, 20, samples 30 and request 15 move 20 back, drop 0 and 10, and return
     * 20. With both queues empty the request itself is returned.
     */
    public final long rewind(long requestTimeUs) {

        while (!played.isEmpty() && requestTimeUs <= ((Chunk)played.peekLast()).timeUs) {
            // Taking from the back and adding at the front keeps time order.
            samples.addFirst(played.pollLast());
        }

        played.clear();

        if(!samples.isEmpty()) {
            return ((Chunk)samples.peekFirst()).timeUs;
        }

        return requestTimeUs;
    }

    public final Chunk dequeue() {
        Chunk result = (Chunk)samples.pollFirst();

        if(result != null) {
            played.addLast(result);
        }

        return result;
    }
}
