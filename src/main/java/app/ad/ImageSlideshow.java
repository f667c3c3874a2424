/*
 * Runnable that shows one slideshow image per run inside a container, then reposts itself on
 * adListener.b after the slideshow's interval. Slide views are created lazily through adListener
 * and cached in slideViews by index, so a looping show reuses views it has already built.
 */
package app.ad;

import android.widget.FrameLayout;
import android.widget.ImageView;

import cache.CacheKey;
import app.countdown.ColorParser;
import layout.Slideshow;

public final class ImageSlideshow extends SafeRunnable {
    public final Slideshow slideshowData;
    public final FrameLayout container;
    public final com.five_corp.ad.b_2 adListener;
    public final ImageView[] slideViews;

    public int currentIndex;

    public ImageSlideshow(com.five_corp.ad.b_2 adListener, Slideshow slideshowData,
                          FrameLayout container) {
        this.adListener = adListener;
        this.slideshowData = slideshowData;
        this.container = container;
        this.slideViews = new ImageView[slideshowData.images.size()];
        this.currentIndex = 0;
    }

    @Override
    public final void runSafely() {
        // A view is built only the first time its index is shown; later visits use the cached one.
        ImageView slide = slideViews[currentIndex];
        if (slide == null && slideshowData.images.size() > currentIndex) {
            final CacheKey cacheKey = (CacheKey) slideshowData.images.get(currentIndex);
            slide = slideViews[currentIndex] = adListener.j.h.a(
                    adListener.a, cacheKey);
        }

        // Show the slide.
        for (int i = 0; i < container.getChildCount(); i++) {
            ColorParser.detach(container.getChildAt(i));
        }
        container.addView(slide, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Update for the next slide.
        ++currentIndex;
        // With loop set, the index wraps to 0. Without it, the index reaches images.size() and
        // nothing more is scheduled. For example, three images stop after index 2 is shown.
        if (currentIndex >= slideshowData.images.size() && slideshowData.loop) {
            currentIndex = 0;
        }
        // If there is a next slide, schedule the next update.
        if (currentIndex < slideshowData.images.size()) {
            // The same instance is posted, so currentIndex carries over to the next run.
            adListener.b.postDelayed(this, slideshowData.interval);
        }
    }
}
