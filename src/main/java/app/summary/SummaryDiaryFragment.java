/*
 * Shows seven diary day views for the week containing selectedDate and lets the user edit a day's
 * text or attach a photo or video to it. A camera-button tap goes through CameraButtonListener and
 * CameraMenuListener, which set imageEditingDate and call pickImage, pickVideo or
 * startCameraCapture. Those check permissions and start an activity for a result; onActivityResult
 * then dispatches by request code to an image upload, or to thumbnail selection followed by a
 * video upload. When an upload succeeds, the returned URL is written into that date's DiaryEntry
 * in Realm. imageEditingDate and captureUri have to survive the round trip to other activities, so
 * they are kept in the saved instance state.
 */
package app.summary;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.DateUtils;
import app.common.Localizer;
import app.common.MediaTypes;
import app.image.ImageFiles;
import app.billing.PurchaseManager;
import app.model.Baby;
import app.model.DataManager;
import app.model.DiaryEntry;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.MainActivity;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.SelectThumbActivity;
import jp.co.mivavio.piyolog.summary.SummaryDiaryDayView;

/**
 * 1週間分の日記を表示するフラグメント
 * カメラ撮影・ライブラリからの画像添付・日記編集を行う
 */
public class SummaryDiaryFragment extends BaseSummaryFragment {

    /**
     * Date of the day that a pending attachment belongs to, compared with DiaryEntry's "date"
     * field when saving. It stays 0 until a menu item sets it, and the save methods do nothing
     * while it is 0.
     */
    int imageEditingDate;
    /**
     * MediaStore row created before the camera is launched; the camera writes the photo into it,
     * and it is deleted if the capture is cancelled.
     */
    private Uri captureUri;

    /**
     * Seven views in layout order, one per day of the week; null until the asynchronous inflation
     * finishes.
     */
    private SummaryDiaryDayView[] dayViews;
    private LinearLayout contentsLayout;
    /**
     * Set once bindViews has run, so reloadData can skip the loop while dayViews is still null.
     */
    private boolean viewsBound = false;

    /** BaseSummaryFragmentの実装: 日付変更 */
    @Override
    public void onDateChanged(Date date) {
        selectedDate = date;
        updateDayDates();
    }

    /**
     * Gives each view one day, counting up from the start of the week that holds selectedDate: if
     * that start is day D, view 0 gets D and view 6 gets D+6. It returns early when the views are
     * not inflated yet, because onDateChanged can arrive before bindViews; bindViews calls this
     * again once the views exist.
     */
    private void updateDayDates() {
        if (dayViews == null) return;
        // Falls back to today when no date has been chosen yet.
        if (selectedDate == null) selectedDate = new Date();
        if (getActivity() == null) return;

        Date startOfWeek = DateUtils.startOfWeek(getActivity(), selectedDate);
        for (SummaryDiaryDayView view : dayViews) {
            view.setDate(startOfWeek);
            startOfWeek = DateUtils.addDays(startOfWeek, 1);
        }
    }

    public static SummaryDiaryFragment newInstance() {
        return new SummaryDiaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending target date and capture URI when the fragment is recreated, for
        // example after a trip to the camera app.
        if (savedInstanceState != null) {
            Log.d("SummaryDiaryFragment", "load saved instance state");
            imageEditingDate = savedInstanceState.getInt("imageEditingDate");
            captureUri = savedInstanceState.getParcelable("CaptureUri");
            Log.d("SummaryDiaryFragment", "image editing date = " + imageEditingDate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a loading placeholder at once; the real layout is inflated off the main thread
        // and added to it later.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.view_loading, container, false);

        new AsyncLayoutInflater(requireContext())
                .inflate(R.layout.fragment_summary_diary, root,
                        new AsyncLayoutInflater.OnInflateFinishedListener() {
                            @Override
                            public void onInflateFinished(View view, int resid, ViewGroup parent) {
                                // The inflated layout is attached first, then its views are looked
                                // up and wired.
                                root.addView(view);
                                bindViews(view);
                            }
                        });

        return root;
    }

    /**
     * Collects the seven day views, sets their dates, and then gives each view three handlers: a
     * text tap opens the diary editor, a camera-button tap opens the attach menu, and an image tap
     * opens a full-size viewer.
     */
    private void bindViews(View root) {
        contentsLayout = root.findViewById(R.id.contents_layout);

        SummaryDiaryDayView dayView0 = root.findViewById(R.id.diary_day_view0);
        SummaryDiaryDayView dayView1 = root.findViewById(R.id.diary_day_view1);
        SummaryDiaryDayView dayView2 = root.findViewById(R.id.diary_day_view2);
        SummaryDiaryDayView dayView3 = root.findViewById(R.id.diary_day_view3);
        SummaryDiaryDayView dayView4 = root.findViewById(R.id.diary_day_view4);
        SummaryDiaryDayView dayView5 = root.findViewById(R.id.diary_day_view5);
        SummaryDiaryDayView dayView6 = root.findViewById(R.id.diary_day_view6);

        dayViews = new SummaryDiaryDayView[]{
                dayView0, dayView1, dayView2, dayView3, dayView4, dayView5, dayView6
        };

        // The flag is set before the dates are filled, so reloadData calls from now on go through
        // to the views.
        viewsBound = true;
        updateDayDates();

        for (SummaryDiaryDayView dayView : dayViews) {
            // 日記テキストタップ: 編集ダイアログ
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SummaryDiaryDayView view = (SummaryDiaryDayView) v;
                    DiaryEntry log = view.getDayLog();
                    // A day with no entry, or an entry with no baby, has nothing to edit, so the
                    // tap is ignored.
                    if (log == null) return;
                    Baby baby = log.getBaby();
                    if (baby == null) return;

                    app.input2.DiaryInputDialogFragment dialog =
                            app.input2.DiaryInputDialogFragment.newInstance(
                                    baby.getBabyIdValue(), log.getDate(), log.getDiary());
                    dialog.setListener(new app.input2.DiaryInputDialogFragment.DiaryInputListener() {
                        @Override public void onCancelled() { }
                        @Override public void onDiarySaved(String diaryText) { }
                    });
                    // The dialog is shown only while a parent fragment manager is available.
                    FragmentManager fm = getParentFragmentManager();
                    if (fm == null) return;
                    dialog.show(fm, "InputDiary");
                }
            });

            // カメラボタン: ポップアップメニュー
            dayView.getCameraButton().setOnClickListener(new CameraButtonListener(this, dayView));

            // 画像タップ: 拡大表示
            dayView.getDiaryImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiaryEntry log = dayView.getDayLog();
                    // Days with no attachment ignore the tap.
                    if (!log.hasImage()) return;

                    // An entry saved by saveVideoDiary holds "imageUrl,videoUrl", so a second URL
                    // means a video; it opens the video screen with the still image and the
                    // modified time.
                    if (log.hasTwoImages()) {
                        String videoUrl = log.getSecondImageUrl();
                        if (videoUrl.length() > 0) {
                            Intent intent = new Intent(getActivity(),
                                    jp.co.mivavio.piyolog.VideoReadyActivity.class);
                            intent.putExtra("video_url", videoUrl);
                            intent.putExtra("image_url", log.getFirstImageUrl());
                            intent.putExtra("modified_at", log.getModifiedAt());
                            getActivity().startActivity(intent);
                        }
                        // The video case always stops here, even when the video URL is empty, so
                        // it never falls through to the photo viewer.
                        return;
                    }

                    // For a single photo, the first URL of the split list is the image to show.
                    String url = log.splitImageUrls()[0];
                    if (url.length() > 0) {
                        Intent intent = new Intent(getActivity().getApplicationContext(),
                                jp.co.mivavio.piyolog.PhotoViewActivity.class);
                        // The title date comes from the view's position in the week: index 3 gives
                        // the start of the week plus 3 days.
                        int dayIndex = java.util.Arrays.asList(dayViews).indexOf(dayView);
                        Date dayDate = DateUtils.addDays(DateUtils.startOfWeek(getActivity(), selectedDate), dayIndex);
                        String dateStringDf = Localizer.getInstance().formatDate(dayDate, false);
                        intent.putExtra("title", dateStringDf);
                        intent.putExtra("image_url", url);
                        getActivity().startActivity(intent);
                    }
                }
            });
        }
    }

    // -----------------------------------------------------------------------
    //  カメラ起動
    // -----------------------------------------------------------------------

    void startCameraCapture() {
        checkCameraPermission();
    }

    private void launchCamera() {
        // The URI is kept in the field so that onActivityResult (request 1001) can find the photo,
        // because the camera writes to EXTRA_OUTPUT rather than returning the image.
        captureUri = createCaptureUri();
        if (captureUri != null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            startActivityForResult(intent, 1001);
        } else {
            Toast.makeText(requireContext(), "Failed to create URI", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inserts an empty JPEG row named photo_<current millis>.jpg under DCIM/Camera in shared
     * storage; the resolver returns null if the insert fails, and launchCamera then shows a toast
     * instead.
     */
    private Uri createCaptureUri() {
        ContentValues values = new ContentValues();
        String fileName = "photo_" + System.currentTimeMillis() + ".jpg";
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        return requireContext().getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Opens the permission explanation screen; used when the system says a rationale should be
     * shown for the camera.
     */
    private void showCameraPermitScreen() {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                jp.co.mivavio.piyolog.ExternalStoragePermitActivity.class);
        startActivity(intent);
    }

    private void showStoragePermitScreen() {
        Intent intent = new Intent(getActivity().getApplicationContext(),
                jp.co.mivavio.piyolog.ExternalStoragePermitActivity.class);
        startActivity(intent);
    }

    /**
     * On Android 13 and later, the system photo picker (request 1006) is used unless the stored
     * preference use_external_photo_picker is true; that picker needs no read permission.
     * Otherwise it needs READ_MEDIA_IMAGES on 13+ or READ_EXTERNAL_STORAGE below it, and opens the
     * gallery with request 1002. If permission is missing, 2003 is requested and
     * onRequestPermissionsResult calls this method again once it is granted.
     */
    void pickImage() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences pref = requireContext().getSharedPreferences("PiyoLogData", android.content.Context.MODE_PRIVATE);
            boolean useExternalPicker = pref.getBoolean("use_external_photo_picker", false);
            if (!useExternalPicker) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                startActivityForResult(intent, 1006);
                return;
            }
            if (!checkMediaPermission(android.Manifest.permission.READ_MEDIA_IMAGES, 2003)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1002);
        } else {
            if (!checkStoragePermission(2003)) return;
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1002);
        }
    }

    void pickVideo() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            SharedPreferences pref = requireContext().getSharedPreferences("PiyoLogData", android.content.Context.MODE_PRIVATE);
            boolean useExternalPicker = pref.getBoolean("use_external_photo_picker", false);
            if (!useExternalPicker) {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("video/*");
                startActivityForResult(intent, 1006);
                return;
            }
            if (!checkMediaPermission(android.Manifest.permission.READ_MEDIA_VIDEO, 2004)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1002);
        } else {
            if (!checkStoragePermission(2004)) return;
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 1002);
        }
    }

    // -----------------------------------------------------------------------
    //  Activity Result
    // -----------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Request codes: 1001 camera capture, 1002 gallery pick, 1006 system picker, 1004
        // thumbnail chosen for a video. Every other code is passed straight to the superclass.
        switch (requestCode) {
            case 1001:
                // Read from the field set by launchCamera, or restored in onCreate if the fragment
                // was recreated meanwhile.
                Uri tmpUri = captureUri;
                if (resultCode == Activity.RESULT_OK) {
                    if (tmpUri != null) {
                        // 撮影された画像をアップロード
                        uploadPickedImage(tmpUri);
                    }
                } else {
                    if (tmpUri != null) {
                        // A cancelled or failed capture leaves an empty MediaStore row, so it is
                        // deleted and the field is cleared.
                        requireContext().getContentResolver().delete(captureUri, null, null);
                        captureUri = null;
                    }
                }
                break;

            case 1002:
            // Both pickers return the chosen item as the intent data, and either kind of media can
            // come back, so the type is checked from the content itself.
            case 1006:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = i.getData();
                    if (uri == null) return;
                    Context context = getContext();
                    if (context == null) return;
                    if (MediaTypes.isImage(context, uri)) {
                        uploadPickedImage(uri);
                        return;
                    } else if (MediaTypes.isVideo(context, uri)) {
                        // Videos are not uploaded yet: the user first picks a thumbnail, and the
                        // upload continues when request 1004 returns.
                        selectVideoThumb(uri);
                        return;
                    } else {
                        Toast.makeText(context, "It's not image data.", Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 1004:
                if (resultCode == Activity.RESULT_OK) {
                    // SelectThumbActivity returns both URIs as strings under these extras.
                    Uri videoUri = Uri.parse(i.getStringExtra("video_uri"));
                    Uri thumbUri = Uri.parse(i.getStringExtra("thumb_uri"));
                    uploadVideoWithThumb(thumbUri, videoUri);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, i);
                // Returns here so the superclass is not called a second time below.
                return;
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    // -----------------------------------------------------------------------
    //  画像アップロード
    // -----------------------------------------------------------------------

    private void uploadPickedImage(Uri srcUri) {
        // Decodes the picked image, works out its EXIF rotation, scales it to the size allowed by
        // the quality setting, and uploads it. Only after the upload succeeds are the scaled image
        // and its thumbnail saved locally and the URL written to the diary. A failure to decode,
        // to read or to upload shows the send-error toast.
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(srcUri);
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
            Bitmap srcBitmap = BitmapFactory.decodeStream(bufferedStream);
            bufferedStream.close();
            // Content that BitmapFactory cannot decode yields null and counts as a send failure.
            if (srcBitmap == null) {
                showSendError();
                return;
            }

            // readOrientation returns NORMAL when the tag is missing and UNDEFINED only when
            // reading throws, so the metadata-based fallback runs only in that case.
            int originOrientation = readOrientation(getContext(), srcUri);
            if (originOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
                originOrientation = readExifOrientation(srcUri);
            }
            int rotation;
            // Only the three rotate values cause a turn, for example ROTATE_90 gives 90 degrees;
            // mirrored and unknown values are treated as no rotation.
            switch (originOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:   rotation = 90;  break;
                case ExifInterface.ORIENTATION_ROTATE_180:  rotation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270:  rotation = 270; break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default: rotation = 0; break;
            }

            // MIDDLE is the default; VERY_HIGH is used only for premium users whose premium_photo
            // preference is true, and that preference is true when it has never been set.
            ImageFiles.ImageQuality imageQuality = ImageFiles.ImageQuality.MIDDLE;
            boolean isPremium = PurchaseManager.getInstance().isPremium();
            if (isPremium && getActivity().getSharedPreferences("PiyoLogData",
                    android.content.Context.MODE_PRIVATE).getBoolean("premium_photo", true)) {
                imageQuality = ImageFiles.ImageQuality.VERY_HIGH;
            }

            Bitmap bitmap = ImageFiles.resizeAndRotate(srcBitmap, imageQuality.getMaxSize(), rotation);
            Bitmap thumb = ImageFiles.createThumbnail(bitmap);

            String userId = DataManager.getInstance().getUserId();
            final String imageName = ImageFiles.createFileName();
            final String thumbName = ImageFiles.thumbnailName(imageName);

            Log.d("PiyoLogImage", "thumb : " + thumbName);

            // Final alias so the upload callback can save the same scaled bitmap that was sent.
            final Bitmap scaled = bitmap;
            // Paired with refreshMainActivity, which both upload callbacks call first, whatever
            // the outcome.
            showMainBusy();
            ImageFiles.getUploader().uploadImage(userId, bitmap, imageName, new ImageFiles.ImageUploadListener() {
                @Override
                public void onComplete(String uploadPath) {
                    refreshMainActivity();
                    // A completed upload with no path is treated as a failure, and nothing is
                    // saved locally or in the diary.
                    if (uploadPath == null) {
                        showSendError();
                        return;
                    }
                    Log.d("PiyoLogImage", "on complete : " + uploadPath);
                    // The local image and thumbnail use the same names as the upload.
                    ImageFiles.saveImage(getActivity(), scaled, imageName);
                    ImageFiles.saveImage(getActivity(), thumb, thumbName);
                    saveImageDiary(uploadPath);
                }

                @Override
                public void onServerError() {
                    Log.d("PiyoLogImage", "on server error");
                    refreshMainActivity();
                    showSendError();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            showSendError();
        }
    }

    private int readExifOrientation(Uri uri) {
        Log.d("PiyoLogImage", "get orientation by metadata");
        com.drew.metadata.Metadata metadata = null;
        int orientation = 0;
        InputStream inputStream = null;
        try {
            inputStream = getActivity().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            metadata = com.drew.imaging.ImageMetadataReader.readMetadata(new BufferedInputStream(inputStream));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closes the stream only if it was opened; any failure here is just logged.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (metadata != null) {
            com.drew.metadata.exif.ExifIFD0Directory exifDirectory = metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifIFD0Directory.class);
            Log.d("PiyoLogImage", "orientation from metadata : " + orientation);
        } else {
            Log.d("PiyoLogImage", "no metadata");
        }
        return orientation;
    }

    // -----------------------------------------------------------------------
    //  動画アップロード
    // -----------------------------------------------------------------------

    private void selectVideoThumb(Uri uri) {
        // Videos rejected by ImageFiles.isValidVideo are dropped without a message.
        if (!ImageFiles.isValidVideo(getActivity(), uri)) return;
        Intent intent = new Intent(getActivity(), SelectThumbActivity.class);
        intent.putExtra("video_uri", uri.toString());
        startActivityForResult(intent, 1004);
    }

    /**
     * Decodes the chosen thumbnail, scales it by the same quality rule as photos, reads the whole
     * video into one byte array, and uploads both in one call. On success it saves the image and
     * thumbnail locally and stores both returned URLs in the diary.
     */
    private void uploadVideoWithThumb(Uri thumbUri, Uri videoUri) {
        try {
            InputStream inputStream = getActivity().getContentResolver().openInputStream(thumbUri);
            Bitmap raw = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
            inputStream.close();

            if (raw == null) {
                showSendError();
                return;
            }

            ImageFiles.ImageQuality imageQuality = ImageFiles.ImageQuality.MIDDLE;
            boolean isPremium = PurchaseManager.getInstance().isPremium();
            if (isPremium && getActivity().getSharedPreferences("PiyoLogData",
                    android.content.Context.MODE_PRIVATE).getBoolean("premium_photo", true)) {
                imageQuality = ImageFiles.ImageQuality.VERY_HIGH;
            }

            // Rotation 0 is passed: unlike uploadPickedImage, the thumbnail's EXIF orientation is
            // not read.
            final Bitmap bitmap = ImageFiles.resizeAndRotate(raw, imageQuality.getMaxSize(), 0);
            final Bitmap thumb = ImageFiles.createThumbnail(bitmap);

            String userId = DataManager.getInstance().getUserId();
            final String imageName = ImageFiles.createFileName();
            final String thumbName = ImageFiles.thumbnailName(imageName);
            // Gets its own mp4 name, separate from the image name.
            final String videoName = ImageFiles.newFileName("mp4");

            InputStream is = getActivity().getContentResolver().openInputStream(videoUri);
            final byte[] videoBytes = is.readAllBytes();
            is.close();

            showMainBusy();
            ImageFiles.getUploader().uploadVideo(userId, bitmap, imageName, videoBytes, videoName,
                    new ImageFiles.VideoUploadListener() {
                @Override
                public void onComplete(String uploadDir, String str) {
                    refreshMainActivity();
                    // Both the image location and the video location must be present; if either is
                    // null the upload counts as failed.
                    if (uploadDir == null) {
                        showSendError();
                        return;
                    }
                    if (str == null) {
                        showSendError();
                        return;
                    }
                    Log.d("PiyoLogImage", "on complete : " + uploadDir);
                    Log.d("PiyoLogImage", "on complete : " + str);
                    ImageFiles.saveImage(getActivity(), bitmap, imageName);
                    ImageFiles.saveImage(getActivity(), thumb, thumbName);
                    // The first value is stored as the image URL and the second as the video URL.
                    saveVideoDiary(uploadDir, str);
                }

                @Override
                public void onServerError() {
                    Log.d("PiyoLogImage", "on server error");
                    refreshMainActivity();
                    showSendError();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------
    //  ユーティリティ
    // -----------------------------------------------------------------------

    private void showMainBusy() {
        // getActivity() is null once the fragment is detached, so the call is skipped then; the
        // cast assumes the host is MainActivity.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.onConfirm();
        }
    }

    private void refreshMainActivity() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.onCancel();
        }
    }

    private void showSendError() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Toast.makeText(activity, R.string.piyolog_image_failed_to_send_image, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the EXIF orientation tag, or NORMAL when the tag is absent. Any exception, whether
     * opening the stream or parsing it, gives UNDEFINED instead. The stream is closed by
     * try-with-resources.
     */
    private int readOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(new BufferedInputStream(in));
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * Maps each request code back to the action that needed it: 2001 camera, 2003 image pick, 2004
     * video pick. An empty result array, as when the request is interrupted, counts as a denial
     * and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2001) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                Toast.makeText(getActivity(), R.string.permit_camera_toast, Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 2003) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                Toast.makeText(getActivity(), R.string.permit_external_storage_toast, Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == 2004) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                pickVideo();
            } else {
                Toast.makeText(getActivity(), R.string.permit_external_storage_toast, Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * When the camera is denied and the system wants a rationale, the explanation screen is shown
     * instead of a prompt; otherwise a system request with code 2001 is made, and launchCamera
     * runs only after it is granted.
     */
    private void checkCameraPermission() {
        int cameraPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA);
        switch (cameraPermission) {
            case PackageManager.PERMISSION_DENIED:
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showCameraPermitScreen();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2001);
                }
                break;
            case PackageManager.PERMISSION_GRANTED:
                launchCamera();
                break;
            default:
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2001);
                break;
        }
    }

    /**
     * Returns true only when storage read permission is already granted. Otherwise it starts a
     * request, or shows the explanation screen, and returns false, so the caller stops and the
     * pick is retried from onRequestPermissionsResult with the given code.
     */
    private boolean checkStoragePermission(int requestCode) {
        int storagePermission = getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        switch (storagePermission) {
            case PackageManager.PERMISSION_DENIED:
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showStoragePermitScreen();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                }
                break;
            case PackageManager.PERMISSION_GRANTED:
                return true;
            default:
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                break;
        }
        return false;
    }

    /**
     * Same rule as checkStoragePermission but for the Android 13+ media permission passed in,
     * READ_MEDIA_IMAGES or READ_MEDIA_VIDEO.
     */
    private boolean checkMediaPermission(String permissionType, int requestCode) {
        int mediaPermission = getContext().checkSelfPermission(permissionType);
        switch (mediaPermission) {
            case PackageManager.PERMISSION_DENIED:
                if (shouldShowRequestPermissionRationale(permissionType)) {
                    showStoragePermitScreen();
                } else {
                    requestPermissions(new String[]{permissionType}, requestCode);
                }
                break;
            case PackageManager.PERMISSION_GRANTED:
                return true;
            default:
                requestPermissions(new String[]{permissionType}, requestCode);
                break;
        }
        return false;
    }

    /**
     * Sends a Firebase Analytics event with no parameters.
     */
    private void logSendEvent(String name) {
        Log.d("Send Conversion", name);
        FirebaseAnalytics.getInstance(AppController.getInstance().getApplicationContext())
                .logEvent(name, new Bundle());
    }

    // -----------------------------------------------------------------------
    //  DB保存
    // -----------------------------------------------------------------------

    private void saveImageDiary(String imageUrl) {
        // Nothing is saved without a target date; it stays 0 when no menu item set it in this
        // instance and none was restored.
        if (imageEditingDate == 0) return;

        Baby baby = DataManager.getInstance().getSelectedBaby(getActivity().getApplicationContext());
        // Looks up the first non-deleted entry for the target date in the selected baby's record
        // list.
        DiaryEntry log = baby.getDailyRecordList().where()
                .equalTo("date", imageEditingDate)
                .equalTo("deleted", false)
                .findFirst();
        boolean isNewLog = (log == null);
        // When none exists, a new unmanaged entry is built for that date and baby; it is attached
        // to the list only inside the transaction below.
        if (isNewLog) {
            log = new DiaryEntry();
            log.setDate(imageEditingDate);
            log.setBabyId(baby.getBabyIdValue());
        }

        Realm realm = DataManager.getInstance().getRealm();
        // Changes to an existing managed entry must be made inside a Realm transaction.
        realm.beginTransaction();
        log.setImageUrl(imageUrl);
        // Stamps the change with the current time and resets the minor version to 0.
        log.resetModifiedAt(new java.util.Date().getTime());
        log.setMinorVersion(0);
        if (isNewLog) {
            // The count is checked again inside the transaction so an entry for the same date
            // added in the meantime is not duplicated.
            long count = baby.getDailyRecordList().where()
                    .equalTo("date", imageEditingDate)
                    .equalTo("deleted", false)
                    .count();
            if (count == 0) {
                baby.getDailyRecordList().add(log);
            }
        }
        realm.commitTransaction();

        logSendEvent("save_diary_image");
    }

    /**
     * Same steps as saveImageDiary, but it stores both URLs and logs a video event.
     */
    private void saveVideoDiary(String imageUrl, String videoUrl) {
        Log.d("Video", "add diary video");
        if (imageEditingDate == 0) {
            Log.d("Video", "no image editing date");
            return;
        }

        Baby baby = DataManager.getInstance().getSelectedBaby(getActivity().getApplicationContext());
        DiaryEntry log = baby.getDailyRecordList().where()
                .equalTo("date", imageEditingDate)
                .equalTo("deleted", false)
                .findFirst();
        boolean isNewLog = (log == null);
        if (isNewLog) {
            log = new DiaryEntry();
            log.setDate(imageEditingDate);
            log.setBabyId(baby.getBabyIdValue());
        }

        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        // Stored as "imageUrl,videoUrl" in this order; the image tap handler in bindViews reads
        // the second part as the video.
        log.setImageUrl(imageUrl + "," + videoUrl);
        log.resetModifiedAt(new java.util.Date().getTime());
        log.setMinorVersion(0);
        if (isNewLog) {
            long count = baby.getDailyRecordList().where()
                    .equalTo("date", imageEditingDate)
                    .equalTo("deleted", false)
                    .count();
            if (count == 0) {
                baby.getDailyRecordList().add(log);
            }
        }
        realm.commitTransaction();

        logSendEvent("save_diary_video");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("SummaryDiaryFragment", "load saved instance state");
        // The URI is written only when a capture is pending; onCreate reads it back, and
        // getParcelable gives null when the key is absent.
        if (captureUri != null) {
            outState.putParcelable("CaptureUri", captureUri);
        }
        outState.putInt("imageEditingDate", imageEditingDate);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // Skipped until bindViews has run; after that, each day view reloads its own entry.
        if (!viewsBound) return;
        for (SummaryDiaryDayView dayView : dayViews) {
            dayView.loadDayLog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
