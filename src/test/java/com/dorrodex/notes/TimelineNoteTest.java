/*
 * Drives a timeline note under Robolectric, after Editors.startAsMember has started the app. A
 * single entry is added with a date, a time and an alarm, marked twice from its row, edited and
 * moved into the past, and then deleted. The note is renamed at the end. Each check parses the
 * note's saved text with AppUtils.parseTimelineItems, so it sees what is stored.
 */
package com.dorrodex.notes;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.dorrodex.ctrls.qeditor.RichTextEditor;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineNoteTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        Editors.startAsMember(app);
    }

    @Test
    public void entriesAreAddedTimedMarkedEditedDeletedAndTheNoteRenamed() throws Exception {
        Editors.add(app, "时间轴");
        TimelinePage page = (TimelinePage) MainPage.getInstance().getTopPage();
        Note note = AppDriver.field(page, "note");

        // a new entry next year at 10:00 with its alarm on
        app.tap(page, "addButton");
        TimelineEditPage edit = (TimelineEditPage) MainPage.getInstance().getTopPage();
        Editors.type(AppDriver.field(edit, "editor"), "发布会");
        // Next year keeps the entry in the future, so its alarm can stay on; month 2 in Calendar
        // is March, since months count from 0.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        app.tap(edit, "timeLabel");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, 2, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 0);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        app.tap(edit, "alarmToggle");
        Editors.back(app);
        NoteEntry entry = AppUtils.parseTimelineItems(note.text).get(0);
        Calendar when = Calendar.getInstance();
        when.set(year, 2, 1, 10, 0, 0);
        // remindTime is in seconds, so dividing it by 60 gives minutes, which matches the
        // calendar's milliseconds divided by 60000; this ignores leftover seconds and
        // milliseconds.
        assertEquals(when.getTimeInMillis() / 60000, entry.remindTime / 60);
        assertEquals(entry.remindTime, entry.createTime);
        // The alarm toggle is saved as checked, and createTime takes the chosen time too.
        assertTrue(entry.checked);

        // the marker: doing, then finished
        app.tap(row(page), "markerFrame");
        // Each tap on the marker moves its type on: one tap gives 1, a second gives 2.
        assertEquals(1, AppUtils.parseTimelineItems(note.text).get(0).type);
        app.tap(row(page), "markerFrame");
        assertEquals(2, AppUtils.parseTimelineItems(note.text).get(0).type);

        // edited from its row
        ((View) row(page).getChildAt(0)).performClick();
        AppDriver.idle();
        edit = (TimelineEditPage) MainPage.getInstance().getTopPage();
        RichTextEditor editor = AppDriver.field(edit, "editor");
        // The caret goes to the end so the typed text is appended to the title.
        editor.setCaretPos(editor.getChars().size());
        Editors.type(editor, "彩排");
        // moved into the past: its alarm is saved off
        app.tap(edit, "timeLabel");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year - 2, 2, 1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Editors.back(app);
        assertTrue(AppUtils.parseTimelineItems(note.text).get(0).title.contains("发布会彩排"));
        // A time in the past saves the alarm as off, even though it was on before.
        assertFalse(AppUtils.parseTimelineItems(note.text).get(0).checked);

        // deleted after a change: it stays deleted
        ((View) row(page).getChildAt(0)).performClick();
        AppDriver.idle();
        edit = (TimelineEditPage) MainPage.getInstance().getTopPage();
        // The entry is changed before the delete, to show that an unsaved edit does not bring it
        // back.
        Editors.type(AppDriver.field(edit, "editor"), "!");
        app.tap(edit, "deleteButton");
        Editors.dialog("删除");
        Editors.settle(app);
        assertEquals(0, AppUtils.parseTimelineItems(note.text).size());

        app.tap(page, "titleView");
        Editors.edit(app.root()).setText("项目");
        app.click("确定");
        assertEquals("项目", note.extraInfo);
    }

    /**
     * Returns the first row of the timeline list; each test here has only one entry.
     */
    private static ViewGroup row(TimelinePage page) throws Exception {
        ViewGroup list = AppDriver.field(page, "itemList");
        return (ViewGroup) list.getChildAt(0);
    }
}
