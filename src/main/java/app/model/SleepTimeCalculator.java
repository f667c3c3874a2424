/*
 * Computes one baby's sleep for one calendar day as a Runnable, reading from its own Realm
 * instance on whichever thread runs it and posting a BabyEvent.DayStats to the given Handler, so
 * the callback runs on that handler's thread. The day's non-deleted sleep begin and end events are
 * paired into intervals in seconds of day, clipped at midnight on both sides and at the current
 * time when the date is today. Intervals lying wholly inside the nap window also add to
 * averageSeconds. Interrupting the running thread stops the work at the next check, and then
 * nothing is posted.
 */
package app.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import app.common.AppSettings;
import app.common.DateUtils;
import app.common.RealmQueries;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 指定日の睡眠時間を集計し、Handler 経由で結果を通知する
 */
public class SleepTimeCalculator implements Runnable {

    public interface ResultCallback {
        void onResult(BabyEvent.DayStats result);
    }

    private Context context;
    private String babyId;
    private Date date;
    private Handler handler;
    private ResultCallback callback;

    public SleepTimeCalculator(Context context, String babyId, Date date, Handler handler, ResultCallback callback) {
        this.context = context;
        this.babyId = babyId;
        this.date = date;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Hands the result to the handler's thread rather than calling back on the thread running this
     * task.
     */
    private void postResult(final BabyEvent.DayStats result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    /**
     * Thread.interrupted also clears the interrupt flag, so each interruption is seen by one
     * check; every caller returns right after a true result.
     */
    private boolean checkCancelled() {
        if (Thread.interrupted()) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        // 時間帯設定を取得
        Boolean nap_enabled = AppSettings.INSTANCE.isNapEnabled(context);
        // The nap window bounds are compared directly with seconds-of-day values below.
        double nap_start = AppSettings.INSTANCE.getNapStart(context);
        double nap_end = AppSettings.INSTANCE.getNapEnd(context);

        // Opened on the running thread; every return path below closes it before leaving.
        Realm realm = Realm.getDefaultInstance();

        Baby base_user = realm.where(Baby.class).equalTo("babyId", babyId).findFirst();
        // With no matching Baby the run ends without posting, so the callback is not called.
        if (base_user == null) { realm.close(); return; }

        // events: 指定日の Event 配列を取得
        RealmQuery<BabyEvent> day_query = base_user.getEventList().where();
        // Sorting by datetime2 then createdAt puts events with the same time in the order they
        // were created.
        RealmResults<BabyEvent> base_events = RealmQueries.getInstance()
                .queryEqualDate(day_query, DateUtils.toDateInt(date))
                .equalTo("deleted", false)
                .sort(new String[]{"datetime2", "createdAt"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING})
                .findAll();
        BabyEvent.DayStats result = new BabyEvent.DayStats();

        if (base_events == null) {
            realm.close();
            postResult(result);
            return;
        }

        RealmResults<BabyEvent> sleep_events = base_events.where()
                .beginGroup()
                .equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue())
                .or()
                .equalTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                .endGroup()
                .equalTo("deleted", false)
                .findAll();
        // Parallel lists of interval start and end seconds: entry k of each forms one interval,
        // and they end up in result.events and result.sleepEvents respectively.
        List<Double> dummy_sleep_end_points = new ArrayList<>();
        List<Double> dummy_sleep_begin_points = new ArrayList<>();

        if (checkCancelled()) { realm.close(); return; }

        double total = 0;
        double average = 0;

        // 前日以前のイベントで寝たままのイベントか調べる
        boolean sleep_end_event = false;
        if (sleep_events.size() > 0) {
            BabyEvent base_sleep_event = sleep_events.first();

            RealmResults<BabyEvent> base_all_sleep_events = base_user.querySleepEvents();
            // Position of the day's first sleep event in the baby's full sleep list; i +
            // base_event_index is the offset used to address the day's i-th sleep event in that
            // list for the Baby helpers.
            int base_event_index = base_user.indexOfEvent(base_sleep_event, base_all_sleep_events);
Log.d("SleepEventInfo","got base index");
            // If the day opens with anything but an end, the first event that isSleepBoundaryPair
            // accepts decides: an end is counted from midnight, and either way the scan stops
            // there.
            if (base_sleep_event.getEventType() != EventType.SLEEP_END) {
                for (int i = 0; i < sleep_events.size(); i++) {
Log.d("SleepEventInfo","A");
                    BabyEvent event = sleep_events.get(i);
Log.d("SleepEventInfo","B");
                    if (base_user.isSleepBoundaryPair(event, i + base_event_index)) {
Log.d("SleepEventInfo","C");
                        if (event.getEventType() == EventType.SLEEP_END) {
                            total += event.getSecondsOfDay();
                            dummy_sleep_begin_points.add(0.0);
                            dummy_sleep_end_points.add(event.getSecondsOfDay());
                        }
Log.d("SleepEventInfo","D");
                        sleep_end_event = true;
                        break;
                    }
                }
            } else if (base_event_index > 0
                    && base_all_sleep_events.get(base_event_index - 1).getEventType() == EventType.SLEEP_BEGIN) {
                // 前の睡眠開始から続いている睡眠終了
                total += base_sleep_event.getSecondsOfDay();
                // Sleep carried over from the previous day is recorded as the interval from 0 to
                // the end, so an end at 06:30 adds 23400 seconds.
                dummy_sleep_begin_points.add(0.0);
                dummy_sleep_end_points.add(base_sleep_event.getSecondsOfDay());
                sleep_end_event = true;
            }
Log.d("SleepEventInfo","first");

            // 睡眠区間を集計
            EventType prev_type = EventType.SLEEP_BEGIN;
            for (int i = 0; i < sleep_events.size(); i++) {
                if (checkCancelled()) { realm.close(); return; }

                BabyEvent event = sleep_events.get(i);

                if (sleep_end_event == false) {
                    if (base_user.isSleepBoundaryPair(event, i + base_event_index)) {
                        sleep_end_event = true;
                    }
                }

                if (event.getEventType() != EventType.SLEEP_BEGIN) {
                    prev_type = EventType.SLEEP_END;
                } else {
                    // A begin counts only right after an end in the day's list, or, as the first
                    // event, when isSleepBoundaryPair accepts it; a begin following another begin
                    // is skipped.
                    boolean is_sleep_end_event;
                    if (i == 0) {
                        is_sleep_end_event = base_user.isSleepBoundaryPair(event, i + base_event_index).booleanValue();
                    } else {
                        is_sleep_end_event = prev_type == EventType.SLEEP_END;
                    }
                    if (is_sleep_end_event == false) {
                        continue;
                    }

                    // The partner end is the very next day event when that is an end; otherwise
                    // findNextSleepEnd is asked, starting from the begin's position in the full
                    // list.
                    BabyEvent next = null;
                    if (i < sleep_events.size() - 1) {
                        BabyEvent next_base = sleep_events.get(i + 1);
                        if (next_base.getEventType() != EventType.SLEEP_END) {
                            next = null;
                        } else {
                            next = next_base;
Log.d("SleepEventInfo","hit candidate");
                        }
                    }
                    if (next == null) {
Log.d("SleepEventInfo","get sleep end event");
                        next = base_user.findNextSleepEnd(event, i + base_event_index);
                    }
                    // With no end at all, for today the sleep runs up to now, and nothing is added
                    // if now is not later than the begin; for a past day it runs to midnight, so a
                    // begin at 21:00 adds 10800 seconds.
                    if (next == null) {
                        if (DateUtils.isToday(date)) {
                            double tt_seconds = DateUtils.secondsOfDay(new Date());
                            double t_seconds = event.getSecondsOfDay();
                            if (tt_seconds > t_seconds) {
                                total += (tt_seconds - t_seconds);
                                dummy_sleep_begin_points.add((double) event.getSecondsOfDay());
                                dummy_sleep_end_points.add(tt_seconds);
                                // Only an interval lying entirely within the nap window counts
                                // toward averageSeconds.
                                if (nap_enabled == true && t_seconds >= nap_start && tt_seconds <= nap_end) {
                                    average += (tt_seconds - t_seconds);
                                }
                            }
                        } else {
                            total += (86400.0 - event.getSecondsOfDay());
                            dummy_sleep_begin_points.add((double) event.getSecondsOfDay());
                            dummy_sleep_end_points.add((double) 86400.0);
                        }
                    } else {
                        // Same date: a begin at 13:00 and an end at 14:30 add 52200 - 46800 = 5400
                        // seconds; an end on a later date is cut at midnight like an open sleep.
                        if (RealmQueries.getInstance().toDateInt(event.getDateTime2Value()) == RealmQueries.getInstance().toDateInt(next.getDateTime2Value())) {

                            double t_seconds = event.getSecondsOfDay();
                            double next_seconds = next.getSecondsOfDay();

                            total += (next_seconds - t_seconds);
                            dummy_sleep_begin_points.add((double) event.getSecondsOfDay());
                            dummy_sleep_end_points.add((double) next.getSecondsOfDay());

                            if (nap_enabled == true && t_seconds >= nap_start && next_seconds <= nap_end) {
                                average += (next_seconds - t_seconds);
                            }

                        } else {
                            total += (86400.0 - event.getSecondsOfDay());
                            dummy_sleep_begin_points.add((double) event.getSecondsOfDay());
                            dummy_sleep_end_points.add((double) 86400.0);
                        }
                    }
                    prev_type = EventType.SLEEP_BEGIN;
                }
            }
        }

        if (checkCancelled()) { realm.close(); return; }

        // No boundary sleep was found, so the latest sleep event before this date decides: if it
        // is a begin, the baby is taken as asleep from midnight up to now for today, or for all
        // 86400 seconds of a past day.
        if (sleep_end_event == false) {
            RealmQuery<BabyEvent> all_query = base_user.getEventList().where();
            RealmResults<BabyEvent> base_all_events = RealmQueries.getInstance()
                    .queryLessThanDate(all_query, DateUtils.toDateInt(date))
                    .beginGroup()
                    .equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue())
                    .or()
                    .equalTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                    .endGroup()
                    .equalTo("deleted", false)
                    .sort(new String[]{"datetime2", "createdAt"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING})
                    .findAll();

            BabyEvent event = null;
            if (base_all_events.size() > 0) {
                event = base_all_events.last();
            }

            if (event != null && event.getEventType() == EventType.SLEEP_BEGIN) {
                if (DateUtils.isToday(date)) {
                    double seconds = DateUtils.secondsOfDay(new Date());
                    total += seconds;
                    dummy_sleep_begin_points.add(0.0);
                    dummy_sleep_end_points.add(seconds);
                } else {
                    total += 86400.0;
                    dummy_sleep_begin_points.add(0.0);
                    dummy_sleep_end_points.add(86400.0);
                }
            }
        }

        if (checkCancelled()) { realm.close(); return; }

        result.totalSeconds = total;
        result.averageSeconds = average;
        result.events = dummy_sleep_begin_points;
        result.sleepEvents = dummy_sleep_end_points;
Log.d("SleepTimeInfo", "end");
        realm.close();
        postResult(result);
    }
}
