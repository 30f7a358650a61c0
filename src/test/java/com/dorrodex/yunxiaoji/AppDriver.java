package com.dorrodex.yunxiaoji;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dorrodex.ctrls.ToastView;
import com.dorrodex.notes.NoteDatabase;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.permissions.PermissionRequest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import yxjserver.YxjServer;

/**
 * Runs the app as a user does: launches YunXiaoJi from the launcher intent, answers the first-run
 * questions, finds and taps views by their text. kill() plays the end of the process: the app's
 * static state goes, its files stay. As a @Rule it kills the app after each test.
 */
public class AppDriver extends org.junit.rules.ExternalResource {
    public static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.VIBRATE};

    public ActivityController<YunXiaoJi> controller;

    private static YxjServer server;

    /** The server replacement (stubs/server), started once; the app's host setting points at it. */
    public static YxjServer server() {
        try {
            if (server == null) {
                server = new YxjServer().start(0);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("yunxiaoji.host", server.url());
        return server;
    }

    @Override
    protected void after() {
        try {
            kill();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app against the server replacement, unless the test pointed the host elsewhere. */
    public YunXiaoJi launch(Intent intent) {
        if (System.getProperty("yunxiaoji.host") == null) {
            server();
        }
        // Bugly's crash reports go to this machine, where nothing listens, not to its own host.
        com.tencent.bugly.crashreport.CrashReport.setServerUrl("http://127.0.0.1:9/");
        controller = Robolectric.buildActivity(YunXiaoJi.class, intent).setup();
        // Bugly's crash handler ends the process on an uncaught exception, which here is the JVM of
        // every test: the exception is printed instead, and the test sees its effects.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("uncaught in " + thread.getName());
            e.printStackTrace();
        });
        idle();
        return controller.get();
    }

    public YunXiaoJi launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(RuntimeEnvironment.getApplication(), YunXiaoJi.class.getName());
        return launch(intent);
    }

    /** Launches and goes through the first run: terms accepted, permissions granted. */
    public YunXiaoJi start() {
        YunXiaoJi activity = launch();
        if (find("同意并继续") != null) {
            click("同意并继续");
        }
        answerPermissions(true);
        return activity;
    }

    /** Answers the app's pending permission request as the system dialog would. */
    public void answerPermissions(boolean grant) {
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        int requestCode = shadowOf(controller.get()).getLastRequestedPermission().requestCode;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        controller.get().onRequestPermissionsResult(requestCode, asked, results);
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public View root() {
        return controller.get().getWindow().getDecorView();
    }

    /** The shown view whose text is text, in the activity or a dialog on top of it. */
    public View find(String text) {
        View found = find(root(), text);
        if (found == null && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()) {
            found = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        return found;
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits (running posted work) until text shows, e.g. after a background load. */
    public View waitFor(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        View found;
        while ((found = find(text)) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
        return found;
    }

    public void click(String text) {
        View view = find(text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        // a tap lands on the innermost view that takes clicks
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Taps a view that shows no text (an icon button), held by the page in the named field. */
    public void tap(Object page, String name) throws Exception {
        ((View) field(page, name)).performClick();
        idle();
    }

    /** Back, as the system key gives it. */
    public void back() {
        controller.get().onBackPressed();
        idle();
    }

    /** Text shared to the running app, as another app's share sheet sends it. */
    public void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        controller.newIntent(intent);
        idle();
    }

    /** Lets half a second pass, so page animations run and their pages show. */
    public static void settle() {
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A long press on the shown text: lands on the view that holds it and takes long presses. */
    public void longClick(String text) {
        View view = find(text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        idle();
    }

    /** Ends the activity and forgets what the process held; files and preferences stay. */
    public void kill() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        // the process's threads go with it: the app's requests still in flight end first, so what
        // they set lands in this process, and none goes out once the host setting is gone
        long deadline = System.currentTimeMillis() + 10000;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() != Thread.currentThread()
                    && java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.dorrodex."))) {
                t.getKey().join(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        System.clearProperty("yunxiaoji.host");
        set(MainPage.class, "instance", null);
        for (String flag : new String[]{"exitRequested", "termsAccepted", "dbReady", "pushReady"}) {
            set(MainPage.class, flag, false);
        }
        set(YunXiaoJi.class, "sdkInitialized", false);
        set(ChannelHelper.class, "channel", "");
        set(ConfigStore.class, "instance", null);
        set(NoteManager.class, "notes", new ArrayList<>());
        set(NoteManager.class, "tags", ConfigStore.getInstance().groups);
        set(NoteDatabase.class, "database", null);
        set(NoteDatabase.class, "databasePath", null);
        Field cache = NoteDatabase.class.getDeclaredField("cache");
        cache.setAccessible(true);
        java.lang.reflect.Constructor<?> c = cache.getType().getDeclaredConstructors()[0];
        c.setAccessible(true);
        cache.set(null, c.newInstance("common", null));
        set(SyncManager.class, "pendingSyncInfos", new ArrayList<>());
        set(SyncManager.class, "listeners", new ArrayList<>());
        set(SyncManager.class, "syncing", false);
        set(SyncManager.class, "syncId", 0L);
        set(SyncManager.class, "notesChanged", false);
        ((android.os.Handler) get(SyncManager.class, "mainHandler")).removeCallbacksAndMessages(null);
        MqttConnection.getInstance().disconnect();
        set(MqttConnection.class, "instance", null);
        set(EventBus.class, "listeners", new ArrayList<>());
        ((List<?>) get(PermissionRequest.class, "instances")).clear();
        set(ToastView.class, "container", null);
        ((java.util.Map<?, ?>) get(androidx.core.content.FileProvider.class, "sCache")).clear();
        set(com.dorrodex.netapi.LoginResult.class, "instance", new com.dorrodex.netapi.LoginResult());
        set(com.dorrodex.share.WeChatSharer.class, "sInstance", null);
    }

    /** The text of the app's latest own toast (ToastView, a view inside MainPage), or null. */
    public static String toast() throws Exception {
        ViewGroup container = (ViewGroup) get(ToastView.class, "container");
        return container == null || container.getChildCount() == 0 ? null
                : ((TextView) container.getChildAt(0)).getText().toString();
    }

    /** Waits, running posted work, until the background work the app started lets done hold. */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() || noteLoaderBusy()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
        // what the background work posted on its way to done (a CONTENT_LOADED, say) runs too
        idle();
    }

    /** NoteLoader sets a preview before it posts that note's CONTENT_LOADED; idle only once both are done. */
    private static boolean noteLoaderBusy() {
        try {
            return field(NoteLoader.getInstance(), "loading");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Like until, but the main looper's clock goes with the real one, so work the app posts for
     * later (a sync a second after an edit) comes due too.
     */
    public static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Types text into the shown field whose hint is hint. */
    public void type(String hint, String text) {
        android.widget.EditText field = findField(root(), hint);
        if (field == null && org.robolectric.shadows.ShadowDialog.getLatestDialog() != null) {
            field = findField(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), hint);
        }
        if (field == null) {
            throw new AssertionError("no field " + hint);
        }
        field.setText(text);
        idle();
    }

    private static android.widget.EditText findField(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.EditText && hint.contentEquals(String.valueOf(((TextView) view).getHint()))) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                android.widget.EditText found = findField(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A field of a page or view (or of a class it extends) that shows nothing to find by text. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the class it extends
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
