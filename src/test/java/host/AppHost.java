package host;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: launches activities the app starts, hands results back to the
 * activity that asked for them, and reads what the screen shows. Nothing of the app is replaced.
 */
public class AppHost {

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent startedWith;
        Entry(ActivityController<? extends Activity> controller, Intent startedWith) {
            this.controller = controller;
            this.startedWith = startedWith;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    /** What the app handed to other apps (implicit intents), to be printed; see takeHandedOut. */
    private final List<String> handedOut = new ArrayList<>();
    /** Who asked and what: an implicit start for a result (picker, camera, document) that waits for pick:FILE, and a permission request that waits for grant. */
    private Entry pendingPick;
    private Entry pendingGrant;
    /** Placed widgets (id -> provider), and the configure activity's start for the one being placed. */
    private final java.util.TreeMap<Integer, ComponentName> widgets = new java.util.TreeMap<>();
    private Intent widgetConfig;

    /** Starts the launcher activity the way the system does, then follows what it starts. */
    public Activity launch(Class<? extends Activity> launcher) {
        // A device's settings: animations off (the timer dialog redraws every 200 ms), storage mounted,
        // and the system's document/media provider that pick:FILE answers with.
        android.animation.ValueAnimator.setDurationScale(0f);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(HostFiles.class).create(HostFiles.AUTHORITY);
        createAppProviders();
        bindAppServices();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        start(intent);
        settle();
        return current();
    }

    /** Creates the manifest's content providers, as Android does at process start (WorkManager's start-up provider among them). */
    @SuppressWarnings("unchecked")
    private static void createAppProviders() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS | android.content.pm.PackageManager.GET_META_DATA);
            if (info.providers == null) return;
            for (android.content.pm.ProviderInfo p : info.providers) {
                Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(p.name)).create(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's services (class name -> the one instance), which both bindService and startService reach. */
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /** Does the system's part of bindService for the app's own services: hands out their real binders. */
    @SuppressWarnings("unchecked")
    private void bindAppServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES);
            if (info.services == null) return;
            for (android.content.pm.ServiceInfo si : info.services) {
                if (!si.name.startsWith(app.getPackageName())) continue;
                Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(si.name);
                org.robolectric.android.controller.ServiceController<?> controller = Robolectric.buildService(cls).create();
                services.put(si.name, controller);
                android.app.Service service = controller.get();
                android.os.IBinder binder = service.onBind(new Intent(app, cls));
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, cls), binder);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** The system recreates the current activity, as when the screen turns. */
    public void recreate() {
        stack.peek().controller.recreate();
        settle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.push(new Entry(c, intent));
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the tasks of the main looper that are due, for two seconds at most. */
    private static void idle() {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        long stop = System.nanoTime() + 2_000_000_000L;
        while (!looper.isIdle() && System.nanoTime() < stop) looper.runOneTask();
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 200 && quiet < 15; round++) {
            idle();
            boolean changed = false;
            Application app = RuntimeEnvironment.getApplication();
            Intent next = null;
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult fr = shadowOf(current()).getNextStartedActivityForResult();
                if (fr != null) {
                    next = fr.intent;
                    // Robolectric also lists a start for a result among the plain starts: drop that copy.
                    shadowOf(app).getNextStartedActivity();
                    if (next.getComponent() == null) {
                        Entry ask = new Entry(stack.peek().controller, next);
                        if (REQUEST_PERMISSIONS.equals(next.getAction())) {
                            pendingGrant = ask;
                            handedOut.add("asks for permissions: " + String.join(", ", next.getStringArrayExtra(PERMISSION_NAMES)));
                        } else {
                            pendingPick = ask;
                            handedOut.add("started for a result: " + describe(next));
                        }
                        next = null;
                    }
                }
            }
            if (next == null) next = shadowOf(app).getNextStartedActivity();
            // startService of an app's service: its onStartCommand runs, as the system does.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                org.robolectric.android.controller.ServiceController<?> c = s.getComponent() == null ? null : services.get(s.getComponent().getClassName());
                if (c != null) {
                    c.withIntent(s).startCommand(0, 1);
                    changed = true;
                }
            }
            if (next != null && next.getComponent() == null) handedOut.add(describe(next));
            if (next != null && next.getComponent() != null) {
                if (!stack.isEmpty()) stack.peek().controller.pause().stop();
                start(next);
                changed = true;
            }
            if (!stack.isEmpty() && current().isFinishing()) {
                Entry done = stack.pop();
                ShadowActivity sa = shadowOf(done.controller.get());
                int code = sa.getResultCode();
                Intent data = sa.getResultIntent();
                done.controller.pause().stop().destroy();
                if (done.startedWith == widgetConfig) {
                    widgetConfig = null;
                    int id = done.startedWith.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                    if (code == Activity.RESULT_OK) updateWidget(id);
                    else widgets.remove(id);
                    if (!stack.isEmpty()) stack.peek().controller.start().resume();
                } else if (!stack.isEmpty()) {
                    // A screen started by open: was started by no activity: no result goes back.
                    if (!done.startedWith.getBooleanExtra(OPENED, false)) shadowOf(current()).receiveResult(done.startedWith, code, data);
                    stack.peek().controller.start().resume();
                }
                changed = true;
            }
            if (changed) {
                quiet = 0;
            } else {
                // Give callbacks from the app's worker threads (network, database) time to arrive.
                quiet++;
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public View find(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(idName, "id", "android");
        View v = id == 0 ? null : findIn(roots(), id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
        return v;
    }

    /** The current activity's open dialogs, latest first. */
    private List<Dialog> shownDialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.getWindow() != null && (d.getOwnerActivity() == null || d.getOwnerActivity() == current())) dialogs.add(d);
        }
        return dialogs;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : shownDialogs()) roots.add(d.getWindow().getDecorView());
        roots.add(current().getWindow().getDecorView());
        return roots;
    }

    private static View findIn(List<View> roots, int id) {
        for (View r : roots) {
            View v = r.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        for (View r : roots) {
            View v = r.findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    public void click(String idName) {
        int hash = idName.lastIndexOf('#');
        View v = hash > 0 ? nth(idName.substring(0, hash), Integer.parseInt(idName.substring(hash + 1))) : find(idName);
        // A disabled view takes no touch: nothing happens, as on a device.
        if (v.isEnabled()) v.performClick();
        else handedOut.add(idName + " is disabled: the tap does nothing");
        settle();
    }

    /** The N-th shown view with this id (from 1), dialog first, in layout order: "VIEW_ID#N". */
    private View nth(String idName, int n) {
        int id = current().getResources().getIdentifier(idName, "id", current().getPackageName());
        List<View> found = new ArrayList<>();
        for (View r : roots()) withId(r, id, found);
        if (found.size() < n) throw new IllegalArgumentException("no view " + idName + "#" + n + " on " + current().getClass().getSimpleName() + " (" + found.size() + " shown)");
        return found.get(n - 1);
    }

    private static void withId(View v, int id, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) withId(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    /** Clicks the view that shows this text (or its nearest clickable parent), dialog first; "TEXT#N": the N-th such view. */
    public void tap(String text) {
        int nth = 1;
        int hash = text.lastIndexOf('#');
        if (hash > 0 && text.substring(hash + 1).matches("\\d+")) {
            nth = Integer.parseInt(text.substring(hash + 1));
            text = text.substring(0, hash);
        }
        List<View> found = new ArrayList<>();
        for (View r : roots()) findTexts(r, text, found);
        View v = found.size() >= nth ? found.get(nth - 1) : null;
        if (v == null) throw new IllegalArgumentException("no view shows \"" + text + "\" on " + current().getClass().getSimpleName());
        while (!v.isClickable() && v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            if (parent instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            v = parent;
        }
        v.performClick();
        settle();
    }

    /** Flips the switch in the row that shows this text. */
    public void toggle(String text) {
        List<View> found = new ArrayList<>();
        for (View r : roots()) findTexts(r, text, found);
        if (found.isEmpty()) throw new IllegalArgumentException("no view shows \"" + text + "\" on " + current().getClass().getSimpleName());
        for (android.view.ViewParent p = found.get(0).getParent(); p instanceof ViewGroup; p = p.getParent()) {
            ViewGroup row = (ViewGroup) p;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof android.widget.CompoundButton) {
                    row.getChildAt(i).performClick();
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no switch beside \"" + text + "\"");
    }

    private static void findTexts(View v, String text, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) findTexts(g.getChildAt(i), text, found);
        }
    }

    /** Scrolls a list or scroll view to its end. */
    public void scroll(String idName) {
        View v = find(idName);
        if (v instanceof android.widget.AbsListView) {
            android.widget.AbsListView list = (android.widget.AbsListView) v;
            list.setSelection(list.getCount() - 1);
        } else if (v instanceof android.widget.ScrollView) {
            ((android.widget.ScrollView) v).fullScroll(View.FOCUS_DOWN);
        } else {
            v.scrollBy(0, v.getHeight());
        }
        View root = current().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        settle();
    }

    public void type(String idName, String text) {
        View view = find(idName);
        if (view instanceof android.widget.NumberPicker) {
            // A number picker takes a typed number in its field, as on the device.
            ((android.widget.NumberPicker) view).setValue(Integer.parseInt(text));
            settle();
            return;
        }
        EditText field = (EditText) view;
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /** Sends a key (Enter) to the window that holds the focused field, as the keyboard does. */
    public void key(int keyCode) {
        for (View r : roots()) {
            if (r.findFocus() == null) continue;
            r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            settle();
            return;
        }
        throw new IllegalStateException("no focused field on " + current().getClass().getSimpleName());
    }

    /** Chooses an item by its shown title: of the open popup menu, else of a toolbar's (options) menu. */
    public void menu(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<Menu> menus = new ArrayList<>();
        if (popup != null && shadowOf(popup).isShowing()) menus.add(popup.getMenu());
        List<View> bars = new ArrayList<>();
        for (View r : roots()) views(r, bars);
        for (View bar : bars) {
            menus.add(bar instanceof androidx.appcompat.widget.Toolbar ? ((androidx.appcompat.widget.Toolbar) bar).getMenu() : ((android.widget.Toolbar) bar).getMenu());
        }
        for (Menu menu : menus) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && item.isEnabled() && title.equals(String.valueOf(item.getTitle()))) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    if (popup != null && menu == popup.getMenu()) popup.dismiss();
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no menu item \"" + title + "\" on " + current().getClass().getSimpleName());
    }

    private static void views(View v, List<View> toolbars) {
        if (v instanceof androidx.appcompat.widget.Toolbar || v instanceof android.widget.Toolbar) toolbars.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), toolbars);
        }
    }

    private static final String OPENED = "host.opened";
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** Grants the permissions the app has just asked for and delivers the result, as the system's permission dialog does. */
    public void grant() {
        answerPermissions(true);
    }

    /** Refuses them ("Don't allow"): denied, and from then on the app is told to show its rationale for them, as a device does after a refusal. */
    public void deny() {
        answerPermissions(false);
    }

    private void answerPermissions(boolean allowed) {
        if (pendingGrant == null) throw new IllegalStateException("no permission asked for");
        Entry ask = pendingGrant;
        pendingGrant = null;
        String[] names = ask.startedWith.getStringArrayExtra(PERMISSION_NAMES);
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        for (String name : names) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(name, !allowed);
        int[] results = new int[names.length];
        java.util.Arrays.fill(results, allowed ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        Intent data = new Intent(REQUEST_PERMISSIONS).putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(ask.controller.get()).receiveResult(ask.startedWith, Activity.RESULT_OK, data);
        settle();
    }

    /** The user allows the permissions that the screen asked for last (a test's direct call, without the dialog's result intent). */
    public void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission asked on " + current().getClass().getSimpleName());
        pendingGrant = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        settle();
    }

    /** The tests' usual store: one baby, Hana (id baby-1), born ageDays ago. */
    public static app.model.Baby storeBaby(int ageDays) {
        app.model.DataManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        io.realm.Realm realm = app.model.DataManager.getInstance().getRealm();
        app.model.Baby baby = new app.model.Baby();
        baby.setBabyId("baby-1");
        baby.setNickname("Hana");
        baby.setBirthday(app.common.DateUtils.toDateInt(app.common.DateUtils.addDays(new java.util.Date(), -ageDays)));
        realm.beginTransaction();
        realm.copyToRealm(baby);
        realm.commitTransaction();
        return baby;
    }

    /**
     * A new phone on its first screen takes over another family (StartApp.otherFamily, made on the web
     * API stand-in at "api.server.url") with its take-over code, and arrives on home.
     */
    public static AppHost takenOver(String familyName) throws Exception {
        java.util.Map<String, String> family = StartApp.otherFamily(familyName);
        AppHost host = new AppHost();
        host.launch(jp.co.mivavio.piyolog.InitialActivity.class);
        host.tap("Take over from another phone");
        host.type("user_id_edit_text", family.get("id"));
        host.type("passcord_edit_text", family.get("takeover"));
        host.click("button_send");
        return host;
    }

    /**
     * What the manifest's androidx.startup provider does on a device before the app runs: WorkManager
     * is set up for this application (a fresh one each time, its queue in memory).
     */
    public static void startWorkManager() {
        androidx.work.Configuration config = new androidx.work.Configuration.Builder().build();
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(RuntimeEnvironment.getApplication(), config,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /**
     * Answers the picker, camera or document screen that the app started for a result with a file
     * of this machine: its content URI (the camera writes it to the URI it was given).
     */
    public void pick(String path) {
        if (pendingPick == null) throw new IllegalStateException("no picker asked for");
        final File file = new File(path).getAbsoluteFile();
        Entry asker = pendingPick;
        Intent ask = asker.startedWith;
        pendingPick = null;
        Intent data = null;
        Uri output = ask.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(output, () -> {
                try {
                    return new java.io.FileInputStream(file);
                } catch (java.io.FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
        } else {
            data = new Intent().setData(HostFiles.uri(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String type = RuntimeEnvironment.getApplication().getContentResolver().getType(data.getData());
            if (type != null && type.startsWith("video/")) decodes(data.getData());
        }
        shadowOf(asker.controller.get()).receiveResult(ask, Activity.RESULT_OK, data);
        settle();
    }

    /** Answers the Google sign-in screen that the app started for a result with the account the user chose there, as the system's account chooser does. */
    public void signIn(String address) {
        if (pendingPick == null || !"com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(pendingPick.startedWith.getAction())) throw new IllegalStateException("no sign-in screen open");
        Entry asker = pendingPick;
        pendingPick = null;
        shadowOf(asker.controller.get()).receiveResult(asker.startedWith, Activity.RESULT_OK, signInResult(address));
        settle();
    }

    /** The account chooser's answer: the chosen Google account's name. */
    public static Intent signInResult(String address) {
        return new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, address).putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, "com.google");
    }

    /** The media retriever decodes a picked video as a device's decoder would: 5 s long, a plain frame at every millisecond. */
    private static void decodes(Uri video) {
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(), video);
        long millis = 5000;
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF4A90C2);
        for (long ms = 0; ms <= millis; ms++) org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, ms * 1000, frame);
    }

    /** Starts an activity of the manifest by an explicit intent, as the system does (name or simple name). */
    public void open(String name) {
        Application application = RuntimeEnvironment.getApplication();
        // "CLASS?KEY=VALUE&...": string extras, as `am start -e KEY VALUE` gives them; "@baby" is the selected baby's id.
        // "CLASS -d URI": the intent's data, as `am start -d URI` gives it.
        String[] withData = name.split(" -d ", 2);
        String[] parts = withData[0].split("\\?", 2);
        Intent intent = new Intent().setComponent(component(parts[0], android.content.pm.PackageManager.GET_ACTIVITIES))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(OPENED, true);
        if (withData.length > 1) intent.setData(Uri.parse(withData[1].trim()));
        if (parts.length > 1) {
            for (String kv : parts[1].split("&")) {
                String[] p = kv.split("=", 2);
                String value = p.length > 1 ? p[1] : "";
                intent.putExtra(p[0], value.equals("@baby") ? app.model.DataManager.getInstance().getSelectedBaby(application).getBabyId() : value);
            }
        }
        application.startActivity(intent);
        settle();
    }

    private static ComponentName component(String name, int kind) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), kind);
            android.content.pm.ComponentInfo[] all = kind == android.content.pm.PackageManager.GET_RECEIVERS ? info.receivers : info.activities;
            for (android.content.pm.ComponentInfo c : all) {
                if (c.name.equals(name) || c.name.endsWith(name.startsWith(".") ? name : "." + name)) return new ComponentName(app, c.name);
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("the manifest has no " + name);
    }

    /**
     * Places a home-screen widget: binds a new widget id to the provider and starts its configuration
     * activity (from the provider's appwidget-provider XML); on RESULT_OK the provider's update runs.
     */
    public void widget(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = component(name, android.content.pm.PackageManager.GET_RECEIVERS);
        int id = widgets.isEmpty() ? 1 : widgets.lastKey() + 1;
        widgets.put(id, provider);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, provider);
        android.content.pm.ActivityInfo info = app.getPackageManager().getReceiverInfo(provider, android.content.pm.PackageManager.GET_META_DATA);
        String configure = null;
        try (android.content.res.XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) { }
            configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        }
        if (configure == null) {
            updateWidget(id);
        } else {
            widgetConfig = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(widgetConfig);
        }
        settle();
    }

    /** Delivers APPWIDGET_UPDATE for one widget to its provider, as the system does. */
    private void updateWidget(int id) {
        Application app = RuntimeEnvironment.getApplication();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(widgets.get(id))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        try {
            ((android.content.BroadcastReceiver) Class.forName(widgets.get(id).getClassName()).getDeclaredConstructor().newInstance()).onReceive(app, update);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts that each placed widget shows, one line a widget. */
    public List<String> widgetTexts() {
        List<String> out = new ArrayList<>();
        for (java.util.Map.Entry<Integer, ComponentName> w : widgets.entrySet()) {
            View v = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(w.getKey());
            List<String> texts = new ArrayList<>();
            if (v != null) collect(v, texts);
            out.add("widget " + w.getKey() + " " + w.getValue().getShortClassName() + ": " + (v == null ? "(not drawn)" : String.join(" | ", texts)));
        }
        return out;
    }

    /** The billing stand-in's test-only call: the premium (yearly) item is bought and not yet acknowledged. */
    public void premium() throws Exception {
        org.json.JSONObject receipt = new org.json.JSONObject()
                .put("orderId", "GPA.0000-0000-0000-00001")
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", app.billing.PurchaseManager.Companion.getYearlySku())
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", "host-premium-token")
                .put("acknowledged", false)
                .put("autoRenewing", true);
        com.android.billingclient.api.BillingClient.setTestPurchasesForTest(
                java.util.Collections.singletonList(new com.android.billingclient.api.Purchase(receipt.toString(), "host-signature")));
        settle();
    }

    /** The clock moves on: the looper's time and real time (the app reads both) by this many seconds. */
    public void waitSeconds(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            long step = Math.min(100, end - System.currentTimeMillis());
            Thread.sleep(Math.max(step, 0));
            ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(Math.max(step, 0)));
        }
        settle();
    }

    /** Fires the alarms that are due, as AlarmManager does (their intents are delivered); says what it did. */
    public List<String> alarms() {
        return alarms(false);
    }

    /** As alarms(), and with next the earliest pending alarm is delivered now, as if the device's clock had reached it. */
    public List<String> alarms(boolean next) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        List<String> out = new ArrayList<>();
        ShadowAlarmManager.ScheduledAlarm first = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (next && (first == null || a.triggerAtTime - now(a) < first.triggerAtTime - now(first))) first = a;
        }
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            long now = now(a);
            String what = a.operation == null ? "listener" : describe(shadowOf(a.operation).getSavedIntent());
            if (a.triggerAtTime <= now || a == first) {
                alarms.fireAlarm(a);
                out.add("alarm fired" + (a.triggerAtTime > now ? " " + (a.triggerAtTime - now) / 1000 + " s early" : "") + ": " + what);
            } else {
                out.add("alarm in " + (a.triggerAtTime - now) / 1000 + " s: " + what);
            }
        }
        settle();
        return out;
    }

    private static long now(ShadowAlarmManager.ScheduledAlarm a) {
        boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
        return rtc ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
    }

    /**
     * The messaging service hands a message to the app's service registered for MESSAGING_EVENT, as
     * Firebase does: a data message "TITLE|BODY" in an explicit start of that service.
     */
    public void push(String message) {
        Application app = RuntimeEnvironment.getApplication();
        String[] tb = message.split("\\|", 2);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) throw new IllegalStateException("no service of the app takes " + intent.getAction());
        intent.setClassName(app, found.get(0).serviceInfo.name).putExtra("from", "host").putExtra("google.message_id", "0:" + System.currentTimeMillis())
                .putExtra("title", tb[0]).putExtra("body", tb.length > 1 ? tb[1] : "");
        app.startService(intent);
        settle();
    }

    /**
     * Presses the button with this title of a posted notification, else taps the notification with
     * this title, as the system does: its PendingIntent is sent (a tapped auto-cancel one goes away).
     * Says what was sent.
     */
    public List<String> notification(String text) throws android.app.PendingIntent.CanceledException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        android.service.notification.StatusBarNotification[] posted = nm.getActiveNotifications();
        for (android.service.notification.StatusBarNotification sbn : posted) {
            for (android.app.Notification.Action a : sbn.getNotification().actions == null ? new android.app.Notification.Action[0] : sbn.getNotification().actions) {
                if (text.equals(String.valueOf(a.title))) {
                    a.actionIntent.send();
                    settle();
                    return java.util.Collections.singletonList("button \"" + text + "\" sent: " + describe(shadowOf(a.actionIntent).getSavedIntent()));
                }
            }
        }
        for (android.service.notification.StatusBarNotification sbn : posted) {
            android.app.Notification n = sbn.getNotification();
            if (text.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))) && n.contentIntent != null) {
                if ((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(sbn.getTag(), sbn.getId());
                n.contentIntent.send();
                settle();
                return java.util.Collections.singletonList("notification \"" + text + "\" tapped: " + describe(shadowOf(n.contentIntent).getSavedIntent()));
            }
        }
        throw new IllegalArgumentException("no notification or notification button \"" + text + "\"");
    }

    /** The titles and texts of the posted notifications. */
    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
            CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            StringBuilder buttons = new StringBuilder();
            if (n.actions != null) for (android.app.Notification.Action a : n.actions) buttons.append(buttons.length() == 0 ? " | buttons: " : ", ").append(a.title);
            out.add("notification: " + (title == null && text == null ? "(no title or text)" : title + " | " + text) + buttons);
        }
        return out;
    }

    /** The implicit intents the app started since the last call (what it hands to other apps). */
    public List<String> takeHandedOut() {
        List<String> out = new ArrayList<>(handedOut);
        handedOut.clear();
        return out;
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\": " + (inner == null ? "" : describe(inner));
        }
        StringBuilder s = new StringBuilder("intent ").append(intent.getAction());
        if (intent.getComponent() != null) s.append(" ").append(intent.getComponent().getShortClassName());
        if (intent.getData() != null) s.append(" data=").append(intent.getData());
        if (intent.getType() != null) s.append(" type=").append(intent.getType());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object v = intent.getExtras().get(key);
                if (v instanceof CharSequence || v instanceof Uri) s.append(" ").append(key).append("=").append(String.valueOf(v).replace("\n", "\\n"));
                else if (v instanceof String[]) s.append(" ").append(key).append("=").append(java.util.Arrays.toString((String[]) v));
            }
        }
        return s.toString();
    }

    /** Sets the date of the date picker dialog on screen and confirms it. */
    public void pickDate(int year, int month, int day) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof DatePickerDialog) || !d.isShowing()) throw new IllegalStateException("no date picker on screen");
        DatePickerDialog dialog = (DatePickerDialog) d;
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The back key: cancels the system screen that waits for an answer (picker, sign-in), else closes the open dialog first, else goes back from the activity. */
    public void back() {
        if (pendingPick != null) {
            Entry asker = pendingPick;
            pendingPick = null;
            shadowOf(asker.controller.get()).receiveResult(asker.startedWith, Activity.RESULT_CANCELED, null);
            settle();
            return;
        }
        List<Dialog> dialogs = shownDialogs();
        if (dialogs.isEmpty()) current().onBackPressed();
        else dialogs.get(0).onBackPressed();
        settle();
    }

    /** The texts of the visible views, dialog first, in layout order; a checked choice-list row is marked. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current() == null) return out;
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null && shadowOf(popup).isShowing()) {
            for (int i = 0; i < popup.getMenu().size(); i++) out.add("menu: " + popup.getMenu().getItem(i).getTitle());
        }
        for (View r : roots()) collect(r, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // A checked row of a choice list shows its check mark as "(checked)", a chosen (selected) button its look as "(selected)";
            // a list row that the list selects itself (no touch mode here) is not a choice.
            boolean checked = v instanceof android.widget.CheckedTextView && ((android.widget.CheckedTextView) v).isChecked();
            boolean selected = v.isSelected() && v.isClickable();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim() + (checked ? " (checked)" : "") + (selected ? " (selected)" : ""));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the current screen to a PNG; false where this Robolectric cannot draw. */
    public boolean snapshot(File png) {
        try {
            View root = current().getWindow().getDecorView();
            int w = root.getWidth() > 0 ? root.getWidth() : 480;
            int h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /** The system's document and media provider, as pick:FILE needs it: content://host.files/PATH is the file PATH of this machine. */
    public static class HostFiles extends ContentProvider {
        static final String AUTHORITY = "host.files";

        static Uri uri(File file) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getPath()).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = new File(uri.getPath());
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{file.getName(), file.length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return java.net.URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
