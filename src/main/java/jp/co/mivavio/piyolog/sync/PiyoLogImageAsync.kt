/*
 * Stores bitmaps together with a thumbnail, downloads images over HTTP, and uploads them through
 * PiyoLogImage for coroutine callers. loadImage fetches and decodes on the IO dispatcher. It then
 * hands the bitmap to saveImage, so each download is written with a thumbnail under the last
 * segment of its URL. sendImage turns the listener-based upload of PiyoLogImage.shared() into a
 * suspending call. That call resumes with the returned URL or an exception.
 */
package jp.co.mivavio.piyolog.sync

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import jp.co.mivavio.piyolog.AppController
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class PiyoLogImageAsync(val context: Context) {
    //画像保存
    fun saveImage(imageName: String, image: Bitmap) {
        // The thumbnail is derived from the full image before either file is written. Both writes
        // use the app-wide AppController.instance as their context.
        val thumb = PiyoLogImage.createThumb(image)
        val thumbName = PiyoLogImage.thumbFilename(imageName)
        PiyoLogImage.saveImage(AppController.instance, image, imageName)
        PiyoLogImage.saveImage(AppController.instance, thumb, thumbName)
    }

    //画像ロード
    suspend fun loadImage(url: String): Bitmap? = withContext(Dispatchers.IO) {
        // Assigned only inside the try, and every catch returns null, so the code after the
        // finally reads it only after a successful decode.
        val image: Bitmap?
        var con: HttpURLConnection? = null
        try {
            val url = URL(url)
            con = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connect()
            // decodeStream yields null when the bytes are not a decodable image. use closes the
            // stream even when decoding throws.
            image = con.inputStream.use { BitmapFactory.decodeStream(it) }
            con.disconnect()
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return@withContext null
        } catch (e: IOException) {
            e.printStackTrace()
            return@withContext null
        } finally {
            // Runs on success and on failure, so the connection is released even when connect or
            // reading throws.
            con?.disconnect()
        }

        val fileName = url.split("/").lastOrNull()
        // A null decode result ends the call here, before anything is saved.
        image ?: return@withContext null
        if (fileName != null) {
            saveImage(fileName, image)
        }
        return@withContext image
    }

    suspend fun sendImage(userId: String, image: Bitmap, filename: String): Result<String> =
        withContext(Dispatchers.IO) {
            // Suspends until one listener method resumes it. A null URL and a server error both
            // surface as thrown exceptions rather than a failed Result, so callers only see
            // Result.success or a throw.
            return@withContext suspendCancellableCoroutine { cont ->
                PiyoLogImage.shared().sendImage(
                    userId,
                    image,
                    filename,
                    object : PiyoLogImage.OnSendImageResultListener {
                        override fun onComplete(imageUrl: String?) {
                            if (imageUrl != null) {
                                cont.resume(Result.success(imageUrl))
                            } else {
                                cont.resumeWithException(Exception("Image URL is null"))
                            }
                        }

                        override fun onServerError() {
                            cont.resumeWithException(Exception("Server Error"))
                        }
                    })
            }
        }
}
