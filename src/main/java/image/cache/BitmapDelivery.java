/*
 * Runnable that hands one decoded bitmap to one load callback; it is posted to a Handler so the
 * callback runs on that handler's thread.
 */
package image.cache;

import android.graphics.Bitmap;

public final class BitmapDelivery implements Runnable {

    public final ImageLoader.LoadCallback callback;

    public final Bitmap bitmap;

    public BitmapDelivery(ImageLoader.LoadCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        ImageLoader.LoadCallback target = this.callback;
        Bitmap value = this.bitmap;
        target.onBitmapLoaded(value);
    }
}
