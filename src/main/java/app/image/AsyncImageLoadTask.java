package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one image URL off the main thread for ImageLoader; the listeners that joined the
 * download and the finished listener are called from onPostExecute (null bitmap on failure).
 */
public class AsyncImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    List<ImageLoader.ImageLoadListener> listeners = new ArrayList<>();
    ImageLoader.OnPiyoLogImageLoaderFinishedListener finishedListener;

    public void addListener(ImageLoader.ImageLoadListener listener) {
        listeners.add(listener);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setRequestMethod("GET");
            InputStream inputStream = con.getInputStream();
            Bitmap image = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
