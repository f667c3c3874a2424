/*
 * Holds a session's audio and video MediaFormat on top of the RequestBase state built from a
 * DataSource. ReadCallback reads both getters once header parsing is finished, and each getter
 * returns its field, or null while it is unset.
 */
package app.stream;

import android.media.MediaFormat;

import app.ad.DataSource;

public final class FormatHolder extends RequestBase {

    public MediaFormat videoFormat;
    public MediaFormat audioFormat;

    public FormatHolder(DataSource dataSource) {
        super(dataSource);
    }

    public final MediaFormat getVideoFormat() {
        MediaFormat format = videoFormat;
        if (format == null) {
            return null;
        }
        return format;
    }

    public final MediaFormat getAudioFormat() {
        MediaFormat format = audioFormat;
        if (format == null) {
            return null;
        }
        return format;
    }
}
