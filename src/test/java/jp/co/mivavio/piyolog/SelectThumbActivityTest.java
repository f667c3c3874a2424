package jp.co.mivavio.piyolog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The thumbnail screen shows the picked video's first frame, and Done hands that
 * frame back as a thumbnail file together with the video.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectThumbActivityTest {

    @Test
    public void doneHandsBackTheFirstFrameWithTheVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri video = Uri.parse("content://media/external/video/media/7");
        // What the device's decoder gives for the video: its duration and a red frame at 0 s.
        DataSource source = DataSource.toDataSource(app, video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);

        SelectThumbActivity a = Robolectric.buildActivity(SelectThumbActivity.class,
                new Intent(app, SelectThumbActivity.class).putExtra("video_uri", video.toString())).setup().get();
        assertEquals(4000, a.getVideoDuration());
        shadowOf(a).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(video.toString(), result.getStringExtra("video_uri"));
        Bitmap thumb = BitmapFactory.decodeFile(Uri.parse(result.getStringExtra("thumb_uri")).getPath());
        assertEquals(64, thumb.getWidth());
        // A JPEG: the red comes back nearly as it was.
        int pixel = thumb.getPixel(32, 24);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }
}
