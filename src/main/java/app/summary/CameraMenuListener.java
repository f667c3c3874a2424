/*
 * Routes a tap on the camera popup to the fragment: each of the three known items stores the
 * tapped day's date in the fragment's imageEditingDate and then starts the photo picker, the video
 * picker or the camera.
 */
package app.summary;

import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupMenu;

import jp.co.mivavio.piyolog.R;

/**
 * ポップアップメニューアイテムタップ時の処理
 */
class CameraMenuListener implements PopupMenu.OnMenuItemClickListener {

    final CameraButtonListener buttonListener;

    CameraMenuListener(CameraButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_photo_library) {
            // The date has to be stored before launching, because the result comes back after the
            // picker closes and is saved to the diary entry for this date.
            buttonListener.fragment.imageEditingDate = buttonListener.dayView.getDayLog().getDate();
            buttonListener.fragment.pickImage();
            Log.d("SummaryDiaryFragment", "imageEditingDate = " + buttonListener.fragment.imageEditingDate);
            return true;
        }
        if (item.getItemId() == R.id.menu_video_library) {
            buttonListener.fragment.imageEditingDate = buttonListener.dayView.getDayLog().getDate();
            buttonListener.fragment.pickVideo();
            Log.d("SummaryDiaryFragment", "imageEditingDate = " + buttonListener.fragment.imageEditingDate);
            return true;
        }
        if (item.getItemId() == R.id.menu_camera) {
            buttonListener.fragment.imageEditingDate = buttonListener.dayView.getDayLog().getDate();
            buttonListener.fragment.startCameraCapture();
            return true;
        }
        // Any other item, including the disabled quality row, is consumed with no action.
        return true;
    }
}
