package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.DataManager;
import app.model.Measurement;
import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.R;

/**
 * Photos of events and diary days. An event keeps the server URL of its photo; the photo and its
 * thumbnail are kept on the device under files/images, named after the URL's last path segment
 * (the thumbnail with a "thumb_" prefix). Uploads go to the app's web API ("upload_image",
 * "upload_video"), which answers with the URLs the records keep.
 */
public class ImageFiles {

    private static final String TAG = "ImageFiles";
    private static final String DIRECTORY = "images";
    private static final String THUMB_PREFIX = "thumb_";
    /** Longest side of a thumbnail, in pixels. */
    private static final int THUMB_SIZE = 240;
    /** Largest video accepted for upload. */
    private static final long MAX_VIDEO_BYTES = 100L * 1024 * 1024;
    /** Longest video accepted for upload, in milliseconds. */
    private static final long MAX_VIDEO_MILLIS = 60L * 1000;

    /** Size of uploaded photos: the longest side in pixels. */
    public enum ImageQuality {
        MIDDLE(1280, R.string.photo_quality_middle),
        VERY_HIGH(2560, R.string.photo_quality_very_high);

        private final int maxSize;
        private final int labelResId;

        ImageQuality(int maxSize, int labelResId) {
            this.maxSize = maxSize;
            this.labelResId = labelResId;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public String getLabel(Context context) {
            return context.getString(labelResId);
        }
    }

    public interface ImageUploadListener {
        /** The URL of the stored photo. */
        void onComplete(String imageUrl);

        void onServerError();
    }

    public interface VideoUploadListener {
        /** The URLs of the stored thumbnail photo and of the video. */
        void onComplete(String imageUrl, String videoUrl);

        void onServerError();
    }

    /** The uploader: the instance held by AppController. */
    public static ImageFiles getUploader() {
        return AppController.getImageFiles();
    }

    // ===== Names =====

    /** Local file name of a photo URL (its last path segment); a plain name stays as it is. */
    public static String fileNameOf(String url) {
        if (url == null) return null;
        int slash = url.lastIndexOf('/');
        return slash >= 0 ? url.substring(slash + 1) : url;
    }

    /** Thumbnail file name of a photo URL or file name. */
    public static String thumbnailName(String urlOrName) {
        String name = fileNameOf(urlOrName);
        if (name == null) return null;
        return name.startsWith(THUMB_PREFIX) ? name : THUMB_PREFIX + name;
    }

    /** A new unique photo file name. */
    public static String createFileName() {
        return newFileName("jpg");
    }

    /** A new unique file name with the given extension. */
    public static String newFileName(String extension) {
        return UUID.randomUUID().toString().replace("-", "") + "." + extension;
    }

    // ===== Files =====

    private static File directory(Context context) {
        File dir = new File(context.getFilesDir(), DIRECTORY);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The local file of a photo URL or file name (it may not exist). */
    public static File getImageFile(Context context, String urlOrName) {
        return new File(directory(context), fileNameOf(urlOrName));
    }

    public static boolean hasImageFile(Context context, String urlOrName) {
        if (urlOrName == null) return false;
        return getImageFile(context, urlOrName).exists();
    }

    /** The stored photo (or thumbnail) of a URL or file name, or null when there is none. */
    public static Bitmap loadBitmap(Context context, String urlOrName) {
        if (urlOrName == null) return null;
        File file = getImageFile(context, urlOrName);
        if (!file.exists()) return null;
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** Writes a photo as JPEG under the file name; false when it could not be written. */
    public static boolean saveImage(Context context, Bitmap bitmap, String urlOrName) {
        if (bitmap == null || urlOrName == null) return false;
        File file = getImageFile(context, urlOrName);
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes the local photo of a URL and its thumbnail. */
    public static void deleteImage(Context context, String url) {
        if (url == null || url.isEmpty()) return;
        for (String part : url.split(",")) {
            getImageFile(context, part).delete();
            getImageFile(context, thumbnailName(part)).delete();
        }
    }

    // ===== Bitmaps =====

    /**
     * Scales a photo down so its longest side is at most maxSize (never up) and turns it by
     * rotation degrees.
     */
    public static Bitmap resizeAndRotate(Bitmap bitmap, int maxSize, int rotation) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        if (scale == 1f && rotation == 0) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /** The rotation in degrees that the photo's EXIF orientation asks for (0 when unreadable). */
    public static int getImageOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new androidx.exifinterface.media.ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        }
    }

    /** A new entry in the photo library for the camera to write to, or null. */
    public static Uri createCameraImageUri(Context context) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "photo_" + System.currentTimeMillis() + ".jpg");
        values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** A square thumbnail cut from the middle of the photo. */
    public static Bitmap createThumbnail(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, size, size);
        if (size <= THUMB_SIZE) {
            return square;
        }
        return Bitmap.createScaledBitmap(square, THUMB_SIZE, THUMB_SIZE, true);
    }

    // ===== Videos =====

    /** A video can be uploaded when it is at most 100 MB and one minute long. */
    public static boolean isValidVideo(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return false;
            long size = 0;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                size += n;
                if (size > MAX_VIDEO_BYTES) return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null || Long.parseLong(duration) <= MAX_VIDEO_MILLIS;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing to release
            }
        }
    }

    // ===== Upload =====

    private static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private JSONObject credentials(String userId) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("api_version", 2.0);
        params.put("user_id", userId);
        Measurement client = DataManager.getInstance().getMeasurement();
        if (client != null) {
            params.put("client_id", client.getValue());
            params.put("client_token", client.getLabel());
        }
        return params;
    }

    /** Uploads a photo; the listener gets the URL under which the server keeps it. */
    public void uploadImage(final String userId, final Bitmap bitmap, final String fileName, final ImageUploadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    JSONObject params = credentials(userId);
                    params.put("file_name", fileName);
                    params.put("image", encode(bitmap));
                    JSONObject reply = post("upload_image", params);
                    if (reply != null && reply.optInt("status") == 200) {
                        url = reply.getString("image_url");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String imageUrl = url;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageUrl == null) {
                            listener.onServerError();
                        } else {
                            listener.onComplete(imageUrl);
                        }
                    }
                });
            }
        }).start();
    }

    /** Uploads a video and its thumbnail photo; the listener gets both URLs. */
    public void uploadVideo(final String userId, final Bitmap bitmap, final String imageName, final byte[] video,
                            final String videoName, final VideoUploadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String image = null;
                String movie = null;
                try {
                    JSONObject params = credentials(userId);
                    params.put("file_name", imageName);
                    params.put("image", encode(bitmap));
                    params.put("video_name", videoName);
                    params.put("video", Base64.encodeToString(video, Base64.NO_WRAP));
                    JSONObject reply = post("upload_video", params);
                    if (reply != null && reply.optInt("status") == 200) {
                        image = reply.getString("image_url");
                        movie = reply.getString("video_url");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String imageUrl = image;
                final String videoUrl = movie;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (imageUrl == null || videoUrl == null) {
                            listener.onServerError();
                        } else {
                            listener.onComplete(imageUrl, videoUrl);
                        }
                    }
                });
            }
        }).start();
    }

    /** Runs on a worker thread; null for any failure. */
    private static JSONObject post(String endpoint, JSONObject params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(SyncApiClient.serverUrl("https://api2.service.example/") + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.d(TAG, "upload failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
