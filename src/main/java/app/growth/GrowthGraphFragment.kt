/*
 * Shows a growth-curve graph for the selected baby. onCreateView returns a loading layout at once
 * and inflates the real graph layout off the main thread. When that layout arrives, setupViews
 * binds the child views, restores the saved scale, hooks curve taps and calls refreshBaby.
 * refreshBaby reads the selected baby and the chosen curve source and sets the caption, then
 * updateGrowthCurve pushes the scale and source into the background, axis and curve views and
 * redraws them. Taps on the curve come back as events that showPopup turns into popups: at most
 * one for weight and one for everything else, added to contentsLayout.
 */
package app.growth

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import app.common.AppSettings
import app.model.DataManager
import app.model.Sex
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.growth.GrowthCurveBackgroundView
import jp.co.mivavio.piyolog.growth.GrowthCurveCmView
import jp.co.mivavio.piyolog.growth.GrowthCurveKgView
import jp.co.mivavio.piyolog.growth.GrowthCurveMonthView
import jp.co.mivavio.piyolog.growth.GrowthCurvePopupView
import jp.co.mivavio.piyolog.growth.GrowthCurveView
import java.util.Date

class GrowthGraphFragment : androidx.fragment.app.Fragment() {

    lateinit var growthCurveView: GrowthCurveView
    lateinit var kgView: GrowthCurveKgView
    lateinit var cmView: GrowthCurveCmView
    lateinit var monthView: GrowthCurveMonthView
    lateinit var captionTextView: TextView

    private var weightPopupView: GrowthCurvePopupView? = null
    private var otherPopupView: GrowthCurvePopupView? = null

    /**
     * Set by refreshBaby when the baby has no birthday or no sex; while true, updateGrowthCurve
     * returns early, so the graph views keep whatever they last drew.
     */
    private var noBabyData: Boolean = false
    /**
     * Turns true only after the async inflation callback has bound the lateinit views, so an
     * earlier call to refreshBaby returns before touching unset properties.
     */
    private var viewCreated: Boolean = false

    lateinit var contentsLayout: RelativeLayout
    lateinit var growthCurveBackgroundView: GrowthCurveBackgroundView

    /**
     * Saved under the "scale" key in onSaveInstanceState and read back in setupViews after a
     * recreate.
     */
    var scale: GrowthScale = GrowthScale.NONE
    private var source: GrowthSource = GrowthSource.JAPAN

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("GrowthCurveGraphFragment", "onCreateView")

        val loadingView = inflater.inflate(R.layout.view_loading, container, false)
        val loadingLayout = loadingView as ViewGroup

        // The graph layout is inflated asynchronously, so every lateinit view field stays unset
        // until the callback below runs.
        val asyncInflater = AsyncLayoutInflater(this.requireContext())
        asyncInflater.inflate(R.layout.fragment_growth_curve_graph, loadingLayout)
        { view, resid, parent ->
            // add the inflated layout to the loading view
            loadingLayout.addView(view)
            // The savedInstanceState captured by onCreateView is passed along so the scale can
            // still be restored after the delayed inflation.
            setupViews(view, savedInstanceState)
        }

        return loadingLayout
    }

    private fun setupViews(view: View, savedInstanceState: Bundle?) {
        val start = Date().time

        this.contentsLayout = view.findViewById(R.id.contents_layout)
        this.growthCurveBackgroundView = view.findViewById(R.id.growth_curve_background_view)
        this.growthCurveView = view.findViewById(R.id.growth_curve_view)
        this.kgView = view.findViewById(R.id.kg_view)
        this.cmView = view.findViewById(R.id.cm_view)
        this.monthView = view.findViewById(R.id.month_view)
        this.captionTextView = view.findViewById<View>(R.id.captionTextView) as TextView

        if (savedInstanceState != null) {
            val scaleModeString: String? = savedInstanceState.getString("scale")
            // A missing string falls back to ONE_YEAR; valueOf throws if the stored name is not a
            // GrowthScale constant.
            scale = GrowthScale.valueOf(scaleModeString ?: "ONE_YEAR")
        }

        this.growthCurveView.setOnViewTapListener {
            showPopup(it)
        }

        this.viewCreated = true

        // Must come after viewCreated is set, or refreshBaby would return without drawing.
        refreshBaby()

        Log.d("GrowthCurveGraphFragment","onCreateView finish:" + (Date().time - start))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("scale",scale.name)
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns without changes until the views exist and the fragment is attached, and also when no
     * baby is selected.
     */
    fun refreshBaby() {
        if (!this.viewCreated) {
            return
        }

        if (!isAdded) {
            return
        }

        val baby = DataManager.getInstance().getSelectedBaby(requireContext()) ?: return

        this.source = AppSettings.getGrowthCurveSource(requireContext())

        // A zero birthday or an undefined sex counts as missing data, and the caption and curve
        // are left unchanged.
        if (baby.birthdayValue != 0 && baby.sexEnum != Sex.UNDEFINED) {
            noBabyData = false

            this.growthCurveBackgroundView.setSex(baby.sexEnum)

            this.growthCurveView.setBaby(baby)

            when (this.source) {
                GrowthSource.WHO -> {
                    captionTextView.setText(R.string.fragment_growth_curve_graph_caption_who)
                }
                GrowthSource.JAPAN -> {
                    captionTextView.setText(R.string.fragment_growth_curve_graph_caption)
                }
                GrowthSource.JAPAN_TWINS -> {
                    captionTextView.setText(R.string.fragment_growth_curve_graph_caption_japan_twins)
                }
                GrowthSource.JAPAN_TRIPLETS -> {
                    captionTextView.setText(R.string.fragment_growth_curve_graph_caption_japan_triplets)
                }
            }

        } else {
            noBabyData = true
        }

        updateGrowthCurve()
    }

    private fun updateGrowthCurve() {
        Log.d("GrowthGraphFragment", "updateGrowthCurve")

        if (this.noBabyData) {
            Log.d("GrowthGraphFragment", "scale none")

            return
        }

        // Every axis view gets the same scale as the curve so its labels line up; invalidate
        // forces each one to redraw.
        growthCurveBackgroundView.setGrowthCurveScale(scale)
        growthCurveBackgroundView.setGrowthCurveSource(source)
        cmView.setGrowthCurveScale(scale)
        kgView.setGrowthCurveScale(scale)
        monthView.setGrowthCurveScale(scale)
        growthCurveView.loadData(scale)

        cmView.invalidate()
        kgView.invalidate()
        monthView.invalidate()
        growthCurveBackgroundView.invalidate()
    }

    private fun showPopup(event: GrowthTapEvent) {
        Log.d("Growth Curve", "show popup")

        // A None event removes both popups.
        if (event.type == PopupType.None) {
            Log.d("Growth Curve", "show popup none")

            this.weightPopupView?.also {
                contentsLayout.removeView(it)
                this.weightPopupView = null
            }

            this.otherPopupView?.also {
                contentsLayout.removeView(it)
                this.otherPopupView = null
            }
            return
        }

        // If the inflated root is not a GrowthCurvePopupView, returns before any existing popup is
        // replaced.
        val popupView = View.inflate(context, R.layout.view_growth_curve_popup, null) as? GrowthCurvePopupView ?: return

        // Both weight kinds share one slot and every other type shares the second, so a new popup
        // replaces only the old one in its own slot.
        when (event.type) {
            PopupType.Weight, PopupType.WeightAdjusted -> {
                this.weightPopupView?.also {
                    contentsLayout.removeView(it)
                    this.weightPopupView = null
                }
                this.weightPopupView = popupView
            }
            else -> {
                this.otherPopupView?.also {
                    contentsLayout.removeView(it)
                    this.otherPopupView = null
                }
                this.otherPopupView = popupView
            }
        }

        val density = resources.displayMetrics

        // The popup is 78 by 90 dp, converted to pixels; at density 2 that is 156 by 180 px.
        val popupWidth = 78 * density.density

        val popupHeight = 90 * density.density

        // below the tap point when there is room, otherwise above it
        val popupOriginY = (if (event.eventY < popupHeight - 20 * density.density) {
            // At density 2 the threshold is 180 - 40 = 140 px: a tap at y=100 puts the top at 100,
            // while a tap at y=300 puts it at 120.
            event.eventY
        } else {
            event.eventY - popupHeight
        }).toInt()


        // Centers the popup on the tap but pins it to the nearer edge when half its width would
        // overflow. With a 1000 px view and a 156 px popup, taps at x=50, 500 and 950 give 0, 422
        // and 844.
        val popupOriginX = (if (event.eventX < popupWidth / 2) {
            0F
        } else if (growthCurveView.width - event.eventX < popupWidth / 2) {
            growthCurveView.width - popupWidth
        } else {
            event.eventX - popupWidth / 2
        }).toInt()

        val baby = DataManager.getInstance().getSelectedBaby(this.requireActivity().applicationContext) ?: return

        popupView.baby = baby
        popupView.bind(event)
        // The origin stays relative to the curve view, while the margins below are relative to
        // contentsLayout.
        popupView.originX = popupOriginX
        popupView.originY = popupOriginY

        val parent = this.growthCurveView

        // Adding the curve view's position converts the tap-relative origin into margins within
        // the RelativeLayout.
        val popupViewMarginLeft = popupOriginX + parent.x.toInt()
        val popupViewMarginTop = popupOriginY + parent.y.toInt()

        Log.d("Growth Curve", "event : " + event.eventX + "," + event.eventY)
        Log.d("Growth Curve", "margin : " + popupViewMarginLeft + "," + popupViewMarginTop)

        // A fixed-size box whose top-left corner is placed by the left and top margins.
        val lp = RelativeLayout.LayoutParams(popupWidth.toInt(), popupHeight.toInt())
        lp.setMargins(popupViewMarginLeft, popupViewMarginTop, 0, 0)
        popupView.layoutParams = lp

        contentsLayout.addView(popupView)
    }
}
