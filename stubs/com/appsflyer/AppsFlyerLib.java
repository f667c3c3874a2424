// Stand-in for the AppsFlyer SDK: start-up, the customer user id and in-app events. Nothing is sent,
// and no conversion data ever comes back.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    private AppsFlyerLib() {
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        return this;
    }

    public void start(Context context) {
    }

    public synchronized void setCustomerUserId(String id) {
        this.customerUserId = id;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Nothing is recorded or sent.
    }
}
