/*
 * Holds a baby's display name, a title, a stored length-unit code and two integer version numbers
 * as a Realm object. The unit is saved as an int and converted to and from LengthUnit by its
 * numeric value, so stored codes do not depend on the order of the enum constants. The public
 * getters and setters all go through the realmSet$/realmGet$ accessors, which a Realm proxy
 * subclass can override.
 */
package app.model;

import io.realm.RealmObject;
import io.realm.app_model_BabyProfileRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BabyProfile extends RealmObject implements app_model_BabyProfileRealmProxyInterface {
    private String name;
    private String title;
    private int unitCode;
    private int firstVersion;
    private int secondVersion;

    /**
     * A proxy subclass gets its object context injected before the realmSet$ defaults below run,
     * because it can override those accessors.
     */
    public BabyProfile() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$name("");
        realmSet$title("");
        realmSet$unitCode(0);
        // Both version numbers start at 1, while the other fields start empty or zero.
        realmSet$firstVersion(1);
        realmSet$secondVersion(1);
    }

    @Override
    public int realmGet$unitCode() {
        return unitCode;
    }

    public int getFirstVersion() {
        return realmGet$firstVersion();
    }

    public int getSecondVersion() {
        return realmGet$secondVersion();
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    /**
     * A code with no matching constant, for example 7, comes back as METER through
     * LengthUnit.fromValue.
     */
    public LengthUnit getUnit() {
        return LengthUnit.fromValue(realmGet$unitCode());
    }

    public String getName() {
        return realmGet$name();
    }

    @Override
    public int realmGet$secondVersion() {
        return secondVersion;
    }

    public void realmSet$firstVersion(int i) {
        firstVersion = i;
    }

    @Override
    public int realmGet$firstVersion() {
        return firstVersion;
    }

    public void realmSet$secondVersion(int i) {
        secondVersion = i;
    }

    public void realmSet$title(String str) {
        title = str;
    }

    public void realmSet$unitCode(int i) {
        unitCode = i;
    }

    public void realmSet$name(String str) {
        name = str;
    }

    public void setName(String str) {
        realmSet$name(str);
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    /**
     * Unlike setSecondVersion, this also passes the new value to the DataManager singleton's
     * updateFirstVersion, after the local field has been written.
     */
    public void setFirstVersionAndSave(int i) {
        realmSet$firstVersion(i);
        DataManager.getInstance().updateFirstVersion(i);
    }

    public void setSecondVersion(int i) {
        realmSet$secondVersion(i);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setTitle(String str) {
        realmSet$title(str);
    }

    public void setUnit(LengthUnit unit) {
        realmSet$unitCode(unit.getValue());
    }
}
