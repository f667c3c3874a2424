/*
 * Re-applies immersive full-screen flags whenever the system UI visibility changes, so the status
 * and navigation bars are hidden again after they are revealed.
 */
package app.ad;

import android.view.View;
import android.view.Window;

public final class ImmersiveModeListener implements View.OnSystemUiVisibilityChangeListener {
    public final Window window;

    public ImmersiveModeListener(Window window) {
        this.window = window;
    }

    /**
     * The incoming flags are ignored; the same fixed set is applied every time.
     */
    public final void onSystemUiVisibilityChange(int flags) {
        View decor = window.getDecorView();
        int target = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decor.setSystemUiVisibility(target);
    }
}
