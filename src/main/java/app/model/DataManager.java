package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.common.DateUtils;
import app.common.Localizer;
import app.common.RealmQueries;
import app.widget.EventCategory;
import app.widget.WidgetEvent;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import jp.co.mivavio.piyolog.AppController;

/**
 * The app's data layer: the Realm default instance with the user record (BabyProfile), this
 * device's client record (Measurement), the babies with their events and day logs, and the selected
 * baby, whose id is kept in the "PiyoLogData" preferences under "selected_baby_id".
 */
public class DataManager {

    private static final String PREFS = "PiyoLogData";
    private static final String KEY_SELECTED_BABY = "selected_baby_id";

    private Context appContext;
    private Realm realm;
    private UserProfile clientInfo;

    /**
     * The one instance, created and held by AppController.
     */
    public static DataManager getInstance() {
        return AppController.getDataManager();
    }

    // region lifecycle

    /**
     * Initializes Realm and opens the default instance. Calling it again only refreshes the kept
     * application context.
     */
    public void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (realm == null || realm.isClosed()) {
            Realm.init(appContext);
            realm = Realm.getDefaultInstance();
        }
        Log.d("DataManager", "initialized");
    }

    public Realm getRealm() {
        if (realm == null || realm.isClosed()) {
            if (appContext == null) {
                initialize(AppController.getInstance().getApplicationContext());
            } else {
                realm = Realm.getDefaultInstance();
            }
        }
        return realm;
    }

    public void close() {
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        realm = null;
    }

    /**
     * Brings the instance up to date with writes made elsewhere and re-checks the selection, so a
     * deleted selected baby is replaced by the first remaining one.
     */
    public void reloadData(Context context) {
        getRealm().refresh();
        getSelectedBaby(context);
    }

    /**
     * Deletes every stored object and forgets the selected baby.
     */
    public void clear() {
        Realm r = getRealm();
        r.beginTransaction();
        r.deleteAll();
        r.commitTransaction();
        clientInfo = null;
        if (appContext != null) {
            prefs(appContext).edit().remove(KEY_SELECTED_BABY).apply();
        }
    }

    /**
     * One-time repair of records written by older versions: babies without a user id get the
     * account's, and events and day logs without a baby id get their owner's.
     */
    public void rescueData() {
        Realm r = getRealm();
        String userId = getUserId();
        RealmResults<Baby> babies = r.where(Baby.class).findAll();
        r.beginTransaction();
        for (Baby baby : babies) {
            if (userId != null && baby.getUserId().isEmpty()) {
                baby.setUserId(userId);
            }
            for (BabyEvent event : baby.getEventList()) {
                if (event.getBabyId().isEmpty()) {
                    event.setBabyId(baby.getBabyId());
                }
            }
            for (DiaryEntry entry : baby.getDailyRecordList()) {
                if (entry.getBabyId().isEmpty()) {
                    entry.setBabyId(baby.getBabyId());
                }
            }
        }
        r.commitTransaction();
    }

    // endregion

    // region account

    public BabyProfile getBabyProfile() {
        return getRealm().where(BabyProfile.class).findFirst();
    }

    public Measurement getMeasurement() {
        return getRealm().where(Measurement.class).findFirst();
    }

    /**
     * The account's user id, or null before setup.
     */
    public String getUserId() {
        BabyProfile profile = getBabyProfile();
        return profile == null ? null : profile.getName();
    }

    public boolean isAdmin() {
        Measurement measurement = getMeasurement();
        return measurement != null && measurement.getRole() == MemberRole.ADMIN;
    }

    public void setClientInfo(UserProfile profile) {
        clientInfo = profile;
    }

    public UserProfile getClientInfo() {
        return clientInfo;
    }

    /**
     * Stores the user's minor version on the stored user record.
     */
    public void updateFirstVersion(int version) {
        BabyProfile profile = getBabyProfile();
        if (profile == null || profile.getFirstVersion() == version) {
            return;
        }
        Realm r = getRealm();
        boolean own = !r.isInTransaction();
        if (own) {
            r.beginTransaction();
        }
        profile.realmSet$firstVersion(version);
        if (own) {
            r.commitTransaction();
        }
    }

    /**
     * Setup has stored the user record and at least one baby.
     */
    public boolean isSetupDone(Context context) {
        return getBabyProfile() != null && getBabyCount(context) > 0;
    }

    /**
     * Anything of an account is stored: the user record or any baby, deleted ones included.
     */
    public boolean hasData(Context context) {
        return getBabyProfile() != null || getRealm().where(Baby.class).count() > 0;
    }

    // endregion

    // region babies

    /**
     * The baby whose id is stored as selected. When none is stored, or it is gone or deleted, the
     * first baby by creation time becomes the selection. Null when there is no baby.
     */
    public Baby getSelectedBaby(Context context) {
        Context ctx = context != null ? context : appContext;
        SharedPreferences prefs = prefs(ctx);
        String babyId = prefs.getString(KEY_SELECTED_BABY, null);
        Baby baby = null;
        if (babyId != null) {
            baby = getRealm().where(Baby.class)
                    .equalTo("babyId", babyId)
                    .equalTo("deleted", false)
                    .findFirst();
        }
        if (baby == null) {
            RealmResults<Baby> babies = getBabies(ctx);
            if (babies.size() > 0) {
                baby = babies.first();
                prefs.edit().putString(KEY_SELECTED_BABY, baby.getBabyId()).apply();
            }
        }
        return baby;
    }

    /**
     * The baby with this id, deleted or not, or null. With no id (a widget not set up yet), the
     * selected baby.
     */
    public Baby getBaby(Context context, String babyId) {
        if (babyId == null) {
            return getSelectedBaby(context);
        }
        return getRealm().where(Baby.class).equalTo("babyId", babyId).findFirst();
    }

    /**
     * Babies that are not deleted, oldest first.
     */
    public RealmResults<Baby> getBabies(Context context) {
        return getRealm().where(Baby.class)
                .equalTo("deleted", false)
                .sort("createdAt", Sort.ASCENDING)
                .findAll();
    }

    public int getBabyCount(Context context) {
        return (int) getRealm().where(Baby.class).equalTo("deleted", false).count();
    }

    /**
     * Selects the baby after the selected one, wrapping to the first. Returns false, changing
     * nothing, when there are fewer than two babies.
     */
    public boolean switchToNextBaby(Context context) {
        Context ctx = context != null ? context : appContext;
        RealmResults<Baby> babies = getBabies(ctx);
        if (babies.size() < 2) {
            return false;
        }
        Baby current = getSelectedBaby(ctx);
        int index = 0;
        for (int i = 0; i < babies.size(); i++) {
            if (babies.get(i).getBabyId().equals(current.getBabyId())) {
                index = i;
                break;
            }
        }
        Baby next = babies.get((index + 1) % babies.size());
        prefs(ctx).edit().putString(KEY_SELECTED_BABY, next.getBabyId()).apply();
        return true;
    }

    /**
     * How many babies, this one included, share its birthday: 2 for twins, 3 for triplets. A baby
     * without a birthday counts 1.
     */
    public int getBirthCount(Baby baby) {
        if (baby == null) {
            return 0;
        }
        if (baby.getBirthday() == 0) {
            return 1;
        }
        return (int) getRealm().where(Baby.class)
                .equalTo("deleted", false)
                .equalTo("birthday", baby.getBirthday())
                .count();
    }

    /**
     * Events, not deleted, of all babies that are not deleted.
     */
    public int getRecordCount(Context context) {
        int count = 0;
        for (Baby baby : getBabies(context)) {
            count += (int) baby.getEventList().where().equalTo("deleted", false).count();
        }
        return count;
    }

    // endregion

    // region events

    public BabyEvent findEvent(String eventId) {
        if (eventId == null) {
            return null;
        }
        return getRealm().where(BabyEvent.class).equalTo("eventId", eventId).findFirst();
    }

    /**
     * The event whose image list holds this image name.
     */
    public BabyEvent findEventByImageUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        return getRealm().where(BabyEvent.class).contains("imageUrl", imageUrl).findFirst();
    }

    /**
     * The day log whose image list holds this image name.
     */
    public DiaryEntry findDayLogByImageUrl(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        return getRealm().where(DiaryEntry.class).contains("imageUrl", imageUrl).findFirst();
    }

    /**
     * Adds a day log to the baby's list in date order (callers take its first and last as the
     * oldest and newest day). Call inside a transaction.
     */
    public void addDayLog(Baby baby, DiaryEntry dayLog) {
        RealmList<DiaryEntry> list = baby.getDailyRecordList();
        int index = list.size();
        while (index > 0 && list.get(index - 1).getDate() > dayLog.getDate()) {
            index--;
        }
        list.add(index, dayLog);
    }

    /**
     * The selected baby's latest breastfeeding, or null.
     */
    public BabyEvent getLastMilkEvent(Context context) {
        Baby baby = getSelectedBaby(context);
        if (baby == null) {
            return null;
        }
        RealmResults<BabyEvent> events = baby.getEventList().where()
                .equalTo("typeRawValue", EventType.MOTHERS_MILK.getRawValue())
                .equalTo("deleted", false)
                .sort(new String[]{"datetime2", "createdAt"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING})
                .findAll();
        return events.size() > 0 ? events.last() : null;
    }

    /**
     * The side order of the latest breastfeeding. With no recorded order, one side alone counts as
     * starting there. NONE_DIRECTION when there is nothing to go by.
     */
    public TextDirection getNextDirection(Context context) {
        BabyEvent last = getLastMilkEvent(context);
        if (last == null) {
            return TextDirection.NONE_DIRECTION;
        }
        TextDirection direction = TextDirection.fromValue(last.getValue());
        if (direction != TextDirection.NONE_DIRECTION) {
            return direction;
        }
        if (last.getLeftTime() > 0 && last.getRightTime() == 0) {
            return TextDirection.LEFT_TO_RIGHT;
        }
        if (last.getRightTime() > 0 && last.getLeftTime() == 0) {
            return TextDirection.RIGHT_TO_LEFT;
        }
        return TextDirection.NONE_DIRECTION;
    }

    /**
     * The baby's latest event in the category, as shown on the widget, or null.
     */
    public WidgetEvent getLatestEvent(Baby baby, EventCategory category) {
        if (baby == null) {
            return null;
        }
        EventType[] types = typesOf(category);
        if (types.length == 0) {
            return null;
        }
        RealmQuery<BabyEvent> query = baby.getEventList().where().equalTo("deleted", false).beginGroup();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                query = query.or();
            }
            query = query.equalTo("typeRawValue", types[i].getRawValue());
        }
        RealmResults<BabyEvent> events = query.endGroup()
                .sort(new String[]{"datetime2", "createdAt"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING})
                .findAll();
        return events.size() > 0 ? events.last().toSummary() : null;
    }

    private static EventType[] typesOf(EventCategory category) {
        switch (category) {
            case MEAL:
                return new EventType[]{EventType.MOTHERS_MILK, EventType.MILK, EventType.MILKING,
                        EventType.MEAL, EventType.MEAL2, EventType.SNACK, EventType.DRINK};
            case SLEEP:
                return new EventType[]{EventType.SLEEP_BEGIN, EventType.SLEEP_END};
            case NAPKIN:
                return new EventType[]{EventType.PEE, EventType.POO};
            case PUMPING:
                return new EventType[]{EventType.PUMPING};
            case MEDICINE:
                return new EventType[]{EventType.MEDICINE};
            case TEMPERATURE:
                return new EventType[]{EventType.BODY_TEMPERATURE};
            case MOTHERS_MILK:
                return new EventType[]{EventType.MOTHERS_MILK};
            case MILK:
                return new EventType[]{EventType.MILK};
            case MILKING:
                return new EventType[]{EventType.MILKING};
            default:
                return new EventType[0];
        }
    }

    /**
     * EventType.CUSTOM1..CUSTOM10 to their EventMemo titles, from the stored SyncData record, or
     * the ten empty defaults when there is none.
     */
    @SuppressWarnings("unchecked")
    public Map<Object, Object> getCustomEvents() {
        SyncData sync = getRealm().where(SyncData.class).findFirst();
        if (sync == null) {
            return SyncData.defaultCustomTitles();
        }
        return sync.parseCustomTitles();
    }

    // endregion

    // region export

    /**
     * The selected baby's records of the day, one line per event in time order, then the diary.
     */
    public String exportDayText(Date date, String lineBreak) {
        Baby baby = getSelectedBaby(appContext);
        if (baby == null) {
            return "";
        }
        int dateInt = DateUtils.toDateInt(date);
        StringBuilder sb = new StringBuilder();
        RealmResults<BabyEvent> events = RealmQueries.getInstance()
                .queryEqualDate(baby.getEventList().where(), dateInt)
                .equalTo("deleted", false)
                .sort(new String[]{"datetime2", "createdAt"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING})
                .findAll();
        for (BabyEvent event : events) {
            sb.append(event.toDisplayString()).append(lineBreak);
        }
        DiaryEntry diary = baby.getDailyRecordList().where()
                .equalTo("date", dateInt)
                .equalTo("deleted", false)
                .findFirst();
        if (diary != null && !diary.getDiary().isEmpty()) {
            sb.append(lineBreak).append(diary.getDiary().replace("\n", lineBreak)).append(lineBreak);
        }
        return sb.toString();
    }

    /**
     * Every day of the month (1-12) that has records: a dated heading, then that day's text.
     */
    public String exportMonthText(int year, int month, String lineBreak) {
        StringBuilder sb = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            Date date = DateUtils.createDate(year, month, day, 0, 0);
            String text = exportDayText(date, lineBreak);
            if (text.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(lineBreak);
            }
            sb.append(Localizer.getInstance().formatDate(date, true)).append(lineBreak).append(text);
        }
        return sb.toString();
    }

    // endregion

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
