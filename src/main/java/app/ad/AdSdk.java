package app.ad;

import android.content.Context;

public abstract class AdSdk {
	public static String getVersion() {
		return "2.7.20240126";
	}

	/**
	 * Initializes the SDK.
	 *
	 * @param context Application context. Must not be null.
	 * @param config  Configuration for the SDK. Must not be null.
	 */
	public static void initialize(final Context context, final AdConfig config) {
		// Both arguments are checked before the initializer runs, so null input never reaches it.
		if (context == null) {
			throw new IllegalArgumentException("Context must be a non-null value.");
		}
		if (config == null) {
			throw new IllegalArgumentException("FiveAdConfig must be a non-null value.");
		}
		try {
			SdkInitializer.initialize(context, config);
			return;
		} catch (Throwable e) {
			// Logged and then rethrown, so callers still see the original failure.
			ErrorLogger.logException(e);
			throw e;
		}
	}

	/**
	 * Check if the SDK is initialized.
	 *
	 * @return True if the SDK has been initialized.
	 */
	public static boolean isInitialized() {
		// Any failure is logged and rethrown, never reported as false.
		try {
			return SdkInitializer.isInitialized();
		} catch (Throwable e) {
			ErrorLogger.logException(e);
			throw e;
		}
	}
}
