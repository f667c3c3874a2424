/*
 * Chooses which ad network fills each screen slot by a weighted random draw, with the weights for
 * each slot kept in four maps. loadSavedRates fills the maps from SharedPreferences. When the
 * saved timestamp is missing or older than eight hours, it also starts a background download, and
 * the downloaded JSON replaces the maps and is written back with a new timestamp. pickNetwork
 * sends each slot to a picker that builds a candidate list and passes it to pickWeighted. Call
 * loadSavedRates before picking: with empty maps every weighted pick falls back to the first
 * candidate, ADMOB.
 */
package ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import app.common.Localizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.mivavio.piyolog.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMediator {

    /**
     * Slots that pickNetwork dispatches on; MILK_TIMER_NATIVE and MAIN_INLINE_BANNER ignore the
     * weights and always yield ADMOB_INLINE_BANNER.
     */
    public enum AdSlot {
        MAIN_NATIVE,
        MILK_TIMER_NATIVE,
        SUMMARY_BANNER,
        GROWTH_BANNER,
        MAIN_INLINE_BANNER
    }

    /**
     * Values returned by pickNetwork, also used as keys in the rate maps and named by the
     * preference and JSON keys for each slot.
     */
    public enum AdNetwork {
        ADMOB,
        FAN,
        ADGENE,
        ADMOB_BANNER,
        MIVAVIO_ADS,
        DFP,
        DFP_ROTATION,
        ADMOB_INLINE_BANNER
    }

    /**
     * Weights per network for one slot, stored as Integer values in raw maps, so every read casts
     * to Integer. A missing key counts as zero in pickWeighted. loadSavedRates fills these maps,
     * and parseRates overwrites them from the fetch thread.
     */
    private Map mainNativeRates = new HashMap<AdNetwork, Integer>();
    private Map milkTimerRates = new HashMap<AdNetwork, Integer>();
    private Map summaryBannerRates = new HashMap<AdNetwork, Integer>();
    private Map growthBannerRates = new HashMap<AdNetwork, Integer>();

    /**
     * A null slot throws NullPointerException at the switch; every AdSlot value has its own case.
     */
    public AdNetwork pickNetwork(AdSlot slot) {
        switch (slot) {
            case MAIN_NATIVE:
                return pickMainNativeNetwork();
            case MILK_TIMER_NATIVE:
                return pickMilkTimerBanner();
            case SUMMARY_BANNER:
                return pickSummaryBannerNetwork();
            case GROWTH_BANNER:
                return pickGrowthBannerNetwork();
            case MAIN_INLINE_BANNER:
                return pickMainInlineBanner();
            default:
                return AdNetwork.ADMOB;
        }
    }

    private AdNetwork pickMainInlineBanner() {
        return AdNetwork.ADMOB_INLINE_BANNER;
    }

    /**
     * ADMOB, FAN and DFP compete everywhere, while ADGENE and MIVAVIO_ADS join only when the
     * Localizer reports Japanese, so their saved weights are ignored otherwise. ADMOB stays first
     * because pickWeighted falls back to index 0.
     */
    private AdNetwork pickMainNativeNetwork() {
        List<AdNetwork> candidates = new ArrayList<AdNetwork>();
        candidates.add(AdNetwork.ADMOB);
        candidates.add(AdNetwork.FAN);
        candidates.add(AdNetwork.DFP);
        if (Localizer.getInstance().isJapanese) {
            candidates.add(AdNetwork.ADGENE);
            candidates.add(AdNetwork.MIVAVIO_ADS);
        }

        return pickWeighted(candidates, mainNativeRates);
    }

    /**
     * Outside Japanese the list holds only ADMOB, so it wins whatever its weight, since a zero
     * total and a positive total both return it.
     */
    private AdNetwork pickSummaryBannerNetwork() {
        List<AdNetwork> candidates = new ArrayList<AdNetwork>();
        candidates.add(AdNetwork.ADMOB);
        if (Localizer.getInstance().isJapanese) {
            candidates.add(AdNetwork.ADGENE);
            candidates.add(AdNetwork.MIVAVIO_ADS);
        }
        return pickWeighted(candidates, summaryBannerRates);
    }

    /**
     * Same candidate rule as the summary banner, weighted by growthBannerRates instead.
     */
    private AdNetwork pickGrowthBannerNetwork() {
        List<AdNetwork> candidates = new ArrayList<AdNetwork>();
        candidates.add(AdNetwork.ADMOB);
        if (Localizer.getInstance().isJapanese) {
            candidates.add(AdNetwork.ADGENE);
            candidates.add(AdNetwork.MIVAVIO_ADS);
        }
        return pickWeighted(candidates, growthBannerRates);
    }

    private AdNetwork pickMilkTimerBanner() {
        return AdNetwork.ADMOB_INLINE_BANNER;
    }

    // random picker
    private AdNetwork pickWeighted(List<AdNetwork> candidates, Map rates) {
        // sum all rates of available candidates
        Integer sum = 0;
        // Candidates missing from the map add nothing to the total, so the weights of networks
        // left out of the list never shift the odds.
        for (AdNetwork candidate: candidates) {
            Integer rate = (Integer) rates.get(candidate);
            if (rate != null) {
                sum += rate;
            }
        }
        // When the weights total zero (for example before any rates are loaded), the first
        // candidate is returned without drawing a random number.
        if (sum == 0) {
            return candidates.get(0);
        }
        // nextInt(sum) yields 0 to sum-1 and throws IllegalArgumentException if the total is
        // negative; each pick creates a new Random.
        Random rand = new Random();
        Integer n = rand.nextInt(sum);
        Integer accum = 0;
        for (AdNetwork candidate: candidates) {
            Integer rate = (Integer) rates.get(candidate);
            if (rate != null) {
                accum += rate;
            }
            // A candidate wins when n falls between the previous running total and that total plus
            // its weight, so a zero-weight candidate never matches. Example: weights 50, 30, 20
            // and n = 60 give totals 50, then 80, which returns the second candidate.
            if (n < accum) {
                return candidate;
            }
        }
        // default
        return candidates.get(0);
    }

    /**
     * Copies the stored weights into all four maps, with 0 for any key never written, then decides
     * whether to refresh. The refresh runs on its own thread, so this call returns with the saved
     * values in place, and fetched weights reach the maps only when parseRates runs.
     */
    public void loadSavedRates(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        // main native
        mainNativeRates.put(AdNetwork.ADMOB, prefs.getInt("mediation_rate_main_native_admob", 0));
        mainNativeRates.put(AdNetwork.FAN, prefs.getInt("mediation_rate_main_native_fan", 0));
        mainNativeRates.put(AdNetwork.ADGENE, prefs.getInt("mediation_rate_main_native_adgene", 0));
        mainNativeRates.put(AdNetwork.MIVAVIO_ADS, prefs.getInt("mediation_rate_main_native_mivavio", 0));
        mainNativeRates.put(AdNetwork.DFP, prefs.getInt("mediation_rate_main_native_dfp", 0));

        // milk timer native
        milkTimerRates.put(AdNetwork.ADMOB, prefs.getInt("mediation_rate_milk_timer_native_admob", 0));
        milkTimerRates.put(AdNetwork.FAN, prefs.getInt("mediation_rate_milk_timer_native_fan", 0));
        milkTimerRates.put(AdNetwork.ADGENE, prefs.getInt("mediation_rate_milk_timer_native_adgene", 0));
        milkTimerRates.put(AdNetwork.ADMOB_BANNER, prefs.getInt("mediation_rate_milk_timer_admob_banner", 0));
        milkTimerRates.put(AdNetwork.MIVAVIO_ADS, prefs.getInt("mediation_rate_milk_timer_native_mivavio", 0));
        milkTimerRates.put(AdNetwork.DFP_ROTATION, prefs.getInt("mediation_rate_milk_timer_native_dfp_rotation", 0));

        // summary banner
        summaryBannerRates.put(AdNetwork.ADMOB, prefs.getInt("mediation_rate_summary_banner_admob", 0));
        summaryBannerRates.put(AdNetwork.ADGENE, prefs.getInt("mediation_rate_summary_banner_adgene", 0));
        summaryBannerRates.put(AdNetwork.MIVAVIO_ADS, prefs.getInt("mediation_rate_summary_banner_mivavio", 0));

        // growth banner
        growthBannerRates.put(AdNetwork.ADMOB, prefs.getInt("mediation_rate_growth_banner_admob", 0));
        growthBannerRates.put(AdNetwork.ADGENE, prefs.getInt("mediation_rate_growth_banner_adgene", 0));
        growthBannerRates.put(AdNetwork.MIVAVIO_ADS, prefs.getInt("mediation_rate_growth_banner_mivavio", 0));

        // A stored time of 0, the default when the key was never written, forces an immediate
        // fetch.
        long savedAt = prefs.getLong("mediation_update_date", 0);
        if (savedAt == 0) {
            fetchRates(context);
        } else {
            // Age in milliseconds, checked against 8 * 60 * 60 * 1000 = 28,800,000: a value saved
            // nine hours ago triggers a fetch, one saved seven hours ago does not, and a clock set
            // before the saved time gives a negative age and no fetch.
            long diff = new Date().getTime() - savedAt;
            // update every 8 hours
            if (diff > 8 * 60 * 60 * 1000) {
                fetchRates(context);
            }
        }
    }

    /**
     * Each call starts a new thread that downloads the rate JSON and hands it to parseRates. Any
     * exception, including a network or I/O failure, is printed and dropped, leaving the maps and
     * preferences as they were, and the finally block disconnects the connection.
     */
    private void fetchRates(final Context context) {
        Log.d("ad", "request ad rate");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("https://ads.example/ad_android.json");
                    urlConnection = (HttpURLConnection)url.openConnection();
                    String strJson = readAll(urlConnection.getInputStream());
                    Log.d("Mediation", strJson);
                    parseRates(strJson, context);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Joins lines with no separator, which drops line breaks but keeps JSON parseable. Bytes are
     * decoded with the platform default charset, and the reader is closed even when reading
     * throws.
     */
    private String readAll(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } finally {
            reader.close();
        }
        return result.toString();
    }

    /**
     * Each section is zeroed before it is read, and a missing section or key returns at once. That
     * slot then keeps zeros or partial values in memory, later sections keep their old weights,
     * and nothing is saved. The stored timestamp therefore stays old, so the next loadSavedRates
     * reloads the stored weights and fetches again.
     */
    private void parseRates(String strJson, Context context) {
        JSONObject jsonObject = null;
        try {
            // Text that is not a JSON object returns here, before any map is touched.
            jsonObject = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // main native
        mainNativeRates.put(AdNetwork.ADMOB, 0);
        mainNativeRates.put(AdNetwork.FAN, 0);
        mainNativeRates.put(AdNetwork.ADGENE, 0);
        mainNativeRates.put(AdNetwork.MIVAVIO_ADS, 0);
        mainNativeRates.put(AdNetwork.DFP, 0);

        try {
            JSONObject adMobJson = jsonObject.getJSONObject("main_native");
            mainNativeRates.put(AdNetwork.ADMOB, adMobJson.getInt("admob"));
            mainNativeRates.put(AdNetwork.FAN, adMobJson.getInt("fan"));
            mainNativeRates.put(AdNetwork.ADGENE, adMobJson.getInt("adgene"));
            mainNativeRates.put(AdNetwork.MIVAVIO_ADS, adMobJson.getInt("mivavio"));
            mainNativeRates.put(AdNetwork.DFP, adMobJson.getInt("dfp"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // milk timer native
        milkTimerRates.put(AdNetwork.ADMOB, 0);
        milkTimerRates.put(AdNetwork.FAN, 0);
        milkTimerRates.put(AdNetwork.ADGENE, 0);
        milkTimerRates.put(AdNetwork.ADMOB_BANNER, 0);
        milkTimerRates.put(AdNetwork.MIVAVIO_ADS, 0);
        milkTimerRates.put(AdNetwork.DFP_ROTATION, 0);

        try {
            JSONObject adMobJson = jsonObject.getJSONObject("milk_timer_native");
            milkTimerRates.put(AdNetwork.ADMOB, adMobJson.getInt("admob"));
            milkTimerRates.put(AdNetwork.FAN, adMobJson.getInt("fan"));
            milkTimerRates.put(AdNetwork.ADGENE, adMobJson.getInt("adgene"));
            milkTimerRates.put(AdNetwork.ADMOB_BANNER, adMobJson.getInt("admob_banner"));
            milkTimerRates.put(AdNetwork.MIVAVIO_ADS, adMobJson.getInt("mivavio"));
            milkTimerRates.put(AdNetwork.DFP_ROTATION, adMobJson.getInt("dfp_rotation"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // summary banner
        summaryBannerRates.put(AdNetwork.ADMOB, 0);
        summaryBannerRates.put(AdNetwork.ADGENE, 0);
        summaryBannerRates.put(AdNetwork.MIVAVIO_ADS, 0);

        try {
            JSONObject adMobJson = jsonObject.getJSONObject("summary_banner");
            summaryBannerRates.put(AdNetwork.ADMOB, adMobJson.getInt("admob"));
            summaryBannerRates.put(AdNetwork.ADGENE, adMobJson.getInt("adgene"));
            summaryBannerRates.put(AdNetwork.MIVAVIO_ADS, adMobJson.getInt("mivavio"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // growth banner
        growthBannerRates.put(AdNetwork.ADMOB, 0);
        growthBannerRates.put(AdNetwork.ADGENE, 0);
        growthBannerRates.put(AdNetwork.MIVAVIO_ADS, 0);

        try {
            JSONObject adMobJson = jsonObject.getJSONObject("growth_banner");
            growthBannerRates.put(AdNetwork.ADMOB, adMobJson.getInt("admob"));
            growthBannerRates.put(AdNetwork.ADGENE, adMobJson.getInt("adgene"));
            growthBannerRates.put(AdNetwork.MIVAVIO_ADS, adMobJson.getInt("mivavio"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // store to pref
        try {
            // Reached only after all four sections have parsed, so each value read back from the
            // maps was just set. The timestamp goes into the same batch as the weights.
            SharedPreferences prefs = context.getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // main native
            editor.putInt("mediation_rate_main_native_admob", (Integer) mainNativeRates.get(AdNetwork.ADMOB));
            editor.putInt("mediation_rate_main_native_fan", (Integer) mainNativeRates.get(AdNetwork.FAN));
            editor.putInt("mediation_rate_main_native_adgene", (Integer) mainNativeRates.get(AdNetwork.ADGENE));
            editor.putInt("mediation_rate_main_native_mivavio", (Integer) mainNativeRates.get(AdNetwork.MIVAVIO_ADS));
            editor.putInt("mediation_rate_main_native_dfp", (Integer) mainNativeRates.get(AdNetwork.DFP));

            // milk timer native
            editor.putInt("mediation_rate_milk_timer_native_admob", (Integer) milkTimerRates.get(AdNetwork.ADMOB));
            editor.putInt("mediation_rate_milk_timer_native_fan", (Integer) milkTimerRates.get(AdNetwork.FAN));
            editor.putInt("mediation_rate_milk_timer_native_adgene", (Integer) milkTimerRates.get(AdNetwork.ADGENE));
            editor.putInt("mediation_rate_milk_timer_admob_banner", (Integer) milkTimerRates.get(AdNetwork.ADMOB_BANNER));
            editor.putInt("mediation_rate_milk_timer_native_mivavio", (Integer) milkTimerRates.get(AdNetwork.MIVAVIO_ADS));
            editor.putInt("mediation_rate_milk_timer_native_dfp_rotation", (Integer) milkTimerRates.get(AdNetwork.DFP_ROTATION));

            // summary banner
            editor.putInt("mediation_rate_summary_banner_admob", (Integer) summaryBannerRates.get(AdNetwork.ADMOB));
            editor.putInt("mediation_rate_summary_banner_adgene", (Integer) summaryBannerRates.get(AdNetwork.ADGENE));
            editor.putInt("mediation_rate_summary_banner_mivavio", (Integer) summaryBannerRates.get(AdNetwork.MIVAVIO_ADS));

            // growth banner
            editor.putInt("mediation_rate_growth_banner_admob", (Integer) growthBannerRates.get(AdNetwork.ADMOB));
            editor.putInt("mediation_rate_growth_banner_adgene", (Integer) growthBannerRates.get(AdNetwork.ADGENE));
            editor.putInt("mediation_rate_growth_banner_mivavio", (Integer) growthBannerRates.get(AdNetwork.MIVAVIO_ADS));

            // date
            editor.putLong("mediation_update_date", new Date().getTime());

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, reporting no result.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to AppController.getAdMediator(); no instance is created in this class.
     */
    public static AdMediator getInstance() {
        return AppController.getAdMediator();
    }

    /**
     * True when the package manager can give a launch intent for the named package, which needs
     * the package to be installed with a launchable activity.
     */
    public boolean isMiteneInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("us.mitene");
        return intent != null;
    }
}
