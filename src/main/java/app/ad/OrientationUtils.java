/*
 * Static helpers for full-screen ad views. The first maps an orientation setting plus the
 * display's current rotation to an Activity screen-orientation constant, keeping reverse
 * directions when the device is already in them. The second builds a bordered text label or an
 * image view from a component spec, or returns null.
 */
package app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.countdown.ColorParser;
import ad.engine.StateMapper;
import image.cache.ImageLoader;
import spec.ComponentSpec;
import spec.TextSpec;

public abstract class OrientationUtils {

    // orientation is 1-based; 0 is not a valid value
    public static int toScreenOrientation(Activity activity, int orientation) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        // Orientation 1 follows the rotation in all four directions. 2 gives landscape, or reverse
        // landscape at ROTATION_270. 3 gives portrait, or reverse portrait at ROTATION_180. Other
        // values give UNSPECIFIED. For example, 1 at ROTATION_90 yields LANDSCAPE.
        switch (orientation) {
            case 0:
                // throw null raises a NullPointerException.
                throw null;

            case 1:
                switch (rotation) {
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case Surface.ROTATION_180:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                // ROTATION_0, and any rotation not listed, falls back to portrait.
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            case 2:
                // ROTATION_90 and every other rotation keep normal landscape here.
                if (rotation == Surface.ROTATION_270) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            case 3:
                if (rotation == Surface.ROTATION_180) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Returns null when the mapped kind is neither 0 nor 1, or when the required text or image key
     * is missing, so callers must handle null.
     */
    public static View createComponentView(Activity activity, ImageLoader imageLoader, ComponentSpec spec) {
        int mask = StateMapper.map(spec.kind);

        switch (mask) {
            default: return null;

            case 0:
                if (spec.text == null) return null;
                TextView textView = new TextView(activity);
                TextSpec textSpec = spec.text;
                textView.setText(textSpec.text);
                // The text colour is also reused for the border stroke below.
                textView.setTextColor(ColorParser.parse(textSpec.textColor));
                int backgroundColor = ColorParser.parse(textSpec.background);
                // Background with a 5px corner radius and a 1px border in the text colour, applied
                // through ColorParser.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(backgroundColor);
                drawable.setCornerRadius(5f);
                drawable.setStroke(1, ColorParser.parse(textSpec.textColor));
                ColorParser.applyBackground(textView, drawable);
                textView.setGravity(Gravity.CENTER);
                return textView;

            case 1:
                if (spec.imageKey == null) return null;
                // Building the image view is delegated to the loader by key.
                return imageLoader.createView(activity, spec.imageKey);
        }
    }
}
