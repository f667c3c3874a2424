/*
 * Renders one diary entry as a single-row feed section, showing its text, its first photo (with a
 * video mark when there are two images) or a photo button when there is none. getRowView builds
 * the cell and sets each part's visibility from the entry's content. It also sends every tap to
 * the optional Listener given through setListener; with no listener, taps do nothing. The photo
 * comes from local files first and otherwise from ImageLoader behind a placeholder. showBitmap
 * then sizes the card to the clamped aspect ratio of the bitmap.
 */
package app.brabetia

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.image.ImageFiles
import app.image.ImageLoader
import app.model.DiaryEntry
import jp.co.mivavio.piyolog.R

/**
 * A null entry still yields a row: it shows only the title and edit button, with the text and
 * image hidden.
 */
class DiaryCellAdapter(private val dayLog: DiaryEntry?) : Section() {

    interface Listener {
        fun onEntryClick()
        fun onPhotoButtonClick(view: ImageButton)
        fun onImageViewClick()
    }

    private var feedType = Section.SectionType.DIARY

    private var listener: Listener? = null
    /**
     * Bounds for the width/height ratio applied in showBitmap, so very tall or very wide photos do
     * not stretch the card beyond these proportions.
     */
    private val MIN_ASPECT = 0.75
    private val MAX_ASPECT = 2.0

    override fun getSectionType(): Section.SectionType {
        return feedType
    }

    override fun getRowCount() : Int {
        return 1
    }

    override fun createHeader(parent: ViewGroup?): View {
        return inflateBasicHeader(parent)
    }

    override fun createFooter(parent: ViewGroup?): View {
        return createEmptyView(parent)
    }

    override fun onRowSelected(position: Int) {
        super.onRowSelected(position)
        listener?.onEntryClick()
    }

    /**
     * Each call inflates a fresh cell and ignores convertView, so every visibility change here
     * starts from the layout's own state rather than from a reused row.
     */
    override fun getRowView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = createDiaryView(parent)

        val textView = view.findViewById<TextView>(R.id.diary_text_view)
        val imageView = view.findViewById<ImageView>(R.id.diary_image_view)
        val cardView = view.findViewById<CardView>(R.id.diary_image_card_view)
        val videoMark = view.findViewById<ImageView>(R.id.video_mark_view)
        val dummyView = view.findViewById<View>(R.id.bottom_space)
        val photoButton = view.findViewById<ImageButton>(R.id.photo_button)

        if (dayLog != null) {
            if (dayLog.diary.isNotEmpty()) {
                textView.text = dayLog.diary
            } else {
                textView.visibility = GONE
            }

            if (dayLog.hasImage()) {
                // The parent's context is needed to read local image files.
                loadImage(parent!!.context, imageView, cardView, dayLog)
                if (dayLog.hasTwoImages()) {
                    videoMark.visibility = VISIBLE
                } else {
                    videoMark.visibility = GONE
                }
                photoButton.visibility = GONE
            } else {
                cardView.visibility = GONE
                videoMark.visibility = GONE
                photoButton.visibility = VISIBLE
            }

            // The bottom spacer is dropped only when there is neither text nor an image to
            // separate from what follows.
            if (dayLog.diary.isEmpty() && !dayLog.hasImage()) {
                dummyView.visibility = GONE
            }
        } else {
            textView.visibility = GONE
            cardView.visibility = GONE

            dummyView.visibility = GONE
        }

        view.findViewById<TextView>(R.id.diary_title_text_view).setOnClickListener {
            onTitleClick(it)
        }

        view.findViewById<ImageButton>(R.id.edit_diary_button).setOnClickListener {
            onEditClick(it)
        }

        textView!!.setOnClickListener{
            onTextClick(it)
        }

        photoButton.setOnClickListener {
            onPhotoClick(photoButton, it)
        }

        imageView.setOnClickListener{
            onImageClick(it)
        }

        return view
    }

    /**
     * The row itself reports as not enabled, so taps reach the listener through the click handlers
     * set on child views in getRowView.
     */
    override fun isRowEnabled(position: Int): Boolean {
        return false
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    private fun onTitleClick(view: View?) {
        listener?.onEntryClick()
    }

    private fun onEditClick(view: View?) {
        listener?.onEntryClick()
    }

    private fun onTextClick(view: View?) {
        listener?.onEntryClick()
    }

    private fun onPhotoClick(photoButton: ImageButton, view: View) {
        listener?.onPhotoButtonClick(photoButton)
    }

    private fun onImageClick(view: View) {
        listener?.onImageViewClick()
    }

    /**
     * Inflates without attaching to the parent, so the list view decides placement.
     */
    private fun createDiaryView(parent: ViewGroup?): View {
        parent?.let {
            return LayoutInflater.from(it.context).inflate(R.layout.cell_feed_diary, parent, false)
        }

        return View(null)
    }

    private fun loadImage(context: Context, imageView: ImageView, cardView: CardView, entry: DiaryEntry) {
        // Only the first URL is shown; if it is null the image view is left untouched.
        val photo = entry.splitImageUrls()[0]
        val url = photo ?: return

        // A locally stored bitmap is shown at once. Otherwise the placeholder stays until the
        // asynchronous load calls back.
        val bitmap = ImageFiles.loadBitmap(context, url)
        if (bitmap != null) {
            showBitmap(imageView, cardView, bitmap)
        } else {
            imageView.setImageResource(R.drawable.image_placeholder)
            ImageLoader.getInstance().load(url, object : ImageLoader.ImageLoadListener {
                override fun onImageLoaded(url: String, result: Bitmap?) {
                    // The callback checks that the entry still has an image and that the delivered
                    // URL starts with the one requested. A result arriving for some other photo is
                    // therefore dropped instead of overwriting this cell.
                    if (!entry.hasImage()) {
                        return
                    }
                    if (!url.startsWith(photo!!)) {
                        Log.d("PiyoLogImageLoader", "different url")
                        return
                    }
                    result?.let {
                        showBitmap(imageView, cardView, it)
                    } ?: run {
                        Log.d("PiyoLogImageLoader", "no bitmap")
                    }
                }

                // On failure the placeholder remains.
                override fun onImageLoadFailed(url: String) {

                }
            })
        }
    }

    private fun showBitmap(imageView: ImageView, cardView: CardView, bitmap: Bitmap) {
        Log.d("Diary", "layout image")
        // Example: a 4000×1000 bitmap gives 4.0, clamped to 2.0, producing "h,2.000000:1"; a
        // 600×1200 bitmap gives 0.5, raised to 0.75, producing "h,0.750000:1".
        var ratio = bitmap.width.toDouble() / bitmap.height.toDouble()
        ratio = kotlin.math.max(kotlin.math.min(ratio, MAX_ASPECT), MIN_ASPECT)
        // "%f" follows the default locale, so the decimal separator is normalized to "."
        val str = "h,%s:1".format(String.format("%f", ratio).replace(",", "."))
        Log.d("Photo aspect", str)
        // This cast requires the card's parent to be a ConstraintLayout, since dimensionRatio
        // exists only on its layout params.
        val params = cardView.layoutParams as ConstraintLayout.LayoutParams
        params.dimensionRatio = str
        cardView.layoutParams = params

        imageView.setImageBitmap(bitmap)
    }
}
