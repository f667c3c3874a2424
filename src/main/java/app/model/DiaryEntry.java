/*
 * Represents one diary entry for one baby on one day, stored in Realm and synchronised as JSON.
 * The day is packed into an int as year*10000 + month*100 + day, and the image references are kept
 * as one comma-separated string. fromJson and updateFromJson merge a server record into the local
 * fields, using modifiedAt to decide whether local text and images win. toJson serialises the
 * entry back, taking its user and baby ids from the Baby that getBaby looks up lazily through
 * DataManager. resetModifiedAt keeps modifiedAt strictly increasing across local edits.
 */
package app.model;

import java.lang.ref.WeakReference;
import java.util.Date;

import app.image.ImageFiles;
import io.realm.RealmObject;
import io.realm.app_model_DiaryEntryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;
import jp.co.mivavio.piyolog.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryEntry extends RealmObject implements app_model_DiaryEntryRealmProxyInterface {
    private String babyId;
    private int date;
    private String diary;
    private String imageUrl;
    private long createdAt;
    private long modifiedAt;
    private boolean deleted;
    private int mainVersion;
    private int minorVersion;

    /**
     * The reference is weak so the looked-up Baby can be reclaimed; getBaby repeats the lookup
     * once that has happened.
     */
    private WeakReference cachedBaby;

    /**
     * Context injection comes before the realmSet$ defaults because a proxy subclass can override
     * those accessors. createdAt and modifiedAt are filled from two separate clock reads.
     */
    public DiaryEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$babyId("");
        realmSet$date(0);
        realmSet$diary("");
        realmSet$imageUrl("");
        realmSet$createdAt(new Date().getTime());
        realmSet$modifiedAt(new Date().getTime());
        realmSet$deleted(false);
        realmSet$mainVersion(0);
        realmSet$minorVersion(0);

        cachedBaby = null;
    }

    /**
     * Setting modifiedAt to zero first means the local timestamp cannot exceed a non-negative
     * remote one, so updateFromJson copies every field instead of stopping early.
     */
    public static DiaryEntry fromJson(JSONObject json) {
        DiaryEntry entry = new DiaryEntry();
        entry.realmSet$modifiedAt(0L);
        entry.updateFromJson(json);
        return entry;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A Baby must be findable by babyId, because its user and baby ids are read below without
        // a null check.
        Baby baby = getBaby();
        try {
            json.put("user_id", baby.getUserIdValue());
            json.put("baby_id", baby.getBabyIdValue());
            json.put("date", realmGet$date());
            json.put("diary", realmGet$diary());
            json.put("image_url", realmGet$imageUrl());
            json.put("created_at", realmGet$createdAt());
            json.put("modified_at", realmGet$modifiedAt());
            json.put("deleted", realmGet$deleted());
            json.put("main_version", realmGet$mainVersion());
            json.put("minor_version", realmGet$minorVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A missing or mistyped key throws JSONException, which is only printed; any fields copied
     * before that key stay changed.
     */
    public void updateFromJson(JSONObject json) {
        try {
            String babyId = json.getString("baby_id");
            if (!realmGet$babyId().equals(babyId)) {
                realmSet$babyId(babyId);
            }
            int date = json.getInt("date");
            if (realmGet$date() != date) {
                realmSet$date(date);
            }
            // babyId, date and mainVersion are taken from the server even when the local copy is
            // newer.
            int mainVersion = json.getInt("main_version");
            if (realmGet$mainVersion() != mainVersion) {
                realmSet$mainVersion(mainVersion);
            }
            long modifiedAt = json.getLong("modified_at");
            // When the local edit is newer, for example local 2000 against remote 1500, only
            // minorVersion is reset to 0. The local diary, images, deleted flag and timestamps are
            // kept.
            if (realmGet$modifiedAt() > modifiedAt) {
                realmSet$minorVersion(0);
                return;
            }
            int minorVersion = json.getInt("minor_version");
            if (realmGet$minorVersion() != minorVersion) {
                realmSet$minorVersion(minorVersion);
            }
            String diary = json.getString("diary");
            if (!realmGet$diary().equals(diary)) {
                realmSet$diary(diary);
            }
            String imageUrl = json.getString("image_url");
            if (!realmGet$imageUrl().equals(imageUrl)) {
                // The previous local image file is removed through ImageFiles before the new
                // reference replaces it; an empty previous value has no file to remove.
                if (realmGet$imageUrl().length() > 0) {
                    ImageFiles.deleteImage(AppController.getInstance(), realmGet$imageUrl());
                }
                realmSet$imageUrl(imageUrl);
            }
            boolean deleted = json.getBoolean("deleted");
            if (realmGet$deleted() != deleted) {
                realmSet$deleted(deleted);
            }
            long createdAt = json.getLong("created_at");
            if (realmGet$createdAt() != createdAt) {
                realmSet$createdAt(createdAt);
            }
            // modifiedAt is written last, after all the content it stamps has been copied.
            if (realmGet$modifiedAt() != modifiedAt) {
                realmSet$modifiedAt(modifiedAt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String realmGet$diary() {
        return diary;
    }

    /**
     * The lookup by babyId runs again whenever the weak reference is unset or cleared. Null when no
     * baby matches.
     */
    public Baby getBaby() {
        Baby baby = cachedBaby == null ? null : (Baby) cachedBaby.get();
        if (baby == null) {
            baby = DataManager.getInstance().getBaby(null, getBabyId());
            cachedBaby = new WeakReference(baby);
        }
        return baby;
    }

    public String getBabyId() {
        return realmGet$babyId();
    }

    public int getDate() {
        return realmGet$date();
    }

    /**
     * This decodes the packed date together with getMonth and getYear: for 1234567, getYear gives
     * 123, getMonth 45 and getDay 67.
     */
    public int getDay() {
        return realmGet$date() % 100;
    }

    @Override
    public int realmGet$minorVersion() {
        return minorVersion;
    }

    public String getDiary() {
        return realmGet$diary();
    }

    /**
     * Splitting an empty string yields one empty element, so when there is no image this returns
     * "" rather than null.
     */
    public String getFirstImageUrl() {
        String[] sorted = splitImageUrls();
        if (sorted.length < 1) {
            return null;
        }
        return sorted[0];
    }

    @Override
    public int realmGet$mainVersion() {
        return mainVersion;
    }

    /**
     * String.split drops trailing empty parts, so "a," gives one element and "a,b" gives two.
     */
    public String[] splitImageUrls() {
        return realmGet$imageUrl().split(",");
    }

    @Override
    public long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public long realmGet$modifiedAt() {
        return modifiedAt;
    }

    public long getModifiedAt() {
        return realmGet$modifiedAt();
    }

    @Override
    public String realmGet$babyId() {
        return babyId;
    }

    public int getMonth() {
        return realmGet$date() / 100 % 100;
    }

    public String getSecondImageUrl() {
        String[] sorted = splitImageUrls();
        if (sorted.length < 2) {
            return null;
        }
        return sorted[1];
    }

    @Override
    public boolean realmGet$deleted() {
        return deleted;
    }

    public int getYear() {
        return realmGet$date() / 10000;
    }

    @Override
    public int realmGet$date() {
        return date;
    }

    public boolean hasImage() {
        return realmGet$imageUrl().length() > 0;
    }

    /**
     * The length check rules out the empty string before splitting; two or more parts, such as
     * "a,b,c", return true.
     */
    public boolean hasTwoImages() {
        if (realmGet$imageUrl().length() <= 0) {
            return false;
        }
        String[] files = splitImageUrls();
        if (files.length < 2) {

            return false;
        }

        return true;
    }

    public void realmSet$babyId(String str) {
        babyId = str;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    public void realmSet$createdAt(long j) {
        createdAt = j;
    }

    public void realmSet$date(int i) {
        date = i;
    }

    public void realmSet$deleted(boolean z) {
        deleted = z;
    }

    public void realmSet$diary(String str) {
        diary = str;
    }

    public void realmSet$imageUrl(String str) {
        imageUrl = str;
    }

    public void realmSet$mainVersion(int i) {
        mainVersion = i;
    }

    public void realmSet$minorVersion(int i) {
        minorVersion = i;
    }

    public void realmSet$modifiedAt(long j) {
        modifiedAt = j;
    }

    /**
     * With modifiedAt at 0, the next updateFromJson never treats the local record as newer than a
     * non-negative server timestamp.
     */
    public void clearModifiedAt() {
        realmSet$modifiedAt(0L);
    }

    public void setBabyId(String str) {
        realmSet$babyId(str);
    }

    public void setDate(int i) {
        realmSet$date(i);
    }

    public void setDiary(String str) {
        realmSet$diary(str);
    }

    public void setImageUrl(String str) {
        realmSet$imageUrl(str);
    }

    public void setMainVersion(int i) {
        realmSet$mainVersion(i);
    }

    public void setMinorVersion(int i) {
        realmSet$minorVersion(i);
    }

    /**
     * This keeps timestamps strictly increasing: with a stored value of 1000, now 900 gives 1001,
     * while now 1500 gives 1500.
     */
    public void resetModifiedAt(long now) {
        if (getModifiedAt() >= now) {
            realmSet$modifiedAt(getModifiedAt() + 1);
        } else {
            realmSet$modifiedAt(now);
        }
    }


}
