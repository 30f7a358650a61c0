package com.dorrodex.notes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;

import java.lang.reflect.Field;

/** Steps shared by the editor tests: the notes list's "+" menu, a page's own views. */
class Editors {
    /** Taps the notes list's "+" and the menu item of a note type. */
    static void add(AppDriver app, String type) throws Exception {
        tap(MainPage.getInstance().getTopPage(), "addButton");
        app.click(type);
    }

    /** The process ends and the app starts again; the notes come back from the database. */
    static void restart(AppDriver app) throws Exception {
        app.kill();
        app.launch();
    }

    /** A view or value a page keeps in a field (the image buttons carry no text to find them by). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Runs what is due within ms of the main looper's clock. */
    static void later(long ms) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        AppDriver.idle();
    }

    static void tap(Object owner, String name) throws Exception {
        View v = field(owner, name);
        v.performClick();
        AppDriver.idle();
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
