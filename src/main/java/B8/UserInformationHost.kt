package B8

import d9.UserInformation

/**
 * A baby-scale screen that reads the scale's user numbers once its connecting step is connected.
 */
interface UserInformationHost {
    fun loadUserInformations(): List<UserInformation>

    fun onUserInformationsLoaded(userInformations: List<UserInformation>)
}
