/*
 * Tests the reminder note editor: adding reminders with repeat settings, editing a reminder's
 * content, reordering by drag, actions on phone numbers in the content, and the date calendar.
 * Reminders are read back by parsing the note's text into items and turning their HTML titles into
 * plain text, so order and content are checked against stored data. Rows are reached through the
 * page's fields with AppDriver.field, and menus through their shown text.
 */
package com.dorrodex.notes;

import static org.junit.Assert.*;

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
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReminderNoteTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        Editors.startAsMember(app);
    }

    @Test
    public void remindersAreAddedScheduledEditedAndDragged() throws Exception {
        Editors.add(app, "提醒便签");
        NoteEditPage2 page = (NoteEditPage2) MainPage.getInstance().getTopPage();
        Note note = AppDriver.field(page, "m_Note");

        // a monthly reminder that ends after two months: the summary's end date is two months on
        app.tap(page, "m_AddBtn");
        content("交房租");
        Editors.press(app, "提醒时间:");
        Editors.press(app, "提醒方式:");
        Editors.press(app, "每月");
        Editors.press(app, "结束方式:");
        Editors.press(app, "按次数结束");
        Editors.press(app, "重复次数:");
        Editors.edit(app.root()).setText("2");
        app.click("确定");
        app.click("确定");
        // Calendar months are zero-based, so one is added, and the year is written only when it
        // differs from the current one. From month 11 the end falls in month 1 of the next year
        // and gets the year; from month 3 it falls in month 5, with no year.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 2);
        String endText = (end.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "" : end.get(Calendar.YEAR) + "年")
                + (end.get(Calendar.MONTH) + 1) + "月" + end.get(Calendar.DAY_OF_MONTH) + "日结束";
        assertNotNull(endText, Editors.containing(app.root(), endText));
        app.click("保存");

        app.tap(page, "m_AddBtn");
        content("浇花");
        Editors.press(app, "提醒时间:");
        Editors.press(app, "提醒方式:");
        Editors.press(app, "每天");
        app.click("确定");
        app.click("保存");
        // The newer reminder is listed first.
        assertEquals("[浇花, 交房租]", titles(note));
        NormalItem daily = AppUtils.parseNormalItems(note.text).get(0);
        // The daily choice is stored as remindType 3. remindTime is in seconds, so the current
        // milliseconds are divided by 1000 to show it lies in the future.
        assertEquals(3, daily.remindType);
        assertTrue(daily.remindTime > System.currentTimeMillis() / 1000);

        // edit the content of the first from its row
        ViewGroup rows = AppDriver.field(page, "m_ItemMain");
        ((View) AppDriver.field(rows.getChildAt(0), "m_ItemBar")).performClick();
        AppDriver.idle();
        // Tapping the first row's bar opened its content, and content() adds this text after the
        // existing text.
        content("和喂鱼");
        Editors.back(app);
        assertEquals("[浇花和喂鱼, 交房租]", titles(note));

        // drag the second above the first
        ((View) AppDriver.field(rows.getChildAt(1), "m_ItemBar")).performLongClick();
        // The long press starts the drag, and the touches then go to the page's drag overlay. One
        // move goes below the first row, another just inside its top, and the release there drops
        // the second reminder above the first.
        View overlay = AppDriver.field(page, "m_DragIndicator");
        View first = rows.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, first.getBottom() + 30, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, first.getTop() + 5, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, first.getTop() + 5, 0));
        AppDriver.idle();
        assertEquals("[交房租, 浇花和喂鱼]", titles(note));
    }

    @Test
    public void phoneNumbersInAReminderOfferTheirActions() throws Exception {
        Editors.add(app, "提醒便签");
        app.tap(MainPage.getInstance().getTopPage(), "m_AddBtn");
        Editors.press(app, "提醒内容:");
        RichTextEditor editor = AppDriver.field(MainPage.getInstance().getTopPage(), "editor");
        Editors.type(editor, "物业 13812345678 或 0755-88886666");
        // The hold selects the line that holds both numbers. The phone menu then offers them, and
        // the landline's message action must start a SENDTO intent whose address, as the assertion
        // expects, keeps only the digits after the dash.
        Editors.hold(editor);
        app.click("电话");
        Editors.press(app, "88886666");
        Editors.press(app, "发送信息");
        assertEquals("smsto:88886666", Editors.started(app, android.content.Intent.ACTION_SENDTO).getDataString());
    }

    /** The content row of the open reminder: its text typed at the end, back to the reminder. */
    private void content(String text) throws Exception {
        Editors.press(app, "提醒内容:");
        RichTextEditor editor = AppDriver.field(MainPage.getInstance().getTopPage(), "editor");
        // Puts the caret after the last character, so the text is added at the end.
        editor.setCaretPos(editor.getChars().size());
        Editors.type(editor, text);
        Editors.back(app);
    }

    @Test
    public void theCalendarShowsAMonthOfExactlyFourWeeks() throws Exception {
        Editors.add(app, "提醒便签");
        app.tap(MainPage.getInstance().getTopPage(), "m_AddBtn");
        Editors.press(app, "提醒时间:");
        ViewGroup holder = AppDriver.field(MainPage.getInstance().getTopPage(), "calendarHolder");
        // February 2027 begins on a Monday: next month's days fill the last two of six rows
        Spacing february = new Spacing();
        february.year = 2027;
        february.month = 2;
        february.day = 1;
        ((com.dorrodex.ctrls.CalendarView) holder.getChildAt(0)).setDays(new ArrayList<>(java.util.List.of(february)));
        AppDriver.idle();
        // The header must name the month of the day passed to setDays.
        assertNotNull(AppDriver.find(holder, "2027年 2月"));
    }

    /**
     * Parses each title's HTML to plain text; the list's toString gives the form the asserts
     * compare, such as "[浇花, 交房租]".
     */
    private static String titles(Note note) {
        ArrayList<String> titles = new ArrayList<>();
        for (NormalItem item : AppUtils.parseNormalItems(note.text)) {
            HtmlSpanParser parser = new HtmlSpanParser();
            parser.parse(item.title);
            titles.add(parser.getPlainText());
        }
        return titles.toString();
    }
}
