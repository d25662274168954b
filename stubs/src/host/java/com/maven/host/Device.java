/*
 * Runs the app under Robolectric as one JUnit test and acts as the phone around it. It reads one
 * device action per input line and carries it out. It then lets the main looper and real time
 * advance, serves what the app asked of the system, and prints the visible screen. All screens
 * share one activity stack, with no separate tasks. Services are created on their first start or
 * on first use of a binder, and kept in a map by class name. The shade and home-screen widgets
 * appear as a surface that replaces the activity windows until a verb other than tap, hold, wait,
 * shot or back.
 */
package com.maven.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The device stand-in that `stubs/run` starts: fills the media provider from a music folder,
 * launches the app's launcher activity under Robolectric with native graphics, then reads
 * device actions from standard input and prints the foreground screen after each. It plays
 * the phone's part: the activity stack with its results, services created on start or bind,
 * broadcasts, the notification shade, home-screen widgets, key presses and touches.
 * What the app played is written to a WAV file at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi", shadows = {Device.BindRecorder.class, Device.MediaButtonRecorder.class})
public class Device {

    /** Notes which service intents are binds: Robolectric lists them with the started ones. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindRecorder extends ShadowPhoneContext {
        static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            binds.add(intent);
            return super.bindService(intent, conn, flags);
        }
    }

    /** Notes the receiver that the app registered for media keys: the phone hands the keys to it. */
    @Implements(AudioManager.class)
    public static class MediaButtonRecorder extends ShadowAudioManager {
        static ComponentName receiver;

        /**
         * Unlike Android, where the registered component becomes the system's target for media
         * keys, this only remembers the last non-null component. send then builds a new instance
         * of it and calls onReceive directly.
         */
        @Implementation
        protected void registerMediaButtonEventReceiver(ComponentName eventReceiver) {
            if (eventReceiver != null) {
                receiver = eventReceiver;
            }
        }
    }

    /** Runs the device: java com.maven.host.Device (properties music, played). */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Device.class);
        for (Failure f : r.getFailures()) {
            System.out.println("!! device failed: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private PackageManager pm;
    private String pkg;
    /** The activity stack, the top last. */
    private final List<Screen> stack = new ArrayList<Screen>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private final Set<String> boundServices = new HashSet<String>();
    private final Map<String, Integer> widgets = new HashMap<String, Integer>();
    /** What `tap` and the screen print look at besides the activity: the shade or a widget. */
    private View surface;
    private String surfaceName;
    /** The verb that shows the surface again as it is now. */
    private String surfaceVerb;
    private int toastsSeen;
    private int startId;

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        int requestCode = -1;
    }

    @Test
    public void run() throws Exception {
        ExitTrap.install();
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        pkg = app.getPackageName();
        // the phone's storage is a mounted SD card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        File music = new File(System.getProperty("music", "stubs/music")).getAbsoluteFile();
        File played = new File(System.getProperty("played", "target/played.wav")).getAbsoluteFile();
        MediaHost.install();
        copyLyrics(music, new File(Environment.getExternalStorageDirectory(), "Maven3D/LyricsCache"));
        long[] ids = MediaHost.scan(music);
        say("device: " + ids.length + " songs from " + music + "; what the app plays goes to " + played);
        for (ServiceInfo si : pm.getPackageInfo(pkg, PackageManager.GET_SERVICES).services) {
            ComponentName cn = new ComponentName(pkg, si.name);
            // Every service in the manifest answers binds with a LazyBinder, so the client gets
            // onServiceConnected before the service exists. Android creates the service and calls
            // onBind first; here creation and onBind wait until the client first queries or
            // transacts on the binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn, new LazyBinder(si.name));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            Intent found = pm.getLaunchIntentForPackage(pkg);
            final Intent launch = found != null ? found
                    : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            if (act(() -> startActivity(launch, -1))) {
                printScreen();
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    say("> " + line);
                    if (line.equals("quit")) {
                        break;
                    }
                    final String cmd = line;
                    if (!act(() -> command(cmd))) {
                        break;
                    }
                    printScreen();
                }
            }
        } finally {
            writePlayed(played);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs one action and lets the device settle; false when the app ended the process. */
    private boolean act(Action a) {
        try {
            a.run();
            settle(250); // two taps in a row fall within a double tap, as a quick finger's do
            return true;
        } catch (Throwable t) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof ExitTrap.ExitException) {
                    say("device: the app called System.exit(" + ((ExitTrap.ExitException) c).status + "): the run ends");
                    return false;
                }
            }
            say("!! " + describe(t));
            try {
                settle(100);
            } catch (Throwable again) {
                return !(again instanceof ExitTrap.ExitException);
            }
            return true;
        }
    }

    private static String describe(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String where = "";
        for (StackTraceElement e : root.getStackTrace()) {
            if (e.getClassName().startsWith("com.maven") || e.getClassName().startsWith("maven.")) {
                where = " at " + e;
                break;
            }
        }
        return root + where;
    }

    // ---- time, the activity stack and the services ----

    /** Lets about ms of device time pass (and as much real time), serving the app's requests. */
    private void settle(long ms) throws Exception {
        long step = 25;
        for (long t = 0; t < ms; t += step) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            serve();
            Thread.sleep(step);
        }
        ShadowLooper.idleMainLooper();
        serve();
    }

    /** Carries out what the app asked of the system: activities, services, finishing screens. */
    private void serve() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            IdentityHashMap<Intent, Integer> forResult = new IdentityHashMap<Intent, Integer>();
            ShadowActivity.IntentForResult r;
            while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) {
                forResult.put(r.intent, r.requestCode);
            }
            // Robolectric hands the started activities back newest first
            List<Intent> started = new ArrayList<Intent>();
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(0, i);
            }
            for (Intent s : started) {
                Integer code = forResult.get(s);
                startActivity(s, code == null ? -1 : code);
                changed = true;
            }
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (BindRecorder.binds.remove(i)) {
                    continue;
                }
                ComponentName cn = serviceFor(i);
                if (cn != null) {
                    ServiceController<? extends Service> sc = service(cn.getClassName());
                    // onStartCommand gets flags 0 and a start id counted across all services.
                    // Android counts start ids per service, so here a service's first start id can
                    // be above 1.
                    sc.get().onStartCommand(i, 0, ++startId);
                }
                changed = true;
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                ComponentName cn = serviceFor(i);
                // A stopped service that was ever bound survives while the app holds any bound
                // connection to any service. Android looks only at the clients bound to that one
                // service.
                if (cn != null && services.containsKey(cn.getClassName())
                        && !(boundServices.contains(cn.getClassName()) && bound())) {
                    services.remove(cn.getClassName()).destroy();
                }
                changed = true;
            }
            for (String name : new ArrayList<String>(services.keySet())) {
                // A service that stopped itself is destroyed here even while clients are bound to
                // it. Android keeps it until the last of them unbinds.
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                    changed = true;
                }
            }
            if (!stack.isEmpty() && top().activity.isFinishing()) {
                finishTop();
                changed = true;
            }
            if (changed) {
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private boolean bound() {
        return !shadowOf(app).getBoundServiceConnections().isEmpty();
    }

    private ComponentName serviceFor(Intent i) {
        if (i.getComponent() != null) {
            return i.getComponent();
        }
        ResolveInfo ri = pm.resolveService(i, 0);
        if (ri == null) {
            say("device: no service answers " + i);
            return null;
        }
        return new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
    }

    /** The running service of that class, created when it is not running yet. */
    private ServiceController<? extends Service> service(String className) throws Exception {
        ServiceController<? extends Service> sc = services.get(className);
        if (sc == null) {
            sc = Robolectric.buildService(Class.forName(className).asSubclass(Service.class),
                    new Intent().setClassName(pkg, className)).create();
            services.put(className, sc);
        }
        return sc;
    }

    /** What a bound client gets: the service, created when the client first asks for it. */
    private class LazyBinder extends Binder {
        private final String className;
        private Service boundService;
        private IBinder binder;

        LazyBinder(String className) {
            this.className = className;
        }

        /** The running service's binder: like Android, onBind is asked once per service. */
        private IBinder real() {
            try {
                ServiceController<? extends Service> sc = service(className);
                boundServices.add(className);
                if (sc.get() != boundService) {
                    boundService = sc.get();
                    binder = boundService.onBind(new Intent().setClassName(pkg, className));
                }
                return binder;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            IBinder b = real();
            return b == null ? null : b.queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            return real().transact(code, data, reply, flags);
        }
    }

    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    private void startActivity(Intent intent, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        ActivityInfo info = null;
        if (cn == null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null) {
                say("device: no activity answers " + intent);
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            info = pm.getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            say("device: no activity " + cn.getClassName() + " in the manifest");
            return;
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        surface = null;
        // Any CLEAR_TOP start reuses the found instance through onNewIntent. For a standard launch
        // mode without single-top, Android instead finishes that instance and creates a new one.
        // Task flags such as FLAG_ACTIVITY_NEW_TASK change nothing, since all screens share one
        // stack.
        boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && !stack.isEmpty() && top().activity.getClass() == cls);
        for (int k = stack.size() - 1; single && k >= 0; k--) {
            if (stack.get(k).activity.getClass() == cls) {
                while (stack.size() > k + 1) {
                    Screen s = stack.remove(stack.size() - 1);
                    s.controller.pause().stop().destroy();
                }
                Screen s = stack.get(k);
                s.controller.newIntent(intent);
                if (s.activity.isFinishing() || requestCode >= 0) {
                    break;
                }
                s.controller.restart().resume();
                return;
            }
        }
        Screen below = stack.isEmpty() ? null : top();
        if (below != null) {
            below.controller.pause();
        }
        Screen s = new Screen();
        s.requestCode = requestCode;
        intent.setComponent(cn);
        s.controller = Robolectric.buildActivity(cls, intent);
        s.activity = s.controller.get();
        stack.add(s);
        s.controller.setup();
        if (below != null) {
            below.controller.stop();
        }
    }

    private void finishTop() throws Exception {
        Screen s = stack.remove(stack.size() - 1);
        ShadowActivity shadow = shadowOf(s.activity);
        s.controller.pause();
        if (!stack.isEmpty()) {
            Screen below = top();
            if (s.requestCode >= 0) {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(below.activity, s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.restart().resume();
        }
        s.controller.stop().destroy();
    }

    // ---- the verbs ----

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String verb = w[0], arg = w.length > 1 ? w[1] : "";
        if (!verb.equals("tap") && !verb.equals("hold") && !verb.equals("wait") && !verb.equals("shot")
                && !(verb.equals("key") && arg.equalsIgnoreCase("back"))) {
            surface = null;
        }
        switch (verb) {
            case "tap":
                tap(find(arg), false);
                break;
            case "hold":
                tap(find(arg), true);
                break;
            case "type": {
                String[] p = arg.split("\\s+", 2);
                View v = find(p[0]);
                if (!(v instanceof EditText)) {
                    throw new IllegalArgumentException(p[0] + " is no text field");
                }
                v.requestFocus();
                ((EditText) v).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "key":
                key(arg);
                break;
            case "seek": {
                String[] p = arg.split("\\s+");
                View v = find(p[0]);
                if (!(v instanceof ProgressBar)) {
                    throw new IllegalArgumentException(p[0] + " is no seek bar");
                }
                seek((ProgressBar) v, Integer.parseInt(p[1]));
                break;
            }
            case "send":
                send(arg);
                break;
            case "open":
                open(arg);
                break;
            case "widget":
                widget(arg);
                break;
            case "notification":
                shade();
                break;
            case "call": {
                // the index is the call state: CALL_STATE_IDLE 0, CALL_STATE_RINGING 1, CALL_STATE_OFFHOOK 2
                int state = Arrays.asList("idle", "ringing", "offhook").indexOf(arg);
                if (state < 0) {
                    throw new IllegalArgumentException("call ringing|offhook|idle");
                }
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
                break;
            }
            case "focus": {
                if (!arg.equals("loss") && !arg.equals("gain")) {
                    throw new IllegalArgumentException("focus loss|gain");
                }
                // The change goes straight to the listener of the app's most recent focus request.
                // No other app holds or takes the focus in between, as one would on a phone.
                ShadowAudioManager.AudioFocusRequest r = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
                if (r == null) {
                    say("device: no app asked for the audio focus");
                } else {
                    r.listener.onAudioFocusChange(arg.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : AudioManager.AUDIOFOCUS_GAIN);
                }
                break;
            }
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "shot":
                File png = new File(arg);
                shot(png.isAbsolute() ? png : new File(System.getProperty("cwd", "."), arg));
                break;
            default:
                throw new IllegalArgumentException("unknown verb " + verb
                        + " (tap, hold, type, key, seek, send, open, widget, notification, call, focus, wait, shot, quit)");
        }
    }

    /** The windows from the bottom up: the top activity's, then dialogs, menus and overlays. */
    private List<View> windows() {
        List<View> out = new ArrayList<View>();
        if (surface != null) {
            out.add(surface);
            return out;
        }
        View decor = stack.isEmpty() ? null : top().activity.getWindow().getDecorView();
        if (decor != null) {
            out.add(decor);
        }
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) {
            View root = wmg.getRootView(name);
            if (root == null || root == decor || root.getVisibility() != View.VISIBLE || isActivityDecor(root)) {
                continue;
            }
            Activity owner = activityOf(root.getContext());
            if (owner != null && (owner.isDestroyed() || (!stack.isEmpty() && owner != top().activity))) {
                continue;
            }
            out.add(root);
        }
        return out;
    }

    private boolean isActivityDecor(View root) {
        for (Screen s : stack) {
            if (s.activity.getWindow().peekDecorView() == root) {
                return true;
            }
        }
        return false;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The view named by its text or its id, looked for from the top window down. */
    private View find(String what) {
        List<View> wins = windows();
        String id = what.replaceFirst("^(@\\+?id/|R\\.id\\.)", "");
        for (int pass = 0; pass < 3; pass++) {
            for (int k = wins.size() - 1; k >= 0; k--) {
                View v = find(wins.get(k), what.trim(), id, pass);
                if (v != null) {
                    return v;
                }
            }
        }
        // a list row out of sight: the finger scrolls the list to it first
        for (int k = wins.size() - 1; k >= 0; k--) {
            AdapterView<?> list = scrollTo(wins.get(k), what.trim().toLowerCase(Locale.ROOT));
            if (list != null) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return find(what);
            }
        }
        throw new IllegalArgumentException("nothing on the screen is \"" + what + "\"");
    }

    /** Scrolls the first list under v holding an item whose text contains text to that item. */
    private static AdapterView<?> scrollTo(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) {
            return null;
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if ((i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) && item != null
                        && String.valueOf(item).toLowerCase(Locale.ROOT).contains(text)) {
                    list.setSelection(i);
                    return list;
                }
            }
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            AdapterView<?> list = scrollTo(g.getChildAt(i), text);
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** pass 0: the id or the exact text; 1: the text, ignoring case; 2: a text containing it. */
    private View find(View v, String text, String id, int pass) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (pass == 0 && (v.getId() != View.NO_ID ? id.equals(idName(v)) : ("[" + id + "]").equals(label(v)))) {
            return v;
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (pass == 0 ? t.equals(text) : pass == 1 ? t.equalsIgnoreCase(text)
                    : t.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                return v;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text, id, pass);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** A finger's tap (or long press) on the view; on the shade or a widget, a click. */
    private void tap(View v, boolean hold) throws Exception {
        if (surface != null) {
            View c = v;
            while (c != null && !c.isClickable() && c != surface) {
                c = c.getParent() instanceof View ? (View) c.getParent() : null;
            }
            if (c != null && c.isClickable()) {
                if (hold) {
                    c.performLongClick();
                } else {
                    c.performClick();
                }
            } else if (surface.getTag() instanceof PendingIntent) {
                ((PendingIntent) surface.getTag()).send();
            }
            while (shadowOf(app).getNextStartedActivityForResult() != null) {
                // a PendingIntent starts its activity for no result, as on a phone
            }
            surface = null;
            return;
        }
        // a list row partly out of sight: the finger scrolls the list to it first
        View row = v;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        Rect seen = new Rect();
        if (row.getParent() instanceof AdapterView && (!row.getGlobalVisibleRect(seen) || seen.height() < row.getHeight())) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            list.setSelection(list.getPositionForView(row));
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        // A view that is not laid out, or whose root has no parent window, gets performClick or
        // performLongClick directly, with a fall back to its parent's click. On a phone no touch
        // could reach such a view.
        if (v.getWidth() == 0 || v.getHeight() == 0 || root.getParent() == null) {
            if (hold) {
                v.performLongClick();
            } else if (!v.performClick() && v.getParent() instanceof View) {
                ((View) v.getParent()).performClick();
            }
            return;
        }
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        if (!root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))) {
            say("device: nothing on the screen takes the tap at " + (int) x + "," + (int) y);
        }
        // A hold keeps the finger down for the tap timeout plus the long-press timeout plus 200 ms
        // of looper time, so the view's long-press check has run before the up event arrives.
        ShadowLooper.idleMainLooper(hold ? ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 200 : 50, TimeUnit.MILLISECONDS);
        long up = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void key(String name) throws Exception {
        String n = name.toUpperCase(Locale.ROOT);
        int code = KeyEvent.keyCodeFromString(n.startsWith("KEYCODE_") ? n : "KEYCODE_" + n);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        // Back on the shade or a widget only drops that surface, and no key event reaches any app
        // window.
        if (surface != null && code == KeyEvent.KEYCODE_BACK) {
            surface = null;
            return;
        }
        List<View> wins = windows();
        if (wins.isEmpty()) {
            say("device: no screen takes the key");
            return;
        }
        // keys go to the top window that takes focus: not to the overlay
        int top = wins.size() - 1;
        while (top > 0 && wins.get(top).getLayoutParams() instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) wins.get(top).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
            top--;
        }
        View target = wins.get(top);
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
        KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0);
        // The events go straight to the chosen window's root view, not through a phone's input
        // routing. The up event follows after 50 ms of looper time.
        target.dispatchKeyEvent(down);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        target.dispatchKeyEvent(up);
    }

    /** Drags the seek bar's thumb to value, as the user's hand does. */
    private void seek(ProgressBar bar, int value) throws Exception {
        SeekBar.OnSeekBarChangeListener l = null;
        if (bar instanceof SeekBar) {
            java.lang.reflect.Field f = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            f.setAccessible(true);
            l = (SeekBar.OnSeekBarChangeListener) f.get(bar);
        }
        if (l != null) {
            l.onStartTrackingTouch((SeekBar) bar);
        }
        Method m = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        m.setAccessible(true);
        m.invoke(bar, value, true, false);
        if (l != null) {
            l.onStopTrackingTouch((SeekBar) bar);
        }
    }

    /** send <action> [extra=value ...]: a broadcast; key=KEYCODE_X sends a key press (down, up). */
    private void send(String arg) throws Exception {
        String[] p = arg.split("\\s+");
        String action = p[0].contains(".") ? p[0] : "android.intent.action." + p[0];
        Intent intent = new Intent(action);
        int keyCode = KeyEvent.KEYCODE_UNKNOWN;
        for (int k = 1; k < p.length; k++) {
            String[] kv = p[k].split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            if (kv[0].equals("key") || kv[0].equals(Intent.EXTRA_KEY_EVENT)) {
                keyCode = KeyEvent.keyCodeFromString(v.startsWith("KEYCODE_") ? v : "KEYCODE_" + v);
            } else if (kv[0].equals("data")) {
                intent.setData(Uri.parse(v));
            } else if (v.equals("true") || v.equals("false")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(v));
            } else if (v.matches("-?\\d{1,9}")) {
                intent.putExtra(kv[0], Integer.parseInt(v));
            } else {
                intent.putExtra(kv[0], v);
            }
        }
        if (action.equals(Intent.ACTION_HEADSET_PLUG) && intent.getIntExtra("state", 1) == 0) {
            // an unplug also tells the apps that the sound is about to come out of the speaker
            app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            app.sendBroadcast(intent);
            return;
        }
        long now = SystemClock.uptimeMillis();
        for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent press = new Intent(intent).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, a, keyCode, 0));
            if (action.equals(Intent.ACTION_MEDIA_BUTTON) && MediaButtonRecorder.receiver != null) {
                // a phone hands a media key to the receiver that the app registered for media keys only
                Class.forName(MediaButtonRecorder.receiver.getClassName()).asSubclass(BroadcastReceiver.class)
                        .getDeclaredConstructor().newInstance().onReceive(app, press);
            } else {
                app.sendBroadcast(press);
            }
        }
    }

    /** open <Activity>: starts the app's activity of that (simple or full) class name. */
    private void open(String name) throws Exception {
        for (ActivityInfo ai : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            if (ai.name.equals(name) || ai.name.endsWith("." + name)) {
                startActivity(new Intent().setClassName(pkg, ai.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
                return;
            }
        }
        throw new IllegalArgumentException("no activity " + name + " in the manifest");
    }

    /** widget <4x1|5x1>: looks at the home screen's widget of that size (placed on first use). */
    private void widget(String size) throws Exception {
        Integer id = widgets.get(size);
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
        awm.setAlwaysRecreateViewsDuringUpdate(true); // a home screen draws each update's views anew
        if (id == null) {
            for (ActivityInfo receiver : pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS).receivers) {
                if (receiver.name.endsWith(size)) {
                    ActivityInfo withMeta = pm.getReceiverInfo(new ComponentName(pkg, receiver.name), PackageManager.GET_META_DATA);
                    int xml = withMeta.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
                    XmlResourceParser p = app.getResources().getXml(xml);
                    int layout = 0;
                    while (p.next() != XmlResourceParser.END_DOCUMENT && layout == 0) {
                        if (p.getEventType() == XmlResourceParser.START_TAG) {
                            layout = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                        }
                    }
                    id = awm.createWidget(Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), layout);
                    widgets.put(size, id);
                    break;
                }
            }
            if (id == null) {
                throw new IllegalArgumentException("no widget " + size + " in the manifest");
            }
        }
        surface = awm.getViewFor(id);
        surfaceName = "widget " + size + " (home screen)";
        surfaceVerb = "widget " + size;
    }

    /** notification: pulls the shade down; each notification shows as the app drew it. */
    private void shade() {
        LinearLayout list = new LinearLayout(app);
        list.setOrientation(LinearLayout.VERTICAL);
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            View v;
            // A notification without a custom contentView shows only its title and text extras,
            // where Android draws its standard template with icon, time and actions. A missing
            // extra prints as null.
            if (n.contentView != null) {
                v = n.contentView.apply(app, list);
            } else {
                TextView t = new TextView(app);
                Bundle extras = n.extras;
                t.setText(extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + extras.getCharSequence(Notification.EXTRA_TEXT));
                v = t;
            }
            FrameLayout holder = new FrameLayout(app);
            holder.setTag(n.contentIntent);
            holder.addView(v);
            list.addView(holder);
        }
        surfaceName = "notifications (" + list.getChildCount() + ")";
        surfaceVerb = "notification";
        if (list.getChildCount() == 1) {
            surface = list.getChildAt(0);
            list.removeAllViews();
        } else {
            surface = list;
        }
    }

    /** shot <file.png>: draws the screen as it is now, windows over the activity. */
    private void shot(File file) throws Exception {
        if (surface != null) {
            command(surfaceVerb);
        }
        List<View> wins = windows();
        View under = surface == null && !stack.isEmpty() && top().activity.getWindow().isFloating() && stack.size() > 1
                ? stack.get(stack.size() - 2).activity.getWindow().getDecorView() : null;
        View base = under != null ? under : wins.isEmpty() ? null : wins.get(0);
        // 540 by 960 pixels is the configured 360 by 640 dp at the hdpi density of 1.5. This size
        // is used when no base window has been laid out.
        int w = base != null && base.getWidth() > 0 ? base.getWidth() : 540;
        int h = base != null && base.getHeight() > 0 ? base.getHeight() : 960;
        if (surface != null) {
            surface.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            surface.layout(0, 0, w, surface.getMeasuredHeight());
        }
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.BLACK);
        if (under != null) {
            under.draw(c);
            c.drawColor(0x99000000);
        }
        for (View v : wins) {
            int save = c.save();
            if (v != base && surface == null) {
                // Every window above the base is drawn centered on the screen, whatever gravity or
                // position it would have on a phone. A floating activity is drawn over the dimmed
                // screen below it.
                c.translate((w - v.getWidth()) / 2f, (h - v.getHeight()) / 2f);
            }
            v.draw(c);
            c.restoreToCount(save);
        }
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        say("device: screen written to " + file);
    }

    // ---- the screen print ----

    private void printScreen() {
        if (surface != null) {
            try {
                command(surfaceVerb);
            } catch (Exception e) {
                say("!! " + describe(e));
            }
        }
        StringBuilder sb = new StringBuilder();
        if (surface != null) {
            sb.append("== ").append(surfaceName).append('\n');
            describe(surface, sb, "   ");
        } else if (stack.isEmpty()) {
            sb.append("== home screen (no app screen open)\n");
        } else {
            List<View> wins = windows();
            sb.append("== ").append(top().activity.getClass().getSimpleName());
            if (top().activity.getWindow().isFloating() && stack.size() > 1) {
                sb.append(" (a dialog over ").append(stack.get(stack.size() - 2).activity.getClass().getSimpleName()).append(')');
            }
            sb.append('\n');
            for (View v : wins) {
                if (v != wins.get(0)) {
                    sb.append("-- ").append(kind(v)).append(":\n");
                }
                describe(v, sb, "   ");
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int k = toastsSeen; k < toasts.size(); k++) {
            sb.append("-- toast: ").append(toastText(toasts.get(k))).append('\n');
        }
        toastsSeen = toasts.size();
        System.out.print(sb);
        System.out.flush();
    }

    private static String toastText(Toast t) {
        if (t.getView() != null) {
            StringBuilder sb = new StringBuilder();
            describe(t.getView(), sb, "");
            return sb.toString().trim().replace('\n', ' ');
        }
        try {
            Object shadow = org.robolectric.shadow.api.Shadow.extract(t);
            java.lang.reflect.Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return "\"" + f.get(shadow) + "\"";
        } catch (Exception e) {
            return "?";
        }
    }

    private static String kind(View root) {
        int type = root.getLayoutParams() instanceof WindowManager.LayoutParams
                ? ((WindowManager.LayoutParams) root.getLayoutParams()).type : 0;
        if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
            return "menu";
        }
        if (type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
            return "overlay";
        }
        return "dialog";
    }

    /** One line for each visible text or control; a list row's texts share a line. */
    private static void describe(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String own = label(v);
        if (own != null) {
            sb.append(indent).append(own).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (g instanceof AdapterView) {
                    StringBuilder row = new StringBuilder();
                    describe(c, row, "");
                    if (row.length() > 0) {
                        sb.append(indent).append("- ").append(row.toString().trim().replace("\n", " | ")).append('\n');
                    }
                } else {
                    describe(c, sb, indent);
                }
            }
            if (g instanceof AdapterView && g.getChildCount() > 0) {
                AdapterView<?> list = (AdapterView<?>) g;
                int above = list.getFirstVisiblePosition(), below = list.getCount() - 1 - list.getLastVisiblePosition();
                if (above > 0 || below > 0) {
                    sb.append(indent).append("- (").append(above).append(" more rows above, ").append(below).append(" below)\n");
                }
            }
        }
    }

    private static String label(View v) {
        String id = v.getId() != View.NO_ID ? idName(v) : null;
        if (v instanceof EditText) {
            return "<" + id + ": \"" + ((EditText) v).getText() + "\">";
        }
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim().replace("\n", " / ");
            if (t.isEmpty()) {
                return null;
            }
            if (v instanceof CompoundButton) {
                return (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + "\"" + t + "\"";
            }
            return "\"" + t + "\"";
        }
        if (v instanceof AbsSeekBar || v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            return "<" + id + " " + p.getProgress() + "/" + p.getMax() + ">";
        }
        // a window that takes the touches itself (the overlay) makes its pictures controls too
        boolean touched = v.isClickable() || v.isLongClickable() || shadowOf(v.getRootView()).getOnTouchListener() != null;
        if ((id != null || v instanceof ImageView) && touched && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
            String image = "";
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
                int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                try {
                    image = res > 0 ? " " + v.getResources().getResourceEntryName(res) : "";
                } catch (Exception e) {
                    image = "";
                }
            }
            // a control without an id (one built in code) goes by its drawable
            String name = ((id != null ? id : "") + image).trim();
            return name.isEmpty() ? null : "[" + name + (v.isSelected() || v.isActivated() ? " *" : "") + "]";
        }
        return null;
    }

    // ---- files ----

    /** Puts the timed lyric files found with the songs where the app's lyric module looks. */
    private static void copyLyrics(File dir, File cache) throws Exception {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                copyLyrics(f, cache);
            } else if (f.getName().toLowerCase(Locale.ROOT).endsWith(".lrc")) {
                cache.mkdirs();
                Files.copy(f.toPath(), new File(cache, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void writePlayed(File played) {
        try {
            played.getAbsoluteFile().getParentFile().mkdirs();
            AudioOutput.writeWav(played);
            say("device: what the app played is in " + played);
        } catch (Throwable t) {
            say("device: could not write " + played + ": " + t);
        }
    }

    private static void say(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
