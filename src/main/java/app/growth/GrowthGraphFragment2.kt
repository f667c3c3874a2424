/*
 * Draws the head growth-curve graph for the selected baby and shows a popup where the user taps
 * the curve. onCreateView binds the layout's views, sends curve-view taps to showPopup, and calls
 * initBaby. initBaby reads the baby and the curve-source setting, marks whether the data is
 * usable, and configures the background, the curve and the caption. It then calls
 * updateGrowthCurve, which passes the source and scale to the views and redraws them. At most one
 * popup is tracked in popupView, and each tap first removes the previous one from contentsLayout.
 */
package app.growth

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.common.AppSettings
import app.model.Baby
import app.model.DataManager
import app.model.Sex
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.growth.GrowthCurveChestCmView
import jp.co.mivavio.piyolog.growth.GrowthCurveHeadBackgroundView
import jp.co.mivavio.piyolog.growth.GrowthCurveHeadCmView
import jp.co.mivavio.piyolog.growth.GrowthCurveHeadView
import jp.co.mivavio.piyolog.growth.GrowthCurveMonthView
import jp.co.mivavio.piyolog.growth.GrowthCurvePopupView

class GrowthGraphFragment2 : Fragment() {

    lateinit var contentsLayout: RelativeLayout
    lateinit var growthCurveBackgroundView: GrowthCurveHeadBackgroundView
    lateinit var growthCurveView: GrowthCurveHeadView
    lateinit var headCmView: GrowthCurveHeadCmView
    lateinit var chestCmView: GrowthCurveChestCmView
    lateinit var monthView: GrowthCurveMonthView
    lateinit var captionTextView: TextView

    // MARK: - fragment lifecycle
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_growth_curve_head_graph, container, false)
        contentsLayout = view.findViewById<RelativeLayout>(R.id.contents_layout)
        growthCurveBackgroundView = view.findViewById<GrowthCurveHeadBackgroundView>(R.id.growth_curve_background_view)
        growthCurveView = view.findViewById<GrowthCurveHeadView>(R.id.growth_curve_view)
        headCmView = view.findViewById<GrowthCurveHeadCmView>(R.id.cm_view)
        chestCmView = view.findViewById<GrowthCurveChestCmView>(R.id.chest_cm_view)
        monthView = view.findViewById<GrowthCurveMonthView>(R.id.month_view)

        captionTextView = view.findViewById<View>(R.id.captionTextView) as TextView

        // Taps on the curve arrive as GrowthTapEvent objects, and each one either replaces the
        // popup or removes it.
        growthCurveView.setOnViewTapListener {
            showPopup(it)
        }

        initBaby()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached entries are dropped together with the views, so a recreated view starts with
        // an empty map.
        clearCache()
    }

    // MARK: - method - data
    val cache = mutableMapOf<Any, Any>()
    private val curveType = GrowthScale.HEAD
    private var curveSource = GrowthSource.JAPAN

    fun clearCache() {
        cache.clear()
    }

    private var popupView: GrowthCurvePopupView? = null

    fun initBaby() {
        // With no selected baby the method returns at once, so curveSource, noBabyData and the
        // views stay as they were, and no redraw happens.
        val baby: Baby = DataManager.getInstance().getSelectedBaby(requireActivity().applicationContext) ?: return

        curveSource = AppSettings.getGrowthCurveSource(requireActivity())

        // A birthday of 0 or an undefined sex counts as unusable data, and updateGrowthCurve then
        // returns without loading any curve.
        if (baby.birthdayValue == 0 || baby.sexEnum == Sex.UNDEFINED) {
            noBabyData = true
        } else {
            // データあり
            noBabyData = false

            growthCurveBackgroundView.setSex(baby.sexEnum)

            growthCurveView.setBaby(baby)

            // Any other source leaves the caption text unchanged.
            when(curveSource) {
                GrowthSource.WHO -> {
                    captionTextView.setText(R.string.fragment_growth_curve_graph_caption_who_head)
                }
                GrowthSource.JAPAN,
                GrowthSource.JAPAN_TWINS,
                GrowthSource.JAPAN_TRIPLETS-> {
                    captionTextView.setText(R.string.fragment_growth_curve_graph_caption)
                }
                else -> {
                }
            }
        }

        // This runs in both branches, and it depends on noBabyData having just been set above.
        updateGrowthCurve()
    }

    private fun showPopup(event: GrowthTapEvent) {

        Log.d("Growth Curve", "show popup")

        // A None event only closes the current popup, if there is one.
        if (event.type == PopupType.None) {
            Log.d("Growth Curve", "show popup none")
            popupView?.let {
                contentsLayout.removeView(it)
            }

            popupView = null

            return
        }

        val view = View.inflate(context, R.layout.view_growth_curve_popup, null)
        // If the inflated root is not a popup view, the method returns and any existing popup
        // stays on screen.
        val popupView = view as? GrowthCurvePopupView ?: return

        // 既存のポップアップを削除
        this.popupView?.let {
            contentsLayout.removeView(it)
        }
        this.popupView = popupView

        // 表示位置
        val pixelDensity = resources.displayMetrics.density
        // The popup is 78 by 90 dp, converted to pixels; at density 2 that is 156 by 180 px.
        val width = (78.0f * pixelDensity)
        val height = (90.0f * pixelDensity)

        // マージン(位置調整)
        val originY = if (event.eventY < (height / 2.0f)) {
            event.eventY.toInt()
        } else {
            (event.eventY - height).toInt()
        }

        // The popup is centred on the tap but clamped to the curve view's edges; at a 156 px popup
        // and a 1000 px view, eventX 990 gives 844 and eventX 50 gives 0.
        val originX: Int = if (event.eventX < (width / 2.0f)) {
            0
        } else if ((growthCurveView.width - event.eventX) < (width / 2.0f)) {
            (growthCurveView.width - width).toInt()
        } else {
            (event.eventX - (width / 2.0f)).toInt()
        }

        val baby = DataManager.getInstance().getSelectedBaby(requireActivity().applicationContext) ?: return
        popupView.baby = baby
        popupView.bind(event)
        popupView.originX = originX
        popupView.originY = originY

        // レイアウトパラメータ
        val marginLeft: Int = originX + growthCurveView.x.toInt()
        val marginTop: Int = originY + growthCurveView.y.toInt()

        Log.d("Growth Curve", "event : " + event.eventX + "," + event.eventY)
        Log.d("Growth Curve", "margin : $marginLeft,$marginTop")

        val lp: ViewGroup.MarginLayoutParams = RelativeLayout.LayoutParams(width.toInt(), height.toInt())
        lp.setMargins(marginLeft, marginTop, 0, 0)

        popupView.layoutParams = lp

        contentsLayout.addView(popupView)
    }

    private fun updateGrowthCurve() {
        Log.d("GrowthGraphFragment", "updateGrowthCurve")

        // With no usable data the views are not updated.
        if (noBabyData) {
            // データなし → どうしようか
            Log.d("GrowthGraphFragment", "scale none")
            return
        }

        growthCurveBackgroundView.setGrowthCurveSource(curveSource)

        monthView.setGrowthCurveScale(curveType)
        growthCurveView.loadData(curveType)

        headCmView.invalidate()
        chestCmView.invalidate()
        monthView.invalidate()
        growthCurveBackgroundView.invalidate()
    }

    /**
     * Only initBaby sets this flag, and updateGrowthCurve reads it.
     */
    private var noBabyData = false
}
