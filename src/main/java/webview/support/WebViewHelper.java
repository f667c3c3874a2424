package webview.support;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import webview.internal.FactoryProvider;
import webview.internal.FeatureFlag;
import webview.internal.OreoApiHelper;
import webview.internal.ProviderFactory;
import webview.internal.WebViewAdapter;

/** Static helpers that forward WebView operations to the WebView provider. */

public abstract class WebViewHelper {
    private static final Uri ANY_URI = Uri.parse("*");
    private static final Uri EMPTY_URI = Uri.parse("");

    /**
     * Registers a {@link RequestListener} on the WebView under the given tag for the given origin
     * rules.
     *
     * @param webView The WebView to register the listener with.
     * @param tag The tag the listener is registered under.
     * @param allowedOriginRules The origin rules, passed on as a string array.
     * @param requestListener The {@link RequestListener} that will receive callbacks.
     */
    public static void addRules(WebView webView, String tag, Set allowedOriginRules, RequestListener requestListener) {
        // Fails with an unsupported-operation exception before any adapter or provider is built.
        if (!FeatureFlag.ADD_RULES.isSupported()) {
            throw FeatureFlag.unsupportedOperation();
        }
        WebViewAdapter wc = getAdapter(webView);
        // Copies the rule set into a String array, and an empty set gives an empty array. A
        // non-String element makes toArray throw ArrayStoreException.
        String[] argArray = (String[]) allowedOriginRules.toArray(new String[0]);
        wc.addRules(tag, argArray, requestListener);
    }

    /**
     * Each call asks the factory for a new provider bound to this WebView. Nothing is cached in
     * this class.
     */
    private static WebViewProviderBoundaryInterface createProvider(WebView instance) {
        ProviderFactory factory = getFactory();
        return factory.createWebView(instance);
    }

    /**
     * Get the current WebView implementation package.
     *
     * <p>Before API 26 the package is read through reflection; {@code null} is returned if that
     * fails.
     *
     * @return information about the current WebView implementation package.
     */
    public static PackageInfo getCurrentWebViewPackage() {
        // API 26 and later use the public lookup. Earlier releases reach the hidden factory class
        // through reflection.
        if (Build.VERSION.SDK_INT >= 26) {
            return OreoApiHelper.getCurrentWebViewPackage();
        } else {
            try {
                return loadWebViewPackageInfo();
            } catch (ClassNotFoundException
                    | IllegalAccessException
                    | InvocationTargetException
                    | NoSuchMethodException exn) {
                // Any reflection failure is reported as a null package instead of an exception.
                return null;
            }
        }
    }

    private static ProviderFactory getFactory() {
        return FactoryProvider.getFactory();
    }

    private static PackageInfo loadWebViewPackageInfo()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // A null receiver is passed to invoke, so the looked-up method must be static.
        Class clazz = Class.forName("android.webkit.WebViewFactory");
        Method method = clazz.getMethod("getLoadedPackageInfo");
        return (PackageInfo) method.invoke(null);
    }

    /**
     * A new adapter, and with it a new provider, is built on every call. Operations on the same
     * WebView share no adapter state here.
     */
    private static WebViewAdapter getAdapter(WebView webview) {
        return new WebViewAdapter(createProvider(webview));
    }

    /**
     * Throws instead of returning false when the multi-process feature is not supported.
     */
    public static boolean isMultiProcessEnabled2() {
        if (!FeatureFlag.MULTI_PROCESS.isSupported()) {
            throw FeatureFlag.unsupportedOperation();
        }
        ProviderFactory factory = getFactory();
        return factory.getStatics().isMultiProcessEnabled();
    }

    /**
     * Sets the name of the profile of a {@link WebView}.
     *
     * @param profileName Name of the profile to be set.
     */
    public static void setProfileName(WebView webView, String profileName) {
        if (!FeatureFlag.ADD_RULES.isSupported()) {
            throw FeatureFlag.unsupportedOperation();
        }
        getAdapter(webView).setProfileName(profileName);
    }

    /**
     * Enables or disables a feature on the given WebView instance.
     */
    public static void setFeatureEnabled(WebView instance, boolean enabled) {
        if (!FeatureFlag.FEATURE_TOGGLE.isSupported()) {
            throw FeatureFlag.unsupportedOperation();
        }
        getAdapter(instance).setFeatureEnabled(enabled);
    }

    public interface RequestListener {
        void onRequest(WebView webView, SummaryWriter request, Uri uri, boolean isOutsideScope, ReplyProxy listener);
    }
}
