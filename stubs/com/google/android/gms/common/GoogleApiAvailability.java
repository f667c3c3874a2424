// Stand-in for Google Play services: reports Play services as available (SUCCESS), so the screens go on
// to their own logic; the Google APIs behind it (sign-in) still deliver nothing. getErrorDialog has no
// resolution to offer and returns null, as the library does for a code it cannot resolve, and
// isUserResolvableError answers false.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    GoogleApiAvailability() {
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        return null;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
