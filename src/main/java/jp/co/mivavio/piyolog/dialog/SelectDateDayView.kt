/*
 * A calendar day cell that inflates its own layout and shows the day number, an optional
 * age-in-days label and an event dot. bindDay colors the text by weekday, then clears hasEvent and
 * hides the dot. Because of that reset, updateHasEvent must be called after bindDay.
 */
package jp.co.mivavio.piyolog.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.common.DateUtils
import app.common.Localizer
import jp.co.mivavio.piyolog.R
import java.util.Date

class SelectDateDayView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    lateinit var dayTextView: TextView
    lateinit var ageTextView: TextView
    lateinit var dotView: View
    private val dotPaint = Paint()
    var date: Date = Date()
    var hasEvent: Boolean = false

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflating with this as root attaches the views to this cell, so the findViewById calls
        // below resolve inside it.
        inflate(context, R.layout.view_select_date_day, this)

        dayTextView = findViewById(R.id.day_text_view)
        ageTextView = findViewById(R.id.age_text_view)
        dotView = findViewById(R.id.dot_view)

        dotPaint.color = Color.GRAY
        dotPaint.isAntiAlias = true
        dotPaint.style = Paint.Style.FILL
    }

    fun bindDay(weekDay: DateUtils.Weekday, day: Int, ageDays: Int) {
        dayTextView.setTextColor(weekDay.getColor(context))
        val textDay = String.format("%d", day)
        dayTextView.text = textDay

        // A negative ageDays hides the label with INVISIBLE, which keeps its space in the layout.
        if (ageDays >= 0) {
            ageTextView.visibility = View.VISIBLE
            ageTextView.setTextColor(weekDay.getColor(context))
            // The label is the pre-unit string, then the number, then the suffix from
            // formatAgeDays; for example, ageDays 12 gives prefix + "12" + suffix.
            ageTextView.text = context.getString(R.string.fragment_home_age_day_pre_unit) + ageDays + Localizer.getInstance().formatAgeDays(context, ageDays)
        } else {
            ageTextView.visibility = View.INVISIBLE
        }

        // This reset means a reused cell never keeps the previous day's dot.
        hasEvent = false
        dotView.visibility = View.INVISIBLE
    }

    fun updateHasEvent(hasEvent: Boolean) {
        this.hasEvent = hasEvent
        // Passing false only records the flag, and only bindDay hides the dot.
        if (hasEvent) {
            Log.d("SelectDateDayView", "Update Has Event")
            dotView.visibility = View.VISIBLE
        }
    }
}
