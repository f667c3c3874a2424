package app.countdown;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class FixedParamsFrameLayout extends FrameLayout {
    public FrameLayout.LayoutParams params;

    /**
     * Every child added through addView(View) receives this same params instance.
     */
    public FixedParamsFrameLayout(Context ctx, FrameLayout.LayoutParams lp) {
        super(ctx);
        this.params = lp;
    }

    // Every child added without explicit params gets the fixed ones.
    @Override
    public final void addView(View child) {
        addView(child, this.params);
    }
}
