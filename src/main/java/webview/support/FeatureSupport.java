package webview.support;

import webview.internal.FeatureFlag;

/**
 * Checks whether WebView features are supported.
 */

public abstract class FeatureSupport {
    /**
     * Return whether a feature is supported at the current moment.
     */
    public static boolean isFeatureSupported(String feature) {
        // Delegates to the feature flag registry by name, with no caching here.
        return FeatureFlag.isFeatureSupported(feature);
    }
}
