/*
 * Shows two images stacked in one frame, both stretched to fit: the first fills the frame, and the
 * second, added on top, starts at zero width and widens in proportion to progress so it covers
 * more of the first.
 */
package app.countdown;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ad.engine.ProgressListener;
import app.model.ImagePairSpec;
import image.cache.CacheImageView;
import image.cache.ImageLoader;

public final class DualImageView extends FrameLayout implements ProgressListener {

    public final CacheImageView secondImage;

    public DualImageView(Context ctx, ImageLoader loader, ImagePairSpec spec) {
        super(ctx);
        ImageView imgA = loader.createImageView(ctx, spec.firstUrl);
        this.secondImage = loader.createImageView(ctx, spec.secondUrl);
        imgA.setScaleType(ImageView.ScaleType.FIT_XY);
        this.secondImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imgA, new FrameLayout.LayoutParams(-1, -1));
        addView(this.secondImage, new FrameLayout.LayoutParams(0, -1));
    }

    // The overlay image grows in width with the progress.
    @Override
    public final void updateProgress(int current, int total) {
        ViewGroup.LayoutParams lp = this.secondImage.getLayoutParams();
        // Current 30 of total 120 in a 400 px wide frame gives 30*400/120 = 100 px; setting the
        // params again makes the new width take effect.
        lp.width = (current * getWidth()) / total;
        this.secondImage.setLayoutParams(lp);
    }
}
