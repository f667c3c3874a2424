/*
 * Shows a title-less popup with one image and one text, both passed as fragment arguments.
 * newInstance packs them into a Bundle, onCreate reads them back into the two fields, and
 * onCreateDialog builds the Dialog from fragment_help_popup with those values.
 */
package app.input2

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.piyolog.R

class HelpPopupDialog : DialogFragment() {
    /**
     * Both stay null until onCreate finds arguments to read them from.
     */
    private var imageResourceId: Int? = null
    private var text: String? = null
    /**
     * Emptied in onDestroyView. No other code in this class reads or writes it.
     */
    val cache = mutableMapOf<Any, Any>()

    fun clearCache() {
        cache.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            imageResourceId = it.getInt(ARG_IMAGE_RESOURCE_ID)
            text = it.getString(ARG_TEXT)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_help_popup)
        val imageView = dialog.findViewById<ImageView>(R.id.image_view)
        // Needs the arguments set by newInstance. Without them imageResourceId is still null here
        // and the !! throws.
        imageView.setImageResource(imageResourceId!!)
        val textView = dialog.findViewById<TextView>(R.id.text_view)
        textView.text = text
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object Factory {
        private const val ARG_IMAGE_RESOURCE_ID = "image_resource_id"
        private const val ARG_TEXT = "text"
        fun newInstance(imageResourceId: Int, text: String): HelpPopupDialog {
            val fragment = HelpPopupDialog()
            val args = Bundle()
            args.putInt(ARG_IMAGE_RESOURCE_ID, imageResourceId)
            args.putString(ARG_TEXT, text)
            fragment.arguments = args
            return fragment
        }
    }
}
