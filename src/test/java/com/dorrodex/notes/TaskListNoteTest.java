/*
 * Drives a task-list note through the app's own pages under Robolectric, after
 * Editors.startAsMember has started the app before each test. Tasks are added through the task
 * edit page, and rows are reached through fields of the list view. Most checks parse the note's
 * saved text back with AppUtils.parseTaskItems, so they see what is stored rather than what is
 * drawn. Steps within a test build on each other: the row indexes used later depend on the order
 * the earlier steps left behind.
 */
package com.dorrodex.notes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorrodex.ctrls.qeditor.RichTextEditor;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HtmlSpanParser;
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
public class TaskListNoteTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        Editors.startAsMember(app);
    }

    @Test
    public void tasksAreAddedEditedTickedClearedDraggedTitledAndSent() throws Exception {
        Editors.add(app, "高级待办");
        NoteDetailPage page = (NoteDetailPage) MainPage.getInstance().getTopPage();
        Note note = AppDriver.field(page, "note");

        addTask(page, "买菜", true);
        addTask(page, "写报告", false);
        // New tasks go in at the top, so the second task added is listed first.
        assertEquals("[写报告, 买菜]", titles(note));

        // tick the daily task: it moves on a day and leaves a finished copy
        TaskItem shopping = AppUtils.parseTaskItems(note.text).get(1);
        // Row 1 holds the daily task; its updatedTime was read just before the tick so the shift
        // can be measured.
        rowView(page, 1, "checkIcon").performClick();
        Editors.settle(app);
        ArrayList<TaskItem> items = AppUtils.parseTaskItems(note.text);
        assertEquals("[写报告, 买菜, 买菜]", titles(note));
        // After the tick there are three items: at index 1 the task is still open (repeatType 0)
        // and its updatedTime has grown by 86400 seconds, which is one day; at index 2 is a
        // finished copy (repeatType 1).
        assertEquals(0, items.get(1).repeatType);
        assertEquals(shopping.updatedTime + 86400, items.get(1).updatedTime);
        assertEquals(1, items.get(2).repeatType);

        app.tap(page, "moreButton");
        app.click("清空已完成待办");
        // Clearing removes only the finished copy, so the two open tasks remain.
        assertEquals("[写报告, 买菜]", titles(note));

        // edit the first task's text from its row
        rowView(page, 0, "contentRow").performClick();
        AppDriver.idle();
        RichTextEditor editor = AppDriver.field(MainPage.getInstance().getTopPage(), "editor");
        // Caret 3 is the end of the three-character title, so the typed text is appended; going
        // back saves the change into the note.
        editor.setCaretPos(3);
        Editors.type(editor, "初稿");
        Editors.back(app);
        assertEquals("[写报告初稿, 买菜]", titles(note));

        // drag the second row above the first
        View row = rowView(page, 1, "contentRow");
        row.performLongClick();
        TaskListView list = AppDriver.field(page, "itemsView");
        View overlay = AppDriver.field(list, "dragOverlay");
        View first = ((ViewGroup) AppDriver.field(list, "taskContainer")).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // All three events share time t; the last two are five pixels below the first row's top,
        // so the release drops the dragged row above it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, first.getBottom() + 30, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, first.getTop() + 5, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, first.getTop() + 5, 0));
        AppDriver.idle();
        assertEquals("[买菜, 写报告初稿]", titles(note));

        app.tap(page, "titleView");
        Editors.edit(app.root()).setText("本周");
        app.click("确定");
        // The title typed in the dialog is stored in note.extraInfo, not in the task text.
        assertEquals("本周", note.extraInfo);

        app.tap(page, "moreButton");
        app.click("发送");
        assertTrue(Editors.sent(app));
    }

    @Test
    public void withoutAutoSortNothingIsDroppedBelowAFinishedFirstRowAndASyncKeepsTheEditorOnItsTask() throws Exception {
        // Turned off before the note is created; with it off, the ticked task C below keeps its
        // place at the top, as the next assertion shows.
        com.dorrodex.yunxiaoji.ConfigStore.getInstance().autoSortTask = false;
        Editors.add(app, "高级待办");
        NoteDetailPage page = (NoteDetailPage) MainPage.getInstance().getTopPage();
        Note note = AppDriver.field(page, "note");
        addTask(page, "A", false);
        addTask(page, "B", false);
        addTask(page, "C", false);
        rowView(page, 0, "checkIcon").performClick();
        Editors.settle(app);
        assertEquals("[C, B, A]", titles(note));
        // The ticked first row is saved as finished (repeatType 1) at once, without a separate
        // clear or save step.
        assertEquals(1, AppUtils.parseTaskItems(note.text).get(0).repeatType);
        // reopened, it is saved open at once; ticked again, finished again
        rowView(page, 0, "checkIcon").performClick();
        Editors.settle(app);
        assertEquals(0, AppUtils.parseTaskItems(note.text).get(0).repeatType);
        rowView(page, 0, "checkIcon").performClick();
        Editors.settle(app);

        View dragged = rowView(page, 2, "contentRow");
        dragged.performLongClick();
        TaskListView list = AppDriver.field(page, "itemsView");
        View overlay = AppDriver.field(list, "dragOverlay");
        ViewGroup rows = AppDriver.field(list, "taskContainer");
        View first = rows.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // the dragged row's middle goes into the lower half of the first row: the line below it
        int[] at = new int[2], origin = new int[2];
        dragged.getLocationInWindow(at);
        rows.getLocationInWindow(origin);
        // Each position is measured from the first move at 1000, so the dragged row moves by y -
        // 1000. For example, with the first row at top 0 and height 80, the target is 60; if the
        // dragged row sits at 160 with height 80, its middle is 200, and y = 1000 + 60 - 200 =
        // 860, which moves the middle up 140 to 60.
        int y = 1000 + first.getTop() + first.getHeight() * 3 / 4 - (at[1] - origin[1] + dragged.getHeight() / 2);
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 1000, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        AppDriver.idle();
        // The order is unchanged: nothing may be placed below a finished first row while auto sort
        // is off.
        assertEquals("[C, B, A]", titles(note));

        // B is being edited when a sync brings a changed A: the editor stays on B
        rowView(page, 1, "contentRow").performClick();
        AppDriver.idle();
        RichTextEditor editor = AppDriver.field(MainPage.getInstance().getTopPage(), "editor");
        ArrayList<TaskItem> synced = AppUtils.parseTaskItems(note.text);
        synced.get(2).title = "A2";
        // The sync is simulated by writing the changed list straight into note.text and then
        // dispatching the same event a real sync would send.
        note.text = AppUtils.serializeTasks(synced);
        com.dorrodex.yunxiaoji.EventBus.dispatch(com.dorrodex.yunxiaoji.EventType.SYNC_UPDATENOTE, note.id);
        AppDriver.idle();
        // Caret 1 is right after "B", so typing "2" gives "B2"; this only holds if the editor is
        // still showing B after the sync.
        editor.setCaretPos(1);
        Editors.type(editor, "2");
        Editors.back(app);
        assertEquals("[C, B2, A2]", titles(note));
    }

    @Test
    public void aPhoneNumberInATasksTextIsDialled() throws Exception {
        Editors.add(app, "高级待办");
        // Here the task is added straight from the list page, and the editor is read from the edit
        // page now on top.
        app.tap(MainPage.getInstance().getTopPage(), "addButton");
        RichTextEditor editor = AppDriver.field(MainPage.getInstance().getTopPage(), "editor");
        Editors.type(editor, "回电 13812345678");
        // Holding the editor opens its menu; the dial intent carries "tel:" followed by the number
        // alone, without the words before it.
        Editors.hold(editor);
        app.click("电话");
        Editors.press(app, "拨号");
        assertEquals("tel:13812345678", Editors.started(app, Intent.ACTION_DIAL).getDataString());
    }

    /** "+", the text, and a daily repetition when asked; back brings the task into the list. */
    private void addTask(NoteDetailPage page, String text, boolean daily) throws Exception {
        app.tap(page, "addButton");
        TaskItemEditPage edit = (TaskItemEditPage) MainPage.getInstance().getTopPage();
        Editors.type(AppDriver.field(edit, "editor"), text);
        if (daily) {
            app.tap(edit, "repeatAlarmButton");
            Editors.press(app, "日期与重复");
            Editors.press(app, "重复:");
            Editors.press(app, "每天");
            app.click("确定");
        }
        Editors.back(app);
    }

    /**
     * Reads the field called name from the row at index in the list's task container; index counts
     * from the top as currently shown.
     */
    private static View rowView(NoteDetailPage page, int index, String name) throws Exception {
        TaskListView list = AppDriver.field(page, "itemsView");
        ViewGroup rows = AppDriver.field(list, "taskContainer");
        return AppDriver.field(rows.getChildAt(index), name);
    }

    /**
     * Each title is run through HtmlSpanParser so formatting markup is dropped, and the list
     * prints in the form "[a, b]" that the assertions compare against.
     */
    private static String titles(Note note) {
        ArrayList<String> titles = new ArrayList<>();
        for (TaskItem item : AppUtils.parseTaskItems(note.text)) {
            HtmlSpanParser parser = new HtmlSpanParser();
            parser.parse(item.title);
            titles.add(parser.getPlainText());
        }
        return titles.toString();
    }
}
