/*
 * Callback that puts a loaded bitmap into its CacheImageView; errors are ignored, so a failed load
 * leaves the view as it was.
 */
package image.cache;

import android.graphics.Bitmap;
import ad.engine.AdError;

public final class ImageViewCallback implements ImageLoader.LoadCallback {

    public final CacheImageView view;

    public ImageViewCallback(CacheImageView view) {
        this.view = view;
    }

    @Override
    public final void onError(AdError error) {
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        this.view.setImageBitmap(bitmap);
    }
}
