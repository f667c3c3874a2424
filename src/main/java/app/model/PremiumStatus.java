/*
 * Holds a user's premium subscription record as a Realm-persisted object and converts it to and
 * from a JSON shape with snake_case keys. fromJson builds a default instance and then overlays the
 * JSON values through mergeJson, so any field the JSON never reaches keeps its constructor
 * default. The checksum is stored as received, and isChecksumValid recomputes it from the creation
 * time and expiry date to compare the two.
 */
package app.model;

import java.util.Date;

import io.realm.RealmObject;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumStatus extends RealmObject {

    private String userId;

    private long premiumExpireDate;

    private String receipt;
    private int checksum;

    private int purchasedPlatform;
    private long createdAt;

    private long modifiedAt;

    private int mainVersion;

    private int minorVersion;

    /**
     * Static and shared by every instance; it is the only divisor computeChecksum uses.
     */
    private static long checksumModulus = 31415L;

    /**
     * Strings start as empty rather than null, so the equals calls in mergeJson can run on a fresh
     * instance; both timestamps take the current time in milliseconds.
     */
    public PremiumStatus() {
        setUserId("");
        setPremiumExpireDate(0L);
        setReceipt("");
        setChecksum(0);
        setPurchasedPlatform(1);
        setCreatedAt(new Date().getTime());
        setModifiedAt(new Date().getTime());
        setMainVersion(0);
        setMinorVersion(0);
    }

    // Expected checksum: (creation time + expiry date) modulo a fixed constant
    private int computeChecksum() {
        // For example, createdAt 100000 and premiumExpireDate 50000 sum to 150000, and 150000 %
        // 31415 leaves 24340.
        long mod = (getCreatedAt() + getPremiumExpireDate()) % checksumModulus;
        // A non-negative sum leaves a remainder below the modulus, so the cast loses nothing; a
        // negative sum gives a negative remainder in Java.
        return (int) mod;
    }

    public static PremiumStatus fromJson(JSONObject obj) {
        // Starting from the constructor defaults means a key missing from the JSON leaves that
        // field at its default, such as createdAt staying at the current time.
        PremiumStatus status = new PremiumStatus();
        status.mergeJson(obj);

        return status;
    }
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("user_id", getUserId());
            out.put("premium_expire_date", getPremiumExpireDate());
            out.put("receipt",  getReceipt());
            out.put("checksum", getChecksum());
            out.put("purchased_platform", getPurchasedPlatform());
            out.put("created_at", getCreatedAt());
            out.put("modified_at", getModifiedAt());
            out.put("main_version", getMainVersion());
            out.put("minor_version", getMinorVersion());

        } catch (JSONException e) {
            // On failure, the object is still returned with whatever keys were put before the
            // exception.
            e.printStackTrace();
        }

        return out;
    }
    /**
     * Keys are read in this fixed order. The first missing or mistyped key throws, is caught
     * below, and leaves the fields before it updated and the ones after it unchanged. Each field
     * is written only when its value differs.
     */
    public void mergeJson(JSONObject obj) {
        try {
            String userId = obj.getString("user_id");
            if (!getUserId().equals(userId))
                setUserId(userId);

            long premiumExpireDate = obj.getLong("premium_expire_date");
            if (getPremiumExpireDate()!= premiumExpireDate)
                setPremiumExpireDate(premiumExpireDate);

            String receipt = obj.getString("receipt");
            if (!getReceipt().equals(receipt))
                setReceipt(receipt);

            // Copied as-is rather than recomputed, so its consistency with the dates is checked
            // only through isChecksumValid.
            int checksum = obj.getInt("checksum");
            if (getChecksum()!= checksum)
                setChecksum(checksum);

            int platform = obj.getInt("purchased_platform");
            if (getPurchasedPlatform()!= platform)
                setPurchasedPlatform(platform);


            int mainVersion = obj.getInt("main_version");
            if (getMainVersion()!= mainVersion)
                setMainVersion(mainVersion);
            int minorVersion = obj.getInt("minor_version");
            if (getMinorVersion()!= minorVersion)
                setMinorVersion(minorVersion);

            long createdAt = obj.getLong("created_at");
            if (getCreatedAt()!= createdAt)
                setCreatedAt(createdAt);


            long modifiedAt = obj.getLong("modified_at");
            if (getModifiedAt()!= modifiedAt)
                setModifiedAt(modifiedAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public String getUserId() {
        return userId;
    }

    public boolean isChecksumValid() {
        // True only when the stored value equals the remainder computed from the current createdAt
        // and premiumExpireDate, so changing either field without updating the checksum makes this
        // false.
        return (getChecksum() == computeChecksum());
    }

    /**
     * Returns the same value as getPremiumExpireDate.
     */
    public long getExpireDate() {
        return getPremiumExpireDate();
    }

    public String getReceipt() {
        return receipt;
    }

    public int getChecksum() {
        return checksum;
    }

    public int getPurchasedPlatform() {
        return purchasedPlatform;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public long getPremiumExpireDate() {
        return premiumExpireDate;
    }

    public void setPurchasedPlatform(int purchasedPlatform) {
        this.purchasedPlatform = purchasedPlatform;
    }

    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setReceipt(String reciept) {
        this.receipt = reciept;
    }

    public void setPremiumExpireDate(long premiumExpireDate) {
        this.premiumExpireDate = premiumExpireDate;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
