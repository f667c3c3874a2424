// Stand-in for PhotoView: the helper that lays out the photo in its ImageView and turns single taps on
// it into OnPhotoTapListener calls. The photo is shown whole and centred (fit centre); pinch and
// double-tap zoom are not part of the stand-in.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    private final ImageView imageView;
    private final GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnTouchListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return dispatchPhotoTap(e.getX(), e.getY());
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /**
     * Unlike PhotoView, whose update recomputes its base matrix and resets the zoom, this only
     * puts the ImageView back to fit-centre and lays it out again.
     */
    public void update() {
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.requestLayout();
        imageView.invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private boolean dispatchPhotoTap(float x, float y) {
        RectF rect = displayRect();
        // A tap outside the photo is dropped here, unlike PhotoView, which passes it to an
        // OnOutsidePhotoTapListener when one is set.
        if (photoTapListener == null || rect == null || !rect.contains(x, y)) {
            return false;
        }
        photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
        return true;
    }

    private RectF displayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(rect);
        rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        return rect;
    }
}
