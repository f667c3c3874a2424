/*
 * Builds a single full-width image view for an article image. The view is sized in
 * density-independent units and filled asynchronously by Picasso.
 */
package app.article

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Picasso

class ImageBlock(private val src: String) : ContentBlock() {
    override fun buildViews(context: Context):ArrayList<View> {
        Log.d("image block", "src = $src")
        val views = ArrayList<View>()

        val image = ImageView(context)
        val d = context.resources.displayMetrics.density
        // The height is 240 dp converted to pixels, so at density 2.0 it is 480 px.
        val csp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (240 * d).toInt())
        csp.bottomMargin = (16 * d).toInt()
        image.layoutParams = csp
        val picasso = Picasso.get()
        val requestCreator = picasso.load(src)
        // fit() waits until the view is measured and scales the image to its bounds. centerCrop()
        // then fills those bounds, cropping any overflow.
        val requestCreator1 = requestCreator.fit()
        val requestCreator2 = requestCreator1.centerCrop()
        requestCreator2.into(image)

        views.add(image)
        return views
    }
}
