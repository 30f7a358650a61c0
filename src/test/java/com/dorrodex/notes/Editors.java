package com.dorrodex.notes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.TestAccounts;

/** Steps shared by the editor tests: the notes list's "+" menu, a page's own views. */
class Editors {
    /** Taps the notes list's "+" and the menu item of a note type. */
    static void add(AppDriver app, String type) throws Exception {
        app.tap(MainPage.getInstance().getTopPage(), "addButton");
        app.click(type);
    }

    private static int members;

    /**
     * Starts the app logged in to a new paid account, then offline: the check of the paid note
     * types lets it through.
     */
    static void startAsMember(AppDriver app) throws Exception {
        app.start();
        TestAccounts.member(app, String.format("1390000%04d", ++members));
    }

    /** Types text into a rich-text editor as the keyboard does. */
    static void type(com.dorrodex.ctrls.qeditor.RichTextEditor editor, String text) {
        editor.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(text, 1);
    }

    /** A long press on the first character of a rich-text editor: it selects that line. */
    static void hold(com.dorrodex.ctrls.qeditor.RichTextEditor editor) {
        com.dorrodex.ctrls.qeditor.TextChar c = editor.getChars().get(0);
        long t = android.os.SystemClock.uptimeMillis();
        int x = c.x + 2, y = c.lineTop + c.height / 2;
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        later(1000);
        editor.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1000, android.view.MotionEvent.ACTION_UP, x, y, 0));
        later(200);
    }

    /** The activity the app started last of the given action. */
    static android.content.Intent started(AppDriver app, String action) {
        for (android.content.Intent next; (next = org.robolectric.Shadows.shadowOf(app.controller.get()).getNextStartedActivity()) != null; ) {
            if (action.equals(next.getAction())) return next;
        }
        return null;
    }

    /** Back, as the system key gives it, and the closing slide run out. */
    static void back(AppDriver app) {
        app.controller.get().onBackPressed();
        settle(app);
    }

    /** Whether an image went to the system's share sheet (the image is made on a thread). */
    static boolean sent(AppDriver app) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppDriver.idle();
            android.content.Intent next = org.robolectric.Shadows.shadowOf(app.controller.get()).getNextStartedActivity();
            if (next != null && android.content.Intent.ACTION_CHOOSER.equals(next.getAction())) {
                return "image/*".equals(((android.content.Intent) next.getParcelableExtra(android.content.Intent.EXTRA_INTENT)).getType());
            }
        }
        return false;
    }

    /** The process ends and the app starts again; the notes come back from the database. */
    static void restart(AppDriver app) throws Exception {
        app.kill();
        app.launch();
    }

    /** Runs what is due within ms of the main looper's clock. */
    static void later(long ms) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppDriver.idle();
    }

    /** Lets the pages' slide animations run to their end, as the frames of a shown window would. */
    static void settle(AppDriver app) {
        for (int i = 0; i < 3; i++) {
            endAnimations(app.root());
            later(100);
        }
    }

    private static void endAnimations(View view) {
        android.view.animation.Animation a = view.getAnimation();
        if (a != null && !a.hasEnded()) {
            long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
            if (!a.isInitialized()) a.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
            a.getTransformation(now, new android.view.animation.Transformation());
            a.getTransformation(now + a.computeDurationHint() + 1, new android.view.animation.Transformation());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (i < group.getChildCount()) endAnimations(group.getChildAt(i));
            }
        }
    }

    /** Taps the shown text where a finger would: the nearest view around it that takes the tap. */
    static void press(AppDriver app, String text) {
        View v = app.find(text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppDriver.idle();
    }

    /** Taps the button of the dialog on top (the app's AlertDialog is a window of its own). */
    static void dialog(String text) {
        View v = AppDriver.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppDriver.idle();
    }

    /** Taps the notes list's row that shows text. */
    static void open(AppDriver app, String text) throws InterruptedException {
        // the row's summary comes from NoteLoader's thread
        View row = null;
        for (long end = System.currentTimeMillis() + 5000; row == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            AppDriver.idle();
            row = containing(app.root(), text);
        }
        ((View) row.getParent()).performClick();
        AppDriver.idle();
    }

    static android.widget.TextView containing(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return (android.widget.TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                android.widget.TextView found = containing(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The last shown text field under view. */
    static EditText edit(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                EditText found = edit(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
