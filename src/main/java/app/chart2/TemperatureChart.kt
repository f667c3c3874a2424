/*
 * Renders a one-week body temperature chart into the PDF: a titled box, a grid with temperature
 * labels on the left and day labels beneath, then each recorded temperature as a dot, with line
 * segments joining the dots in time order. onDraw first calls updateScale, which sets the
 * temperature at the top edge and the vertical scale for the current unit. The point and line
 * methods read those fields, so they must run after it. The plot area is inset 40 units left and
 * right, 30 at the top and 40 at the bottom. Across it, x is seconds since the start of the from
 * day spread over seven days, and y is degrees below the top temperature.
 */
package app.chart2

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import app.chart.ChartElement
import app.common.DateUtils
import app.common.Localizer
import app.common.Localizer.TemperatureUnit
import app.common.RealmQueries
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import jp.co.mivavio.piyolog.pdf.PdfDrawer.TextAlign
import java.util.Calendar
import java.util.Date

class TemperatureChart(context: Context, frame: RectF,
                       private val from: Date, private val to: Date, private val events: RealmResults<BabyEvent>):
        ChartElement(context, frame) {

    private val accentColor = pdfMainColor
    private var minTemperature = 35.0
    /**
     * This is the temperature drawn at frame.top. With scale, the frame spans 6 * scale degrees
     * below it: 41 to 35 °C, or 107 to 95 °F at scale 2.
     */
    private var referenceTemperature = 41.0
    private var scale  = 1.0

    companion object {
    }

    private fun drawDayLabels() {
        val xMargin = 40f
        // Seven equal columns across the same 40-unit-inset width the graph uses, one for each day
        // starting at from.
        val width = (bounds.width() - xMargin - xMargin) / 7
        // Labels sit in a 10-unit row that starts at the graph frame's bottom edge,
        // bounds.height() - 40.
        val yPos = bounds.height() - 40f
        for (i in 0..6) {
            val rect = RectF(xMargin + i * width, yPos, xMargin + i * width + width, yPos + 10f)
            val day = DateUtils.addDays(from, i)
            val cal = Calendar.getInstance()
            cal.time = day
            val month = cal.get(Calendar.MONTH) + 1
            val date = cal.get(Calendar.DAY_OF_MONTH)
            val dayOfWeek = DateUtils.Weekday.fromCalendarDay(cal.get(Calendar.DAY_OF_WEEK))
            val sb = if (Localizer.getInstance().isJapanese) {
                Localizer.getInstance().formatMonthDayShort(month, date)
            } else {
                Localizer.getInstance().formatMonthDay(month, date)
            }
            PdfDrawer.drawWrappedText(sb, offsetRect(rect), 8f, dayOfWeek.getColor(context), TextAlign.CENTER)
        }
    }

    private fun drawTemperaturePoint(frame: RectF, babyEvent: BabyEvent) {
        val temperature = if (Localizer.getInstance().temperatureUnit == TemperatureUnit.CELCIUS) {
            // Celsius is rounded to one decimal first, e.g. 36.84 → round(368.4) = 368 → 36.8.
            Math.round(babyEvent.valueAmount * 10) / 10.0
        } else {
            Localizer.getInstance().celsiusToFahrenheit(babyEvent.valueAmount)
        }
        // Example: a 300-unit-tall frame in Celsius gives 50 units per degree, so 36.8 lands (41 -
        // 36.8) * 50 = 210 units below the top. In Fahrenheit, scale 2 halves this to 25 units per
        // degree.
        val unitHeight = (frame.height() / (6f * scale)).toFloat()
        val yPos = (frame.top + (referenceTemperature - temperature) * unitHeight).toFloat()
        // Units per second across a seven-day week of 604800 seconds. An event at noon on the
        // second day is 129600 seconds in, so it sits 1.5/7 of the width right of frame.left.
        val xInterval = frame.width() / (7 * 24 * 60 * 60)
        val startTime = DateUtils.startOfDay(from).time
        val timeOffset = (babyEvent.dateTime2Date.time - startTime) / 1000.0
        val xPos = frame.left + xInterval * timeOffset.toFloat()
        PdfDrawer.drawCircle(offsetPoint(PointF(xPos, yPos)), 2f, context.getColor(R.color.temperature_graph), 1f)
    }

    private fun drawTemperatureCurve() {
        val hMargin = 40f
        val vMargin = 30f
        val graphWidth = bounds.width() - hMargin - hMargin
        val graphHeight = bounds.height() - vMargin - 40f
        val frame = RectF(hMargin, vMargin, hMargin + graphWidth, vMargin + graphHeight)
        // Selects body temperature events not marked deleted, from the start of the from day
        // through the end of the to day. They are sorted by datetime2 so that consecutive results
        // can be joined in time order.
        val results = RealmQueries.getInstance().
                betweenDates(events.where().equalTo("typeRawValue", EventType.BODY_TEMPERATURE.rawValue),
                        DateUtils.toRealmDate(DateUtils.startOfDay(from)), DateUtils.toRealmDate(DateUtils.endOfDay(to))).
                equalTo("deleted", false).
                sort("datetime2").
                findAll()
        for (babyEvent in results) {
            drawTemperaturePoint(frame, babyEvent)
        }

        val size = results.size
        if (size > 1) {
            // Joins each event to its predecessor. With zero or one result, no segment is drawn,
            // and a null entry is skipped together with both of its links.
            for (i in 1 until size) {
                val a = results[i] ?: continue
                val b = results[i - 1] ?: continue
                drawTemperatureLine(frame, b, a)
            }
        }
    }

    private fun drawGrid() {
        val hMargin = 40f
        val vMargin = 30f
        val graphWidth = bounds.width() - hMargin - hMargin
        val graphHeight = bounds.height() - vMargin - 40f
        val frame = RectF(hMargin, vMargin, hMargin + graphWidth, vMargin + graphHeight)
        // Positions follow drawHorizontalLine's fixed 41-to-35 mapping, on which each step of 0.5
        // equals 1 °F. In Fahrenheit, the whole values here are therefore 97, 99 … 105 °F, and the
        // half values below fill in 96 … 106 °F.
        drawHorizontalLine(frame, 36.0, Color.BLACK, false)
        drawHorizontalLine(frame, 37.0, Color.BLACK, false)
        drawHorizontalLine(frame, 38.0, Color.BLACK, false)
        drawHorizontalLine(frame, 39.0, Color.BLACK, false)
        drawHorizontalLine(frame, 40.0, Color.BLACK, false)
        if (Localizer.getInstance().temperatureUnit == TemperatureUnit.FAHRENHEIT) {
            drawHorizontalLine(frame, 35.5, Color.BLACK, false)
            drawHorizontalLine(frame, 36.5, Color.BLACK, false)
            drawHorizontalLine(frame, 37.5, Color.BLACK, false)
            drawHorizontalLine(frame, 38.5, Color.BLACK, false)
            drawHorizontalLine(frame, 39.5, Color.BLACK, false)
            drawHorizontalLine(frame, 40.5, Color.BLACK, false)
        }
        if (Localizer.getInstance().temperatureUnit == TemperatureUnit.CELCIUS) {
            // Celsius minor lines fall every 0.2 °C. For i = 40 they reach 40.2–40.8, just below
            // the top.
            for (i in 35..40) {
                val temperature = i.toDouble()
                drawHorizontalLine(frame, temperature + 0.2, Color.BLACK, true)
                drawHorizontalLine(frame, temperature + 0.4, Color.BLACK, true)
                drawHorizontalLine(frame, temperature + 0.6, Color.BLACK, true)
                drawHorizontalLine(frame, temperature + 0.8, Color.BLACK, true)
            }
            // A thin colored marker at 37.5 °C, matched by the colored 37.5 label in
            // drawTemperatureLabels.
            drawHorizontalLine(frame, 37.5, context.getColor(R.color.temperature_graph), false, 0.1f)
        }
        if (Localizer.getInstance().temperatureUnit == TemperatureUnit.FAHRENHEIT) {
            for (i in 35..40) {
                val temperature = i.toDouble()
                // Read as Fahrenheit, these quarter steps are half-degree lines, e.g. 35.25 → 95.5
                // °F.
                drawHorizontalLine(frame, temperature + 0.25, Color.BLACK, true)
                drawHorizontalLine(frame, temperature + 0.75, Color.BLACK, true)
            }
        }

        PdfDrawer.drawRect(offsetRect(frame), Color.BLACK, 1f)
        // Six vertical separators at multiples of graphWidth/7 split the frame into the seven day
        // columns used by drawDayLabels. Render mode 5 is set only while each separator is drawn.
        for (i in 1 until 7) {
            val xPos = frame.left + graphWidth / 7 * i
            val src = PointF(xPos, frame.top)
            val dst = PointF(xPos, frame.bottom)
            PdfDrawer.setRenderMode(5)
            PdfDrawer.drawLine(offsetPoint(src), offsetPoint(dst), Color.BLACK, 1f / 2.5f)
            PdfDrawer.resetRenderMode()
        }
    }

    private fun drawTemperatureLine(frame: RectF, src: BabyEvent, dst: BabyEvent) {
        val unitHeight = (frame.height() / (6f * scale)).toFloat()
        val unitWidth = (frame.width() / (7 * 24 * 60 * 60))
        val srcTemperature = if (Localizer.getInstance().temperatureUnit == TemperatureUnit.CELCIUS) {
            Math.round(src.valueAmount * 10) / 10.0
        } else {
            Localizer.getInstance().celsiusToFahrenheit(src.valueAmount)
        }
        val dstTemperature = if (Localizer.getInstance().temperatureUnit == TemperatureUnit.CELCIUS) {
            Math.round(dst.valueAmount * 10) / 10.0
        } else {
            Localizer.getInstance().celsiusToFahrenheit(dst.valueAmount)
        }
        val top = frame.top
        val topTemperature = referenceTemperature
        // x and y are first worked out in seconds and degrees, then scaled by unitWidth and
        // unitHeight when drawn. This gives the same positions as drawTemperaturePoint, so
        // segments meet the dots.
        val startX = ((src.dateTime2Date.time - DateUtils.startOfDay(from).time) / 1000.0).toFloat()
        val startY = (topTemperature - srcTemperature).toFloat()
        val endX = ((dst.dateTime2Date.time - DateUtils.startOfDay(from).time) / 1000.0).toFloat()
        val endY = (topTemperature - dstTemperature).toFloat()
        PdfDrawer.drawLine(offsetPoint(PointF(frame.left + startX * unitWidth, top + startY * unitHeight)),
                offsetPoint(PointF(frame.left + endX * unitWidth, top + endY * unitHeight)),
                context.getColor(R.color.temperature_graph), 1.0f)
    }

    private fun drawHorizontalLine(frame: RectF, temperature: Double, color: Int, dotted: Boolean,
                                   width: Float = 1.0f / 4.0f) {
        // Ignores scale and always maps six units over the height, with 41 at the top. The 30 and
        // 40 below restate the graph frame's top and left insets, so frame must be the one built
        // in drawGrid.
        val unitHeight = (frame.height() / 6)
        if (dotted) {
            PdfDrawer.setRenderMode(6)
        }
        val yPos = unitHeight * (41.0 - temperature).toFloat() + 30f
        val src = PointF(40f, yPos)
        val dst = PointF(40f + frame.width(), yPos)
        PdfDrawer.drawLine(offsetPoint(src), offsetPoint(dst), color, width)
        // The render mode is reset after every line, dotted or not.
        PdfDrawer.resetRenderMode()
    }

    private fun drawTitle() {
        val rectWidth = 100f
        val rectLeft = (bounds.width() - rectWidth) / 2
        val rect = RectF(rectLeft, 0f, rectLeft + rectWidth, 20f)
        PdfDrawer.strokeRect(offsetRect(rect), accentColor)
        val sb = context.getString(R.string.fragment_summary_segment_temperature)
        PdfDrawer.drawWrappedText(sb, offsetRect(rect), 10f, Color.WHITE, TextAlign.CENTER)
    }

    private fun drawTemperatureLabels() {
        val hMargin = 0f
        val vMargin = 30f
        val graphHeight = bounds.height() - vMargin - 40f
        for (i in 0..12) {
            // Thirteen label slots run evenly from the frame bottom (i = 0) to its top (i = 12).
            // Each is 10 units tall and is centered on its line by subtracting 5.
            val yPos = bounds.height() - 40f - graphHeight / 12 * i - 10f / 2
            val frame = RectF(hMargin, yPos, hMargin + 36f, yPos + 10f)
            val color = if (Localizer.getInstance().temperatureUnit == TemperatureUnit.CELCIUS) {
                // Celsius labels of 35.0 + i/2 appear only on whole degrees (even i) and at 37.5
                // (i = 5), which is colored like the 37.5 marker line.
                if (i % 2 == 0 || i == 5) {
                    if (i == 5) {
                        context.getColor(R.color.temperature_graph)
                    } else {
                        Color.BLACK
                    }
                } else {
                    continue
                }
            } else {
                // Fahrenheit labels of 95 + i appear only on odd i, giving 96, 98 … 106 °F.
                if (i % 2 != 0) {
                    Color.BLACK
                } else {
                    continue
                }
            }
            val label = if (Localizer.getInstance().temperatureUnit == TemperatureUnit.CELCIUS) {
                "%.1f".format(35.0 + i.toDouble() / 2)
            } else {
                "%d".format(95 + i)
            }
            PdfDrawer.drawWrappedText(label, offsetRect(frame), 8f, color, TextAlign.RIGHT)
        }
    }

    private fun updateScale() {
        // Celsius puts 41 at the top with a 6 °C span. Fahrenheit puts 107 at the top with scale
        // 2, a 12 °F span that matches the 95 + i labels for i up to 12.
        if (Localizer.getInstance().temperatureUnit == TemperatureUnit.CELCIUS) {
            minTemperature = 35.0
            referenceTemperature = 41.0
            scale = 1.0
        } else {
            minTemperature = 95.0
            referenceTemperature = 107.0
            scale = 2.0
        }
    }

    override fun onDraw() {
        // This must come first, because the curve methods read referenceTemperature and scale.
        // drawTemperatureCurve runs last, so the points and lines are drawn after the grid.
        updateScale()
        drawTitle()
        drawGrid()
        drawTemperatureLabels()
        drawDayLabels()
        drawTemperatureCurve()
    }
}
