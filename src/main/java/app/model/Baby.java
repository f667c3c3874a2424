/*
 * Baby is a Realm-stored record of one child: identity strings, a sex code, birthday and due date
 * as packed year*10000+month*100+day ints, and lists of events, food records and diary entries.
 * fromJson builds a default instance and fills it through updateFromJson, and toJson writes the
 * same snake_case scalar keys back out. getBabyStage picks a weaning stage from a per-baby
 * setting, either fixed or computed from months since birthday or due date. The sleep helpers all
 * index into one cached, time-sorted query of sleep events, where an index of -1 means the
 * position is looked up with indexOfEvent. The colour theme lives outside Realm, in private
 * SharedPreferences keyed by babyId.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.common.AppSettings;
import app.common.DateUtils;
import app.common.Localizer;
import app.common.RealmQueries;
import app.food.TermStatus;
import app.food.WeaningStage;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Baby extends RealmObject {

    /**
     * Also forms part of the SharedPreferences key used by loadBabyColor and saveBabyColor.
     */
    private String babyId;
    private String userId;
    private String nickname;
    /**
     * Integer code that getSexEnum turns into Sex through Sex.fromCode; updateSexFrom stores the
     * reverse mapping.
     */
    private int sex;
    /**
     * Packed date, e.g. 20230415 for 2023-04-15; 0 means unset, and getBirthdayStatus then returns
     * WeaningStage.NONE.
     */
    private int birthday;
    private RealmList<BabyEvent> events;
    private RealmList<FoodRecord> memos;
    private long createdAt;
    private long modifiedAt;
    private boolean deleted;
    private int mainVersion;
    private int minorVersion;

    /**
     * Packed like birthday; the zero value makes the ADJUSTED_AUTO stage come out as NONE.
     */
    private int dueDate;    // 未入力: 0
    private RealmList<DiaryEntry> dailyRecords;

    /**
     * Free-form string copied as-is to and from the JSON "meta" key.
     */
    private String meta;

    @Ignore
    private RealmResults<BabyEvent> sleepEvents;

    /**
     * Every field gets a non-null default so the equals comparisons in updateFromJson do not start
     * from null strings; both timestamps take the current wall-clock time in milliseconds.
     */
    public Baby() {
        // set initial value
        setBabyId("");
        setUserId("");
        setNickname("");
        setSex(0);
        setBirthday(0);
        setDailyRecords(new RealmList<DiaryEntry>());
        setEvents(new RealmList<BabyEvent>());
        setMemos(new RealmList<FoodRecord>());
        setCreatedAt(new Date().getTime());
        setModifiedAt(new Date().getTime());
        setDeleted(false);
        setMainVersion(0);
        setMinorVersion(0);
        setDueDate(0);
        setMeta("");
    }

    // Field property setter/getter

    public String getBabyId() {
        return babyId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public int getBirthday() {
        return birthday;
    }

    public RealmList<BabyEvent> getEvents() {
        return events;
    }

    public RealmList<FoodRecord> getMemos() {
        return memos;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setBirthday(int birthday) {
        this.birthday = birthday;
    }

    public void setEvents(RealmList<BabyEvent> events) {
        this.events = events;
    }

    public void setMemos(RealmList<FoodRecord> memos) {
        this.memos = memos;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }


    // utilities

    public String getBabyIdValue() {
        return babyId;
    }

    public String getUserIdValue() {
        return userId;
    }

    public String getNicknameValue() {
        return nickname;
    }

    public RealmList<DiaryEntry> getDailyRecordList() {
        return dailyRecords;
    }

    public int getBirthdayValue() {
        return birthday;
    }

    public Sex getSexEnum() {
        return Sex.fromCode(sex);
    }

    // factory methods

    public static Baby fromJson(JSONObject json) {
        Baby baby = new Baby();
        baby.updateFromJson(json);
        return baby;
    }

    // methods occur update

    public void updateUserId(String value) {
        this.setUserId(value);
    }
    public void updateBabyId(String value) {
        this.setBabyId(value);
    }
    public void updateNickname(String value) {
        this.setNickname(value);
    }
    public void updateSexFrom(Sex value) {
        this.setSex(value.getCode());
    }
    public void updateBirthday(int value) {
        this.setBirthday(value);
    }
    public void updateDeleted(boolean value) {
        this.setDeleted(value);
    }
    public void updateMainVersion(int value) {
        this.setMainVersion(value);
    }
    public void updateMinorVersion(int value) {
        this.setMinorVersion(value);
    }

    /**
     * Keeps modifiedAt strictly increasing even if the clock lags: stored 1000 with wallclock 990
     * gives 1001, while wallclock 1005 gives 1005.
     */
    public void touchModifiedAt(long wallclockValue) {
        if (this.getModifiedAt() >= wallclockValue) {
            this.setModifiedAt(this.getModifiedAt() + 1);
        } else {
            this.setModifiedAt(wallclockValue);
        }
    }

    public void updateDueDate(int value) {
        this.setDueDate(value);
    }
    public int getDueDateValue() {
        return this.getDueDateInt();
    }

    public Date getBirthdayDate() {
        return DateUtils.dateFromInt(this.getBirthday());
    }
    public Date getDueDate() {
        return DateUtils.dateFromInt(this.getDueDateInt());
    }

    /**
     * Unpacks the int, e.g. 20230415: year 2023, month (20230415-20230000)/100 = 4, day 15, then
     * lets Localizer format the three parts.
     */
    public String getBirthdayText() {
        int year = this.getBirthday() / 10000;
        int month = (this.getBirthday() - year * 10000)/100;
        int day = this.getBirthday() % 100 ;
        return Localizer.getInstance().formatFullDate(year, month, day);
    }

    /**
     * Same unpacking as getBirthdayText, applied to dueDate; an unset due date passes year, month
     * and day all as 0.
     */
    public String getDueDateText() {
        int year = this.getDueDateInt() / 10000;
        int month = (this.getDueDateInt() - year * 10000)/100;
        int day = this.getDueDateInt() % 100 ;
        return Localizer.getInstance().formatFullDate(year, month, day);
    }

    public String getMeta() {
        return meta;
    }

    public int getDueDateInt() {
        return dueDate;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public void setDailyRecords(RealmList<DiaryEntry> dailyRecords) {
        this.dailyRecords = dailyRecords;
    }

    public void setDueDate(int dueDate) {
        this.dueDate = dueDate;
    }

    // 離乳食ステージ

    private WeaningStage getDueDateStatus(Date date) {
        int due = this.getDueDateInt();
        if (due == 0) {
            return WeaningStage.NONE;
        }
        return computeStage(this.getDueDate(), date);
    }

    private WeaningStage getBirthdayStatus(Date date) {
        int birthday = this.getBirthday();
        if (birthday == 0) {
            return WeaningStage.NONE;
        }
        return computeStage(this.getBirthdayDate(), date);
    }

    /**
     * Maps the DateUtils.monthsBetween result to a stage: below 5 is YET, 5 to 6 is EARLY, 7 to 8 is
     * MID, 9 to 11 is LATE, and 12 or more is COMPLETION. A negative result, where date is before
     * the reference, also gives YET.
     */
    private WeaningStage computeStage(Date birthday, Date date) {
        // Example: 7 months fails the <5 and <7 checks, passes <9 and yields MID.
        int stage = DateUtils.monthsBetween(birthday, date);
        if (stage < 5) {
            return WeaningStage.YET;
        }
        if (stage < 7) {
            return WeaningStage.EARLY;
        }
        if (stage < 9) {
            return WeaningStage.MID;
        }
        if (stage < 12) {
            return WeaningStage.LATE;
        }
        return WeaningStage.COMPLETION;
    }

    /**
     * TermStatus comes from AppSettings for this baby; the six fixed modes map one-to-one, AUTO
     * measures from the birthday and ADJUSTED_AUTO from the due date. The trailing return covers
     * any mode the switch does not list.
     */
    public WeaningStage getBabyStage(Context ctx, Date date) {
        TermStatus mode = AppSettings.INSTANCE.getFoodTermMode(ctx, this);

        switch(mode) {
            case NONE: return WeaningStage.NONE;
            case YET: return WeaningStage.YET;
            case EARLY: return WeaningStage.EARLY;
            case MID: return WeaningStage.MID;
            case LATE: return WeaningStage.LATE;
            case COMPLETION: return WeaningStage.COMPLETION;
            case AUTO:  return this.getBirthdayStatus(date);
            case ADJUSTED_AUTO: return this.getDueDateStatus(date);
        }
        return WeaningStage.NONE;
    }

    /**
     * Keeps only non-deleted SLEEP_BEGIN or SLEEP_END events, sorted by datetime2 and then
     * createdAt, so events at the same time stay in creation order; every index used by the other
     * sleep methods is a position in this order.
     */
    public RealmResults<BabyEvent> querySleepEvents() {
        if (sleepEvents == null) {
            sleepEvents = events.where()
                            .beginGroup()
                            .equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue())
                            .or()
                            .equalTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                            .endGroup()
                            .equalTo("deleted", false)
                            .sort(new String[]{ "datetime2", "createdAt" },
                                    new Sort[]{ Sort.ASCENDING, Sort.ASCENDING })
                            .findAll();
        }
        return sleepEvents;
    }

    /**
     * Walks backwards from index for the nearest SLEEP_BEGIN that isSleepBoundaryPair accepts,
     * i.e. one at position 0 or right after a SLEEP_END. If the lookup gives -1, the loop starts
     * at -2 and null is returned.
     */
    public BabyEvent findPreviousSleepBegin(BabyEvent current, int index) {
        RealmResults<BabyEvent> data = this.querySleepEvents();
        if (index == -1) {
            index = indexOfEvent(current, data);
        }
        for (int i = index - 1; i >= 0; i--) {
            BabyEvent pre = data.get(i);
            if(pre.getEventType() == EventType.SLEEP_BEGIN && this.isSleepBoundaryPair(pre, i)){
                return pre;
            }
        }
        return null;
    }

    /**
     * Returns the first SLEEP_END after index, whatever lies between, or null when current is not
     * in the list or no later end exists.
     */
    public BabyEvent findNextSleepEnd(BabyEvent current, int index) {
        RealmResults<BabyEvent> data = this.querySleepEvents();
        if (index == -1) {
            index = indexOfEvent(current, data);
            if (index == -1) {
                return null;
            }
        }
        for (int i = index + 1; i < data.size(); i++) {
            BabyEvent next = data.get(i);
            if(next.getEventType() == EventType.SLEEP_END){
                return next;
            }
        }
        return null;
    }

    /**
     * A SLEEP_BEGIN qualifies when it is first or follows a SLEEP_END; a SLEEP_END qualifies only
     * when it directly follows a SLEEP_BEGIN. A failed read of the previous element, e.g. get(-2)
     * after a lookup returned -1, yields false, as do all other event types.
     */
    public Boolean isSleepBoundaryPair(BabyEvent current, int index) {
        RealmResults<BabyEvent> events = this.querySleepEvents();
        if (events == null) {
            Log.d("Realm", "no sleep events");
            return false;
        }

        if (index == -1) {
            index = indexOfEvent(current, events);
        }
        if (current.getEventType() == EventType.SLEEP_BEGIN) {
            // 先頭の場合
            if (index == 0) {
                return true;
            }

            // 前の要素がSLEEP_ENDか否か
            try {
                BabyEvent pre = events.get(index - 1);
                if (pre.getEventType() == EventType.SLEEP_END) {
                    return true;
                }
            } catch (Exception ignore) {
                return false;
            }
        }
        if (current.getEventType() == EventType.SLEEP_END) {
            // 先頭の場合
            if (index == 0) {
                return false;
            }

            // 前の要素がSLEEP_BEGINか否か
            try {
                BabyEvent pre = events.get(index - 1);
                if (pre.getEventType() == EventType.SLEEP_BEGIN) {
                    return true;
                }
            } catch (Exception ignore) {
                return false;
            }
        }
        return false;
    }

    /**
     * The count of non-deleted events earlier than current's datetime2 is the first position in
     * the sorted list with an equal or later time; e.g. 3 earlier events start the scan at 3. The
     * linear scan then resolves ties on datetime2 by equality, returning -1 if no element matches.
     */
    public int indexOfEvent(BabyEvent current, RealmResults<BabyEvent> list) {
            Date date = current.getDateTime2Date();

            int index = (int) list.where()
                    .lessThan("datetime2", date.getTime())
                    .equalTo("deleted", false)
                    .count();

            // indexから全要素をループして最初に一致したものが自分
            for (int i = index; i < list.size(); ++i) {
                BabyEvent otherEvent = list.get(i);
                if (current.equals(otherEvent)) {
                    return i;
                }
            }

            return -1;
    }

    /**
     * Only scalar fields are written, not the event, memo or diary lists; a JSONException is
     * printed and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("user_id", this.getUserId());
            json.put("baby_id", this.getBabyId());
            json.put("nickname", this.getNickname());
            json.put("sex", this.getSex());
            json.put("birthday", this.getBirthday());
            json.put("deleted", this.isDeleted());
            json.put("main_version", this.getMainVersion());
            json.put("minor_version", this.getMinorVersion());
            json.put("created_at", this.getCreatedAt());
            json.put("modified_at", this.getModifiedAt());
            json.put("due_date", this.getDueDateInt());
            json.put("meta", this.getMeta());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Events are first narrowed to the packed day dte and to non-deleted ones, and recordCategory
     * then adds a type filter. ALL shares the EVENTS branch, so any event that day counts.
     * Categories not listed, such as DIARY, skip the event check entirely.
     */
    public Boolean hasRecordOn(Date date, RecordCategory recordCategory) {
        int dte = DateUtils.toDateInt(date);

        RealmQuery<BabyEvent> query = this.getEventList().where();
        query = RealmQueries.getInstance().queryEqualDate(query, dte)
                .equalTo("deleted", false);

        switch (recordCategory) {
            case ALL:
            case EVENTS:
                if (query.count() > 0) {
                    return true;
                }
                break;
            case MEAL:
                if (query.beginGroup()
                            .equalTo("typeRawValue", EventType.MOTHERS_MILK.getRawValue()).or()
                            .equalTo("typeRawValue", EventType.MILK.getRawValue()).or()
                            .equalTo("typeRawValue", EventType.MILKING.getRawValue()).or()
                            .equalTo("typeRawValue", EventType.MEAL.getRawValue()).or()
                            .equalTo("typeRawValue", EventType.DRINK.getRawValue()).or()
                            .equalTo("typeRawValue", EventType.MEAL2.getRawValue()).or()
                            .equalTo("typeRawValue", EventType.SNACK.getRawValue())
                            .endGroup().count() > 0) {
                    return true;
                }
                break;
            case SLEEP:
                if (query.beginGroup()
                        .equalTo("typeRawValue", EventType.SLEEP_BEGIN.getRawValue()).or()
                        .equalTo("typeRawValue", EventType.SLEEP_END.getRawValue())
                        .endGroup().count() > 0) {
                    return true;
                }
                break;
            case NAPKIN:
                if (query.beginGroup()
                        .equalTo("typeRawValue", EventType.PEE.getRawValue()).or()
                        .equalTo("typeRawValue", EventType.POO.getRawValue())
                        .endGroup().count() > 0) {
                    return true;
                }
                break;
            case TEMPERATURE:
                if (query.equalTo("typeRawValue", EventType.BODY_TEMPERATURE.getRawValue()).count() > 0) {
                    return true;
                }
                break;
            default:
                break;
        }

        // 日記確認
        if (recordCategory == RecordCategory.ALL || recordCategory == RecordCategory.DIARY) {
            DiaryEntry record = this.getDailyRecordList()
                    .where()
                    .equalTo("date", dte)
                    .equalTo("deleted", false)
                    .findFirst();
            if (record != null) {
                if (!record.getDiary().isEmpty()) {
                    return true;
                }
                if (!record.getFirstImageUrl().isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }
    public RealmList<BabyEvent> getEventList() {
                return events;
            }

    public RealmList<FoodRecord> getMemoList() {
                return memos;
            }

    /**
     * Appends to events, the list querySleepEvents and hasRecordOn read, not to dailyRecords; on a
     * managed object Realm requires this inside a write transaction.
     */
    public void addDailyRecord(BabyEvent item) {
            events.add(item);

    }


    /**
     * Every key is required: a missing key or wrong type throws at that point, the exception is
     * printed, earlier fields stay updated and later ones unchanged. Each setter runs only when
     * the incoming value differs.
     */
    public void updateFromJson(JSONObject json) {
        try {
            String userId = json.getString("user_id");
            if (!this.getUserId().equals(userId)) {
                this.setUserId(userId);
            }
            String babyId = json.getString("baby_id");
            if (!this.getBabyId().equals(babyId)) {
                this.setBabyId(babyId);
            }
            String nickname = json.getString("nickname");
            if (!this.getNickname().equals(nickname)) {
                this.setNickname(nickname);
            }
            int sex = json.getInt("sex");
            if (this.getSex() != sex) {
                this.setSex(sex);
            }
            int birthday = json.getInt("birthday");
            if (this.getBirthday() != birthday) {
                this.setBirthday(birthday);
            }
            boolean deleted = json.getBoolean("deleted");
            if (this.isDeleted() != deleted) {
                this.setDeleted(deleted);
            }
            int mainVersion = json.getInt("main_version");
            if (this.getMainVersion() != mainVersion) {
                this.setMainVersion(mainVersion);
            }
            int minorVersion = json.getInt("minor_version");
            if (this.getMinorVersion() != minorVersion) {
                this.setMinorVersion(minorVersion);
            }
            long createdAt = json.getLong("created_at");
            if (this.getCreatedAt() != createdAt) {
                this.setCreatedAt(createdAt);
            }
            long modifiedAt = json.getLong("modified_at");
            if (this.getModifiedAt() != modifiedAt) {
                this.setModifiedAt(modifiedAt);
            }

            int dueDate = json.getInt("due_date");
            if (this.getDueDateInt() != dueDate) {
                this.setDueDate(dueDate);
            }

            String meta = json.getString("meta");
            // The null check lets a stored null meta be replaced instead of throwing on equals.
            if (this.getMeta() == null ||
                    !this.getMeta().equals(meta)) {
                this.setMeta(meta);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存している値を読み出して、設定値を返す
     */
    public BabyColorTheme loadBabyColor(Context context) {
        // A missing entry reads as 0, which BabyColorTheme.fromCode then maps.
        SharedPreferences prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int colorCode = prefs.getInt("baby_color_" + babyId, 0);

        return BabyColorTheme.fromCode(colorCode);
    }

    /**
     * ベビーの配色テーマを、設定ファイルに保存する
     */
    public void saveBabyColor(Context context, BabyColorTheme theme) {
        SharedPreferences prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Same "baby_color_" + babyId key that loadBabyColor reads; apply updates the in-memory
        // preferences at once and writes to disk asynchronously.
        editor.putInt("baby_color_" + babyId, theme.getCode());
        editor.apply();
    }
}
