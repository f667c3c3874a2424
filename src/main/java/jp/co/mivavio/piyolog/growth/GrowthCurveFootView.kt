/*
 * Draws the "foot" growth curve and turns taps on it into a popup. Each GrowthSeries fills one of
 * xCount equal horizontal slots, with its days spread by dayRange across the slot and its values
 * mapped linearly through yMin, yRangeMax and yScale. onDraw gathers every measurement in series
 * order, draws the dots when showPoints is set, and joins all of them with one polyline. On
 * ACTION_UP the view finds the measurement horizontally nearest the touch within the tapped column
 * and its neighbours. It then asks the listener's GrowthCurveFragment to show, replace or remove
 * the popup, or toggles the dots when nothing is hit. baby must be set for anything to be drawn or
 * hit-tested.
 */
package jp.co.mivavio.piyolog.growth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import jp.co.mivavio.piyolog.R
import app.model.Baby
import unnamed.BabyRepository
import unnamed.CurveType
import unnamed.GrowthCurveFragment
import unnamed.GrowthCurveTapHandler
import unnamed.GrowthPoint
import unnamed.GrowthSeries
import unnamed.MeasureUnit
import unnamed.OnViewTapListener

class GrowthCurveFootView(context: Context, attrs: AttributeSet?) : View(context, attrs) {


    /**
     * Only its nullness is used here; the popup loads its own baby from BabyRepository.
     */
    var baby: Baby? = null
    var yRangeMax = 15 // y軸の分割数
    var xCount = 12 // x軸の分割数

    var yMin = 1.0
    /**
     * Divides the per-unit pixel height, so a larger yScale compresses the curve vertically.
     */
    var yScale = 1.0 //単位間の倍率

    var unit = MeasureUnit.CM
    /**
     * The list index is the slot index; series 3 is drawn in the fourth slot.
     */
    val series = ArrayList<GrowthSeries>()
    var tapListener : OnViewTapListener? = null
    var showPoints : Boolean = true

    private fun getListener() : OnViewTapListener? {
        return tapListener
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        baby?.let {
            var allPoints = ArrayList<PointF>()
            // Only the first 240 series are ever drawn, even if the list is longer.
            for (x in 0 until 240) {
                if (x < series.size) {

                    var points = ArrayList<PointF>()
                    val series = series.get(x)
                    //X軸方向に複数の平均曲線が並ぶ
                    // x軸に沿うような等間隔な並び方の調整の為の倍率
                    val xUnit = width.toFloat() / xCount
                    // Example: width 1200 and xCount 12 give xUnit 100; dayRange 30 gives xScale
                    // 3.33, so day 15 of series 2 lands at 15*3.33+200 = 250.
                    val xScale = xUnit / series.dayRange
                    // y軸に沿うような線形な変化の調整の為の倍率
                    val yUnit = height.toFloat() / yRangeMax / yScale.toFloat()
                    //平均点の表示
                    for (day in series.measurements.keys.sorted()) {
                        val value = series.measurements[day]!!.value()
                        var pointX = day * xScale + x * xUnit
                        // Example: height 600, yRangeMax 15 and yScale 1 give yUnit 40; value 11
                        // with yMin 1 maps to 600-10*40 = 200, and canvas y grows downward, so
                        // larger values sit higher.
                        var y = height - (value - yMin).toFloat() * yUnit
                        points.add(PointF(pointX, y))
                    }

                    allPoints.addAll(points)
                }
            }

            // Dots are 2dp in radius.
            val radius = 2 * resources.displayMetrics.density
            if (showPoints) {
                for (point in allPoints) {
                    val average = context.getColor(R.color.gc_average)
                    val paint = Paint()
                    paint.color = average
                    paint.isAntiAlias = true
                    canvas?.drawCircle(point.x, point.y, radius, paint)
                }
            }
            val average = context.getColor(R.color.gc_average)
            // A path needs at least two points; a lone measurement appears only as a dot, and only
            // while showPoints is true.
            if (allPoints.size >= 2) {
                val lineWidth = resources.displayMetrics.density
                var path = Path()
                path.moveTo(allPoints[0].x, allPoints[0].y)

                val paint = Paint()
                paint.color = average
                paint.isAntiAlias = true
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = lineWidth
                for (i in 1 until allPoints.size) {
                    path.lineTo(allPoints[i].x, allPoints[i].y)

                }
                canvas?.drawPath(path, paint)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // MotionEvents を処理する場合に true を返す
        return when (event.actionMasked) {
            // Claiming ACTION_DOWN is what makes the view receive the matching ACTION_UP.
            MotionEvent.ACTION_DOWN -> {
                // ACTION_DOWN イベントを処理すると決定し、残りのMotionEventを受け取る
                true
            }
            MotionEvent.ACTION_UP-> {
                val (x, y) = event.x to event.y
                Log.d("Growth Curve", "find :" + x + "," + y)

                var tapped = GrowthPoint()

                val width = width.toFloat()
                val height = height.toFloat()
                val d = resources.displayMetrics.density
                val touchRadius = 20 * d //dpi補正
                val touchRect = RectF(x - touchRadius, y - touchRadius, x + touchRadius, y + touchRadius)

                // Splits the width into unit.hCount() columns; at width 1200 and hCount 4, each
                // column is 300px, so x 650 gives uIndex 2.
                var uIndex = Math.floor((x / (width / unit.hCount())).toDouble()).toInt()
                baby?.let {baby ->



                    val start = Math.max(0, uIndex - 1)
                    // The tapped column and one neighbour on each side: uIndex 2 gives start 1 and
                    // end 4, covering columns 1 to 3.
                    val end = Math.min(unit.hCount(), uIndex + 2)

                    var minPoint: GrowthPoint? = null

                    // This is integer division into series slots per column: xCount 12 over hCount
                    // 4 gives 3, so series 3 to 11 are searched; if hCount exceeds xCount, xStep
                    // is 0 and nothing is searched.
                    val xStep = xCount / unit.hCount()

                    for (index in start * xStep until end * xStep) {
                        if (index < series.size) {
                            val series = series.get(index)
                            val xUnit = width.toFloat() / xCount
                            val xScale = xUnit / series.dayRange
                            for (day in series.measurements.keys){
                                var pointX = day * xScale + index * xUnit
                                minPoint?.let {
                                    // Only horizontal distance counts, and the strict comparison
                                    // keeps the earlier point on a tie.
                                    if (Math.abs(x - pointX) < Math.abs(x - it.x)) {
                                        val point = GrowthPoint()
                                        point.x = pointX
                                        point.seriesIndex = index
                                        point.day = day
                                        point.measurement = series.measurements[day]!!
                                        point.applyCurveType(CurveType.Foot)
                                        minPoint = point
                                    }
                                } ?: run {
                                    val point = GrowthPoint()
                                    point.x = pointX
                                    point.seriesIndex = index
                                    point.day = day
                                    point.measurement = series.measurements[day]!!
                                    point.applyCurveType(CurveType.Foot)
                                    minPoint = point
                                }
                            }
                        }
                    }

                    // y is computed only for the winning point, using the same mapping as onDraw.
                    val yUnit = height / yRangeMax / yScale
                    minPoint?.let {
                        it.y = (height - (it.measurement.value() - yMin) * yUnit).toFloat()
                        Log.d("Growth Curve", "y :" + it.y)
                    }
                    minPoint?.let {point ->
                        if (point.isInside(touchRect)) {
                            tapped = point
                        }
                    }
                }
                val listener = getListener()
                listener?.let {
                    // Assumes the listener is a GrowthCurveTapHandler whose fragment is a
                    // GrowthCurveFragment; any other type throws ClassCastException.
                    val fragment:GrowthCurveFragment = (it as GrowthCurveTapHandler).fragment as GrowthCurveFragment
                    Log.d("Growth Curve", "show popup")
                    // On a miss, an open popup is closed; only when no popup is open do the dots
                    // toggle.
                    if (tapped.curveType == CurveType.None) {
                        Log.d("Growth Curve", "show popup none")
                        fragment.popupView?.let {
                            fragment.contentsLayout.removeView(it)
                            fragment.popupView = null
                        }?: run{
                            showPoints = !showPoints
                            invalidate()
                        }
                    } else {
                        var popupView = View.inflate(fragment.context, R.layout.view_grouth_curve_popup, null)
                        // If the inflated root is not a GrowthCurvePopupView, no popup is shown
                        // and the tap toggles the dots instead.
                        if (popupView is GrowthCurvePopupView) {
                            // Any existing popup is removed first, so at most one popup is
                            // attached at a time.
                            fragment.popupView?.let {
                                fragment.contentsLayout.removeView(it)
                                fragment.popupView = null
                            }
                            fragment.popupView = popupView
                            val d = fragment.resources.displayMetrics.density
                            val voiceWidth = 78 * d
                            val voiceHeight = 90 * d
                            // Example at density 2, giving a 156x180px popup: tapped.y 60 is under
                            // 180, so yy = 60. tapped.y 400 gives yy = 220, above the point.
                            val yy = if (tapped.y < voiceHeight) tapped.y else tapped.y - voiceHeight
                            // Clamps the popup horizontally; at density 2 (156px wide, half 78)
                            // with a 1000px view, x 50 gives 0, x 950 gives 844, and x 500 gives
                            // 422.
                            val xx = if (tapped.x < voiceWidth / 2) 0f else
                                if ((fragment.footView().width - tapped.x) < voiceWidth / 2) (fragment.footView().width - voiceWidth) else tapped.x - voiceWidth / 2
                            // If no baby can be loaded, the tap falls back to toggling the dots.
                            val baby = BabyRepository.getInstance().loadBaby(fragment.requireActivity().applicationContext)
                            baby?.let {
                                popupView.setBaby(it)
                                popupView.bind(tapped)
                                popupView.setOriginX(xx.toInt())
                                popupView.setOriginY(yy.toInt())
                                // Adds the foot view's own x and y to the view-local origin, so
                                // the margins account for where the foot view sits.
                                val point = Point(xx.toInt() + fragment.footView().x.toInt(), yy.toInt() + fragment.footView().y.toInt())
                                Log.d("Growth Curve", "event : " + tapped.x + "," + tapped.y)
                                Log.d("Growth Curve", "margin : " + point.x + "," + point.y)
                                val layoutParams = RelativeLayout.LayoutParams(voiceWidth.toInt(), voiceHeight.toInt())
                                layoutParams.setMargins(point.x, point.y, 0, 0)
                                popupView.layoutParams = layoutParams
                                fragment.contentsLayout.addView(popupView)
                            } ?: run {
                                showPoints = !showPoints
                                invalidate()
                            }
                        } else {
                            showPoints = !showPoints
                            invalidate()
                        }
                    }
                } ?: run {
                    // Without a listener, a tap neither shows a popup nor toggles the dots.
                    Log.d("GrowthCurve", "no listener")
                }
                //返り値では必ずsuper.onTouchEvent()を呼ぶ
                performClick()
                // The UP branch returns whatever super.onTouchEvent reports, after performClick
                // has fired any click handling.
                super.onTouchEvent(event)
            }
            else -> {
                // Moves, cancels and other actions go straight to the default View handling.
                super.onTouchEvent(event)
            }
        }
    }

    fun setOnViewTapListener( listener: OnViewTapListener?) {
        tapListener = listener
    }
}
