/*
 * Per-session data shared by the callbacks: state starts at 1, becomes 2 once the formats are
 * parsed, and becomes 3 after reportError, while two lock-guarded chunk queues feed the pollers.
 */
package app.stream;

import io.ByteReader;

import java.util.ArrayDeque;

/**
 * SessionState 用来存放状态机中的数据，分为以下几个部分：
 * - state：状态机状态
 */
public final class SessionState {

    public int state = 1;
    public CacheWriter pendingRequest;
    public FormatHolder formats;
    public ByteReader buffer;
    public boolean hasSecondaryFormat;
    public Object readLock = new Object();
    public ArrayDeque<Chunk> readyChunks = new ArrayDeque<>();
    public Object pendingLock = new Object();
    public ArrayDeque<Chunk> pendingChunks = new ArrayDeque<>();


}
