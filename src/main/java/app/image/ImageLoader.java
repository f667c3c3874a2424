/*
 * Collapses repeated image requests for the same URL into one download. A map keyed by URL holds
 * the running task, and a later call for that URL only hands its listener to that task. When the
 * task ends, a non-null bitmap is saved together with a thumbnail, each listener gets success or
 * failure, and a finish callback removes the URL so the next request starts a new task.
 */
package app.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.mivavio.piyolog.AppController;

public class ImageLoader {
    public interface ImageLoadListener {
        void onImageLoaded(String url, Bitmap bitmap);
        void onImageLoadFailed(String url);
    }

    public interface OnPiyoLogImageLoaderFinishedListener {
        void OnLoaderFinished(String url);
    }

    /**
     * An entry exists from the moment a task starts until its finish callback removes it.
     */
    Map<String, AsyncImageLoadTask> tasks = new HashMap<String, AsyncImageLoadTask>();


    public static ImageLoader getInstance() {
        return AppController.getImageLoader();
    }

    public void load(String url, ImageLoadListener listener) {
        // A matching task means a download is already pending.
        AsyncImageLoadTask task = tasks.get(url);
        if (task != null) {
            task.addListener(listener);
            return;
        }
        task = new AsyncImageLoadTask() {
            @Override
            public void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                Log.d("AsyncImageLoadTadk", "on post execute");

                if (bitmap != null) {
                    // 画像を保存する
                    String filename = url.substring(url.lastIndexOf("/") + 1);
                    Bitmap thumb = ImageFiles.createThumbnail(bitmap);
                    String thumbFilename = ImageFiles.thumbnailName(filename);

                    ImageFiles.saveImage(AppController.getInstance(), bitmap, filename);
                    ImageFiles.saveImage(AppController.getInstance(), thumb, thumbFilename);
                }
                if (listeners.size() == 0) {
                    Log.d("AsyncImageLoadTadk", "no listener");
                }
                for (ImageLoadListener l : listeners) {
                    String resultURL = url;
                    if (bitmap != null) {
                        l.onImageLoaded(resultURL, bitmap);
                    } else {
                        l.onImageLoadFailed(resultURL);
                    }
                }
                // Clearing the list prevents listeners from being notified twice.
                listeners.clear();

                if (finishedListener != null) {
                    finishedListener.OnLoaderFinished(url);
                }
                // Clearing the field means the finish callback can run only once.
                finishedListener = null;
            }
        };

        task.addListener(listener);
        task.finishedListener = new OnPiyoLogImageLoaderFinishedListener() {
            @Override
            public void OnLoaderFinished(String url) {
                tasks.remove(url);
            }
        };
        task.execute(url);
        tasks.put(url, task);
    }


}
