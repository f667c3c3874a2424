/*
 * Shows one photo full screen with zoom, and lets the user save it to the device gallery or delete
 * it from the record it belongs to. The image URL, an optional title and the source type come from
 * the launching intent. The bitmap is read from local image storage by file name, or fetched
 * through ImageLoader with a progress bar when there is no local copy. Saving uses MediaStore
 * directly on Android 10 and later; older versions go through a storage permission check first.
 * Deleting asks for confirmation, clears the image URL on the owning diary entry or event, deletes
 * the local file and closes the screen.
 */
package jp.co.mivavio.piyolog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.image.ImageFiles;
import app.image.ImageLoader;
import app.model.BabyEvent;
import app.model.DataManager;
import app.model.DiaryEntry;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class PhotoViewActivity extends BaseActivity {

    /**
     * Remote URL of the photo. Its file name is the key for the local copy, and the full URL is
     * used to find the owning record on delete.
     */
    private String imageUrl;

    private Toolbar topBar;
    private ProgressBar progressBar;

    private PhotoView photoView;

    private boolean toolbarHidden = false;

    /**
     * Kind of record that owns the photo; it decides which record is cleared on delete.
     */
    private enum SourceType {
        DAY_LOG, BABY_EVENT
    }

    private SourceType sourceType = SourceType.DAY_LOG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        final Intent intent = getIntent();
        final String title = intent.getStringExtra("title");
        imageUrl = intent.getStringExtra("image_url");
        int source_type = intent.getIntExtra("source_type", 0);
        // A value of 0, or a missing extra, means a diary entry; any other integer means an event.
        sourceType = source_type == 0 ? SourceType.DAY_LOG : SourceType.BABY_EVENT;

        topBar = findViewById(R.id.top_bar);
        setSupportActionBar(topBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
        photoView = findViewById(R.id.photo_view);
        progressBar = findViewById(R.id.progress_bar);
        photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                toggleToolbar();
            }
        });
        // Tries the local file first, so a hit avoids the network and the progress bar. update()
        // makes the zoom attacher recalculate for the newly set image.
        Bitmap bitmap = ImageFiles.loadBitmap(this, ImageFiles.fileNameOf(imageUrl));
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
            photoView.getAttacher().update();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().load(imageUrl, new ImageLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(String url, Bitmap bitmap) {
                    photoView.setImageBitmap(bitmap);
                    photoView.getAttacher().update();
                    progressBar.setVisibility(View.GONE);
                }
                @Override
                public void onImageLoadFailed(String url) {
                    // On failure the progress bar is hidden and the view stays empty; only a toast
                    // reports it.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getApplication(), R.string.activity_photo_failed_to_load_photo, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void toggleToolbar() {
        if (toolbarHidden) {
            showToolbar();
        } else {
            hideToolbar();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the toolbar's layout space while it is hidden.
     */
    private void hideToolbar() {
        toolbarHidden = true;
        topBar.setVisibility(View.INVISIBLE);
    }

    private void showToolbar() {
        toolbarHidden = false;
        topBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_menu, menu);
        return true;
    }

    /**
     * Up closes the screen. Delete and save each return true to mark the item handled, and other
     * items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.menu_delete) {
            confirmDelete();
            return true;
        }
        if (itemId == R.id.menu_save) {
            savePhoto();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Request code 2002 matches the one passed in requestStoragePermission. Only the first
        // result is read because a single permission is requested. An empty result array, as when
        // the request is interrupted, does nothing.
        if (requestCode == 2002 && grantResults.length > 0) {
            boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (isGranted) {
                saveToExternalFiles();
            } else {
                Toast.makeText(this, R.string.permit_external_storage_toast, Toast.LENGTH_SHORT).show();
                Log.d("Permission", "code:" + grantResults[0]);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void savePhoto() {
        // From Android 10 (Q), an app can insert its own images through MediaStore without the
        // storage permission, so the permission path is used only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToMediaStore();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * When the permission is denied and the system says a rationale should be shown, the user is
     * sent to a separate explanation screen instead of the system prompt, and saving is not
     * retried from here. An already granted permission saves at once; any other state asks the
     * system.
     */
    private void requestStoragePermission() {
        switch (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            case PackageManager.PERMISSION_DENIED:
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    openStoragePermitScreen();
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2002);
                }
                break;
            case PackageManager.PERMISSION_GRANTED:
                saveToExternalFiles();
                break;
            default:
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2002);
                break;
        }
    }

    private void openStoragePermitScreen() {
        Intent intent = new Intent(getApplicationContext(), ExternalStoragePermitActivity.class);
        startActivity(intent);
    }

    /**
     * Pre-Q path: the new row's DATA column points at a file named after the photo inside the
     * app's external DCIM folder. The bitmap is compressed as JPEG at quality 95 into the stream
     * the resolver opens for that row. A null Uri or an IOException shows the failure toast.
     */
    private void saveToExternalFiles() {
        Log.d("Photo", "save");
        String fileName = ImageFiles.fileNameOf(imageUrl);
        Bitmap bitmap = ImageFiles.loadBitmap(this, fileName);

        File exportDir;
        exportDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File photoFile = new File(exportDir, fileName);

        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DATA, photoFile.getAbsolutePath());

        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
            try {
                OutputStream outputStream = getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Toast toast = Toast.makeText(this,
                        R.string.failed_saved_photo_toast,
                        Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            Toast toast = Toast.makeText(this,
                    R.string.saved_photo_toast,
                    Toast.LENGTH_SHORT);
            toast.show();
        } else {
            Toast toast = Toast.makeText(this,
                    R.string.failed_saved_photo_toast,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Q-and-later path: the row carries the file name and the DCIM/PiyoLog relative path, and the
     * bitmap is written as JPEG at quality 95. A null Uri, a null stream or an IOException each
     * shows the failure toast. Only a completed write shows the success toast.
     */
    private void saveToMediaStore() {
        Log.d("Photo", "save");

        String fileName = ImageFiles.fileNameOf(imageUrl);
        Bitmap bitmap = ImageFiles.loadBitmap(this, fileName);

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/PiyoLog");

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
            try {
                OutputStream outputStream = resolver.openOutputStream(uri);
                if (outputStream == null) {
                    Toast.makeText(this, R.string.failed_saved_photo_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                outputStream.flush();
                outputStream.close();

                Toast.makeText(this, R.string.saved_photo_toast, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.failed_saved_photo_toast, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.failed_saved_photo_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletion happens only through the dialog's positive button; cancel just closes the dialog.
     */
    private void confirmDelete() {
        ConfirmDeleteDialog dialog = ConfirmDeleteDialog.newInstance(getString(R.string.confirm),
                getString(R.string.fragment_edit_event_dialog_confirm_delete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhoto();
                    }
                });
        dialog.show(getSupportFragmentManager(), "DELETE_CONFIRM");
    }

    /**
     * Clears the owning record first, then deletes the local file and closes the screen. If no
     * record matches the URL, the file is still deleted.
     */
    private void deletePhoto() {
//                    イメージパスを空にして
        switch (sourceType) {
            case DAY_LOG:
                clearDayLogPhoto();
                break;
            case BABY_EVENT:
                clearEventPhoto();
                break;
        }
//                    画像ファイルを削除して
        ImageFiles.deleteImage(PhotoViewActivity.this, imageUrl);
//                    画面を閉じる
        finish();
    }

    /**
     * Sets the URL to an empty string rather than null. In the same transaction it bumps the
     * modified time and resets the minor version to 0, the same marking the migration applies to
     * events it rewrites.
     */
    private void clearEventPhoto() {
        BabyEvent event = DataManager.getInstance().findEventByImageUrl(imageUrl);
        if (event == null) {
            Log.d("PhotoViewActivity", "no photo event");
            return;
        }
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        event.assignImageUrl("");
        event.bumpModifiedAt(new Date().getTime());
        event.assignMinorVersion(0);
        realm.commitTransaction();
    }

    /**
     * Same steps for a diary entry, using its own setters.
     */
    private void clearDayLogPhoto() {
        DiaryEntry dayLog = DataManager.getInstance().findDayLogByImageUrl(imageUrl);
        if (dayLog == null) {
            Log.d("PhotoViewActivity", "no photo daylog");
            return;
        }
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        dayLog.setImageUrl("");
        dayLog.resetModifiedAt(new Date().getTime());
        dayLog.setMinorVersion(0);
        realm.commitTransaction();
    }

    /**
     * Title and message are kept in the arguments. After recreation the delete button's listener
     * is rebuilt from the activity.
     */
    public static class ConfirmDeleteDialog extends DialogFragment {

        private String title;
        private String message;
        /**
         * Held only in memory, so it is null after detach or recreation; onCreateDialog handles
         * that case.
         */
        private DialogInterface.OnClickListener listener;

        public static ConfirmDeleteDialog newInstance(
                String title,
                String message,
                DialogInterface.OnClickListener listener) {

            ConfirmDeleteDialog dialog = new ConfirmDeleteDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            dialog.setArguments(args);
            // The listener goes in a field because a plain interface instance cannot be placed in
            // the Bundle.
            dialog.listener = listener;
            return dialog;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Released on detach so the dialog stops referencing the activity's anonymous
            // listener. onCreateDialog rebuilds one when needed.
            listener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Null arguments leave title and message null, which gives a dialog with neither.
            if (getArguments() != null) {
                title = getArguments().getString("title");
                message = getArguments().getString("message");
            }
            // A null listener here means the dialog was rebuilt. If the host is this activity, a
            // new listener calls deletePhoto on it; with any other host, the delete button only
            // dismisses.
            if (listener == null && getActivity() instanceof PhotoViewActivity) {
                final PhotoViewActivity activity = (PhotoViewActivity) getActivity();
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        activity.deletePhoto();
                    }
                };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.fragment_edit_event_dialog_delete_button, listener);
            // A null listener on the cancel button just dismisses the dialog.
            builder.setNegativeButton(R.string.cancel, null);

            return builder.create();
        }

    }
}
