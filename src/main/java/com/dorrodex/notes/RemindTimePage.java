/*
 * Keeps a working copy of one reminder's schedule, which setItemInfo loads and the tapped rows
 * edit. The rows open a kind or end choice, a days choice, a count input, or a time picker over a
 * dimmed mask. The calendar is rebuilt for the current kind and edits the dates or the start or
 * end date. After each edit, refreshRows redraws the rows; refreshCalendar also runs where the
 * calendar depends on the edit. On confirm, the schedule is checked, tried on a scratch item,
 * written into the item and reported through editListener. Call setItemInfo and setOnEditListener
 * before the page is used: the dates start out null and confirm calls the listener without a null
 * check.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.CalendarView;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.TimePickerView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.notes.RemindEditPage.SettingRow;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Sets when a reminder goes off: its kind (AppUtils.getRemindTypeName), the dates, weekdays or
 * days of the month, the start and end, the interval and the time of day. Changes stay on the
 * page until 确定, which writes them into the item, sets item.remindTime to the next occurrence
 * and reports the item. Back leaves the item as it was.
 */
public class RemindTimePage extends BasePage {
    /** Number of reminder kinds, 0 to 7, as named by AppUtils.getRemindTypeName. */
    private static final int TYPE_COUNT = 8;
    /**
     * Monday first; a weekday value v (0 is Sunday) has its name at (v + 6) % 7, so 0 maps to
     * index 6 and 1 to index 0.
     */
    private static final String[] WEEKDAY_NAMES = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
    /**
     * Indexed by endType: 0 never ends, 1 ends on endDate, 2 ends after endCount repeats.
     */
    private static final String[] END_NAMES = {"永不结束", "按日期结束", "按次数结束"};

    /** What the time picker is editing. */
    private static final int PICK_TIME = 0;
    /**
     * The picker's ok listener treats any target other than the first three as PICK_PERIOD_END.
     */
    private static final int PICK_INTERVAL = 1;
    private static final int PICK_PERIOD_START = 2;
    private static final int PICK_PERIOD_END = 3;

    /**
     * Header bar with the back button, the title and the 确定 text button.
     */
    private RelativeLayout headerLayout;
    private ImageButton backButton;
    private TextView okButton;

    private SettingRow typeRow;
    private SettingRow weekdaysRow;
    private SettingRow monthDaysRow;
    private SettingRow intervalRow;
    private SettingRow periodStartRow;
    private SettingRow periodEndRow;
    private SettingRow startRow;
    private SettingRow endTypeRow;
    private SettingRow endDateRow;
    private SettingRow endCountRow;
    private SettingRow timeRow;
    private TextView calendarLabel;
    private LinearLayout calendarHolder;

    private RelativeLayout timeMask;
    private TimePickerView timePicker;
    /**
     * Set by showTimePicker before the mask is shown and read when the picker's ok is tapped, so
     * one picker serves four fields.
     */
    private int pickTarget;

    /**
     * The item being edited; it is changed only in confirm, after every check has passed.
     */
    private NormalItem item;
    private ResultCallback editListener;

    // Working copy of the schedule; written into the item on 确定.
    private int remindType;
    /**
     * Dates for the kinds that take a date list; a Spacing month runs 1 to 12.
     */
    private ArrayList<Spacing> dates = new ArrayList<>();
    /** Weekdays 0-6, 0 being Sunday. */
    private ArrayList<Integer> weekdays = new ArrayList<>();
    /** Days of the month, 1-31. */
    private ArrayList<Integer> monthDays = new ArrayList<>();
    /**
     * Day-rule start and end dates, loaded from the item or from today.
     */
    private Spacing startDate;
    private Spacing endDate;
    private int endType;
    private int endCount;
    private int intervalMinutes;
    private int periodStart;
    private int periodEnd;
    /**
     * Time of day in minutes after midnight, e.g. 570 for 09:30; not used by the interval kind.
     */
    private int minuteOfDay;
    /** The calendar edits the end date instead of the start date. */
    private boolean pickingEnd;

    /**
     * Builds the views only; the values appear once setItemInfo runs.
     */
    public RemindTimePage(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout = new RelativeLayout(context);
        // The id is needed so the scroll view can be placed below the header.
        headerLayout.setId(AppUtils.generateViewId());
        headerLayout.setBackgroundColor(0xffffd05e);
        addView(headerLayout, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleView = new TextView(context);
        titleView.setText("提醒时间");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTextColor(Color.BLACK);
        headerLayout.addView(titleView, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = AppUtils.scaleSize(13);
        backButton = new ImageButton(context);
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        headerLayout.addView(backButton, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okButton = new TextView(context);
        okButton.setText("确定");
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        okButton.setTextColor(Color.BLACK);
        okButton.setGravity(Gravity.CENTER_VERTICAL);
        okButton.setPadding(AppUtils.scaleSize(30), 0, AppUtils.scaleSize(30), 0);
        okButton.setOnClickListener(clickListener);
        headerLayout.addView(okButton, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Content scrolls below the header, which stays fixed at the top.
        lp.addRule(RelativeLayout.BELOW, headerLayout.getId());
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalFadingEdgeEnabled(false);
        addView(scrollView, lp);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(AppUtils.scaleSize(30), 0, AppUtils.scaleSize(30), AppUtils.scaleSize(40));
        scrollView.addView(container, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Every row is added here; refreshRows decides which ones the current kind shows.
        typeRow = addRow(container, "提醒方式:");
        weekdaysRow = addRow(container, "提醒日:");
        monthDaysRow = addRow(container, "每月日期:");
        intervalRow = addRow(container, "提醒间隔:");
        periodStartRow = addRow(container, "时段开始:");
        periodEndRow = addRow(container, "时段结束:");
        startRow = addRow(container, "开始日期:");
        endTypeRow = addRow(container, "结束方式:");
        endDateRow = addRow(container, "结束日期:");
        endCountRow = addRow(container, "重复次数:");
        timeRow = addRow(container, "提醒时间:");

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = AppUtils.scaleSize(30);
        llp.bottomMargin = AppUtils.scaleSize(10);
        calendarLabel = new TextView(context);
        calendarLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        calendarLabel.setTextColor(0xff999999);
        container.addView(calendarLabel, llp);

        // Holds exactly one CalendarView at a time; refreshCalendar replaces it.
        calendarHolder = new LinearLayout(context);
        calendarHolder.setOrientation(LinearLayout.VERTICAL);
        container.addView(calendarHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The time picker slides over the whole page on a dimmed mask; a tap on the mask cancels.
        timeMask = new RelativeLayout(context);
        // Added after the scroll view, so the mask and its picker lie over the whole page while
        // visible.
        timeMask.setBackgroundColor(0x60000000);
        timeMask.setVisibility(GONE);
        timeMask.setOnClickListener(clickListener);
        addView(timeMask, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        timePicker = new TimePickerView(context);
        timePicker.setBackgroundColor(Color.WHITE);
        // A clickable picker takes its own taps, so they do not fall through to the mask, whose
        // click cancels.
        timePicker.setClickable(true);
        timePicker.setOkListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hours and minutes fold into minutes, e.g. 1 h 30 gives 90; the same wheel sets
                // the interval as a duration.
                int minutes = timePicker.getHour() * 60 + timePicker.getMinute();
                if (pickTarget == PICK_TIME) {
                    minuteOfDay = minutes;
                } else if (pickTarget == PICK_INTERVAL) {
                    intervalMinutes = minutes;
                } else if (pickTarget == PICK_PERIOD_START) {
                    periodStart = minutes;
                } else {
                    periodEnd = minutes;
                }
                // Times do not affect the calendar, so only the rows are redrawn.
                refreshRows();
                timeMask.setVisibility(GONE);
            }
        });
        timePicker.setCancelListener(clickListener);
        timeMask.addView(timePicker, lp);
    }

    /**
     * All rows share clickListener, which tells them apart by identity.
     */
    private SettingRow addRow(LinearLayout container, String title) {
        SettingRow row = new SettingRow(getContext());
        row.setTitle(title);
        row.setValueSingleLine(true);
        row.setOnClickListener(clickListener);
        container.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Loads the item's schedule into the page. A field the item's kind does not use starts from
     * today, so switching the kind shows a ready choice.
     */
    public void setItemInfo(NormalItem item) {
        this.item = item;

        Calendar now = Calendar.getInstance();
        Spacing today = new Spacing();
        today.year = now.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, while Spacing months count from 1.
        today.month = now.get(Calendar.MONTH) + 1;
        today.day = now.get(Calendar.DAY_OF_MONTH);

        remindType = item.remindType;
        // remindDates is read only for kinds that store something there; kind 3 reads nothing from
        // it.
        int type = item.remindType;
        if (type == 0 || type == 1 || type == 6 || type == 7) {
            dates.addAll(AppUtils.parseDates(item.remindDates));
        } else if (type == 2 || type == 4) {
            weekdays.addAll(parseNumbers(item.remindDates));
        } else if (type == 5) {
            monthDays.addAll(parseNumbers(item.remindDates));
        }
        // After these three checks each list holds at least one value, so switching kind always
        // shows a choice.
        if (dates.isEmpty()) {
            dates.add(today.clone());
        }
        if (weekdays.isEmpty()) {
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday); minus 1 gives the stored 0 to 6 with 0
            // as Sunday.
            weekdays.add(now.get(Calendar.DAY_OF_WEEK) - 1);
        }
        if (monthDays.isEmpty()) {
            monthDays.add(now.get(Calendar.DAY_OF_MONTH));
        }

        startDate = TextUtils.isEmpty(item.startDate) ? today.clone() : AppUtils.parseDate(item.startDate);
        // With no stored end, the end equals the start, so the end-before-start check in confirm
        // passes.
        endDate = TextUtils.isEmpty(item.endDate) ? startDate.clone() : AppUtils.parseDate(item.endDate);
        endType = item.endType;
        // The count starts at 1 at least, matching the input's refusal of 0.
        endCount = item.endCount > 0 ? item.endCount : 1;
        // A new interval reminder starts as hourly from 08:00 to 18:00.
        intervalMinutes = item.intervalMinutes > 0 ? item.intervalMinutes : 60;
        // Only periodEnd decides whether a period is stored, so a period starting at 00:00
        // (periodStart 0) is kept.
        boolean hasPeriod = item.periodEnd > 0;
        periodStart = hasPeriod ? item.periodStart : 8 * 60;
        periodEnd = hasPeriod ? item.periodEnd : 18 * 60;

        // The time of day is that of the current remindTime (now for a new item).
        Calendar time = Calendar.getInstance();
        if (item.remindTime > 0) {
            // remindTime is in seconds; Calendar wants milliseconds.
            time.setTimeInMillis(item.remindTime * 1000L);
        }
        // e.g. 09:30 gives 9 * 60 + 30 = 570.
        minuteOfDay = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);

        // refreshRows runs first because it may reset pickingEnd, which refreshCalendar reads.
        refreshRows();
        refreshCalendar();
    }

    public void setOnEditListener(ResultCallback editListener) {
        this.editListener = editListener;
    }

    @Override
    public boolean onBack() {
        // While the time picker is open, back only closes it and the page stays.
        if (timeMask.getVisibility() == VISIBLE) {
            timeMask.setVisibility(GONE);
            return true;
        }
        return super.onBack();
    }

    /**
     * Splits on commas and skips pieces that are not numbers, so " 1, 3,x" gives [1, 3]; an empty
     * piece fails parseInt and is skipped, and null gives an empty list.
     */
    private static List<Integer> parseNumbers(String text) {
        List<Integer> list = new ArrayList<>();
        if (text != null) {
            for (String s : text.split(",")) {
                try {
                    list.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException e) {
                    // not a number: skipped
                }
            }
        }
        return list;
    }

    private static String formatYmd(Spacing date) {
        // Zero padding makes the text order match date order, which confirm relies on when it
        // compares the strings.
        return String.format("%04d-%02d-%02d", date.year, date.month, date.day);
    }

    private static String formatMinutes(int minutes) {
        // e.g. 570 becomes "09:30"; the interval row uses its own format.
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The weekdays Monday first, as "1,3,0"; the reminder stores them in this order. */
    private String joinWeekdays() {
        StringBuilder sb = new StringBuilder();
        // i % 7 turns 7 into 0, so Sunday comes last: {0, 1, 3} gives "1,3,0".
        for (int i = 1; i <= 7; i++) {
            if (weekdays.contains(i % 7)) {
                if (sb.length() > 0) sb.append(",");
                sb.append(i % 7);
            }
        }
        return sb.toString();
    }

    private String joinMonthDays() {
        StringBuilder sb = new StringBuilder();
        // Walking 1 to 31 yields the days in ascending order whatever order they were picked in.
        for (int d = 1; d <= 31; d++) {
            if (monthDays.contains(d)) {
                if (sb.length() > 0) sb.append(",");
                sb.append(d);
            }
        }
        return sb.toString();
    }

    /**
     * Kinds 3 to 5 have a start date and an end rule.
     */
    private boolean hasDayRule() {
        return remindType == 3 || remindType == 4 || remindType == 5;
    }

    /**
     * Kinds 0, 1, 6 and 7 store a list of dates; kind 2 is the interval kind.
     */
    private boolean usesDates() {
        return remindType == 0 || remindType == 1 || remindType == 6 || remindType == 7;
    }

    /** Shows the rows the current kind uses, with their values. */
    private void refreshRows() {
        typeRow.setValue(AppUtils.getRemindTypeName(remindType));

        weekdaysRow.setVisibility(remindType == 2 || remindType == 4 ? VISIBLE : GONE);
        String w = joinWeekdays();
        // Each stored weekday is a single digit and the names hold no digits, so later
        // replacements never hit earlier names: "1,3,0" becomes 周一、周三、周日.
        for (int i = 0; i < 7; i++) {
            w = w.replace(String.valueOf(i), WEEKDAY_NAMES[(i + 6) % 7]);
        }
        weekdaysRow.setValue(w.replace(",", "、"));

        monthDaysRow.setVisibility(remindType == 5 ? VISIBLE : GONE);
        // "1,15" becomes 1日、15日; monthDays is kept non-empty, so the row never shows a bare 日.
        monthDaysRow.setValue(joinMonthDays().replace(",", "日、") + "日");

        intervalRow.setVisibility(remindType == 2 ? VISIBLE : GONE);
        // e.g. 90 minutes shows as 1时30分.
        intervalRow.setValue(String.format("%d时%d分", intervalMinutes / 60, intervalMinutes % 60));
        periodStartRow.setVisibility(remindType == 2 ? VISIBLE : GONE);
        periodStartRow.setValue(formatMinutes(periodStart));
        periodEndRow.setVisibility(remindType == 2 ? VISIBLE : GONE);
        periodEndRow.setValue(formatMinutes(periodEnd));

        boolean dayRule = hasDayRule();
        // The end date can be edited only while its row is visible, so otherwise the calendar goes
        // back to the start date.
        if (!dayRule || endType != 1) {
            pickingEnd = false;
        }
        startRow.setVisibility(dayRule ? VISIBLE : GONE);
        startRow.setValue(formatYmd(startDate));
        // With both start and end rows shown, orange marks the one the calendar is editing.
        startRow.setValueColor(dayRule && endType == 1 && !pickingEnd ? 0xffff9c00 : 0xff999999);
        endTypeRow.setVisibility(dayRule ? VISIBLE : GONE);
        // endType must lie in 0 to 2 here, the range of END_NAMES.
        endTypeRow.setValue(END_NAMES[endType]);
        endDateRow.setVisibility(dayRule && endType == 1 ? VISIBLE : GONE);
        endDateRow.setValue(formatYmd(endDate));
        endDateRow.setValueColor(pickingEnd ? 0xffff9c00 : 0xff999999);
        endCountRow.setVisibility(dayRule && endType == 2 ? VISIBLE : GONE);
        endCountRow.setValue(endCount + "次");

        // The interval kind fires by interval and period, so it has no single time of day.
        timeRow.setVisibility(remindType == 2 ? GONE : VISIBLE);
        timeRow.setValue(formatMinutes(minuteOfDay));
    }

    /**
     * Puts a new calendar in place for the current kind: the chosen dates, or the start date (or
     * the end date while that row is active) of a day rule. Interval reminders have none.
     */
    private void refreshCalendar() {
        // Any previous calendar and its listener are dropped; a fresh one is set up below.
        calendarHolder.removeAllViews();
        if (remindType == 2) {
            calendarLabel.setVisibility(GONE);
            return;
        }
        calendarLabel.setVisibility(VISIBLE);

        CalendarView calendarView = new CalendarView(getContext());
        calendarHolder.addView(calendarView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ArrayList<Spacing> shown = new ArrayList<>();
        if (usesDates()) {
            // Kind 0 keeps one date, so only the first of dates is shown.
            if (remindType == 0) {
                calendarLabel.setText("请选择提醒日期");
                calendarView.setMode(CalendarView.MODE_MULTIPLE);
                if (!dates.isEmpty()) {
                    shown.add(dates.get(0));
                }
            } else {
                calendarLabel.setText("请选择提醒日期（可多选）");
                calendarView.setMode(CalendarView.MODE_DEFAULT);
                shown.addAll(dates);
            }
        } else if (pickingEnd) {
            calendarLabel.setText("请选择结束日期");
            calendarView.setMode(CalendarView.MODE_MULTIPLE);
            shown.add(endDate);
        } else {
            calendarLabel.setText("请选择开始日期");
            // For kind 3 the calendar setup follows the end rule: the end date for an end by date,
            // endCount for an end by count, neither for no end.
            if (remindType == 3 && endType == 1) {
                calendarView.setMode(CalendarView.MODE_RANGE);
                calendarView.setEnd(endDate.clone());
            } else if (remindType == 3 && endType == 2) {
                calendarView.setTimes(endCount);
                calendarView.setMode(CalendarView.MODE_DAYS_SPAN);
            } else if (remindType == 3) {
                calendarView.setMode(CalendarView.MODE_FROM);
            } else {
                calendarView.setMode(CalendarView.MODE_MULTIPLE);
            }
            shown.add(startDate);
        }
        calendarView.setDays(shown);
        calendarView.setOnQCalenderListener(new CalendarView.OnDaysSelectedListener() {
            @Override
            public void onDaysSelected(CalendarView calendarView, ArrayList<Spacing> arDays) {
                // The check uses the kind current when the days are picked, not when the calendar
                // was built.
                if (usesDates()) {
                    // Several-date kinds may end up with none; 确定 then asks for a date.
                    dates.clear();
                    // Replaced wholesale with the calendar's selection; confirm refuses an empty
                    // list.
                    dates.addAll(arDays);
                } else if (!arDays.isEmpty()) {
                    if (pickingEnd) {
                        endDate = arDays.get(0);
                    } else {
                        startDate = arDays.get(0);
                    }
                }
                // Only the rows change; the calendar already shows the selection.
                refreshRows();
            }
        });
    }

    private void showTimePicker(int target, String title, int minutes) {
        // Must be set before the mask is shown, since the ok listener reads it to choose the
        // field.
        pickTarget = target;
        timePicker.setTitle(title);
        // e.g. 90 minutes opens the wheel at 1:30.
        timePicker.setCurrentTime(minutes / 60, minutes % 60);
        timeMask.setVisibility(VISIBLE);
    }

    /** The kind (row typeRow) or the end (row endTypeRow), one of names; the calendar follows. */
    private void showChoice(final SettingRow row, String title, String[] names, int current) {
        final ChoicePage choicePage = new ChoicePage(getContext());
        choicePage.setTitle(title);
        choicePage.setSingleChoiceItems(names, current, new ChoicePage.ChoiceItemListener() {
            @Override
            public void onItemSelected(View v, int which) {
                // The row passed in decides which field the chosen index goes to; the index is the
                // kind for typeRow and the end rule for endTypeRow.
                if (row == typeRow) {
                    remindType = which;
                } else {
                    endType = which;
                }
                refreshRows();
                // Both refreshes run because the visible rows and the calendar setup depend on the
                // kind and the end rule.
                refreshCalendar();
                MainPage.getInstance().dismissOverlay(choicePage);
            }
        });
        MainPage.getInstance().showOverlayFlag(choicePage, false);
    }

    /** Weekdays or days of the month, at least one: row i of names stands for the day values[i]. */
    private void showDaysChoice(String title, String[] names, final int[] values, final ArrayList<Integer> days) {
        // Boxes are ticked through values, e.g. weekdays {0} ticks row 6 (周日).
        boolean[] checked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) {
            checked[i] = days.contains(values[i]);
        }
        final ChoicePage choicePage = new ChoicePage(getContext());
        choicePage.setTitle(title);
        choicePage.setMultiChoiceItems(names, checked, null);
        choicePage.setPositiveButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] selected = choicePage.getSelectedItems();
                // Refusing an empty choice keeps the list non-empty, and the overlay stays open.
                if (selected.length == 0) {
                    Toast.makeText(getContext(), "请至少选择一天", Toast.LENGTH_SHORT).show();
                    return;
                }
                // days is the page's own weekdays or monthDays list, so this edits the schedule
                // directly.
                days.clear();
                for (int i : selected) {
                    // getSelectedItems gives row indexes, which values turns into day numbers.
                    days.add(values[i]);
                }
                refreshRows();
                MainPage.getInstance().dismissOverlay(choicePage);
            }
        });
        MainPage.getInstance().showOverlayFlag(choicePage, false);
    }

    private void showCountInput() {
        final InputPage inputPage = new InputPage(getContext());
        inputPage.setTitle("重复次数");
        // One numeric field, prefilled with the current count.
        inputPage.setItemsWithInputTypes(new String[]{String.valueOf(endCount)}, new String[]{"请输入次数"}, new String[]{"次"},
                new int[]{InputType.TYPE_CLASS_NUMBER});
        // As in the other input pages, the cancel slot carries the saving 确定.
        inputPage.setCancelButton("确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-number or an out-of-range number leaves 0, which is refused just below.
                int count = 0;
                try {
                    count = Integer.parseInt(inputPage.getItemText(0).trim());
                } catch (NumberFormatException e) {
                    // left at 0: refused below
                }
                if (count <= 0) {
                    Toast.makeText(getContext(), "请输入大于0的次数", Toast.LENGTH_SHORT).show();
                    return;
                }
                endCount = count;
                refreshRows();
                // The calendar is rebuilt because kind 3 with an end by count passes endCount to
                // it.
                refreshCalendar();
                MainPage.getInstance().dismissOverlay(inputPage);
            }
        });
        // The confirm slot holds the 取消 label and closes without saving.
        inputPage.setConfirmButton("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainPage.getInstance().dismissOverlay(inputPage);
            }
        });
        MainPage.getInstance().showOverlayPlain(inputPage);
    }

    /** Writes the page's schedule into target, leaving the fields its kind does not use empty. */
    private void writeSchedule(NormalItem target) {
        // Fields the kind does not use are cleared, so the stored item holds only its own kind's
        // settings.
        boolean dayRule = hasDayRule();
        target.remindType = remindType;
        if (usesDates()) {
            // A single reminder keeps only its first date, left over from a several-date choice.
            List<Spacing> written = remindType == 0 ? dates.subList(0, 1) : dates;
            StringBuilder sb = new StringBuilder();
            for (Spacing date : written) {
                if (sb.length() > 0) sb.append(",");
                sb.append(formatYmd(date));
            }
            target.remindDates = sb.toString();
        } else if (remindType == 2 || remindType == 4) {
            target.remindDates = joinWeekdays();
        } else if (remindType == 5) {
            target.remindDates = joinMonthDays();
        } else {
            target.remindDates = null;
        }
        target.startDate = dayRule ? formatYmd(startDate) : null;
        target.endType = dayRule ? endType : 0;
        // The end date is written only for an end by date, and the count only for an end by count.
        target.endDate = dayRule && endType == 1 ? formatYmd(endDate) : null;
        target.endCount = dayRule && endType == 2 ? endCount : 0;
        target.intervalMinutes = remindType == 2 ? intervalMinutes : 0;
        target.periodStart = remindType == 2 ? periodStart : 0;
        target.periodEnd = remindType == 2 ? periodEnd : 0;

        // remindTime carries the time of day; updateReminderState moves it to the first
        // occurrence from now on.
        Calendar time = Calendar.getInstance();
        // Starts from today's date with the chosen time and zero seconds, e.g. 570 gives today at
        // 09:30:00.
        time.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        time.set(Calendar.MINUTE, minuteOfDay % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Milliseconds to epoch seconds, the unit of remindTime.
        target.remindTime = time.getTimeInMillis() / 1000;
        AppUtils.updateReminderState(target, true);
    }

    private void confirm() {
        // The checks run in order, and the first one that fails shows its message and stops.
        if (usesDates() && dates.isEmpty()) {
            Toast.makeText(getContext(), "请选择提醒日期", Toast.LENGTH_SHORT).show();
            return;
        }
        // A period whose end equals its start is allowed; only an end earlier than the start is
        // refused.
        if (remindType == 2 && (intervalMinutes <= 0 || periodEnd < periodStart)) {
            Toast.makeText(getContext(), "请设置有效的提醒间隔和时段", Toast.LENGTH_SHORT).show();
            return;
        }
        // Compares the zero-padded strings, which orders them as dates.
        if (hasDayRule() && endType == 1 && formatYmd(endDate).compareTo(formatYmd(startDate)) < 0) {
            Toast.makeText(getContext(), "结束日期不能早于开始日期", Toast.LENGTH_SHORT).show();
            return;
        }
        // Tried on a scratch item first, so a schedule with nothing left to remind leaves the
        // item untouched.
        NormalItem check = new NormalItem();
        writeSchedule(check);
        // A remindTime that is not positive after writeSchedule means there is no reminder left to
        // set.
        if (check.remindTime <= 0) {
            Toast.makeText(getContext(), "所设时间已过，请重新设置", Toast.LENGTH_SHORT).show();
            return;
        }
        // The same schedule is now written onto the real item and reported.
        writeSchedule(item);
        editListener.onResult(item);
        MainPage.getInstance().dismissOverlay(this);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Goes through the activity's back handling, the same path as the system back key.
            if (v == backButton) {
                ((Activity) getContext()).onBackPressed();
            } else if (v == okButton) {
                confirm();
            } else if (v == typeRow) {
                // One name for each kind from 0 to 7; the list index is the kind.
                String[] names = new String[TYPE_COUNT];
                for (int i = 0; i < TYPE_COUNT; i++) {
                    names[i] = AppUtils.getRemindTypeName(i);
                }
                showChoice(typeRow, "提醒方式", names, remindType);
            } else if (v == weekdaysRow) {
                // Listed Monday first, as WEEKDAY_NAMES; weekday 0 is Sunday.
                showDaysChoice("选择星期", WEEKDAY_NAMES, new int[]{1, 2, 3, 4, 5, 6, 0}, weekdays);
            } else if (v == monthDaysRow) {
                String[] names = new String[31];
                int[] values = new int[31];
                for (int i = 0; i < 31; i++) {
                    names[i] = (i + 1) + "日";
                    values[i] = i + 1;
                }
                showDaysChoice("选择每月日期", names, values, monthDays);
            } else if (v == intervalRow) {
                showTimePicker(PICK_INTERVAL, "提醒间隔", intervalMinutes);
            } else if (v == periodStartRow) {
                showTimePicker(PICK_PERIOD_START, "时段开始", periodStart);
            } else if (v == periodEndRow) {
                showTimePicker(PICK_PERIOD_END, "时段结束", periodEnd);
            } else if (v == startRow || v == endDateRow) {
                // The calendar edits the date of the row tapped last.
                pickingEnd = v == endDateRow;
                // refreshRows may reset pickingEnd when the end date row is hidden, and
                // refreshCalendar then uses the result.
                refreshRows();
                refreshCalendar();
            } else if (v == endTypeRow) {
                showChoice(endTypeRow, "结束方式", END_NAMES, endType);
            } else if (v == endCountRow) {
                showCountInput();
            } else if (v == timeRow) {
                // Opens at the current time of day; the interval and period rows use their own
                // targets.
                showTimePicker(PICK_TIME, "提醒时间", minuteOfDay);
            } else {
                // The dimmed mask or the picker's 取消
                timeMask.setVisibility(GONE);
            }
        }
    };
}
