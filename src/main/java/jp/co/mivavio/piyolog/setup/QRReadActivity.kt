/*
 * Opens the camera once the preview surface exists and tries to decode a QR code from each preview
 * frame. It returns the first text found and then finishes. The camera is released when the
 * surface goes, on pause and after a hit, and onResume reopens it when the surface survived the
 * pause.
 */
package jp.co.mivavio.piyolog.setup

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R

/**
 * Reads a share or take-over QR code with the camera and returns its text as the "qr_code" extra
 * (RESULT_OK). Back returns RESULT_CANCELED.
 */
@Suppress("DEPRECATION")
class QRReadActivity : BaseActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_read)
        findViewById<SurfaceView>(R.id.qr_preview).holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // A failed or null open leaves camera null and shows no preview. Nothing is retried until
        // the next resume or surface creation.
        val c = try { Camera.open() } catch (e: RuntimeException) { null } ?: return
        camera = c
        c.setPreviewDisplay(holder)
        c.setPreviewCallback(this)
        c.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }

    /** Each preview frame (NV21) is decoded until one holds a QR code. */
    override fun onPreviewFrame(data: ByteArray?, c: Camera?) {
        val size = c?.parameters?.previewSize ?: return
        if (data == null) return
        // The whole frame is used as luminance, with no cropping and no mirroring. A frame with no
        // code throws and is skipped, so scanning just goes on with the next frame.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            return
        }
        // Releasing first stops further frames from delivering a second result.
        releaseCamera()
        setResult(Activity.RESULT_OK, Intent().putExtra("qr_code", text))
        finish()
    }

    private fun releaseCamera() {
        camera?.let {
            // The callback is cleared before stopping so no frame reaches a released camera.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun onResume() {
        super.onResume()
        val holder = findViewById<SurfaceView>(R.id.qr_preview).holder
        // surfaceCreated is not called again for a surface that stayed valid, so the camera is
        // reopened here.
        if (camera == null && holder.surface.isValid) surfaceCreated(holder)
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }
}
