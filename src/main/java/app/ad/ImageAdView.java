/*
 * Image form of the ad view. Volume, size and playback-state queries return fixed defaults, and
 * stop, pause and release do nothing. startPlayback loads the creative's image through the chunk's
 * image loader. On success the bitmap is added to the ad container and the controller is notified.
 * On failure the error goes to the controller with position 0. refreshState passes the time and
 * visible ratio to the controller.
 */
package app.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import ad.engine.AdError;
import ad.engine.VisibilityTracker;
import com.five_corp.ad.a_2;
import image.cache.ImageLoader;
import model.ChunkIndex;

public final class ImageAdView extends AdView2 {

    public final ImageLoader imageLoader;
    public ImageLoader.LoadCallback imageLoadListener;
    public ImageView imageView;

    public ImageAdView(Context context, ChunkIndex chunkIndex, VisibilityTracker visibilityTracker, a_2 adConfig) {
        super(context, chunkIndex, visibilityTracker, adConfig);
        this.imageLoader = chunkIndex.imageLoader;
    }

    public final void setVolumeOn(boolean volumeOn) {}
    public final int getVideoWidth() { return 0; }
    public final int getVideoHeight() { return 0; }
    public final boolean isPlaying() { return false; }
    public final boolean isMuted() { return false; }
    public final boolean isReady() { return false; }

    public final void startPlayback() {
        // The listener doubles as a guard, so repeated starts issue one load only. This holds even
        // after a failed load.
        if (imageLoadListener == null) {
            imageLoadListener = new ImageLoader.LoadCallback() {
                public final void onError(AdError error) {
                    ((a_2) adConfig).g(0, error);
                }

                public final void onBitmapLoaded(Bitmap bitmap) {
                    imageView = new ImageView(context);
                    imageView.setImageBitmap(bitmap);
                    adContainer.addView(imageView, adContainer.params);
                    ((a_2) adConfig).y();
                }
            };
            imageLoader.load(creative.config.url, imageLoadListener);
        }
    }

    public final void stopPlayback() {}
    public final void pausePlayback() {}

    public final void refreshState() {
        double ratio = getVisibleRatio();
        ((a_2) adConfig).h(System.currentTimeMillis(), ratio);
    }

    public final void release() {}
}
