/*
 * Shows a balloon popup for a tapped point on a growth chart and draws a pointer triangle from the
 * balloon toward that point. bind stores the tap event, picks a text colour and balloon background
 * by the event's PopupType, then fills the date, age and value text views. The adjusted types
 * count from the baby's due date instead of the birthday, and all four share one colour. onDraw
 * reads the stored event again, shifts its tap coordinates by this view's originX/originY into
 * local space, and fills a triangle in the matching colour. The caller sets baby before bind and
 * sets originX/originY before drawing, since neither is assigned here.
 */
package jp.co.mivavio.piyolog.growth

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Log
import android.widget.RelativeLayout
import android.widget.TextView
import android.view.View
import androidx.core.content.ContextCompat
import app.common.DateUtils
import app.common.Localizer
import app.growth.GrowthTapEvent
import app.growth.PopupType
import app.model.Baby
import jp.co.mivavio.piyolog.R

class GrowthCurvePopupView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val path = Path()
    private val paint = Paint()
    /**
     * Set by bind. onDraw draws nothing while it is null, and the update helpers read it with !!,
     * so they rely on bind having assigned it first.
     */
    var popupEvent: GrowthTapEvent? = null
    /**
     * Must be assigned before bind, or the date and age helpers return early and leave those text
     * views unchanged.
     */
    var baby: Baby? = null

    /**
     * Subtracted from the event's tap coordinates in onDraw to map them into this view; e.g.
     * eventX 300 with originX 250 puts the apex at x 50. These differ from the event's own
     * originX/originY, which hold months and days.
     */
    var originX = 0
    var originY = 0
    @JvmField
    var cache = mutableMapOf<Any?, Any?>()

    fun bind(popupEvent: GrowthTapEvent) {
        this.popupEvent = popupEvent
        val valueTextView: TextView = findViewById(R.id.value_text_view)
        val balloonView: View = findViewById(R.id.balloon_view)
        // Types outside the eight listed fall to the empty else and leave the text views and
        // background as they were.
        when (popupEvent.type) {
            PopupType.Height -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_height))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_height)
                updateDateAndAge()
                updateHeightValue()
            }
            PopupType.Weight -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_weight))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_weight)
                updateDateAndAge()
                updateWeightValue()
            }
            PopupType.Head -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_head))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_head)
                updateDateAndAge()
                updateHeadValue()
            }
            PopupType.Chest -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_chest))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_chest)
                updateDateAndAge()
                updateChestValue()
            }
            // The adjusted types differ from the plain ones only in their shared colour and
            // background and in counting the date from the due date.
            PopupType.HeightAdjusted -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_adjusted))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_adjusted)
                updateAdjustedDateAndAge()
                updateHeightValue()
            }
            PopupType.WeightAdjusted -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_adjusted))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_adjusted)
                updateAdjustedDateAndAge()
                updateWeightValue()
            }
            PopupType.HeadAdjusted -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_adjusted))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_adjusted)
                updateAdjustedDateAndAge()
                updateHeadValue()
            }
            PopupType.ChestAdjusted -> {
                valueTextView.setTextColor(ContextCompat.getColor(context, R.color.growth_adjusted))
                balloonView.background = ContextCompat.getDrawable(context, R.drawable.popup_shape_adjusted)
                updateAdjustedDateAndAge()
                updateChestValue()
            }
            else -> { }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val e = popupEvent ?: return

        val metrics = resources.displayMetrics
        val width = width.toFloat()
        val height = height.toFloat()
        val eventX = e.eventX
        val eventY = e.eventY

        val dx = eventX - originX
        val dy = eventY - originY
        // The pointer's base is given in dp and converted to pixels, so at density 2.0 it is 80 px
        // wide.
        val triangleWidth = 40.0f * metrics.density
        Log.d("Popup", "x:$dx")
        Log.d("Popup", "y:$dy")

        // Triangle from the balloon's centre to the tapped point
        path.reset()
        // The base runs horizontally through the view's centre, e.g. from x 60 to x 140 in a 200
        // px wide view at density 2.0, and the apex sits at the tapped point.
        path.moveTo(width / 2f - triangleWidth / 2f, height / 2f)
        path.lineTo(width / 2f + triangleWidth / 2f, height / 2f)
        path.lineTo(dx, dy)
        path.close()
        // The paint is reused, so a type that reaches the empty else draws with the last colour
        // set, or black on a fresh Paint.
        when (e.type) {
            PopupType.Height -> {
                paint.color = ContextCompat.getColor(context, R.color.growth_height)
            }
            PopupType.Weight -> {
                paint.color = ContextCompat.getColor(context, R.color.growth_weight)
            }
            PopupType.Head -> {
                paint.color = ContextCompat.getColor(context, R.color.growth_head)
            }
            PopupType.Chest -> {
                paint.color = ContextCompat.getColor(context, R.color.growth_chest)
            }
            PopupType.HeightAdjusted, PopupType.WeightAdjusted,
            PopupType.HeadAdjusted, PopupType.ChestAdjusted -> {
                paint.color = ContextCompat.getColor(context, R.color.growth_adjusted)
            }
            else -> { }
        }
        paint.isAntiAlias = true
        canvas.drawPath(path, paint)
    }

    private fun updateDateAndAge(): Unit {
        val baby = this.baby ?: return
        val dateTextView: TextView = findViewById(R.id.date_text_view)
        val ageTextView: TextView = findViewById(R.id.age_text_view)
        // The event's originX counts months and originY counts days past the birthday. For
        // example, originX 14 and originY 3 give birthday plus 14 months plus 3 days, and the age
        // string receives 1, 2 and 3 as whole years, remaining months and days.
        val date = DateUtils.addDays(DateUtils.addMonths(baby.birthdayDate, popupEvent!!.originX), popupEvent!!.originY)
        dateTextView.text = Localizer.getInstance().formatDate(date, false)
        ageTextView.text = context.getString(
            R.string.format_date_util_age,
            popupEvent!!.originX / 12,
            popupEvent!!.originX % 12,
            popupEvent!!.originY,
        )
    }

    private fun updateAdjustedDateAndAge(): Unit {
        val baby = this.baby ?: return
        val dateTextView: TextView = findViewById(R.id.date_text_view)
        val ageTextView: TextView = findViewById(R.id.age_text_view)
        // Uses the same arithmetic as updateDateAndAge, but anchored on the due date.
        val date = DateUtils.addDays(DateUtils.addMonths(baby.dueDate, popupEvent!!.originX), popupEvent!!.originY)
        dateTextView.text = Localizer.getInstance().formatDate(date, false)
        // '*' marks an age counted from the due date
        ageTextView.text = context.getString(
            R.string.format_date_util_age,
            popupEvent!!.originX / 12,
            popupEvent!!.originX % 12,
            popupEvent!!.originY,
        ) + '*'
    }

    private fun updateHeightValue(): Unit {
        val valueTextView: TextView = findViewById(R.id.value_text_view)
        valueTextView.text = Localizer.getInstance().formatLengthValue(popupEvent!!.value)
    }

    private fun updateWeightValue(): Unit {
        val valueTextView: TextView = findViewById(R.id.value_text_view)
        valueTextView.text = Localizer.getInstance().formatWeightValue(popupEvent!!.value)
    }

    /**
     * Head and chest values use the length formatter, as height does; only weight uses
     * formatWeightValue.
     */
    private fun updateHeadValue(): Unit {
        val valueTextView: TextView = findViewById(R.id.value_text_view)
        valueTextView.text = Localizer.getInstance().formatLengthValue(popupEvent!!.value)
    }

    private fun updateChestValue(): Unit {
        val valueTextView: TextView = findViewById(R.id.value_text_view)
        valueTextView.text = Localizer.getInstance().formatLengthValue(popupEvent!!.value)
    }
}
