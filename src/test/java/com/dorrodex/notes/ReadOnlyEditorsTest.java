/*
 * Makes one note of each of five types, then opens each one through a VIEWNOTE intent that carries
 * its id. In each, the title is tapped and back is pressed. The page must stay the same, and
 * neither the note's text nor its title may change.
 */
package com.dorrodex.notes;

import static org.junit.Assert.*;

import android.content.Intent;

import com.dorrodex.framework.Page;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadOnlyEditorsTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        Editors.startAsMember(app);
    }

    @Test
    public void everyEditorOpenedFromAPushChangesNothing() throws Exception {
        for (String type : new String[] {"普通便签", "高级待办", "提醒便签", "四象限", "时间轴"}) {
            Editors.add(app, type);
            Editors.back(app);
            Thread.sleep(2000); // the list makes at most one note per 2 s
        }
        assertEquals(5, NoteManager.getNotes().size());
        // Loops over a copy, so changes to the manager's list during the loop cannot disturb it.
        for (Note note : new ArrayList<>(NoteManager.getNotes())) {
            String text = note.text;
            app.controller.newIntent(new Intent("com.dorrodex.yunxiaoji.VIEWNOTE").putExtra("nid", (int) note.id));
            AppDriver.idle();
            Page page = MainPage.getInstance().getTopPage();
            assertFalse(page instanceof com.dorrodex.yunxiaoji.NotesPage);
            // Tapping the untitled label must not open a rename step, which the check on the
            // unchanged top page confirms.
            Editors.press(app, "无标题");
            assertSame(note.type + " renamed", page, MainPage.getInstance().getTopPage());
            Editors.back(app);
            assertEquals(text, note.text);
            // A null title and an empty one both count as no title.
            assertEquals("", note.extraInfo == null ? "" : note.extraInfo);
        }
    }
}
