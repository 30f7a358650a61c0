package com.dorrodex.yunxiaoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.dorrodex.framework.Page;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NotesEditPage;
import com.dorrodex.yunxiaoji.widget.WidgetHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The widget's two taps: "change note" opens the note picker, a tap on its list opens the note. */
@RunWith(RobolectricTestRunner.class)
public class WidgetIntentsTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    static Note note(int group, String title, String text, boolean private_) {
        Note note = NoteManager.createNote(group, 1, text);
        note.extraInfo = title;
        note.notifyPending = private_;
        NoteManager.saveNote(note);
        return note;
    }

    @Test
    public void changeNotePicksANoteForTheWidgetAndLeaves() throws Exception {
        app.start();
        int work = NoteManager.addTag("工作").start;
        ConfigStore.getInstance().save();
        note(work, "计划", "工作计划", false);
        Note milk = note(0, "购物", "买牛奶", false);
        note(0, "日记", "私密日记", true);
        app.kill();
        int wid = WidgetHost.add();

        app.launch(WidgetHost.tapChangeNote(wid));
        assertTrue(MainPage.getInstance().getTopPage() instanceof NotesSelPage);
        app.controller.get().onBackPressed();
        assertTrue(app.controller.get().isFinishing());
        app.kill();

        app.launch(WidgetHost.tapChangeNote(wid));
        // rows show the title and the text
        assertNotNull(app.waitFor("购物\n买牛奶"));
        app.click("全部便签");
        app.click("工作");
        assertNotNull(app.waitFor("计划\n工作计划"));
        assertNull(app.find("购物\n买牛奶"));
        app.click("工作");
        app.click("全部便签");
        EditText search = (EditText) AppDriver.field(MainPage.getInstance().getTopPage(), "searchEdit");
        search.setText("日记");
        AppDriver.idle();
        app.click("日记\n私密日记");
        assertEquals("不能选择私密便签！", ShadowToast.getTextOfLatestToast());
        assertFalse(app.controller.get().isFinishing());
        search.setText("牛奶");
        AppDriver.idle();
        assertNull(app.find("计划\n工作计划"));
        app.click("购物\n买牛奶");
        assertTrue(app.controller.get().isFinishing());
        assertEquals("购物", WidgetHost.title(wid));
        app.kill();
        ConfigStore.getInstance().load(context);
        assertEquals(milk.id, ConfigStore.getInstance().getNoteIdByWidget(wid));
    }

    @Test
    public void aTapOnTheWidgetListOpensItsNoteOrMakesOneAndBindsIt() throws Exception {
        app.start();
        app.kill();
        int wid = WidgetHost.add();

        app.launch(WidgetHost.tapList(wid));
        Page top = MainPage.getInstance().getTopPage();
        assertTrue(top instanceof NotesEditPage);
        assertFalse((Boolean) AppDriver.field(AppDriver.field(top, "editor"), "readOnly"));
        Note made = (Note) AppDriver.field(top, "notes");
        assertEquals(made.id, ConfigStore.getInstance().getNoteIdByWidget(wid));
        // the widget shows the new note at once: its (empty) title instead of the app's name
        assertEquals("", WidgetHost.title(wid));
        app.kill();

        app.launch(WidgetHost.tapList(wid));
        top = MainPage.getInstance().getTopPage();
        assertEquals(made.id, ((Note) AppDriver.field(top, "notes")).id);
        assertTrue((Boolean) AppDriver.field(AppDriver.field(top, "editor"), "readOnly"));
        assertEquals(1, NoteManager.getNoteCount());
    }
}
