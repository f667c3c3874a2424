// Stand-in for the Google Mobile Ads Consent SDK: the consent form. The app only keeps a (null)
// reference to one; the stand-in never shows a form.
package com.google.ads.consent;

public final class ConsentForm {
    private ConsentForm() {
    }
}
