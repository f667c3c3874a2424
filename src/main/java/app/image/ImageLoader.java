package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.mivavio.piyolog.AppController;

/**
 * Downloads photos that are not on the device yet (e.g. taken on a shared device), stores the
 * photo and its thumbnail with ImageFiles and hands the photo to the listeners. A URL already
 * being downloaded is not requested twice: later listeners join the running download. Listeners
 * are called on the main thread.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        void onImageLoaded(String url, Bitmap bitmap);

        void onImageLoadFailed(String url);
    }

    public static ImageLoader getInstance() {
        return AppController.getImageLoader();
    }

    private final Map<String, List<ImageLoadListener>> loading = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Must be called on the main thread. */
    public void load(final String url, ImageLoadListener listener) {
        List<ImageLoadListener> waiting = loading.get(url);
        if (waiting != null) {
            waiting.add(listener);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(listener);
        loading.put(url, waiting);

        final Context context = AppController.getInstance().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap != null) {
                    String fileName = ImageFiles.fileNameOf(url);
                    ImageFiles.saveImage(context, bitmap, fileName);
                    ImageFiles.saveImage(context, ImageFiles.createThumbnail(bitmap), ImageFiles.thumbnailName(fileName));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<ImageLoadListener> listeners = loading.remove(url);
                        if (listeners == null) return;
                        for (ImageLoadListener l : listeners) {
                            if (bitmap != null) {
                                l.onImageLoaded(url, bitmap);
                            } else {
                                l.onImageLoadFailed(url);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /** Runs on a worker thread; null when the photo could not be fetched or decoded. */
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (IOException | RuntimeException e) {
            Log.d("ImageLoader", "download failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
