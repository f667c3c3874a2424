/*
 * Holds one food entry for a baby as a Realm object: a status code, a date number, free-text memo
 * and meta, creation and modification times in milliseconds, and a main and minor version.
 * fromJson and applyJson read the record from a JSON object, and toJson writes it back under the
 * same keys plus user_id, taking both ids from the Baby that getUser finds and caches. applyJson
 * always copies baby_id, food_id, status, date and main_version, but copies the remaining fields
 * only when the incoming modified_at is not older than the local one. touchModifiedAt moves
 * modifiedAt forward to at least a given time.
 */
package app.model;

import io.realm.RealmObject;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodRecord extends RealmObject {
    private String babyId;
    private int foodId;
    private int status;
    private int date;
    private String memo;
    private String meta;
    private long createdAt;
    private long modifiedAt;
    private int mainVersion;
    private int minorVersion;

    /**
     * Cache for getUser only; being weak, it lets the Baby be collected, and being transient, it
     * stays out of the record's stored fields.
     */
    private transient WeakReference<Baby> userRef;

    /**
     * Starts as an empty record with both timestamps set to the current time in milliseconds;
     * fromJson overrides modifiedAt right after.
     */
    public FoodRecord() {
        babyId = "";
        foodId = 0;
        status = 0;
        date = 0;
        memo = "";
        meta = "";
        createdAt = new Date().getTime();
        modifiedAt = new Date().getTime();
        mainVersion = 0;
        minorVersion = 0;
        this.userRef = null;
    }

    public static FoodRecord fromJson(JSONObject json) {
        FoodRecord obj = new FoodRecord();
        // Resetting modifiedAt to 0 makes applyJson's older-than check false for any non-negative
        // incoming modified_at, so every field is copied; with the constructor's current time left
        // in place, an incoming 1000 would count as older and memo, meta and the times would be
        // skipped.
        obj.setModifiedAt(0);
        obj.applyJson(json);

        return obj;
    }

    /**
     * The lookup runs on the first call and again whenever the weak reference yields null, for
     * example once the Baby has been collected. Null is returned if no Baby matches babyId.
     */
    public Baby getUser() {
        Baby user = userRef == null ? null : userRef.get();
        if (user == null) {
            user = DataManager.getInstance().getBaby(null, babyId);
            userRef = new WeakReference<>(user);
        }
        return user;
    }

    public int getFoodId() {
        return foodId;
    }

    public FoodStatus getStatusEnum() {
        // Codes that match no constant read as YET.
        return FoodStatus.fromCode(getStatus());
    }

    public void setStatusEnum(FoodStatus e) {
        setStatus(e.getCode());
    }

    /**
     * Raises modifiedAt to at least terminate_at and always changes it: modifiedAt 500 with
     * terminate_at 400 becomes 501, while modifiedAt 300 with terminate_at 400 becomes 400.
     */
    public void touchModifiedAt(long terminate_at) {
        if (getModifiedAt() >= terminate_at) {
            setModifiedAt(getModifiedAt() + 1);
        } else {
            setModifiedAt(terminate_at);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Both ids come from the Baby that babyId resolves to, so a matching Baby must exist for
        // the record to serialize.
        Baby user = getUser();

        try {
            json.put("user_id", user.getUserIdValue());
            json.put("baby_id", user.getBabyIdValue());
            json.put("food_id", this.getFoodId());
            json.put("status", this.getStatus());
            json.put("date", this.getDate());
            json.put("memo", this.getMemo());
            json.put("meta", this.getMeta());
            json.put("created_at", this.getCreatedAt());
            json.put("modified_at", this.getModifiedAt());
            json.put("main_version", this.getMainVersion());
            json.put("minor_version", this.getMinorVersion());

            return json;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Each value is written only when it differs from the current one. A missing or mistyped key
     * throws JSONException at that point, so fields applied before it stay changed and the rest
     * keep their old values.
     */
    public void applyJson(JSONObject json) {
        try {
            String babyId = json.getString("baby_id");
            if (!getBabyId().equals(babyId)) {
                setBabyId(babyId);
            }
            int foodId = json.getInt("food_id");
            if (getFoodId() != foodId) {
                setFoodId(foodId);
            }
            int status = json.getInt("status");
            if (getStatus() != status) {
                setStatus(status);
            }
            int date = json.getInt("date");
            if (getDate() != date) {
                setDate(date);
            }

            int mainVersion = json.getInt("main_version");
            if (getMainVersion() != mainVersion) {
                setMainVersion(mainVersion);
            }
            // A local copy edited more recently wins: with local modifiedAt 2000 and incoming
            // 1500, only the first five fields are taken and minorVersion is reset to 0; equal
            // times fall through and take everything.
            long modifiedAt = json.getLong("modified_at");
            if (getModifiedAt() > modifiedAt) {
                setMinorVersion(0);
                return;
            }
            int minorVersion = json.getInt("minor_version");
            if (getMinorVersion() != minorVersion) {
                setMinorVersion(minorVersion);
            }

            String memo = json.getString("memo");
            if (!getMemo().equals(memo)) {
                setMemo(memo);
            }
            String meta = json.getString("meta");
            if (!getMeta().equals(meta)) {
                setMeta(meta);
            }
            long createdAt = json.getLong("created_at");
            if (getCreatedAt() != createdAt) {
                setCreatedAt(createdAt);
            }
            // modifiedAt is adopted last, after the fields it dates.
            if (getModifiedAt() != modifiedAt) {
                setModifiedAt(modifiedAt);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The alias accessors below only delegate to the plain getters and setters.
     */
    public int getDateNumber() {
        return getDate();
    }

    public void setDateValue(int date) {
        setDate(date);
    }

    public String getBabyIdText() {
        return getBabyId();
    }

    public void setBabyIdValue(String babyId) {
        setBabyId(babyId);
    }

    public String getMemoText() {
        return getMemo();
    }

    public void setMemoValue(String memo) {
        setMemo(memo);
    }

    public void setFoodIdValue(int foodId) {
        setFoodId(foodId);
    }

    public void setMinorVersionValue(int minorVersion) {
        setMinorVersion(minorVersion);
    }

    public String getBabyId() {
        return babyId;
    }

    public void setBabyId(String babyId) {
        this.babyId = babyId;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public void setFoodId(int foodId) {
        this.foodId = foodId;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }
}
