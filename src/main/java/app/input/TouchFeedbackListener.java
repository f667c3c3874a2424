package app.input;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a button while it is pressed, so a touch shows at once. It never consumes the event, so the
 * view's click handling goes on as usual.
 */
public class TouchFeedbackListener implements View.OnTouchListener {

    private static final float PRESSED_ALPHA = 0.5f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1.0f);
                break;
            default:
                break;
        }
        return false;
    }
}
