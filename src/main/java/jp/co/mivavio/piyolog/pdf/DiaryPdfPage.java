/*
 * Draws one diary day onto a PDF page as a ChartElement: a filled date tab, the baby's age at that
 * date to its right, and an outlined row beneath holding five icon-and-text columns for breast
 * milk, bottle, sleep, pee and poo. onDraw draws the shapes first and the text after, and every
 * rectangle is built in local coordinates and shifted by offsetRect. Counts and totals come from
 * the events passed to the constructor. The sleep total comes from computeSleepTime, which checks
 * the day's sleep begin/end events against the baby's full sleep list to decide whether the day
 * began asleep.
 */
package jp.co.mivavio.piyolog.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.Log;

import app.chart.ChartElement;

import app.common.DateUtils;
import app.common.IconThemeManager;
import app.common.Language;
import app.common.Localizer;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DiaryEntry;
import app.model.EventType;

import io.realm.RealmResults;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.mivavio.piyolog.R;

public class DiaryPdfPage extends ChartElement {

    /**
     * Supplies the birthday for the age and the full event list that is queried for sleep events
     * before this day.
     */
    private Baby baby;
    /**
     * Only its int date is read, as the day being drawn.
     */
    private DiaryEntry entry;
    /**
     * Events all the row's totals are computed from.
     */
    private RealmResults events;


    // layout
    PdfDrawer.TextSize headerSize = PdfPageRenderer.LayoutSizes.footerSize;
    /**
     * Height of the stats row below the date tab; the tab itself is headerSize tall.
     */
    float rowHeight = PdfPageRenderer.LayoutSizes.headerSize.height;
    /**
     * Each column icon has this size and is centred vertically in the row.
     */
    PdfDrawer.TextSize iconSize = PdfPageRenderer.LayoutSizes.iconSize;

    public
    DiaryPdfPage(Context context, RectF bounds, Baby baby, DiaryEntry entry, RealmResults events) {
        super(context, bounds);

        this.baby = baby;
        this.entry = entry;
        this.events = events;
    }

    // 月齢を表示
    private void drawMemo() {
        String age = "";

        // A birthday value of 0 leaves the age empty, so the call below draws an empty string.
        if(baby.getBirthdayValue() != 0) {
            age = DateUtils.formatAge(baby.getBirthdayDate(), DateUtils.dateFromInt(entry.getDate()));
        }

        // Right-aligned in the strip running from the tab's right edge to the element's right
        // edge, at the tab's height.
        PdfDrawer.drawWrappedText(age, offsetRect(new RectF(headerSize.width, 0f, getBounds().width(), headerSize.height)), 10f, Color.BLACK, PdfDrawer.TextAlign.RIGHT);

    }

    /**
     * Background is already drawn by onDraw, so all of this text lands on top of the shapes.
     */
    private void drawContent() {
        drawDateHeader();
        drawMemo();

        drawSleepStats();
    }
    private void drawDateHeader() {
        Calendar cal = new GregorianCalendar();
        cal.setTime(DateUtils.dateFromInt(entry.getDate()));
        // The best pattern for year, abbreviated month, day and weekday in the default language's
        // locale, so the order of the fields follows that locale.
        String dateStr = DateFormat.format(DateFormat.getBestDateTimePattern(Language.DEFAULT.getLocale(), "yyyyMMMdEEE"), cal).toString();

        // White, because it sits on the tab that drawBackground fills with the main color.
        PdfDrawer.drawWrappedText(dateStr, offsetRect(new RectF(0f, 0f, headerSize.width, headerSize.height)), 10f, Color.WHITE, PdfDrawer.TextAlign.CENTER);
    }
    private void drawBackground() {
        int color = getPdfMainColor();
        // The tab is headerSize wide at the top-left; the row outline below spans the full width
        // and starts at the tab's bottom edge, so the two shapes meet.
        PdfDrawer.fillAndStrokeRoundRect(offsetRect(new RectF(0f, 0f, headerSize.width, headerSize.height)), 3f, 3f, 0f, 0f, color, 1f);
        PdfDrawer.drawRoundRect(offsetRect(new RectF(0f, headerSize.height, getBounds().width(), headerSize.height + rowHeight)), 0f, 3f, 3f, 3f, color, 1f);
    }


    private void drawSleepStats() {
        // その日の睡眠データを取得
        Date date = DateUtils.dateFromInt(entry.getDate());
        // The baby's sleep begin/end events dated strictly before this day, sorted by datetime2,
        // so the last one is the latest sleep event before this day starts.
        RealmResults todayEvents = baby.getEventList().where().lessThan("date", DateUtils.toDateInt(date)).beginGroup().equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue()).or().equalTo("typeRawValue", EventType.SLEEP_END.getRawValue()).endGroup().sort("datetime2").findAll();
        // last sleep
        BabyEvent lastSleep = todayEvents.size() > 0 ? (BabyEvent) todayEvents.last() : null;

        // スタッツを表示
        Localizer.CapacityUnit unit = Localizer.getInstance().capacityUnit;
        BabyEvent.MilkTotals breastMilkStats = BabyEvent.breastMilkSummary(events, unit);
        AbstractMap.SimpleEntry<Integer, Integer> bottleStats = BabyEvent.bottleTotals(events, unit);
        int sumMetric = breastMilkStats.count;
        int sum = breastMilkStats.amountSum;
        // Left and right sums are turned from seconds into minutes with rounding, e.g. 330 s gives
        // 5.5, which rounds to 6.
        long sumSums = Math.round(breastMilkStats.leftSum / 60.0);
        long sumPauses = Math.round(breastMilkStats.rightSum / 60.0);
        // 睡眠時間を計算
        BabyEvent.DayStats sleepTimeInfo = computeSleepTime(events, lastSleep, date);
        // Example: 30000 s gives floor(8.33) = 8 hours, then (30000 - 28800) / 60 = 20 minutes;
        // leftover seconds are dropped.
        double sleepTime = sleepTimeInfo.totalSeconds;
        double sleepHour = Math.floor(sleepTime / 3600.0);
        double sleepMin = Math.floor((sleepTime - sleepHour * 60 * 60) / 60.0);


        // オシメの枚数を取得
        AbstractMap.SimpleEntry<Integer, Integer> peeAndPoo = BabyEvent.peeAndPooCounts(events);

        // 数をLabelに表示
        String volumeUnit = "";
        // The volume in brackets is shown only when some amount was recorded.
        if (sum > 0) {
            volumeUnit = "(" + Localizer.getInstance().formatCapacity(sum) + ")";
        }
        // Line one is the count plus the optional volume; line two is the left and right minutes.
        String milkText = getContext().getString(R.string.format_times, sumMetric) +
                volumeUnit + "\n" +
                getContext().getString(R.string.format_minute, sumSums) + "/" +
                getContext().getString(R.string.format_minute, sumPauses);
        // Bottle count on the first line, then the bottle amount with the capacity unit symbol.
        String bottleText = getContext().getString(R.string.format_times, bottleStats.getKey()) + "\n" + String.format("%d", bottleStats.getValue()) + Localizer.getInstance().getCapacityUnitSymbol();
        String sleepText = String.format(getContext().getString(R.string.format_time_duration_hour), (int)sleepHour) + "\n" + String.format(getContext().getString(R.string.format_time_duration_minute), (int)sleepMin);
        // The pair's key is the pee count and its value the poo count, matching the PEE and POO
        // icons below.
        String oshimesText = getContext().getString(R.string.format_times, peeAndPoo.getKey());
        String unchisText = getContext().getString(R.string.format_times, peeAndPoo.getValue());

        // col1: milk
        RectF row = new RectF(0f, headerSize.height, getBounds().width(), headerSize.height + rowHeight);
        // Half the spare row height centres the icon; the same value is reused as the gap between
        // an icon and its text.
        float margin = (rowHeight - iconSize.height) / 2;
        RectF rect = new RectF(4f, row.top + margin, iconSize.width + 4f, row.top + margin + iconSize.height);
        File resourceDir = new File(getContext().getFilesDir(), "resources");

        PdfDrawer.drawTextBox(IconThemeManager.getInstance().getResourcePath(getContext(), EventType.MOTHERS_MILK), offsetRect(rect));

        // x where the first text column starts: left inset, icon, then margin.
        float offset = iconSize.width + margin + 4f;

        // Each text column is exactly as wide as its measured text, so columns pack left to right
        // and a longer value pushes every later column right.
        PdfDrawer.TextSize totalSize = PdfDrawer.measureText(milkText, 0, 7f);
        PdfDrawer.drawWrappedText(milkText, offsetRect(new RectF(offset, row.top, offset + totalSize.width, row.bottom)), 7f, Color.BLACK, PdfDrawer.TextAlign.CENTER);

        // A 4 pt gap before the next icon; the same step repeats for each later column.
        offset += totalSize.width + 4f;

        // col2: bottle
        rect = new RectF(offset, row.top + margin, offset + iconSize.width, row.top + margin + iconSize.height);
        PdfDrawer.drawTextBox(IconThemeManager.getInstance().getMilkPath(getContext()), offsetRect(rect));

        // Bottle text starts after its icon and margin, the same pattern the milk column used.
        offset += iconSize.width + margin;
        totalSize = PdfDrawer.measureText(bottleText, 0, 7f);
        PdfDrawer.drawWrappedText(bottleText, offsetRect(new RectF(offset, row.top, offset + totalSize.width, row.bottom)), 7f, Color.BLACK, PdfDrawer.TextAlign.CENTER);

        offset += totalSize.width + 4f;

        // col3: sleep time
        rect = new RectF(offset, row.top + margin, offset + iconSize.width, row.top + margin + iconSize.height);

        PdfDrawer.drawTextBox(IconThemeManager.getInstance().getResourcePath(getContext(), EventType.SLEEP_BEGIN), offsetRect(rect));
        // Sleep text follows its icon.
        offset += iconSize.width + margin;
        totalSize = PdfDrawer.measureText(sleepText, 0, 7f);
        PdfDrawer.drawWrappedText(sleepText, offsetRect(new RectF(offset, row.top, offset + totalSize.width, row.bottom)), 7f, Color.BLACK, PdfDrawer.TextAlign.CENTER);

        offset += totalSize.width + 4f;
        // col4: oshimes
        rect = new RectF(offset, row.top + margin, offset + iconSize.width, row.top + margin + iconSize.height);

        PdfDrawer.drawTextBox(IconThemeManager.getInstance().getResourcePath(getContext(), EventType.PEE), offsetRect(rect));
        // Pee text follows its icon.
        offset += iconSize.width + margin;
        totalSize = PdfDrawer.measureText(oshimesText, 0, 7f);
        PdfDrawer.drawWrappedText(oshimesText, offsetRect(new RectF(offset, row.top, offset + totalSize.width, row.bottom)), 7f, Color.BLACK, PdfDrawer.TextAlign.CENTER);

        offset += totalSize.width + 4f;
        // col5: unchis
        rect = new RectF(offset, row.top + margin, offset + iconSize.width, row.top + margin + iconSize.height);

        PdfDrawer.drawTextBox(IconThemeManager.getInstance().getResourcePath(getContext(), EventType.POO), offsetRect(rect));
        // Poo column is last, so offset is not advanced after it.
        offset += iconSize.width + margin;
        totalSize = PdfDrawer.measureText(unchisText, 0, 7f);
        PdfDrawer.drawWrappedText(unchisText, offsetRect(new RectF(offset, row.top, offset + totalSize.width, row.bottom)), 7f, Color.BLACK, PdfDrawer.TextAlign.CENTER);

    }

    /**
     * Sums the day's sleep seconds and records each sleep interval as start seconds (out.events)
     * and end seconds (out.sleepEvents), with 0 and 86400 standing for 0:00 and 24:00. The day's
     * events are matched against the baby's full sleep list to tell sleep that began before
     * midnight from a day that began awake.
     */
    private BabyEvent.DayStats computeSleepTime(RealmResults events, BabyEvent lastEvent, Date date) {

        Log.d("SleepTimeInfo", "start");
        BabyEvent.DayStats out = new BabyEvent.DayStats();
        double sum = 0.0;
        boolean isStartFromSleepStart = false;
        // Null events give an empty DayStats with its default values.
        if(events == null) {
            return out;
        }
        // 開始時刻と終了時刻(秒)のリスト
        List<Double> sleepEvents = new ArrayList<>();
        List<Double> todayEvents = new ArrayList<>();

        // Only non-deleted sleep begin and end events from the given collection take part.
        RealmResults sleepEventsAll = events.where().beginGroup().equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue()).or().equalTo("typeRawValue", EventType.SLEEP_END.getRawValue()).endGroup().equalTo("deleted", false).findAll();
        int sleepCount = sleepEventsAll.size();
        if(sleepCount > 0) {
            BabyEvent firstSleepEvent = (BabyEvent) sleepEventsAll.first();
            Baby baby = firstSleepEvent.getEventManager();
            // 全データ中での最初のイベントのインデックスを取得
            RealmResults babyEvents = baby.querySleepEvents();
            // Position of the day's first sleep event in the full sleep list; later checks pass
            // baseIndex + idx to isEventAt.
            int baseIndex = baby.indexOfEvent(firstSleepEvent, babyEvents);
            Log.d("SleepEventInfo", "got base index");

            // 最初のイベントがsleependで、全データで一つ前のイベントがEventType.SLEEP_BEGINだったら0:00から寝ていたことにする
            if (firstSleepEvent.getEventType() == EventType.SLEEP_END) {
                BabyEvent prevEvent = baseIndex > 0 ? (BabyEvent) babyEvents.get(baseIndex - 1) : null;
                if ((prevEvent != null) && (prevEvent.getEventType() == EventType.SLEEP_BEGIN)) {
                    isStartFromSleepStart = true;
                    sum += firstSleepEvent.getSecondsOfDay();
                    sleepEvents.add(0.0);
                    todayEvents.add((double) firstSleepEvent.getSecondsOfDay());

                }
            }
            else {
                // Finds the first day event for which isEventAt(baseIndex + idx) holds; if that
                // event is a wake-up, sleep from 0:00 to it is added, and the scan stops at that
                // first match either way.
                for (int idx = 0; idx < sleepCount; idx++) {
                    Log.d("SleepEventInfo", "A");
                    BabyEvent event = (BabyEvent) sleepEventsAll.get(idx);
                    Log.d("SleepEventInfo", "B");

                    // ここで全イベントの中でもbase indexのデータだったらそこからスタートする
                    // 全データで同じインデックス位置になれば起床からスタートしたってことだし
                    if (event.isEventAt(baseIndex + idx)) {
                        Log.d("SleepEventInfo", "C");
                        isStartFromSleepStart = true;

                        if (event.getEventType() == EventType.SLEEP_END) {
                            sum += event.getSecondsOfDay();
                            sleepEvents.add(0.0);
                            todayEvents.add((double) event.getSecondsOfDay());
                        }
                        Log.d("SleepEventInfo", "D");
                        break;
                    }
                }
            }
            Log.d("SleepEventInfo", "first");

            // Type of the previous day event; it starts as SLEEP_BEGIN so the first begin is not
            // counted by the previous-was-wake rule.
            EventType frontEventType = EventType.SLEEP_BEGIN;
            // 全体のインデックスと今のインデックスが一緒だったら起床からスタートだったことに...
            for (int idx = 0; idx < sleepCount; idx++) {
                BabyEvent event = (BabyEvent) sleepEventsAll.get(idx);
                if (!isStartFromSleepStart) {
                    if (event.isEventAt(baseIndex + idx)) {
                        // 前が起床だった or スタートが起床だったことにする
                        isStartFromSleepStart = true;
                    }
                }
                if (event.getEventType() == EventType.SLEEP_BEGIN) {
                    // 先頭は全データ中の同じ位置の時だけ、以降は直前が起床の時だけ計算する
                    if (idx == 0 ? event.isEventAt(baseIndex + idx) : frontEventType == EventType.SLEEP_END) {

                        BabyEvent endEvent = null;
                        // 次のイベントが起床だったらそれを終わりにする
                        if (idx < sleepCount - 1) {
                            BabyEvent futureEvent = (BabyEvent) sleepEventsAll.get(idx + 1);
                            if (futureEvent.getEventType() == EventType.SLEEP_END) {
                                Log.d("SleepEventInfo", "hit candidate");
                                endEvent = futureEvent;
                            }
                        }

                        if (endEvent == null) {
                            Log.d("SleepEventInfo", "get sleep end event");
                            // Without a following wake-up, findSleepBeginAt supplies the end
                            // event.
                            endEvent = event.findSleepBeginAt(baseIndex + idx);
                        }

                        // 色表示用に開始と終了時間を保存
                        if(endEvent == null) {
                            // 最後のイベントだったら24:00までとする
                            if(idx == sleepCount -1) {
                                // With no end and no later event, sleep runs to 24:00, e.g. a
                                // begin at 21:00 (75600 s) adds 10800 s; a begin with no end that
                                // is not last adds nothing.
                                sum += 86400.0 - event.getSecondsOfDay();
                                sleepEvents.add((double) event.getSecondsOfDay());
                                todayEvents.add(86400.0);
                            }
                        }
                        else {
                            // 当日起床以降のものだったら考慮
                            if(event.getSortKey() != endEvent.getSortKey()) {
                                sum += 86400.0 - event.getSecondsOfDay();
                                sleepEvents.add((double) event.getSecondsOfDay());
                                todayEvents.add(86400.0);
                            }
                            else {
                                sum += endEvent.secondsSince(event);
                                sleepEvents.add((double) event.getSecondsOfDay());
                                todayEvents.add((double) endEvent.getSecondsOfDay());
                            }
                        }
                        frontEventType = EventType.SLEEP_BEGIN;
                    }
                }
                else {
                    // Marks the last event as a wake-up so the next begin qualifies.
                    frontEventType = EventType.SLEEP_END;

                }
            }
        }
        // 最後のイベントが睡眠開始イベントだったら今日の開始からを付与(起床からスタートしていない場合のみ)
        if(!isStartFromSleepStart) {
            if(lastEvent != null) {
                if (lastEvent.getEventType() == EventType.SLEEP_BEGIN) {
                    sum += 86400.0;
                    sleepEvents.add(0.0);
                    todayEvents.add(86400.0);
                }
            }
        }

        // Starts go to events and ends to sleepEvents; the list indices pair each start with its
        // end.
        out.totalSeconds = sum;
        out.events = sleepEvents;
        out.sleepEvents = todayEvents;

        Log.d("SleepTimeInfo", "end");

        return out;
    }


    @Override
    protected void onDraw() {
        // Shapes first, then text, so labels are drawn over the tab fill.
        super.onDraw();
        drawBackground();
        drawContent();
    }
}
