/*
 * Keeps an ad view centred at its video's aspect ratio inside a FrameLayout. onMeasure first picks
 * the outer size: from a fixed width, from a spec left unbounded, or from the incoming specs. It
 * then fits the child's layout params inside that box. The logical size getters report the fixed
 * width, and the height derived from it, until the view is attached, and the real laid-out size
 * after that. Any exception during measuring is logged, and measuring still finishes.
 */
package app.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.five_corp.ad.b_2;
import media.VideoSize;

public class AspectRatioLayout extends FrameLayout {
    public final AdContent content;
    /**
     * Width in pixels to force when positive. Zero or less lets the parent's measure specs decide.
     */
    public final int fixedSize;
    /**
     * Set to true on attach and never cleared here. It switches both logical-size getters from
     * fixedSize to the laid-out size.
     */
    public boolean attached = false;

    public AspectRatioLayout(Context context, AdContent info, int size) {
        super(context);
        content = info;
        fixedSize = size;
    }

    /**
     * Before attach this returns the configured width even though no layout has happened yet.
     * Errors are logged and rethrown.
     */
    public int getLogicalWidth() {
        try {
            return attached ? getWidth() : fixedSize;
        } catch (Throwable e) {
            ErrorLogger.logException(e);
            throw e;
        }
    }

    public int getLogicalHeight() {
        try {
            return attached ? getHeight() : content.heightFor(fixedSize);
        } catch (Throwable e) {
            ErrorLogger.logException(e);
            throw e;
        }
    }

    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            attached = true;
        } catch (Throwable e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Returns true, so the touch is taken from the children, whenever callOnClick finds a click
     * listener. It runs for each event offered for interception.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return callOnClick();
    }

    public final void onMeasure(int widthSpec, int heightSpec) {
        int targetWidth = widthSpec, targetHeight = heightSpec;
        try {
            // A fixed width wins: both dimensions become EXACTLY, with the height taken from
            // content.heightFor(fixedSize).
            if (fixedSize > 0) {
                targetWidth = MeasureSpec.makeMeasureSpec(fixedSize, MeasureSpec.EXACTLY);
                targetHeight = MeasureSpec.makeMeasureSpec(content.heightFor(fixedSize), MeasureSpec.EXACTLY);
            } else if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) {
                AdContent contentInfo = this.content;
                int size = MeasureSpec.getSize(heightSpec);
                VideoSize size2 = contentInfo.view.f;
                targetWidth = MeasureSpec.makeMeasureSpec((contentInfo.loader.state() != LoadState.LOADED || size2 == null) ? 0 : (size * size2.width) / size2.height, MeasureSpec.EXACTLY);
                targetHeight = heightSpec;
            } else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
                targetWidth = widthSpec;
                targetHeight = MeasureSpec.makeMeasureSpec(content.heightFor(MeasureSpec.getSize(widthSpec)), MeasureSpec.EXACTLY);
            } else {
                targetWidth = widthSpec;
                targetHeight = heightSpec;
            }

            // Resize child view with proper aspect ratio
            AdContent contentInfo = this.content;
            int widthSize = MeasureSpec.getSize(targetWidth);
            int heightSize = MeasureSpec.getSize(targetHeight);
            b_2 view = contentInfo.view;
            VideoSize adSize = view.f;
            if (adSize != null) {
                FrameLayout.LayoutParams params;
                // Compares aspect ratios by cross-multiplying. If the box is relatively wider, the
                // height fills and the width shrinks. For example, a 800x300 box with 1280x720:
                // 300*1280=384000 < 800*720=576000, so the child becomes 533x300, centred.
                if (heightSize * adSize.width < widthSize * adSize.height) {
                    params = new LayoutParams((heightSize * adSize.width) / adSize.height, heightSize, Gravity.CENTER);
                } else {
                    params = new LayoutParams(widthSize, (widthSize * adSize.height) / adSize.width, Gravity.CENTER);
                }
                view.setLayoutParams(params);
            }
        } catch (Throwable e) {
            ErrorLogger.logException(e);
        }

        // Always reached, using whatever specs were set before any failure; they start out as the
        // incoming ones.
        super.onMeasure(targetWidth, targetHeight);
    }
}
