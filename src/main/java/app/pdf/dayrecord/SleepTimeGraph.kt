/*
 * Draws one day's panel of a PDF report as a vertical 24-hour timeline. The panel has a rounded
 * background, sleep intervals as bars in a narrow left column, hour labels and dividers, and up to
 * six shape icons per hour for the other events. onDraw runs these steps in a fixed order, so
 * later layers sit on top of earlier ones. Sleep intervals come from computeSleepSummary, which
 * turns the day's sleep begin and end records into paired start and end offsets in seconds from
 * midnight. It looks at the baby's full sleep history for intervals that cross midnight. All
 * geometry is built in local coordinates and moved onto the page through offsetPoint and
 * offsetRect.
 */
package app.pdf.dayrecord

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import androidx.core.content.ContextCompat
import app.chart.ChartElement
import app.common.DateUtils
import app.common.RealmQueries
import app.model.Baby
import app.model.BabyEvent
import app.model.EventType
import io.realm.RealmResults
import io.realm.Sort
import jp.co.mivavio.piyolog.R
import jp.co.mivavio.piyolog.pdf.PdfDrawer
import java.util.Date

/**
 * The events argument holds the day's records and is queried twice: once for sleep records and
 * once for everything else. The date argument is used only to find sleep records from before this
 * day.
 */
class SleepTimeGraph(context: Context, frame: RectF, private val date: Date, private val baby: Baby,
    private val events: RealmResults<BabyEvent>) : ChartElement(context, frame) {

  companion object {
    /**
     * Width of the left column that holds both the sleep bars and the hour labels.
     */
    private const val SLEEP_GRAPH_WIDTH = 12.0f
    /**
     * Left inset of the sleep column. The icon area starts at twice this value plus
     * SLEEP_GRAPH_WIDTH, which is x = 18.
     */
    private const val SLEEP_GRAPH_LEFT = 3.0f
  }

  /**
   * Colour used only for the background rounded rectangle.
   */
  private val color = pdf2TimeBarColor

  private fun drawBackground() {
    // Covers the element's whole size with 3-point corner radii on all four corners.
    PdfDrawer.strokeRoundRect(offsetRect(size), 3.0f, 3.0f, 3.0f, 3.0f, color)
  }

  private fun drawHourLines() {
    // The height is split into 24 equal hour bands. For example, a height of 480 gives 20 points
    // per hour.
    val barHeight = bounds.height() / 24
    // Starts at 1 and stops before 24, so the 23 lines fall only between bands and none sits on
    // the outer edge.
    for (i in 1 until 24) {
      val tmp = barHeight * i.toFloat()
      val src = PointF(SLEEP_GRAPH_LEFT, tmp)
      val dst = PointF(bounds.width() - 3.0f, tmp)
      PdfDrawer.drawLine(offsetPoint(src), offsetPoint(dst), Color.WHITE, 0.5f)
    }
  }

  private fun drawHourLabels() {
    val barHeight = bounds.height() / 24
    for (i in 0 until 24) {
      val text = String.format("%d", i)
      // Each label is centred in the same 12-wide column as the sleep bars, one band tall. Because
      // labels are drawn after the bars, the white text stays readable over them.
      val labelRect = RectF(SLEEP_GRAPH_LEFT, barHeight * i, SLEEP_GRAPH_LEFT + SLEEP_GRAPH_WIDTH, barHeight * i + barHeight)
      PdfDrawer.drawWrappedText(text, offsetRect(labelRect), 8.0f, Color.WHITE, PdfDrawer.TextAlign.CENTER)
    }
  }

  private fun drawSleepBars() {
    // result.events holds the start offsets and result.sleepEvents holds the matching end offsets.
    // Both are in seconds from midnight and are paired by index, so the two lists must have the
    // same length.
    val result = computeSleepSummary()

    // Converts seconds into vertical points. With a height of 480, a sleep from 3600 to 7200
    // becomes a bar from y = 20 to y = 40.
    val heightAdjust = bounds.height() / 86400.0f
    for (i in 0 until result.events.size) {
      val begin = (result.events[i] as Double).toFloat()
      val end = (result.sleepEvents[i] as Double).toFloat()

      val sleepRect = RectF(SLEEP_GRAPH_LEFT, begin * heightAdjust, SLEEP_GRAPH_LEFT + SLEEP_GRAPH_WIDTH, end * heightAdjust)
      var topRounded = 2.0f
      // An interval that starts at 0 began the previous day, so its top corners are square to show
      // it continues past the top edge.
      if (begin == 0.0f) {
        topRounded = 0.0f
      }
      var bottomRounded = 2.0f
      // An end of exactly 86400 marks an interval clipped at midnight or still running, so its
      // bottom corners are square.
      if (end == 86400.0f) {
        bottomRounded = 0.0f
      }
      PdfDrawer.strokeRoundRect(offsetRect(sleepRect), topRounded, topRounded, bottomRounded, bottomRounded, ContextCompat.getColor(context, R.color.sleep_graph))
    }
  }

  private fun drawPlusMark(rect: RectF) {
    // Both strokes run across the middle two thirds of the rect: one horizontal and one vertical.
    val line1Start = PointF(rect.left + rect.width() / 6.0f, rect.top + rect.height() / 2.0f)
    val line1End = PointF(rect.left + rect.width() * 5.0f / 6.0f, rect.top + rect.height() / 2.0f)
    val line2Start = PointF(rect.left + rect.width() / 2.0f, rect.top + rect.height() * 5.0f / 6.0f)
    val line2End = PointF(rect.left + rect.width() / 2.0f, rect.top + rect.height() / 6.0f)

    PdfDrawer.drawLine(offsetPoint(line1Start), offsetPoint(line1End), Color.BLACK, 1.0f)
    PdfDrawer.drawLine(offsetPoint(line2Start), offsetPoint(line2End), Color.BLACK, 1.0f)
  }

  private fun drawCircle(rect: RectF, event: BabyEvent) {
    val color = ContextCompat.getColor(context, event.typeCategory)
    val center = PointF(rect.left + rect.width() / 2.0f, rect.top + rect.height() / 2.0f)
    // The radius is reduced by half of the 0.5 outline width, so the outline stays inside the icon
    // rect.
    val radius = rect.width() / 2.0f - 0.5f / 2.0f
    PdfDrawer.strokeCircle(offsetPoint(center), radius, color)
    PdfDrawer.drawCircle(offsetPoint(center), radius, Color.BLACK, 0.5f)
  }

  private fun drawStar(rect: RectF, event: BabyEvent) {
    val color = ContextCompat.getColor(context, event.typeCategory)
    // The outer radius leaves room for the 0.5 line width. The inner radius is half of it, which
    // gives the points of the star their depth.
    val radius = (rect.width()-0.5f) / 2.0f
    val innerRadius = radius / 2.0f

    // Vertices every 36 degrees starting at the top, alternating outer and inner radius
    val point01 = PointF(rect.centerX(), rect.centerY() - radius)
    val point02 = PointF(rect.centerX() + Math.cos(0.9424777960769379).toFloat() * innerRadius,
        rect.centerY() - Math.sin(0.9424777960769379).toFloat() * innerRadius)
    val point03 = PointF(rect.centerX() + Math.cos(0.3141592653589793).toFloat() * radius,
        rect.centerY() - Math.sin(0.3141592653589793).toFloat() * radius)
    val point04 = PointF(rect.centerX() + Math.cos(-0.3141592653589793).toFloat() * innerRadius,
        rect.centerY() - Math.sin(-0.3141592653589793).toFloat() * innerRadius)
    val point05 = PointF(rect.centerX() + Math.cos(-0.9424777960769379).toFloat() * radius,
        rect.centerY() - Math.sin(-0.9424777960769379).toFloat() * radius)
    val point06 = PointF(rect.centerX() + Math.cos(-1.5707963267948966).toFloat() * innerRadius,
        rect.centerY() - Math.sin(-1.5707963267948966).toFloat() * innerRadius)
    val point07 = PointF(rect.centerX() + Math.cos(-2.199114857512855).toFloat() * radius,
        rect.centerY() - Math.sin(-2.199114857512855).toFloat() * radius)
    val point08 = PointF(rect.centerX() + Math.cos(-2.827433388230814).toFloat() * innerRadius,
        rect.centerY() - Math.sin(-2.827433388230814).toFloat() * innerRadius)
    val point09 = PointF(rect.centerX() + Math.cos(-3.4557519189487724).toFloat() * radius,
        rect.centerY() - radius * Math.sin(-3.4557519189487724).toFloat())
    val point10 = PointF(rect.centerX() + Math.cos(-4.084070449666731).toFloat() * innerRadius,
        rect.centerY() - Math.sin(-4.084070449666731).toFloat() * innerRadius)

    // The ten-point outline is traced twice. The first pass uses the event's category colour and
    // strokePath. The second pass uses black, width 0.5 and fillPath.
    PdfDrawer.setStrokeColor(color)
    PdfDrawer.moveTo(offsetPoint(point01))
    PdfDrawer.lineTo(offsetPoint(point02))
    PdfDrawer.lineTo(offsetPoint(point03))
    PdfDrawer.lineTo(offsetPoint(point04))
    PdfDrawer.lineTo(offsetPoint(point05))
    PdfDrawer.lineTo(offsetPoint(point06))
    PdfDrawer.lineTo(offsetPoint(point07))
    PdfDrawer.lineTo(offsetPoint(point08))
    PdfDrawer.lineTo(offsetPoint(point09))
    PdfDrawer.lineTo(offsetPoint(point10))
    PdfDrawer.lineTo(offsetPoint(point01))
    PdfDrawer.strokePath()

    // setLineWidth is called only in this second pass. The first pass uses whatever width is
    // currently set in PdfDrawer.
    PdfDrawer.setFillColor(Color.BLACK)
    PdfDrawer.setLineWidth(0.5f)
    PdfDrawer.moveTo(offsetPoint(point01))
    PdfDrawer.lineTo(offsetPoint(point02))
    PdfDrawer.lineTo(offsetPoint(point03))
    PdfDrawer.lineTo(offsetPoint(point04))
    PdfDrawer.lineTo(offsetPoint(point05))
    PdfDrawer.lineTo(offsetPoint(point06))
    PdfDrawer.lineTo(offsetPoint(point07))
    PdfDrawer.lineTo(offsetPoint(point08))
    PdfDrawer.lineTo(offsetPoint(point09))
    PdfDrawer.lineTo(offsetPoint(point10))
    PdfDrawer.lineTo(offsetPoint(point01))
    PdfDrawer.fillPath()
  }

  private fun drawDiamond(rect: RectF, event: BabyEvent) {
    val color = ContextCompat.getColor(context, event.typeCategory)

    val points: Array<PointF> = Array(4, {
      when (it) {
        // The vertices are top, right, bottom and left midpoints. Each is moved inward by 0.25,
        // half the 0.5 line width, so the shape stays within the rect.
        0 -> PointF(rect.left + rect.width() / 2.0f, rect.top + 0.5f/2.0f)
        1 -> PointF(rect.left + rect.width() - 0.5f/2.0f, rect.top + rect.height() / 2.0f)
        2 -> PointF(rect.left + rect.width() / 2.0f, rect.top + rect.height() - 0.5f/2.0f)
        else -> PointF(rect.left + 0.5f/2.0f, rect.top + rect.height() / 2.0f)
      }
    })
    PdfDrawer.setStrokeColor(color)
    PdfDrawer.moveTo(offsetPoint(points[0]))
    PdfDrawer.lineTo(offsetPoint(points[1]))
    PdfDrawer.lineTo(offsetPoint(points[2]))
    PdfDrawer.lineTo(offsetPoint(points[3]))
    PdfDrawer.lineTo(offsetPoint(points[0]))
    PdfDrawer.strokePath()

    PdfDrawer.setFillColor(Color.BLACK)
    PdfDrawer.setLineWidth(0.5f)
    PdfDrawer.moveTo(offsetPoint(points[0]))
    PdfDrawer.lineTo(offsetPoint(points[1]))
    PdfDrawer.lineTo(offsetPoint(points[2]))
    PdfDrawer.lineTo(offsetPoint(points[3]))
    PdfDrawer.lineTo(offsetPoint(points[0]))
    PdfDrawer.fillPath()
  }

  private fun drawTriangle(rect: RectF, event: BabyEvent) {
    val color = ContextCompat.getColor(context, event.typeCategory)

    val points: Array<PointF> = Array(3, {
      when (it) {
        // The apex is at the top centre and the base runs along the bottom, inset by 0.25 on the
        // outer sides.
        0 -> PointF(rect.left + rect.width() / 2.0f, rect.top + 0.5f/2.0f)
        1 -> PointF(rect.left + rect.width() - 0.5f/2.0f, rect.top + rect.height() - 0.5f/2.0f)
        else -> PointF(rect.left + 0.5f/2.0f, rect.top + rect.height() - 0.5f/2.0f)
      }
    })
    PdfDrawer.setStrokeColor(color)
    PdfDrawer.moveTo(offsetPoint(points[0]))
    PdfDrawer.lineTo(offsetPoint(points[1]))
    PdfDrawer.lineTo(offsetPoint(points[2]))
    PdfDrawer.lineTo(offsetPoint(points[0]))
    PdfDrawer.strokePath()

    PdfDrawer.setFillColor(Color.BLACK)
    PdfDrawer.setLineWidth(0.5f)
    PdfDrawer.moveTo(offsetPoint(points[0]))
    PdfDrawer.lineTo(offsetPoint(points[1]))
    PdfDrawer.lineTo(offsetPoint(points[2]))
    PdfDrawer.lineTo(offsetPoint(points[0]))
    PdfDrawer.fillPath()
  }

  private fun drawInvertedTriangle(rect: RectF, event: BabyEvent) {
    val color = ContextCompat.getColor(context, event.typeCategory)

    val points: Array<PointF> = Array(3, {
      when (it) {
        // The base runs along the top and the apex is at the bottom centre, which is the mirror of
        // drawTriangle.
        0 -> PointF(rect.left + 0.5f/2.0f, rect.top + 0.5f/2.0f)
        1 -> PointF(rect.left + rect.width() - 0.5f/2.0f, rect.top + 0.5f/2.0f)
        else -> PointF(rect.left + rect.width() / 2.0f, rect.top + rect.height() - 0.5f/2.0f)
      }
    })
    PdfDrawer.setStrokeColor(color)
    PdfDrawer.moveTo(offsetPoint(points[0]))
    PdfDrawer.lineTo(offsetPoint(points[1]))
    PdfDrawer.lineTo(offsetPoint(points[2]))
    PdfDrawer.lineTo(offsetPoint(points[0]))
    PdfDrawer.strokePath()

    PdfDrawer.setFillColor(Color.BLACK)
    PdfDrawer.setLineWidth(0.5f)
    PdfDrawer.moveTo(offsetPoint(points[0]))
    PdfDrawer.lineTo(offsetPoint(points[1]))
    PdfDrawer.lineTo(offsetPoint(points[2]))
    PdfDrawer.lineTo(offsetPoint(points[0]))
    PdfDrawer.fillPath()
  }

  private fun drawCross(rect: RectF, event: BabyEvent) {
    val color = ContextCompat.getColor(context, event.typeCategory)

    // The arms are half the rect width, and width is the leftover margin on each side. For
    // example, an 8-wide rect gives 4-wide arms and a margin of 2.
    val outerWidth = rect.width() * 0.5f
    val width = (rect.width()-outerWidth)/2.0f

    // The twelve vertices trace the plus outline clockwise, starting at the top-left corner of the
    // upper arm. Each one is inset by 0.25 for the line width.
    val point01 = PointF(rect.left+width+0.5f/2.0f, rect.top+0.5f/2.0f)
    val point02 = PointF(rect.left+rect.width()-width-0.5f/2.0f, rect.top+0.5f/2.0f)
    val point03 = PointF(rect.left+rect.width()-width-0.5f/2.0f, rect.top+width+0.5f/2.0f)
    val point04 = PointF(rect.left+rect.width()-0.5f/2.0f, rect.top+width+0.5f/2.0f)
    val point05 = PointF(rect.left+rect.width()-0.5f/2.0f, rect.top+rect.height()-width-0.5f/2.0f)
    val point06 = PointF(rect.left+rect.width()-width-0.5f/2.0f, rect.top+rect.height()-width-0.5f/2.0f)
    val point07 = PointF(rect.left+rect.width()-width-0.5f/2.0f, rect.top+rect.height()-0.5f/2.0f)
    val point08 = PointF(rect.left+width+0.5f/2.0f, rect.top+rect.height()-0.5f/2.0f)
    val point09 = PointF(rect.left+width+0.5f/2.0f, rect.top+rect.height()-width-0.5f/2.0f)
    val point10 = PointF(rect.left+0.5f/2.0f, rect.top+rect.height()-width-0.5f/2.0f)
    val point11 = PointF(rect.left+0.5f/2.0f, rect.top+width+0.5f/2.0f)
    val point12 = PointF(rect.left+width+0.5f/2.0f, rect.top+width+0.5f/2.0f)

    PdfDrawer.setStrokeColor(color)
    PdfDrawer.moveTo(offsetPoint(point01))
    PdfDrawer.lineTo(offsetPoint(point02))
    PdfDrawer.lineTo(offsetPoint(point03))
    PdfDrawer.lineTo(offsetPoint(point04))
    PdfDrawer.lineTo(offsetPoint(point05))
    PdfDrawer.lineTo(offsetPoint(point06))
    PdfDrawer.lineTo(offsetPoint(point07))
    PdfDrawer.lineTo(offsetPoint(point08))
    PdfDrawer.lineTo(offsetPoint(point09))
    PdfDrawer.lineTo(offsetPoint(point10))
    PdfDrawer.lineTo(offsetPoint(point11))
    PdfDrawer.lineTo(offsetPoint(point12))
    PdfDrawer.lineTo(offsetPoint(point01))
    PdfDrawer.strokePath()

    PdfDrawer.setFillColor(Color.BLACK)
    PdfDrawer.setLineWidth(0.5f)
    PdfDrawer.moveTo(offsetPoint(point01))
    PdfDrawer.lineTo(offsetPoint(point02))
    PdfDrawer.lineTo(offsetPoint(point03))
    PdfDrawer.lineTo(offsetPoint(point04))
    PdfDrawer.lineTo(offsetPoint(point05))
    PdfDrawer.lineTo(offsetPoint(point06))
    PdfDrawer.lineTo(offsetPoint(point07))
    PdfDrawer.lineTo(offsetPoint(point08))
    PdfDrawer.lineTo(offsetPoint(point09))
    PdfDrawer.lineTo(offsetPoint(point10))
    PdfDrawer.lineTo(offsetPoint(point11))
    PdfDrawer.lineTo(offsetPoint(point12))
    PdfDrawer.lineTo(offsetPoint(point01))
    PdfDrawer.fillPath()
  }

  private fun drawRoundedEvent(rect: RectF, event: BabyEvent) {
    val color = ContextCompat.getColor(context, event.typeCategory)
    // The rect is shrunk by 0.25 on every side, so the 0.5 outline drawn next stays inside the
    // icon rect.
    val rrect = RectF(rect.left+0.5f/2, rect.top+0.5f/2, rect.right-0.5f/2, rect.bottom-0.5f/2)
    PdfDrawer.strokeRoundRect(offsetRect(rrect), 1.0f, 1.0f, 1.0f, 1.0f, color)
    PdfDrawer.drawRoundRect(offsetRect(rrect), 1.0f, 1.0f, 1.0f, 1.0f, Color.BLACK, 0.5f)
  }

  /**
   * Picks an icon shape by event type, and any type not listed falls through to a circle. The MEMO
   * branch draws nothing, and drawEventsByHour already filters memos out before this point.
   */
  private fun drawEvent(rect: RectF, event: BabyEvent) {
    when (event.eventType) {
      EventType.PEE, EventType.POO -> {
        drawRoundedEvent(rect, event)
      }
      EventType.BODY_HEIGHT, EventType.BODY_WEIGHT, EventType.BODY_TEMPERATURE, EventType.HEAD, EventType.CHEST -> {
        drawTriangle(rect, event)
      }
      EventType.COUGH, EventType.VOMITING, EventType.RASH, EventType.INJURY -> {
        drawInvertedTriangle(rect, event)
      }
      EventType.BATH, EventType.OTHER, EventType.WALKING, EventType.PUMPING -> {
        drawDiamond(rect, event)
      }
      EventType.MEMO -> {
        // nop
      }
      EventType.MEDICINE, EventType.HOSPITAL, EventType.VACCINE -> {
        drawCross(rect, event)
      }
      EventType.CUSTOM1, EventType.CUSTOM2, EventType.CUSTOM3, EventType.CUSTOM4, EventType.CUSTOM5,
      EventType.CUSTOM6, EventType.CUSTOM7, EventType.CUSTOM8, EventType.CUSTOM9, EventType.CUSTOM10 -> {
        drawStar(rect, event)
      }
      else -> {
        drawCircle(rect, event)
      }
    }
  }

  private fun drawHourColumn(hour:Int, events: MutableList<BabyEvent>) {
    val barHeight = bounds.height() / 24
    // Width left for icons after the 3-point left inset and the 18-point icon start are removed.
    // For example, a bounds width of 81 gives 60.
    val width = bounds.width() - SLEEP_GRAPH_LEFT - (SLEEP_GRAPH_LEFT*2 + SLEEP_GRAPH_WIDTH)
    val ratio = 3

    // diff is the side length of one square icon. It is limited both by a third of the width minus
    // 2 and by half the band minus 3, so two rows fit in each hour. For example, with width 60 and
    // a band of 20, diff = min(18, 7) = 7.
    val diff = Math.min(width / ratio - 2.0f, barHeight / 2.0f - 3.0f)
    // The width left after three icons is split into three gaps. Continuing the example, widthUnit
    // = (60 - 21) / 3 = 13 and heightUnit = (20 - 14) / 3 = 2.
    val widthUnit = (width - diff * ratio) / ratio
    val heightUnit = (barHeight - 2 * diff) / ratio

    // At most six icons are laid out in each hour, in three columns and two rows.
    val numIcons = Math.min(3*2, events.size)
    val hasMore = events.size > 3*2
    (0 until numIcons).forEach {
      // Index modulo 3 gives the column. Continuing the example, the icons start at x = 18, 38 and
      // 58.
      val left = SLEEP_GRAPH_LEFT*2 + SLEEP_GRAPH_WIDTH + (it % 3).toFloat() * (diff + widthUnit)
      // it / 3 gives the row (0 or 1). The leading heightUnit leaves a gap below the hour line. In
      // the example, row 0 of hour 1 starts at y = 22 and row 1 starts at y = 31.
      val top = hour * barHeight + Math.floor((it/3).toDouble()).toFloat() * (diff + heightUnit) + heightUnit
      val iconRect = RectF(left, top, left+diff, top+diff)

      // When an hour has more than six events, the last slot shows a plus mark instead of the
      // sixth event. This means only five real icons appear in that hour.
      if (it == 5 && hasMore) {
        drawPlusMark(iconRect)
      } else {
        drawEvent(iconRect, events[it])
      }
    }
  }

  private fun drawEventsByHour() {
    val eventsByHour = ArrayList<MutableList<BabyEvent>>()
    for (i in 0 until 24) {
      eventsByHour.add(mutableListOf())
    }

    // Keeps only non-deleted events that are not sleep begin, sleep end or memo records. Sleep is
    // already shown by the bars.
    val query = events.where()
        .beginGroup()
        .notEqualTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
        .notEqualTo("typeRawValue", EventType.SLEEP_END.rawValue)
        .notEqualTo("typeRawValue", EventType.MEMO.rawValue)
    for (event in query.equalTo("deleted", false).endGroup().findAll()) {
      // Events are grouped by their hourPart, which is used as the list index. It must fall in
      // 0..23, or the lookup throws.
      eventsByHour[event.hourPart].add(event)
    }

    (0 until 24).forEach { it ->
      drawHourColumn(it, eventsByHour[it])
    }
  }

  // Collects the day's sleep intervals as seconds from midnight, together with their total length.
  private fun computeSleepSummary(): BabyEvent.DayStats {
    Log.d("SleepTimeInfo", "start1")
    // 86400 is the number of seconds in a day. It serves as the end bound for any interval that
    // runs past midnight or has no end.
    val beginOfDay = 86400.0

    val result = BabyEvent.DayStats()
    val query = events.where()
          .beginGroup()
          .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
          .or()
          .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
          .endGroup()
    // Non-deleted sleep begin and end records of the day, kept in the order of events. The code
    // below treats the i-th of these as sitting at baseIndex + i in the baby's full sleep list, so
    // the two orders must agree.
    val sleepEvents = query.equalTo("deleted", false).findAll()
    var periodStartSeconds = 0.0
    var foundValidEvent = false
    val eventList = ArrayList<Double>()
    val sleepEventList = ArrayList<Double>()
    if (sleepEvents.size > 0) {
      val firstEvent = sleepEvents.first()
      // The full history is needed to see what comes just before the day's first sleep record and
      // to find ends on later days.
      val allSleepList = baby.querySleepEvents()
      val baseIndex = baby.indexOfEvent(firstEvent, allSleepList)
      Log.d("SleepEventInfo", "got base index")
      // If the day opens with a sleep end whose previous record in the full history is a sleep
      // begin, the baby was asleep at midnight. The first interval then runs from 0 to that end.
      if (firstEvent!!.eventType == EventType.SLEEP_END) {
        if (baseIndex > 0) {
          val previousEvent = allSleepList[baseIndex - 1]
          if (previousEvent!!.eventType == EventType.SLEEP_BEGIN) {
            foundValidEvent = true
            periodStartSeconds += firstEvent.secondsOfDay
            eventList.add(0.0)
            sleepEventList.add(firstEvent.secondsOfDay)
          }
        }
      } else {
        // When the day opens with a sleep begin, this loop stops at the first record that
        // isSleepBoundaryPair accepts. If that record is an end, an interval from 0 to it is
        // added.
        for (i in 0 until sleepEvents.size) {
          Log.d("SleepEventInfo", "A")
          val event = sleepEvents[i]
          Log.d("SleepEventInfo", "B")
          if (baby.isSleepBoundaryPair(event, baseIndex + i)) {
            Log.d("SleepEventInfo", "C")
            if (event!!.eventType == EventType.SLEEP_END) {
              periodStartSeconds += event.secondsOfDay
              eventList.add(0.0)
              sleepEventList.add(event.secondsOfDay)
            }
            Log.d("SleepEventInfo", "D")
            foundValidEvent = true
            break
          }
        }
      }

      // Starting as SLEEP_BEGIN means a leading begin only qualifies through the i == 0
      // boundary-pair test, not through the "follows an end" rule.
      var prevEventType = EventType.SLEEP_BEGIN

      for (i in 0 until sleepEvents.size) {
        val event = sleepEvents[i]

        // Any accepted record marks the day as having valid sleep data. This stops the whole-day
        // fallback below from running.
        if (!foundValidEvent && baby.isSleepBoundaryPair(event, baseIndex + i)) {
          foundValidEvent = true
        }

        when(event!!.eventType) {
          EventType.SLEEP_BEGIN -> {
            // A begin opens an interval only if it is the day's first record and is accepted, or
            // if it directly follows an end. Repeated begins without an end in between are
            // therefore skipped.
            if ((i == 0 && baby.isSleepBoundaryPair(event, baseIndex + i)) || prevEventType == EventType.SLEEP_END) {
              var sleepEndEvent: BabyEvent? = null
              // The next record of the same day is preferred as the matching end. Only if it is
              // missing or not an end is the full history searched.
              if (i < sleepEvents.size-1) {
                val tmpEvent = sleepEvents[i+1]
                if (tmpEvent!!.eventType == EventType.SLEEP_END) {
                  Log.d("SleepEventInfo", "hit candidate")
                  sleepEndEvent = tmpEvent
                }
              }
              // findNextSleepEnd searches the full history after this begin, so the end it returns
              // may fall on a later day.
              if (sleepEndEvent == null) {
                Log.d("SleepEventInfo", "get sleep end event")
                sleepEndEvent = baby.findNextSleepEnd(event, baseIndex + i)
              }
              // With no end anywhere, the interval is clipped at midnight. For example, a begin at
              // 79200 adds 7200 seconds and a bar from 79200 to 86400.
              if (sleepEndEvent == null) {
                periodStartSeconds += beginOfDay - event.secondsOfDay
                eventList.add(event.secondsOfDay)
                sleepEventList.add(beginOfDay)
              } else if (RealmQueries.getInstance().toDateInt(event.dateTime2Value) ==
                  RealmQueries.getInstance().toDateInt(sleepEndEvent.dateTime2Value)) {
                // The end falls on the same date, found by comparing toDateInt of both
                // dateTime2Value fields. The whole length is counted and the bar runs from the
                // begin to the end.
                periodStartSeconds += sleepEndEvent.secondsSince(event)
                eventList.add(event.secondsOfDay)
                sleepEventList.add(sleepEndEvent.secondsOfDay)
              } else {
                // The end falls on a later date, so only the part up to midnight belongs to this
                // day. That part is counted as 86400 minus the begin offset.
                periodStartSeconds += beginOfDay - event.secondsOfDay
                eventList.add(event.secondsOfDay)
                sleepEventList.add(beginOfDay)
              }
            }
          }
          else -> {}
        }

        prevEventType = event.eventType
      }
    }

    // No valid sleep event today: the whole day is asleep if the last earlier sleep event is a sleep begin
    if (!foundValidEvent) {
      // Ordering by datetime2 and then by createdAt makes last() the latest earlier sleep record,
      // with ties broken by creation order.
      val sortFields = arrayOf("datetime2", "createdAt")
      val sortDirections = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
      // Looks only at the baby's events dated before this day.
      val kodomoQuery = RealmQueries.getInstance().queryLessThanDate(baby.events.where(), DateUtils.toDateInt(date))
      val lastEvents = kodomoQuery
          .beginGroup()
          .equalTo("typeRawValue", EventType.SLEEP_BEGIN.rawValue)
          .or()
          .equalTo("typeRawValue", EventType.SLEEP_END.rawValue)
          .endGroup()
          .equalTo("deleted", false)
          .sort(sortFields, sortDirections)
          .findAll()
      val lastEvent = if (lastEvents.size > 0) lastEvents.last() else null
      if (lastEvent?.eventType == EventType.SLEEP_BEGIN) {
        periodStartSeconds += beginOfDay
        eventList.add(0.0)
        sleepEventList.add(beginOfDay)
      }
    }

    // totalSeconds is the sum of the clipped lengths of all intervals added above. It is 0 when no
    // interval was found.
    result.totalSeconds = periodStartSeconds
    result.events = eventList
    result.sleepEvents = sleepEventList
    return result
  }

  /**
   * The order sets the layering: bars over the background, then labels and white hour lines over
   * the bars, then the icons last.
   */
  override fun onDraw() {
    drawBackground()
    drawSleepBars()
    drawHourLabels()
    drawHourLines()
    drawEventsByHour()
  }
}
