/* Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.MediaItem): the URI of one piece of media. */
package com.google.android.exoplayer2;

import android.net.Uri;

public final class MediaItem {
    private final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }

    public Uri getUri() {
        return uri;
    }
}
