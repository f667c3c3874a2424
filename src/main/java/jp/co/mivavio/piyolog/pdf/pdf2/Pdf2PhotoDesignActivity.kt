package jp.co.mivavio.piyolog.pdf.pdf2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import app.pdf.PdfCoverSettings.CoverCharacter
import app.pdf.binding.PhotoDesignBinding
import jp.co.mivavio.piyolog.BaseActivity
import jp.co.mivavio.piyolog.R
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Crop screen for the cover photo. The picked image ("uri") can be moved and zoomed under a
 * circle (PHOTO_CIRCLE1, 320dp) or 4:3 (PHOTO_SQUARE1, 320x240dp) window; Done returns the part
 * inside the window as JPEG bytes ("image") with the shape code ("design").
 */
class Pdf2PhotoDesignActivity : BaseActivity() {
    private lateinit var binding: PhotoDesignBinding
    private var design: CoverCharacter = CoverCharacter.PHOTO_CIRCLE1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PhotoDesignBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.topBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.activity_pdf_menu_cover)

        design = CoverCharacter.Factory.fromCode(intent.getIntExtra("design", CoverCharacter.PHOTO_CIRCLE1.code))
        binding.circleMaskView.visibility = if (design == CoverCharacter.PHOTO_SQUARE1) View.GONE else View.VISIBLE
        binding.squareMaskView.visibility = if (design == CoverCharacter.PHOTO_SQUARE1) View.VISIBLE else View.GONE

        val uri = intent.getParcelableExtra<Uri>("uri")
        if (uri != null) {
            try {
                contentResolver.openInputStream(uri)?.use { input ->
                    binding.imageView.setImageBitmap(BitmapFactory.decodeStream(input))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                finish()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            MENU_DONE -> {
                finishWithImage()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /** Draws the zoomed image as shown and cuts out the window under the mask. */
    private fun finishWithImage() {
        val view = binding.imageView
        if (view.width <= 0 || view.height <= 0) {
            finish()
            return
        }
        val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shown))
        val density = resources.displayMetrics.density
        val w = minOf((320 * density).toInt(), view.width)
        val h = minOf((if (design == CoverCharacter.PHOTO_SQUARE1) 240 * density else 320 * density).toInt(), view.height)
        val cropped = Bitmap.createBitmap(shown, (view.width - w) / 2, (view.height - h) / 2, w, h)
        val bytes = ByteArrayOutputStream().use {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, it)
            it.toByteArray()
        }
        val data = Intent()
        data.putExtra("design", design.code)
        data.putExtra("image", bytes)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        private const val MENU_DONE = 1
    }
}
