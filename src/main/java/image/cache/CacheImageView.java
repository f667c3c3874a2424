/*
 * ImageView that keeps the cache key it shows and the loader that fills it; ImageLoader.create
 * builds one and starts its load at once.
 */
package image.cache;

import android.content.Context;
import android.widget.ImageView;
import model.CacheKey;

public final class CacheImageView extends ImageView {

    public final CacheKey request;

    public final ImageLoader loader;

    public CacheImageView(Context context, ImageLoader loader, CacheKey request) {
        super(context);
        this.loader = loader;
        this.request = request;
    }
}
