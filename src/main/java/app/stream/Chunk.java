/*
 * Abstract mutable record of one sample: bytes, offset, length, timestamp, flags.
 */
package app.stream;

public abstract class Chunk {

    public int offset;
    public byte[] data;
    public int flags;
    public long timeUs;
    public int length;
    public boolean keyFrame;
}
