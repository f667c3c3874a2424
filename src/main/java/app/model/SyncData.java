/*
 * A per-user synchronised record whose payload is a JSON string held in data. Custom event titles
 * live in that payload as an object keyed by the decimal raw value of each type from CUSTOM1 to
 * CUSTOM10. Each entry holds "title" and "short_title", which parseCustomTitles and
 * storeCustomTitles map to an EventMemo's label and note. fromJson, updateFromJson and toJson move
 * the whole record to and from the server format, and resetModifiedAt keeps the timestamp strictly
 * increasing for local edits.
 */
package app.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.realm.RealmObject;
import io.realm.app_model_SyncDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncData extends RealmObject implements app_model_SyncDataRealmProxyInterface {
    private String userId;
    private String data;
    private long createdAt;
    private long modifiedAt;
    private int mainVersion;
    private int minorVersion;

    /**
     * Context injection comes first because a proxy subclass can override the realmSet$ accessors
     * used for the defaults. The default empty data is not valid JSON, so parseCustomTitles
     * returns the defaults until titles are stored.
     */
    public SyncData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$userId("");
        setData("");
        setCreatedAt(new Date().getTime());
        realmSet$modifiedAt(new Date().getTime());
        realmSet$mainVersion(0);
        realmSet$minorVersion(0);
    }

    /**
     * Unlike DiaryEntry.fromJson, this does not zero the timestamps first, because updateFromJson
     * overwrites them anyway.
     */
    public static SyncData fromJson(JSONObject json) {
        SyncData data = new SyncData();
        data.updateFromJson(json);
        return data;
    }

    // デフォルトのタイトル
    public static Map defaultCustomTitles() {
        // Each of the ten CUSTOM types gets an EventMemo built from its type alone, so the map
        // always has one entry per custom type.
        Map titles = new HashMap<EventType, EventMemo>();
        titles.put(EventType.CUSTOM1, new EventMemo(EventType.CUSTOM1));
        titles.put(EventType.CUSTOM2, new EventMemo(EventType.CUSTOM2));
        titles.put(EventType.CUSTOM3, new EventMemo(EventType.CUSTOM3));
        titles.put(EventType.CUSTOM4, new EventMemo(EventType.CUSTOM4));
        titles.put(EventType.CUSTOM5, new EventMemo(EventType.CUSTOM5));
        titles.put(EventType.CUSTOM6, new EventMemo(EventType.CUSTOM6));
        titles.put(EventType.CUSTOM7, new EventMemo(EventType.CUSTOM7));
        titles.put(EventType.CUSTOM8, new EventMemo(EventType.CUSTOM8));
        titles.put(EventType.CUSTOM9, new EventMemo(EventType.CUSTOM9));
        titles.put(EventType.CUSTOM10, new EventMemo(EventType.CUSTOM10));
        return titles;
    }

    /**
     * The result has an entry for every custom type: a key found in data fills in the label and
     * note, and a missing key yields a plain EventMemo for that type.
     */
    public Map parseCustomTitles() {
        Map titles = new HashMap<EventType, EventMemo>();
        try {
            // Parsing the empty default payload throws here, and so does a found entry that lacks
            // "title" or "short_title". In either case the partly built map is discarded and
            // defaultCustomTitles is returned.
            JSONObject data = new JSONObject(realmGet$data());
            for (EventType type : new EventType[]{
                    EventType.CUSTOM1,
                    EventType.CUSTOM2,
                    EventType.CUSTOM3,
                    EventType.CUSTOM4,
                    EventType.CUSTOM5,
                    EventType.CUSTOM6,
                    EventType.CUSTOM7,
                    EventType.CUSTOM8,
                    EventType.CUSTOM9,
                    EventType.CUSTOM10,
            }) {
                // The key is the decimal string of the raw value, the same form storeCustomTitles
                // writes.
                if (data.has(String.valueOf(type.getRawValue()))) {
                    JSONObject json = data.getJSONObject(String.valueOf(type.getRawValue()));
                    EventMemo memo = new EventMemo(type);
                    memo.setLabel(json.getString("title"));
                    memo.setNote(json.getString("short_title"));
                    titles.put(type, memo);
                } else {
                    EventMemo memo = new EventMemo(type);
                    titles.put(type, memo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return defaultCustomTitles();
        }
        return titles;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int realmGet$minorVersion() {
        return minorVersion;
    }

    public void realmSet$mainVersion(int i) {
        mainVersion = i;
    }

    @Override
    public int realmGet$mainVersion() {
        return mainVersion;
    }

    public void realmSet$modifiedAt(long j) {
        modifiedAt = j;
    }

    @Override
    public long realmGet$modifiedAt() {
        return modifiedAt;
    }

    public void realmSet$userId(String str) {
        userId = str;
    }

    public void realmSet$minorVersion(int i) {
        minorVersion = i;
    }

    @Override
    public long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public String realmGet$data() {
        return data;
    }

    public void setMinorVersion(int i) {
        realmSet$minorVersion(i);
    }

    /**
     * For example, a stored 1000 with now 900 becomes 1001, and with now 1500 it becomes 1500, so
     * a second edit in the same millisecond still advances the value.
     */
    public void resetModifiedAt(long now) {
        if (realmGet$modifiedAt() >= now) {
            realmSet$modifiedAt(realmGet$modifiedAt() + 1);
        } else {
            realmSet$modifiedAt(now);
        }
    }

    public void setUserId(String str) {
        realmSet$userId(str);
    }

    /**
     * These keys match the ones updateFromJson reads, so a round trip through toJson and fromJson
     * carries all six fields.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", realmGet$userId());
            json.put("data", realmGet$data());
            json.put("created_at", realmGet$createdAt());
            json.put("modified_at", realmGet$modifiedAt());
            json.put("main_version", realmGet$mainVersion());
            json.put("minor_version", realmGet$minorVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Precondition: titles must map each of the ten custom types to an EventMemo, since each entry
     * is cast and dereferenced without a check. The resulting object replaces the whole previous
     * payload.
     */
    public void storeCustomTitles(Map titles) {
        JSONObject data = new JSONObject();
        for (EventType type : new EventType[]{
                EventType.CUSTOM1,
                EventType.CUSTOM2,
                EventType.CUSTOM3,
                EventType.CUSTOM4,
                EventType.CUSTOM5,
                EventType.CUSTOM6,
                EventType.CUSTOM7,
                EventType.CUSTOM8,
                EventType.CUSTOM9,
                EventType.CUSTOM10,
        }) {
            try {
                EventMemo memo = (EventMemo) titles.get(type);
                JSONObject json = new JSONObject();
                json.put("title", memo.getLabel());
                json.put("short_title", memo.getNote());
                data.put(String.valueOf(type.getRawValue()), json);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException stops the loop, but the entries built so far are still written
                // to data below.
                break;
            }
        }
        setData(data.toString());
    }

    /**
     * Copies every field from the server record with no modifiedAt comparison, writing each one
     * only when it differs. A missing key throws JSONException, which is printed and leaves the
     * earlier fields already changed.
     */
    public void updateFromJson(JSONObject json) {
        try {

            String userId = json.getString("user_id");
            if (!realmGet$userId().equals(userId)) {
                realmSet$userId(userId);
            }
            String data = json.getString("data");
            if (!realmGet$data().equals(data)) {
                setData(data);
            }
            int mainVersion = json.getInt("main_version");
            if (realmGet$mainVersion() != mainVersion) {
                realmSet$mainVersion(mainVersion);
            }
            int minorVersion = json.getInt("minor_version");
            if (realmGet$minorVersion() != minorVersion) {
                realmSet$minorVersion(minorVersion);
            }
            long createdAt = json.getLong("created_at");
            if (realmGet$createdAt() != createdAt) {
                setCreatedAt(createdAt);
            }
            long modifiedAt = json.getLong("modified_at");
            if (realmGet$modifiedAt() != modifiedAt) {
                realmSet$modifiedAt(modifiedAt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
