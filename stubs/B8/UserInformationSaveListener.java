/* Stand-in for the baby scale's device library (Bluetooth LE, not served by any registry): told when the scale has saved a user number. */
package B8;

import d9.UserInformation;

public interface UserInformationSaveListener {
    void onUserInformationSaved(UserInformation userInformation, int index);
}
