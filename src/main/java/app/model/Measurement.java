/*
 * A Realm object holding a label, an integer value, and an int stored in the field named unit.
 * getRole and setRole convert that int to and from MemberRole by its numeric value. The other
 * accessors read and write straight through the realmSet$/realmGet$ methods.
 */
package app.model;

import io.realm.RealmObject;
import io.realm.app_model_MeasurementRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Measurement extends RealmObject implements app_model_MeasurementRealmProxyInterface {
    private String label;
    private int unit;
    private int value;

    /**
     * Context injection comes before the realmSet$ defaults because a proxy subclass can override
     * those accessors; all fields start empty or zero.
     */
    public Measurement() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$value(0);
        realmSet$label("");
        realmSet$unit(0);
    }

    public int getValue() {
        return realmGet$value();
    }

    public String getLabel() {
        return realmGet$label();
    }

    @Override
    public int realmGet$unit() {
        return unit;
    }

    public MemberRole getRole() {
        return MemberRole.fromValue(realmGet$unit());
    }

    public void realmSet$value(int i) {
        value = i;
    }

    public void realmSet$label(String str) {
        label = str;
    }

    public void realmSet$unit(int i) {
        unit = i;
    }

    public void setValue(int i) {
        realmSet$value(i);
    }

    public void setLabel(String str) {
        realmSet$label(str);
    }

    public void setRole(MemberRole role) {
        realmSet$unit(role.getValue());
    }

    @Override
    public int realmGet$value() {
        return value;
    }

    @Override
    public String realmGet$label() {
        return label;
    }
}
