/*
 * Takes a quadrant note through its main uses: a task goes into a chosen quadrant, is ticked and
 * cleared, and then the note is retitled and sent as an image. Results are read from the note's
 * text by parsing the quadrants and their task lists, so each check looks at stored data rather
 * than at the views.
 */
package com.dorrodex.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuadrantNoteTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        Editors.startAsMember(app);
    }

    @Test
    public void aTaskGoesToTheChosenQuadrantIsClearedThereAndTheQuadrantIsSent() throws Exception {
        Editors.add(app, "四象限");
        NoteEditPage page = (NoteEditPage) MainPage.getInstance().getTopPage();
        Note note = AppDriver.field(page, "note");
        // The quadrant chosen is the one at index 3 in the note's text; tapping its label makes it
        // the current quadrant.
        String label = AppUtils.parseQuads(note.text).get(3).label;
        app.click(label);

        app.tap(page, "addButton");
        Editors.type(AppDriver.field(MainPage.getInstance().getTopPage(), "editor"), "复盘");
        Editors.back(app);
        // The new task must land in quadrant 3 and not in quadrant 1.
        assertEquals(1, AppUtils.parseTaskItems(AppUtils.parseQuads(note.text).get(3).title).size());
        assertEquals(0, AppUtils.parseTaskItems(AppUtils.parseQuads(note.text).get(1).title).size());

        // The first row of the current task list holds the new task; tapping its check icon marks
        // it done, so the clear command removes it.
        TaskListView list = AppDriver.field(page, "currentEditor");
        ViewGroup rows = AppDriver.field(list, "taskContainer");
        ((android.view.View) AppDriver.field(rows.getChildAt(0), "checkIcon")).performClick();
        Editors.settle(app);
        app.tap(page, "moreButton");
        app.click("清空已完成待办");
        assertEquals(0, AppUtils.parseTaskItems(AppUtils.parseQuads(note.text).get(3).title).size());

        app.tap(page, "titleButton");
        Editors.edit(app.root()).setText("四月");
        app.click("确定");
        // The entered title is kept in extraInfo, not in the note's text.
        assertEquals("四月", note.extraInfo);

        app.tap(page, "moreButton");
        app.click("发送");
        assertTrue(Editors.sent(app));
    }
}
