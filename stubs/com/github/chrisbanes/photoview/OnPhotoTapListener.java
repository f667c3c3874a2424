// Stand-in for PhotoView (com.github.chrisbanes:PhotoView): told of a tap on the shown photo, with the
// tap's position as fractions (0..1) of the photo's width and height.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
