/*
 * Displays a list of bitmaps full-screen one at a time, with previous and next buttons, and a tap
 * on the layout closes the dialog. newInstance stores the list, and onCreateView binds the views
 * and shows the image at currentIndex. Each button click moves the index within bounds, then calls
 * showCurrentImage and updateButtons in that order, so the picture and the arrow visibility stay
 * in step.
 */
package app.input2

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.R

/**
 * イメージをダイアログで表示します。
 * 複数の画像がある場合、前後に動かすこともできます。
 */
class ImagePreviewDialogFragment : DialogFragment() {

  /**
   * Index into bitmaps of the image on screen; the click handlers keep it between 0 and
   * bitmaps.size - 1.
   */
  private var currentIndex: Int = 0

  lateinit var imageView: ImageView
  lateinit var prevButton: ImageButton
  lateinit var nextButton: ImageButton

  /**
   * Should hold at least one bitmap before the view is created; with none, showCurrentImage shows no
   * image.
   */
  var bitmaps: java.util.ArrayList<Bitmap> = java.util.ArrayList()

  override fun onAttach(context: Context) {
    super.onAttach(context)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_image_preview_dialog, container, false)

    val imagePreviewLayout = view.findViewById<ViewGroup>(R.id.linear_layout)
    imagePreviewLayout.setOnClickListener {
      dismiss()
    }

    imageView = view.findViewById(R.id.image_view)
    prevButton = view.findViewById(R.id.prev_button)
    nextButton = view.findViewById(R.id.next_button)

    // showCurrentImage and updateButtons read the lateinit views, so they must run after the
    // findViewById calls above.
    showCurrentImage()

    updateButtons()
    prevButton.setOnClickListener {
      if (currentIndex > 0) {
        --currentIndex
      }
      showCurrentImage()
      updateButtons()
    }
    nextButton.setOnClickListener {
      // Clamps at the last index: with 3 bitmaps, index 2 stays 2, and the redraw below still
      // runs.
      if (currentIndex < bitmaps.size - 1) {
        ++currentIndex
      }
      showCurrentImage()
      updateButtons()
    }

    return view
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onDetach() {
    super.onDetach()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = Dialog(requireActivity())

    // The dialog is built with no title and a transparent background, and is stretched to match
    // the parent, so the preview fills the window.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.fragment_image_preview_dialog)

    // ダイアログの背景色を透明に変更
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // 縦横の大きさをアプリ全体に広げる
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    return dialog
  }

  /**
   * カレントIDにある画像を参照しImageViewに表示する
   */
  private fun showCurrentImage() {
    val bitmap = bitmaps.getOrNull(currentIndex) ?: return
    imageView.setImageBitmap(bitmap)
  }

  /**
   * ボタンの表示・非表示をセットする
   */
  private fun updateButtons() {
    //  ボタンの状態変更
    if (bitmaps.size == 1) {
      prevButton.visibility = View.INVISIBLE
      nextButton.visibility = View.INVISIBLE
    } else {
      prevButton.visibility = if (currentIndex == 0) View.INVISIBLE else View.VISIBLE
      nextButton.visibility =
        if (currentIndex == bitmaps.size - 1) View.INVISIBLE else View.VISIBLE
    }
  }

  companion object {
    /**
     * イメージのリストを引数にとりPreviewを表示するフラグメントを作る
     */
    fun newInstance(bitmaps: java.util.ArrayList<Bitmap>): ImagePreviewDialogFragment {
      val fragment = ImagePreviewDialogFragment()
      // The list is assigned by reference, so later changes the caller makes to it show up in the
      // dialog.
      fragment.bitmaps = bitmaps
      return fragment
    }
  }
}
