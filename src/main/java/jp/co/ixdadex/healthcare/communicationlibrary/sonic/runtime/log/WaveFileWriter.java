/*
 * Acts as the message listener of an asynchronous stream. Once a close message has been handled,
 * it patches the two size fields of a 44-byte WAVE header in the file the rotating stream last
 * wrote to. Both sizes are derived from dataSize and written little endian.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.runtime.log;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveFileWriter implements AsyncOutputStream.MessageListener {
    private static final String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;

    private RotatingFileOutputStream writer = null;
    private long dataSize = 0;

    public WaveFileWriter() {

    }

    public void reset() {

    }

    public void initialize(Context context, int sampleRate) {

    }

    public void writeSamples(short[] samples, int count) {

    }

    @Override
    public void onMessageHandled(int what) {
        if (what != 3 || writer == null) {  // if message is not 'close', or there is no file
            return;
        }

        RandomAccessFile out = null;
        try {
            out = new RandomAccessFile(writer.getCurrentPath(), "rw");
            // 4th byte
            out.seek(4);
            // Write uint32 at 4th byte. File size - 8 (i.e. after 8th byte)
            final long totalSize = dataSize + 36;
            out.write(new byte[] {
                (byte)( totalSize        & 0xFF),
                (byte)((totalSize >>  8) & 0xFF),
                (byte)((totalSize >> 16) & 0xFF),
                (byte)((totalSize >> 24) & 0xFF),
            });

            // Write uint32 at 40th byte. Data size
            out.seek(40);
            out.write(new byte[] {
                (byte)( dataSize        & 0xFF),
                (byte)((dataSize >>  8) & 0xFF),
                (byte)((dataSize >> 16) & 0xFF),
                (byte)((dataSize >> 24) & 0xFF),
            });
        } catch (SecurityException | IOException e) {
            DebugLog.logWarningWithCause("WaveFileWriter", "close", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                DebugLog.logWarningWithCause("WaveFileWriter", "close", e);
            }
            // Clearing the writer makes the patch happen only once, even if another close message
            // arrives or the patch failed.
            writer = null;
        }
    }
}
