/* Stand-in for the baby scale's device library (Bluetooth LE, not served by any registry): one user number's entry in the scale. */
package d9;

public class UserInformation {
    /** The baby this number was saved for; null while the number is free. */
    public final String babyId;
    public final int birthday;

    public UserInformation(String babyId, int birthday) {
        this.babyId = babyId;
        this.birthday = birthday;
    }

    public boolean isRegistered() {
        return babyId != null;
    }
}
