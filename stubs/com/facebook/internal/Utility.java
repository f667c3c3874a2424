// Stand-in for the Facebook SDK internal utilities the app's copies of SDK classes call. Data processing
// options are never set here, so processing is not restricted.
package com.facebook.internal;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class Utility {

    private Utility() {
    }

    public static List<String> convertJSONArrayToList(JSONArray jsonArray) {
        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            // Entries up to the bad one are kept, as in the SDK.
        }
        return list;
    }

    public static boolean isDataProcessingRestricted() {
        return false;
    }
}
