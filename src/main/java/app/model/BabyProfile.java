package app.model;

import io.realm.RealmObject;
import io.realm.b2_2;
import io.realm.internal.RealmObjectProxy;

public class BabyProfile extends RealmObject implements b2_2 {
    private String name;
    private String title;
    private int unitCode;
    private int firstVersion;
    private int secondVersion;

    /**
     * Both version counters start at 1. The unit code starts at 0, which reads back as METER.
     */
    public BabyProfile() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$name("");
        realmSet$title("");
        realmSet$unitCode(0);
        realmSet$firstVersion(1);
        realmSet$secondVersion(1);
    }

    @Override
    public int I() {
        return unitCode;
    }

    public int getFirstVersion() {
        return b();
    }

    public int getSecondVersion() {
        return a();
    }

    @Override
    public String q() {
        return title;
    }

    /**
     * This is never null, because an unknown stored code falls back to METER.
     */
    public LengthUnit getUnit() {
        return LengthUnit.fromValue(I());
    }

    public String getName() {
        return f();
    }

    @Override
    public int a() {
        return secondVersion;
    }

    public void realmSet$firstVersion(int i) {
        firstVersion = i;
    }

    @Override
    public int b() {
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
    public String f() {
        return name;
    }

    /**
     * Unlike setSecondVersion, this also passes the new value to DataManager.updateFirstVersion
     * after writing the field.
     */
    public void setFirstVersionAndSave(int i) {
        realmSet$firstVersion(i);
        DataManager.getInstance().updateFirstVersion(i);
    }

    public void setSecondVersion(int i) {
        realmSet$secondVersion(i);
    }

    public String getTitle() {
        return q();
    }

    public void setTitle(String str) {
        realmSet$title(str);
    }

    /**
     * Stores the enum's int code. A null unit throws NullPointerException.
     */
    public void setUnit(LengthUnit unit) {
        realmSet$unitCode(unit.getValue());
    }
}
