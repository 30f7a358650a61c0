/*
 * Checks how reminders and repeating tasks move on once due, through AppUtils.updateReminderState,
 * scheduleNextRepeat and updateTaskState. Times are epoch seconds in the default time zone.
 */
package com.dorrodex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrodex.notes.NormalItem;
import com.dorrodex.notes.TaskItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /** sec moved by days calendar days, same time of day. */
    private static long plusDays(long sec, int days) {
        // Adding calendar days keeps the wall-clock time across a daylight-saving change, where
        // adding 86400 s per day would not.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(sec * 1000L);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis() / 1000;
    }

    private static long today(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static NormalItem gone(int type, String dates, int endType, String endDate) {
        NormalItem item = new NormalItem();
        item.remindType = type;
        item.remindDates = dates;
        item.endType = endType;
        item.endDate = endDate;
        // The start of the current minute less 60 s: at 10:05:37 this gives 10:04:00, a reminder
        // just gone off.
        item.remindTime = System.currentTimeMillis() / 60000 * 60 - 60;
        AppUtils.updateReminderState(item, false);
        return item;
    }

    @Test
    public void aReminderThatWentOffMovesToItsNextTimeOrStops() {
        long fired = System.currentTimeMillis() / 60000 * 60 - 60;
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(fired * 1000L);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(plusDays(fired, 2) * 1000L);
        // Calendar counts Sunday as 1, so minus 1 gives 0 to 6 for the weekday two days after
        // firing.
        String weekday = String.valueOf(c.get(Calendar.DAY_OF_WEEK) - 1);

        // Type 3 steps one day, type 4 to the listed weekday, type 6 one year to the same date,
        // type 0 stops at 0, and endType 1 with today's end date stops type 3 too.
        assertEquals(plusDays(fired, 1), gone(3, null, 0, null).remindTime);
        assertEquals(plusDays(fired, 2), gone(4, weekday, 0, null).remindTime);
        Calendar nextYear = Calendar.getInstance();
        nextYear.setTimeInMillis(fired * 1000L);
        nextYear.set(Calendar.YEAR, nextYear.get(Calendar.YEAR) + 1);
        assertEquals(nextYear.getTimeInMillis() / 1000, gone(6, day, 0, null).remindTime);
        assertEquals(0, gone(0, day, 0, null).remindTime);
        assertEquals(0, gone(3, null, 1, day).remindTime);
    }

    @Test
    public void aRepeatingTaskMovesOnWhenTickedAndWhenItsAlarmGoesOff() {
        TaskItem task = new TaskItem();
        task.done = true;              // repeat schedule set
        task.itemType = 2;             // weekly
        task.pinned = true;            // alarm on
        task.style.minuteOfDay = 9 * 60;
        task.updatedTime = plusDays(today(12), -21);
        // Stepping a week at a time from 21 days before today noon lands 7 days after today,
        // keeping noon; syncTime takes that date at minuteOfDay 540, which is 9:00.
        assertTrue(AppUtils.scheduleNextRepeat(task));
        assertEquals(plusDays(today(12), 7), task.updatedTime);
        assertEquals(plusDays(today(9), 7), task.syncTime);

        task.itemType = 1;             // daily, alarm gone off
        task.updatedTime = plusDays(today(12), -21);
        AppUtils.updateTaskState(task, false);
        // The daily alarm goes to the next 9:00 after now: at 8:30 that is today, at 10:00
        // tomorrow.
        long next = today(9) > System.currentTimeMillis() / 1000 ? today(9) : plusDays(today(9), 1);
        assertEquals(next, task.syncTime);

        task.itemType = 0;             // one-off
        assertFalse(AppUtils.scheduleNextRepeat(task));
        AppUtils.updateTaskState(task, false);
        assertEquals(0, task.syncTime);
    }
}
