/*
 * Shows a popup when a day view's camera button is tapped: a disabled first row with the current
 * photo-quality label, then the photo-and-video menu for premium users or the photo-only menu
 * otherwise. It also shows a video toast, records an "attach_image" action and passes item taps to
 * CameraMenuListener, which reaches the fragment and day view through this object's fields.
 */
package app.summary;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import app.common.ActionLogger;
import app.common.AppSettings;
import app.billing.PurchaseManager;

import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.summary.SummaryDiaryDayView;

/**
 * カメラボタンタップ時のポップアップメニュー表示
 */
class CameraButtonListener implements View.OnClickListener {

    final SummaryDiaryFragment fragment;
    final SummaryDiaryDayView dayView;

    CameraButtonListener(SummaryDiaryFragment fragment, SummaryDiaryDayView dayView) {
        this.fragment = fragment;
        this.dayView = dayView;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), v);
        popupMenu.getMenu().add(Menu.NONE, -1, Menu.NONE,
                AppSettings.getPhotoQuality(fragment.requireContext()).getLabel(fragment.getContext()));
        // Index 0 is the quality row because it is added before either menu is inflated, so
        // disabling it leaves it as a label that cannot be picked.
        popupMenu.getMenu().getItem(0).setEnabled(false);
        if (PurchaseManager.getInstance().isPremium()) {
            popupMenu.getMenuInflater().inflate(R.menu.camera_video_menu, popupMenu.getMenu());
        } else {
            popupMenu.getMenuInflater().inflate(R.menu.camera_menu, popupMenu.getMenu());
        }
        popupMenu.show();

        if (PurchaseManager.getInstance().isPremium()) {
            Toast.makeText(fragment.getActivity(), R.string.video_toast_enable_attach, Toast.LENGTH_LONG).show();
        } else {
            int count = ActionLogger.getActionCount(fragment.getActivity(), "attach_image");
            // The count is read before this tap is logged below, so for non-premium users the
            // toast appears when the earlier total is 0, 10, 20 and so on.
            if (count % 10 == 0) {
                Toast.makeText(fragment.getActivity(), R.string.video_toast_disable_attach, Toast.LENGTH_LONG).show();
            }
        }
        ActionLogger.logAction(fragment.getActivity(), "attach_image");

        popupMenu.setOnMenuItemClickListener(new CameraMenuListener(this));
    }
}
