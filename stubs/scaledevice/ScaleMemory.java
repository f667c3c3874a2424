/*
 * Stand-in for the baby scale's device library (Bluetooth LE, not served by any registry): what the
 * stand-in scale keeps. No Bluetooth: the scale is paired once a user number is saved, keeps its user
 * numbers and area in the preferences file "babyscale_standin", and weighs what the try sets in the
 * system property "babyscale.weight" (kilograms, e.g. 6.4).
 */
package scaledevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import d9.UserInformation;

public final class ScaleMemory {
    public static final int USER_COUNT = 4;

    private ScaleMemory() {
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("babyscale_standin", Context.MODE_PRIVATE);
    }

    public static boolean isPaired(Context context) {
        return prefs(context).getBoolean("paired", false);
    }

    public static List<UserInformation> users(Context context) {
        List<UserInformation> users = new ArrayList<>();
        SharedPreferences p = prefs(context);
        for (int i = 0; i < USER_COUNT; i++) {
            users.add(new UserInformation(p.getString("user" + i, null), p.getInt("birthday" + i, 0)));
        }
        return users;
    }

    public static void saveUser(Context context, int index, UserInformation user) {
        prefs(context).edit().putBoolean("paired", true)
                .putString("user" + index, user.babyId).putInt("birthday" + index, user.birthday).apply();
    }

    public static void saveArea(Context context, String area) {
        prefs(context).edit().putString("area", area).apply();
    }

    /** The weight on the scale in grams, or -1 with nothing on it. */
    public static int weightGrams() {
        String kg = System.getProperty("babyscale.weight");
        return kg == null ? -1 : (int) Math.round(Double.parseDouble(kg) * 1000);
    }

    /** Device answers arrive later, on the main thread, as over the air. */
    public static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
