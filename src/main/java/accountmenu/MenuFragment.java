/*
 * Builds the menu tab as a fragment: a toolbar with night-mode actions, a list of babies to switch
 * between, and fixed lists that open other screens, store pages, web pages or a mail composer.
 * onCreateView inflates only the outer layout and toolbar, and the inner content is inflated
 * asynchronously. When that finishes, bindViews creates the adapters, queries the live Realm list
 * of non-deleted babies, registers a Realm change listener and sets viewCreated. refreshAll,
 * called from bindViews and onResume, rebuilds the baby, function and premium rows, the toolbar
 * menu, the ID text and the ad or account-link banner, and does nothing until viewCreated is true.
 * Click handlers map list positions to actions, so each switch must follow the order in which its
 * rows are added.
 */
package accountmenu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.ads.consent.ConsentForm;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.common.AccountLinkChecker;
import app.common.ActionLogger;
import app.common.DateUtils;
import app.common.Localizer;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.MainActivity;
import jp.co.mivavio.piyolog.R;
import jp.co.mivavio.piyolog.food.FoodListActivity;
import jp.co.mivavio.piyolog.menu.AccountLinkActivity;
import jp.co.mivavio.piyolog.menu.AccountMenuActivity;
import jp.co.mivavio.piyolog.menu.ExportMenuActivity;
import jp.co.mivavio.piyolog.menu.HelpMenuActivity;
import jp.co.mivavio.piyolog.menu.InfoListActivity;
import jp.co.mivavio.piyolog.menu.MenuAdView;
import jp.co.mivavio.piyolog.purchase.PurchaseActivity;
import jp.co.mivavio.piyolog.search.SearchActivity;
import jp.co.mivavio.piyolog.settings.BabyListActivity;
import jp.co.mivavio.piyolog.settings.SettingActivity;
import jp.co.mivavio.piyolog.timer.MilkTimerFragment;
import jp.co.mivavio.piyolog.timer.MilkTimerService;

import app.billing.PurchaseManager;

import app.model.Baby;
import app.model.BabyEvent;
import app.model.DataManager;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

/**
 * Also acts as the milk timer's record listener, so a saved timer record can be undone from a
 * snackbar shown on this screen.
 */
public class MenuFragment extends Fragment implements MilkTimerFragment.MilkRecordListener {
    private Toolbar toolbar;
    /**
     * All list views live in the asynchronously inflated inner layout, so they stay null until
     * bindViews runs.
     */
    private ListView editBabyListView, functionListView, settingsListView, selectBabyListView,
            premiumListView, officialListView, othersListView;
    private MenuFragment.BabySelectAdapter babyAdapter;
    private MenuListAdapter editBabyAdapter, functionAdapter, settingsAdapter,
            premiumAdapter, officialAdapter;
    private ArrayAdapter othersAdapter;
    private TextView userIdTextView;
    private View marginView;
    private LinearLayout accountLinkView;
    private MenuAdView menuAdView;
    private CoordinatorLayout snackLayout; // Snackbarを表示するために使う
    /**
     * Registered on the shared Realm in bindViews and removed in onDestroy; any Realm change
     * reloads the baby, function and premium lists.
     */
    private RealmChangeListener realmChangeListener;
    /**
     * Assigned when the service connection reports a connection; it stays null before that.
     */
    MilkTimerService.LocalBinder milkTimerBinder;
    private ServiceConnection serviceConnection;
    /**
     * Stored in onAttach; used to build the baby adapter and to read the snackbar colours.
     */
    private Context appContext;
    private ConsentForm consentForm = null;
    /**
     * Set at the end of bindViews; every refresh method that touches the inner views checks it,
     * because onResume can run before the async inflation has finished.
     */
    private boolean viewCreated = false;
    /**
     * Live Realm results of babies whose deleted flag is false, sorted by createdAt; the baby
     * list's positions index into this list directly.
     */
    RealmResults<Baby> babies;

    /**
     * Returns an empty string when the package manager cannot find this app's own package, so
     * callers get a string rather than an exception.
     */
    private String getAppVersion(Context context) {
        String version = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Only a MainActivity host can show a date on its home tab; with any other host the picked
     * date is dropped.
     */
    private void passDateToMain(Date pickedDate) {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showHomeTabWithDate(pickedDate);
        }
    }

    /**
     * Runs once per view, from the async inflate callback, after the inner layout has been added
     * to the content frame. It must finish by setting viewCreated and calling refreshAll, because
     * several adapters start empty and are filled only by the refresh.
     */
    private void bindViews(View menuFragmentView) {
        selectBabyListView = menuFragmentView.findViewById(R.id.select_baby_list_view);
        editBabyListView = menuFragmentView.findViewById(R.id.edit_baby_list_view);
        functionListView = menuFragmentView.findViewById(R.id.function_list_view);
        settingsListView = menuFragmentView.findViewById(R.id.settings_list_view);
        premiumListView = menuFragmentView.findViewById(R.id.premium_list_view);
        officialListView = menuFragmentView.findViewById(R.id.official_list_view);
        othersListView = menuFragmentView.findViewById(R.id.others_list_view);
        userIdTextView = menuFragmentView.findViewById(R.id.user_id_text_view);
        marginView = menuFragmentView.findViewById(R.id.margin_view);
        menuAdView = menuFragmentView.findViewById(R.id.menu_ad_view);
        accountLinkView = menuFragmentView.findViewById(R.id.account_link_view);

        // The baby adapter starts with an empty list so getCount works before reloadBabyList
        // supplies the real babies.
        List<Baby> emptyBabyList = new ArrayList<Baby>();
        babyAdapter = new BabySelectAdapter(appContext);
        babyAdapter.setBabies(emptyBabyList);
        selectBabyListView.setAdapter(babyAdapter);
        selectBabyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the live babies results, which reloadBabyList copies in the
                // same order, so row and baby line up.
                Baby selectedBaby = babies.get(position);
                // Persisting the id in preferences is what makes the choice stick;
                // DataManager.getSelectedBaby reads the selection back when the list is reloaded.
                final SharedPreferences preferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
                preferences.edit().putString("selected_baby_id", selectedBaby.getBabyIdValue()).apply();
                Log.d("SettingFragment", "selected:" + selectedBaby.getBabyIdValue());

                FragmentActivity activity = getActivity();
                ActionLogger.logAction(activity, "switch_baby_in_menu");
                // If the host rebuilds itself because the selection changed, the fragment is about
                // to be replaced, so reloading here would be wasted work.
                if (activity instanceof BaseActivity && ((BaseActivity) activity).recreateIfChanged()) {
                    return;
                }
                // Without a rebuild the check mark has to move, so the list is redrawn with the
                // new selected index.
                reloadBabyList();
            }
        });

        List<MenuRow> editBabyRows = new ArrayList<>();
        MenuRow editBabyRow = new MenuRow();
        editBabyRow.setIconRes(R.drawable.account_box);
        editBabyRow.setTitle(getString(R.string.fragment_setting_edit_baby_title));
        editBabyRows.add(editBabyRow);
        editBabyAdapter = new MenuListAdapter();
        editBabyAdapter.setRows(editBabyRows);
        editBabyListView.setAdapter(editBabyAdapter);
        editBabyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only admins may edit babies; other users get a short snackbar on the dedicated
                // snack layout instead of the baby list screen.
                if (DataManager.getInstance().isAdmin()) {
                    Intent intent = new Intent(MenuFragment.this.getActivity(), BabyListActivity.class);
                    getActivity().startActivity(intent);
                } else {
                    Snackbar.make(snackLayout, R.string.edit_baby_needs_admin_message, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        // Starts empty; reloadBabyList fills the rows and replaces this adapter each time it runs.
        List<MenuRow> functionRows = new ArrayList<>();
        functionAdapter = new MenuListAdapter();
        functionAdapter.setRows(functionRows);
        functionListView.setAdapter(functionAdapter);
        functionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the row order built in reloadBabyList: account, search, export,
                // then food and help, which are added only for Japanese. In other locales
                // positions 3 and 4 never occur.
                switch (position) {
                    case 0:
                        openAccountMenu();
                        break;
                    case 1:
                        openSearch();
                        break;
                    case 2:
                        openExport();
                        break;
                    case 3:
                        openFood();
                        break;
                    case 4:
                        openHelp();
                        break;
                    default:
                        break;
                }
            }
        });

        // A single row, so any click opens the settings screen.
        List<MenuRow> settingsRows = new ArrayList<>();
        MenuRow settingsRow = new MenuRow();
        settingsRow.setIconRes(R.drawable.settings);
        settingsRow.setTitle(getString(R.string.tab_settings_name));
        settingsRow.setDetail(getString(R.string.fragment_menu_balloon_text));
        settingsRows.add(settingsRow);
        settingsAdapter = new MenuListAdapter();
        settingsAdapter.setRows(settingsRows);
        settingsListView.setAdapter(settingsAdapter);
        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSettings();
            }
        });

        List<String> premiumTitles = new ArrayList<>();
        premiumTitles.add(getString(R.string.setting_premium_about_title));
        List<String> premiumDetails = new ArrayList<>();
        premiumDetails.add("");

        // This list stays empty here; updatePremiumList, reached through refreshAll at the end of
        // this method, puts the real rows into the adapter.
        List<MenuRow> premiumRows = new ArrayList<>();
        MenuRow premiumRow = new MenuRow();
        premiumRow.setTitle(getString(R.string.setting_premium_about_title));
        premiumRow.setDetail("");
        premiumAdapter = new MenuListAdapter();
        premiumAdapter.setRows(premiumRows);
        premiumListView.setAdapter(premiumAdapter);
        premiumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the premium info row and position 1 is the manage-subscription
                // row, which updatePremiumList adds only for premium users.
                switch (position) {
                    case 0:
                        openPurchase();
                        break;
                    case 1:
                        openSubscriptions();
                        break;
                    default:
                        break;
                }

            }
        });

        // Plain text rows in a stock single-line layout; the switch below relies on this exact
        // order.
        List<String> othersRows = new ArrayList<>();
        othersRows.add(getString(R.string.notice));
        othersRows.add(getString(R.string.fragment_setting_other_rate_app));
        othersRows.add(getString(R.string.fragment_setting_other_contact));
        othersRows.add(getString(R.string.fragment_setting_other_eula));
        othersRows.add(getString(R.string.fragment_setting_other_privacy));
        othersRows.add(getString(R.string.fragment_menu_oss_license));
        othersAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, othersRows);
        othersListView.setAdapter(othersAdapter);
        othersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each case matches the index of a title added above, for example position 2 is
                // the contact entry and opens the mail composer.
                switch (position) {
                    case 0:
                        openInfoList();
                        break;
                    case 1:
                        openReview();
                        break;
                    case 2:
                        sendContactEmail();
                        break;
                    case 3:
                        openEula();
                        break;
                    case 4:
                        openPrivacyPolicy();
                        break;
                    case 5:
                        openOssLicenses();
                        break;
                    default:
                        break;
                }

            }
        });

        Localizer localizer = Localizer.getInstance();
        // The official rows exist only for Japanese; in other locales the whole list is hidden and
        // never gets an adapter or a click listener.
        if (localizer.isJapanese) {
            List<MenuRow> officialRows = new ArrayList<>();
            MenuRow officialRow = new MenuRow();
            officialRow.setIconRes(R.drawable.x_logo);
            officialRow.setTitle("公式Xアカウント");
            officialRows.add(officialRow);
            MenuRow parkRow = new MenuRow();
            parkRow.setTitle("半田ぴよログスポーツパーク");
            officialRows.add(parkRow);
            MenuRow painTimerRow = new MenuRow();
            painTimerRow.setIconRes(R.drawable.pain_timer);
            painTimerRow.setTitle("陣痛タイマー by ぴよログ");
            painTimerRow.setDetail("陣痛間隔を計測、共有もできます");
            officialRows.add(painTimerRow);
            MenuRow vaccineRow = new MenuRow();
            vaccineRow.setIconRes(R.drawable.vaccine);
            vaccineRow.setTitle("ぴよログ予防接種");
            vaccineRow.setDetail("ぴよログと連携して予防接種を管理");
            officialRows.add(vaccineRow);
            MenuRow sukusukuRow = new MenuRow();
            sukusukuRow.setIconRes(R.drawable.sukusuku);
            sukusukuRow.setTitle("すくすくプラス");
            sukusukuRow.setDetail("もじ・かず・ちえを学ぶ幼児向けアプリ");
            officialRows.add(sukusukuRow);
            officialAdapter = new MenuListAdapter();
            officialAdapter.setRows(officialRows);
            officialListView.setAdapter(officialAdapter);
            // Positions 0 to 4 follow the five rows added above, and onOfficialItemClick maps them
            // in the same order.
            officialListView.setOnItemClickListener((parent, view, position, id) -> onOfficialItemClick(parent, view, position, id));
        } else {
            officialListView.setVisibility(View.GONE);
        }

        // make baby list
        babies = DataManager.getInstance().getRealm().where(Baby.class).equalTo("deleted", Boolean.FALSE).findAll().sort("createdAt");

        // Fills in the ID text now; refreshAll below sets it again along with the other sections.
        updateUserIdText();
        realmChangeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                reloadBabyList();
            }
        };
        // The listener is attached to the whole Realm, not just the babies query, so edits to any
        // object trigger a reload of the menu lists.
        DataManager.getInstance().getRealm().addChangeListener(realmChangeListener);

        // アカウント連携
        menuFragmentView.findViewById(R.id.account_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAccountLink();
            }
        });

        // Must come before refreshAll, since refreshAll and the methods it calls return early
        // while this flag is false.
        viewCreated = true;
        refreshAll();

        Log.d("MenuFragment", "onCreateView finish");
    }

    private void openInfoList() {
        Intent intent = new Intent(getActivity(), InfoListActivity.class);
        startActivity(intent);
    }

    /**
     * Takes the last character of each hyphen-separated part and upper-cases the result, for
     * example "ab-cd-ef" gives "BDF". A null id gives the placeholder "XXXX".
     */
    private String formatUserId(String s) {
        if (s == null) {
            return "XXXX";
        }
        String[] arr = s.split("-");
        StringBuilder stringBuilder = new StringBuilder();

        for (String str : arr) {
            stringBuilder.append(str.charAt(str.length() - 1));
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * When the account-link prompt should show, the ad is hidden and the link view stays as laid
     * out. Otherwise the link view is hidden and the ad is hidden for premium users. For everyone
     * else the ad is loaded, but only for Japanese.
     */
    private void updateAdVisibility() {
        if (!viewCreated) {
            return;
        }
        if (new AccountLinkChecker().shouldShowLinkPrompt(requireContext())) {
            menuAdView.setVisibility(View.GONE);
        } else {
            accountLinkView.setVisibility(View.GONE);
            if (PurchaseManager.getInstance().isPremium()) {
                menuAdView.setVisibility(View.GONE);
            } else {
                if (Localizer.getInstance().isJapanese) {
                    menuAdView.loadAd();
                }
            }
        }
    }

    /**
     * Most open methods follow one pattern: return if the fragment has no context, log an
     * analytics event, then start the target screen.
     */
    private void openAccountMenu() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_account", null);
        Intent intent = new Intent(context, AccountMenuActivity.class);
        startActivity(intent);
    }

    private void openAccountLink() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("account_link_in_menu", null);
        Intent intent = new Intent(context, AccountLinkActivity.class);
        startActivity(intent);
    }

    private void openReview() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_review", null);
        // Opens the store listing for this app's own package name through the market scheme.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Builds two mailto intents: emailIntent carries the recipients, subject and body, and the
     * bare one is set as its selector so that only apps handling mailto resolve it.
     */
    private void sendContactEmail() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_contacts", null);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // The recipient address depends on the locale, and the subject gets a "[Premium]" suffix
        // for premium users.
        if (Localizer.getInstance().isJapanese) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
        }
        String subject = getString(R.string.fragment_setting_contact_subject);
        if (PurchaseManager.getInstance().isPremium()) {
            subject += "[Premium]";
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        String appVersion = getAppVersion(getActivity().getApplicationContext());
        String device = Build.MODEL;
        String androidOS = Build.VERSION.RELEASE;
        String userId = DataManager.getInstance().getUserId();
        // The body begins with two blank lines for the user's message, followed by the OS release,
        // device model, app name with version, and user ID.
        String mailBody = "\n\n"
                + "android:" + androidOS + "\n"
                + device + "\n"
                + getString(R.string.app_name) + " V" + appVersion + "\n"
                + "User ID:" + userId;

        emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
        // limit resolution to apps that handle mailto:
        emailIntent.setSelector(intent);

        // Shows a short toast instead of starting the composer when no installed app can handle
        // the intent.
        if (emailIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            getActivity().startActivity(emailIntent);
        } else {
            Toast.makeText(requireContext(), "no activity", Toast.LENGTH_SHORT).show();
        }
    }

    private void openEula() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_eula", null);
        Uri uri = Uri.parse(getString(R.string.eula_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openExport() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_export", null);
        Intent intent = new Intent(context, ExportMenuActivity.class);
        startActivity(intent);
    }

    private void openFood() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_food", null);
        Intent intent = new Intent(context, FoodListActivity.class);
        startActivity(intent);
    }

    private void openHelp() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_help", null);
        Intent intent = new Intent(context, HelpMenuActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the stock open-source licence list with a fixed screen title; unlike most open methods
     * it logs no analytics event.
     */
    private void openOssLicenses() {
        Intent intent = new Intent(getActivity(), OssLicensesMenuActivity.class);
        intent.putExtra("title", "OSS Licenses");
        startActivity(intent);
    }

    /**
     * Opens the store's subscription management page; reached only from the premium list's second
     * row.
     */
    private void openSubscriptions() {
        final Uri uri = Uri.parse("http://play.google.com/store/account/subscriptions");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openPaintimerStore() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.paintimer");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openPark() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_park", null);
        Uri uri = Uri.parse("https://park.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Logs the purchase-screen visit both to the app's own action log with a time and to Firebase
     * Analytics.
     */
    private void openPurchase() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ActionLogger.logActionWithTime(context, "show_purchase");
        FirebaseAnalytics.getInstance(context).logEvent("show_purchase", null);
        Intent intent = new Intent(context, PurchaseActivity.class);
        startActivity(intent);
    }

    private void openPrivacyPolicy() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_privacy", null);
        Uri uri = Uri.parse(getString(R.string.privacy_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Uses request code 1003 so onActivityResult can recognise the search screen's result; the
     * event is logged after the screen is started.
     */
    private void openSearch() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, SearchActivity.class);
        startActivityForResult(intent, 1003);
        FirebaseAnalytics.getInstance(context).logEvent("search_from_menu", null);
    }

    private void openSettings() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_settings", null);
        Intent intent = new Intent(context, SettingActivity.class);
        startActivity(intent);
    }

    private void openSukusuku() {
        Uri uri = Uri.parse("https://link.example/FsXd/hwcqbhwk");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openTwitter() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent("show_twitter", null);
        final Uri uri = Uri.parse("https://twitter.com/example_app");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void openVaccineStore() {
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.vaccine");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Called from bindViews and onResume; it is a no-op until the inner views are bound.
     */
    private void refreshAll() {
        if (!viewCreated) {
            return;
        }
        reloadBabyList();
        updateNightModeMenu();
        updateUserIdText();
        updateAdVisibility();
    }

    /**
     * Copies the live results into a plain list and records the index of the baby whose id matches
     * the current selection. The index stays -1 when none matches, so no check mark is shown.
     */
    private void reloadBabyList() {
        if (!viewCreated) {
            return;
        }
        List<Baby> babyList = new ArrayList<>();
        int selectedBabyIndex = -1;
        int index = 0;
        // With no selected baby an empty id is used; the loop below then assigns the index only on
        // an exact id match.
        Baby baby = DataManager.getInstance().getSelectedBaby(getActivity().getApplicationContext());
        final String selectedBabyIdString;
        if (baby != null) {
            selectedBabyIdString = baby.getBabyIdValue();
        } else {
            selectedBabyIdString = "";
        }
        Log.d("selected baby id", selectedBabyIdString);
        while (index < babies.size()) {
            Baby aBaby = babies.get(index);
            babyList.add(aBaby);
            if (aBaby.getBabyIdValue().equals(selectedBabyIdString)) {
                selectedBabyIndex = index;
            }
            index = index + 1;
        }
        babyAdapter.setBabies(babyList);
        babyAdapter.setSelectedIndex(selectedBabyIndex);
        babyAdapter.notifyDataSetChanged();

        // The function rows are rebuilt on every reload, and only two locale checks decide their
        // count: three rows, or five for Japanese.
        List<MenuRow> functionRows = new ArrayList<>();
        MenuRow accountRow = new MenuRow();
        accountRow.setIconRes(R.drawable.ico_account_circle);
        accountRow.setTitle(getString(R.string.fragment_menu_function_account_title));
        accountRow.setDetail(getString(R.string.fragment_menu_function_account_detail));
        functionRows.add(accountRow);

        MenuRow searchRow = new MenuRow();
        searchRow.setIconRes(R.drawable.ico_settings_search_black_32dp);
        searchRow.setTitle(getString(R.string.fragment_menu_function_search_title));
        functionRows.add(searchRow);

        MenuRow exportRow = new MenuRow();
        exportRow.setIconRes(R.drawable.ic_touch_app_black_24dp);
        exportRow.setTitle(getString(R.string.fragment_menu_function_export_title));
        exportRow.setDetail(getString(R.string.fragment_menu_function_export_detail));
        functionRows.add(exportRow);

        if (Localizer.getInstance().isJapanese) {
            MenuRow foodRow = new MenuRow();
            foodRow.setIconRes(R.drawable.ico_local_dining_black_32dp);
            foodRow.setTitle(getString(R.string.fragment_menu_function_food_list_title));
            foodRow.setDetail(getString(R.string.fragment_menu_function_food_list_detail));
            functionRows.add(foodRow);
        }
        if (Localizer.getInstance().isJapanese) {
            MenuRow helpRow = new MenuRow();
            helpRow.setIconRes(R.drawable.ico_help_black_32dp);
            helpRow.setTitle(getString(R.string.fragment_menu_function_help));
            functionRows.add(helpRow);
        }

        // A fresh adapter is set on the list view each time, replacing the empty one created in
        // bindViews.
        functionAdapter = new MenuListAdapter();
        functionAdapter.setRows(functionRows);
        functionListView.setAdapter(functionAdapter);
        functionAdapter.notifyDataSetChanged();

        // Refreshed here so that reloads from the Realm listener also bring the premium rows up to
        // date.
        updatePremiumList();
    }

    /**
     * Reads the stored mode from preferences and defaults to 1. Mode 1 shows only the first
     * toolbar item, mode 2 only the second, and 0 or any other value hides both. Called from
     * onCreateView before the inner views exist, since it touches only the toolbar.
     */
    private void updateNightModeMenu() {
        final SharedPreferences preferences = getActivity().getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        int mode = preferences.getInt("night_mode", 1);
        Menu menu = toolbar.getMenu();
        switch (mode) {
            case 0:
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                break;
            case 1:
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(false);
                break;
            case 2:
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(true);
                break;
            default:
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                break;
        }
    }

    /**
     * Builds the premium info row, plus a manage-subscription row for premium users, so the click
     * handler's position 1 exists only then.
     */
    private void updatePremiumList() {
        List<MenuRow> premiumRows = new ArrayList<>();
        MenuRow premiumRow = new MenuRow();
        premiumRow.setTitle(getString(R.string.setting_premium_about_title));
        premiumRow.setIconRes(R.drawable.ic_premium);
        premiumRows.add(premiumRow);

        if (PurchaseManager.getInstance().isPremium()) {
            MenuRow manageRow = new MenuRow();
            manageRow.setTitle(getString(R.string.setting_premium_manage_subscription));
            premiumRows.add(manageRow);
            // The margin view is shown for premium users and kept invisible otherwise, which hides
            // it but still keeps its space.
            marginView.setVisibility(View.VISIBLE);
        } else {
            // 非表示でマージンだけ入れる
            marginView.setVisibility(View.INVISIBLE);
        }

        premiumAdapter.setRows(premiumRows);
        premiumAdapter.notifyDataSetChanged();
    }

    /**
     * Skips silently while the text view is unbound. Otherwise it writes three lines: the app
     * version, the full user id, and the short code from formatUserId.
     */
    private void updateUserIdText() {
        if (userIdTextView != null) {
            final String userId = DataManager.getInstance().getUserId();
            final String appVersion = getAppVersion(getActivity().getApplicationContext());
            final String str = String.format("V%s\nPiyoLog ID : %s\n%s", appVersion, userId, formatUserId(userId));
            userIdTextView.setText(str);
        }
    }

    /**
     * Positions follow the order of the official rows built in bindViews: the X account, the park,
     * then the pain timer, vaccine and learning-app rows.
     */
    private void onOfficialItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                openTwitter();
                break;
            case 1:
                openPark();
                break;
            case 2:
                openPaintimerStore();
                break;
            case 3:
                openVaccineStore();
                break;
            case 4:
                openSukusuku();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 1003, the search screen, is handled here.
        if (resultCode == Activity.RESULT_OK && requestCode == 1003) {
            int year = data.getIntExtra("year", 0);
            int month = data.getIntExtra("month", 0);
            int day = data.getIntExtra("day", 0);
            // Missing extras default to 0, so a result without a full year, month and day is
            // ignored instead of building a bad date.
            if (year == 0 || month == 0 || day == 0) {
                return;
            }
            // The picked day at 00:00 is handed to the host's home tab.
            Date pickedDate = DateUtils.createDate(year, month, day, 0, 0);
            passDateToMain(pickedDate);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    /**
     * Binds to the milk timer service for the whole life of the fragment, creating the service if
     * needed; onDestroy undoes the binding with the same connection object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                milkTimerBinder = (MilkTimerService.LocalBinder) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        Intent intent = new Intent(getActivity(), MilkTimerService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MenuFragment", "onCreateView");
        View menuFragmentView = inflater.inflate(R.layout.fragment_menu, container, false);
        Log.d("MenuFragment", "complete inflate");

        toolbar = menuFragmentView.findViewById(R.id.top_bar);
        toolbar.setTitle(R.string.fragment_menu_title);
        toolbar.inflateMenu(R.menu.night_mode_menu);
        updateNightModeMenu();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.night_mode_on) {
                    // Each night-mode action stores a mode and then recreates the activity, so the
                    // screen is rebuilt after the mode changes.
                    AppController.getInstance().setNightMode(1);
                    getActivity().recreate();
                } else if (id == R.id.night_mode_off) {
                    AppController.getInstance().setNightMode(2);
                    getActivity().recreate();
                } else if (id == R.id.menu_settings) {
                    openSettings();

                }
                // Always returns false, including for the handled items.
                return false;
            }
        });

        // Snackbarのために専用のレイアウトを設定
        snackLayout = menuFragmentView.findViewById(R.id.snack_layout);
        AsyncLayoutInflater inflater2 = new AsyncLayoutInflater(requireContext());
        FrameLayout contentLayout = menuFragmentView.findViewById(R.id.content_layout);
        inflater2.inflate(R.layout.fragment_menu_inside, contentLayout, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int i, ViewGroup viewGroup) {
                // The async inflation can finish after the fragment has been detached; binding
                // then would call getString and getActivity on a fragment without a host.
                if (!isAdded()) {
                    return;
                }
                contentLayout.addView(view);
                bindViews(view);
            }
        });

        return menuFragmentView;
    }

    @Override
    public void onDestroy() {
        // Unbinds from the service and detaches the Realm listener, so no callbacks reach this
        // fragment after it is destroyed.
        super.onDestroy();

        // service
        Context context = getActivity();
        if (context != null) {
            // The unbind is skipped when the fragment is no longer attached to an activity.
            context.unbindService(serviceConnection);
        }
        if (realmChangeListener != null) {
            DataManager.getInstance().getRealm().removeChangeListener(realmChangeListener);
            realmChangeListener = null;
        }
        serviceConnection = null;
    }

    @Override
    public void onTimerChanged() {

    }

    /**
     * Refreshes on every resume so that changes made on screens opened from the menu, such as
     * premium status or the baby list, show up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAll();
    }

    /**
     * Shows a five-second snackbar whose undo action soft-deletes the saved event and reopens the
     * milk timer dialog; nothing is shown before the snack layout exists.
     */
    @Override
    public void onRecordSaved(String eventId) {
        Log.d("MilkTimer", "Completed");
        CoordinatorLayout coordinatorLayout = snackLayout;
        if (coordinatorLayout == null) {
            return;
        }
        Snackbar.make(coordinatorLayout,
                        R.string.snack_timer_recorded, 5000)
                .setAction(R.string.snack_timer_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finds the saved event by id among the current baby's events; if it is
                        // gone, only the timer dialog is reopened.
                        BabyEvent event = DataManager.getInstance().getSelectedBaby(getActivity()).getEventList().where().equalTo("eventId", eventId).findFirst();
                        if (event != null) {
                            Realm realm = DataManager.getInstance().getRealm();
                            // The deleted flag, modified time and minor version are changed in one
                            // Realm transaction, so they are committed together.
                            realm.beginTransaction();
                            event.assignDeleted(true);
                            event.bumpModifiedAt(new Date().getTime());
                            event.assignMinorVersion(0);
                            realm.commitTransaction();
                        }
                        // A new timer dialog is wired to the host activity as timer listener and
                        // to this fragment as record listener, so saving again shows another undo
                        // snackbar.
                        MilkTimerFragment timerFragment = new MilkTimerFragment();
                        timerFragment.attachTimerListener(getActivity());
                        timerFragment.attachRecordListener(MenuFragment.this);
                        FragmentManager manager = getFragmentManager();
                        if (manager == null) {
                            return;
                        }
                        timerFragment.show(manager, "MilkTimer");
                    }
                })
                .setActionTextColor(this.appContext.getColor(R.color.white))
                .setTextColor(this.appContext.getColor(R.color.white))
                .show();
    }

    /**
     * Inflates a new cell for every row instead of reusing convertView. setRows must be called
     * before the list asks for a count.
     */
    private class MenuListAdapter extends BaseAdapter {
        private List<MenuRow> rows;

        public void setRows(List<MenuRow> rows) {
            this.rows = rows;
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = rows.get(position);
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_menu_list, parent, false);
            ImageView icon = (ImageView) cell.findViewById(R.id.icon_image_view);
            ImageView markNew = (ImageView) cell.findViewById(R.id.mark_new);
            TextView title = (TextView) cell.findViewById(R.id.title_text_view);
            TextView detail = (TextView) cell.findViewById(R.id.detail_text_view);
            icon.setImageResource(row.getIconRes());
            title.setText(row.getTitle());
            detail.setText(row.getDetail());
            // Rows with an empty detail collapse the detail line; the new mark is made invisible
            // but keeps its space.
            if (row.getDetail().length() > 0) {
                detail.setVisibility(View.VISIBLE);
            } else {
                detail.setVisibility(View.GONE);
            }
            if (row.isMarkNew()) {
                markNew.setVisibility(View.VISIBLE);
            } else {
                markNew.setVisibility(View.INVISIBLE);
            }
            return cell;
        }
    }

    /**
     * Holds one menu row; a new row has empty title and detail, icon resource 0 and the new mark
     * off.
     */
    private class MenuRow {
        private int iconRes;
        private String title;
        private String detail;
        private boolean markNew;

        public MenuRow() {
            title = "";
            detail = "";
            iconRes = 0;
            markNew = false;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public boolean isMarkNew() {
            return markNew;
        }
    }

    /**
     * Holds the babies as a raw list and a selected index; -1 means no row gets the check mark.
     * The context passed to the constructor is not kept.
     */
    private class BabySelectAdapter extends BaseAdapter {
        private List babies;
        private int selectedIndex;

        public BabySelectAdapter(Context c) {
            selectedIndex = -1;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        @Override
        public int getCount() {
            return babies.size();
        }

        @Override
        public Baby getItem(int position) {
            return (Baby) babies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setBabies(List babies) {
            this.babies = babies;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Baby baby = getItem(position);
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_baby_select, parent, false);
            ImageView babyIconImageView = (ImageView) cell.findViewById(R.id.baby_icon);
            TextView nicknameTextView = (TextView) cell.findViewById(R.id.name_text_view);
            TextView birthdayTextView = (TextView) cell.findViewById(R.id.birthday_text_view);
            ImageView checkMark = (ImageView) cell.findViewById(R.id.check_mark);

            nicknameTextView.setText(baby.getNicknameValue());
            // The icon tint and the birthday text colour both come from the baby's stored theme
            // colour.
            babyIconImageView.setColorFilter(ContextCompat.getColor(parent.getContext(), baby.loadBabyColor(parent.getContext()).getThemeColor()));
            birthdayTextView.setTextColor(ContextCompat.getColor(parent.getContext(), baby.loadBabyColor(parent.getContext()).getThemeColor()));

            if (selectedIndex == position) {
                checkMark.setVisibility(View.VISIBLE);
            } else {
                checkMark.setVisibility(View.INVISIBLE);
            }
            final int birthdayInt = baby.getBirthdayValue();
            // A birthday of 0 means none is set. Otherwise the int is read as yyyymmdd: 20230415
            // gives year 2023, month 202304 - 202300 = 4, and day 15.
            if (birthdayInt == 0) {
                birthdayTextView.setText(R.string.fragment_menu_no_birthday);
            } else {
                final String birthdayString = Localizer.getInstance().formatFullDate(birthdayInt / 10000, birthdayInt / 100 - (birthdayInt / 10000) * 100, birthdayInt % 100);
                birthdayTextView.setText(String.format(getString(R.string.fragment_menu_format_birthday), birthdayString));
            }
            return cell;
        }
    }
}
