package host;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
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

    /** Starts the launcher activity the way the system does, then follows what it starts. */
    public Activity launch(Class<? extends Activity> launcher) {
        startWorkManager();
        bindAppServices();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), launcher.getName());
        start(intent);
        settle();
        return current();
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

    /** Does the system's part of bindService for the app's own services: hands out their real binders. */
    @SuppressWarnings("unchecked")
    private static void bindAppServices() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES);
            if (info.services == null) return;
            for (android.content.pm.ServiceInfo si : info.services) {
                if (!si.name.startsWith(app.getPackageName())) continue;
                Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(si.name);
                android.app.Service service = Robolectric.buildService(cls).create().get();
                android.os.IBinder binder = service.onBind(new Intent(app, cls));
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, cls), binder);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the named activity of the app, as an explicit intent does. */
    public void open(String className) {
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), className);
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        start(intent);
        settle();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        start(intent, intent);
    }

    /** resultTo null: started by no activity (the open: step), so no result goes back. */
    private void start(Intent intent, Intent resultTo) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.push(new Entry(c, resultTo));
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and follows started and finished activities until nothing changes. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 200 && quiet < 8; round++) {
            ShadowLooper.idleMainLooper();
            boolean changed = false;
            Application app = RuntimeEnvironment.getApplication();
            Intent next = null;
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult fr = shadowOf(current()).getNextStartedActivityForResult();
                if (fr != null) {
                    next = fr.intent;
                    // Robolectric also lists a start for a result among the plain starts: drop that copy.
                    shadowOf(app).getNextStartedActivity();
                }
            }
            if (next == null) next = shadowOf(app).getNextStartedActivity();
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
                if (!stack.isEmpty()) {
                    if (done.startedWith != null) shadowOf(current()).receiveResult(done.startedWith, code, data);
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

    /** Starts the app's activity of that class name (under the app's package) above the current one. */
    public void open(String className) {
        Application app = RuntimeEnvironment.getApplication();
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        start(new Intent().setClassName(app, className.startsWith(".") ? app.getPackageName() + className : className), null);
        settle();
    }

    public View find(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        if (id == 0) id = a.getResources().getIdentifier(idName, "id", "android");
        View v = id == 0 ? null : findIn(roots(), id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getSimpleName());
        return v;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.getWindow() != null && d.getOwnerActivity() != null && d.getOwnerActivity() != current()) continue;
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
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
        View v = find(idName);
        v.performClick();
        settle();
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
        View v = found.isEmpty() ? null : found.get(0);
        if (v == null) throw new IllegalArgumentException("no view shows \"" + text + "\" on " + current().getClass().getSimpleName());
        for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent()) {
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
        ((EditText) find(idName)).setText(text);
        settle();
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

    /** The user allows the permissions that the screen asked for last. */
    public void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission asked on " + current().getClass().getSimpleName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        settle();
    }

    public void back() {
        current().onBackPressed();
        settle();
    }

    /** The texts of the visible views, dialog first, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View r : roots()) collect(r, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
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
}
