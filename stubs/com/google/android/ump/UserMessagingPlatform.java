// Stand-in for the Google User Messaging Platform: there is no consent server, so every consent info
// update fails (on the main looper) with INTERNET_ERROR. No form is ever required, so
// loadAndShowConsentFormIfRequired reports dismissal with no error, as the SDK does when consent is not
// required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation() {
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener successListener,
                                             final OnConsentInfoUpdateFailureListener failureListener) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    failureListener.onConsentInfoUpdateFailure(
                            new FormError(FormError.ErrorCode.INTERNET_ERROR, "No internet connection."));
                }
            });
        }
    };

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        final ConsentForm.OnConsentFormDismissedListener listener) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static void postToMain(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) {
            r.run();
        } else {
            new Handler(main).post(r);
        }
    }
}
