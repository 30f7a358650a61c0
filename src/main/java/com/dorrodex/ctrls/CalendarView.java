/*
 * Draws a Monday-first month calendar that pages without a set end through a ViewPager and tracks
 * which days are selected under one of several selection modes. MonthPagerAdapter turns each pager
 * position into a MonthView via monthAt, which offsets today's month by the distance from
 * centerPosition. Each MonthView fills 42 DayCells with DayInfo records, and updateSelection marks
 * them from selectedDays or from startDate/endDate/maxSpan, depending on mode. A click on a cell
 * goes through clickListener, which edits selectedDays through toggleDay, tells the listener, and
 * asks every live page to redraw its selection. today and currentMonth hold 0-based months, while
 * startDate, endDate, DayInfo and the listener's lists use 1-based months.
 */
package com.dorrodex.ctrls;

import androidx.annotation.NonNull;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorrodex.notes.Spacing;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CalendarView extends RelativeLayout {

    /**
     * Mode values are compared against the mode field in updateSelection and clickListener; only
     * MODE_DEFAULT toggles days and allows several of them, and every other mode clears the
     * selection on each click.
     */
    public static final int MODE_DEFAULT	= 0;	//自由选择
    public static final int MODE_RANGE		= 1;	//从区间选择（两端的日期都有限制）
    public static final int MODE_MULTIPLE	= 2;
    public static final int MODE_DAYS_SPAN	= 3;	//从一日算起，可选N天
    public static final int MODE_FROM		= 4;	//从一日算起的所有日期

    /**
     * Receives a fresh list of selected days, sorted ascending with 1-based months, each time
     * toggleDay adds or removes a day.
     */
    public interface OnDaysSelectedListener {
        void onDaysSelected(CalendarView calendarView, ArrayList<Spacing> arDays);
    }

    /**
     * Reports a near-endless page count so the user can swipe far in both directions, with the
     * pager starting at centerPosition; monthViews holds only the pages the pager currently has
     * instantiated.
     */
    private class MonthPagerAdapter extends PagerAdapter {

        private ArrayList<MonthView> monthViews = new ArrayList<>();

        public MonthPagerAdapter() {
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        /**
         * Builds a new MonthView for each instantiated position, binds it to the month monthAt
         * gives for that position, and records it so reloadAll and refreshSelection can reach it.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Log.d("CalendarView", "instantiateItem:" + position);
            long lTime = System.currentTimeMillis();
            MonthView monthView = new MonthView(getContext());
            monthView.bindMonth(position);
            monthViews.add(monthView);
            container.addView(monthView);

            Log.d("CalendarView", "time:" + (System.currentTimeMillis() - lTime));
            return monthView;
        }

        /**
         * Drops the page from monthViews as well as from the container, so later bulk refreshes
         * only touch pages that are still attached.
         */
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            Log.d("CalendarView", "destroyItem:" + position);
            MonthView monthView = (MonthView) object;

            monthViews.remove(monthView);
            Log.d("CalendarView", "mPagers.size():" + monthViews.size());
            container.removeView(monthView);
        }

        /**
         * Re-binds every live page from its stored position, which picks up a changed
         * centerPosition.
         */
        public void reloadAll() {
            for (MonthView monthView : monthViews) {
                monthView.reload();
            }
        }

        /**
         * Recomputes only the selected marks on live pages, leaving dates and labels as they are.
         */
        public void refreshSelection() {
            for (MonthView monthView : monthViews) {
                monthView.updateSelection();
            }
        }
    }

    /**
     * Shows one day: a rounded highlight behind a vertical stack of the day number and the lunar
     * or festival label.
     */
    private class DayCell extends RelativeLayout {

        private TextView dayText;
        private TextView lunarText;
        private View selectedMark;

        private DayInfo info;

        public DayCell(Context context) {
            super(context);

            initViews(context);
        }

        private void initViews(Context context) {
            LayoutParams params;

            // The highlight is added first so it is drawn beneath the text layer added next; it
            // starts hidden and setSelected toggles it.
            params = new LayoutParams(AppUtils.scaleSize(90), AppUtils.scaleSize(90));
            params.addRule(CENTER_IN_PARENT);
            selectedMark = new View(context);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xffc4d2ff);
            gd.setCornerRadius(80);
            gd.setStroke(AppUtils.scaleSize(2),0xff7d92ff);
            selectedMark.setBackground(gd);
            addView(selectedMark, params);
            selectedMark.setVisibility(View.GONE);

            params = new LayoutParams(AppUtils.scaleSize(90), AppUtils.scaleSize(90));
            params.addRule(CENTER_IN_PARENT);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            addView(linearLayout, params);

            LinearLayout.LayoutParams params1;

            params1 = new LinearLayout.LayoutParams(AppUtils.scaleSize(80), LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_HORIZONTAL;
            dayText = new TextView(context);
            dayText.setGravity(Gravity.CENTER);
            dayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            dayText.setTextColor(0xff333333);
            linearLayout.addView(dayText, params1);

            params1 = new LinearLayout.LayoutParams(AppUtils.scaleSize(80), LayoutParams.WRAP_CONTENT);
            params1.gravity = Gravity.CENTER_HORIZONTAL;
            lunarText = new TextView(context);
            lunarText.setGravity(Gravity.CENTER);
            lunarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            lunarText.setTextColor(0xff333333);
            linearLayout.addView(lunarText, params1);
        }

        /**
         * Colors by precedence: grey for days from a neighbouring month, red for today, dark
         * otherwise; the selection mark comes from info.selected.
         */
        public void bind(DayInfo info) {
            this.info = info;

            dayText.setText(info.day + "");
            lunarText.setText(info.lunarText);
            if (info.otherMonth) {
                dayText.setTextColor(0xff999999);
                lunarText.setTextColor(0xff999999);
            }
            else {
                // DayInfo.month is 1-based while today.month comes straight from Calendar.MONTH
                // and is 0-based, hence the minus one.
                if (info.year == today.year && info.month - 1 == today.month && info.day == today.day) {
                    dayText.setTextColor(0xffff6060);
                    lunarText.setTextColor(0xffff6060);
                }
                else {
                    dayText.setTextColor(0xff333333);
                    lunarText.setTextColor(0xff333333);
                }
            }
            setSelected(info.selected);
        }

        /**
         * Overrides View.setSelected to record the state in the bound DayInfo and show or hide the
         * highlight, so a cell must be bound before this is called.
         */
        @Override
        public void setSelected(boolean selected) {
            info.selected = selected;
            if (selected) {
                selectedMark.setVisibility(View.VISIBLE);
            }
            else {
                selectedMark.setVisibility(View.GONE);
            }
        }

        public DayInfo getInfo() {
            return info;
        }
    }

    /**
     * Lays out one month as a fixed 6 by 7 grid of DayCells, filled with leading previous-month
     * days, the month itself, and trailing next-month days.
     */
    private class MonthView extends LinearLayout {

        /**
         * Always 42 cells, created once; bindMonth only rebinds their DayInfo.
         */
        private DayCell[] cells = new DayCell[42];
        private int position;

        public MonthView(Context context) {
            super(context);

            initCells(context);
        }

        /**
         * Each of the 6 rows and each of the 7 cells per row gets weight 1, so the grid divides
         * the pager's height and width evenly; every cell shares the outer clickListener.
         */
        private void initCells(Context context) {
            setOrientation(LinearLayout.VERTICAL);
            LayoutParams params;
            LinearLayout hl;
            DayCell dayCell;

            int nIdx = 0;
            for (int w = 0; w < 6; w++) {
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.weight = 1f;
                hl = new LinearLayout(context);
                hl.setOrientation(LinearLayout.HORIZONTAL);

                addView(hl, params);

                for (int d = 0; d < 7; d++) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.weight = 1f;

                    dayCell = new DayCell(context);
                    dayCell.setOnClickListener(clickListener);
                    hl.addView(dayCell, params);

                    cells[nIdx++] = dayCell;
                }
            }
        }

        /**
         * Rebuilds all 42 DayInfo records for the month at position, then applies the selection
         * and updates the title.
         */
        public void bindMonth(int position) {
            this.position = position;

            Spacing monthSpacing = monthAt(position);

            Calendar calendar = Calendar.getInstance();
            // monthAt returns a 0-based month, which Calendar.set expects, so no adjustment is
            // needed here.
            calendar.set(monthSpacing.year, monthSpacing.month, 1, 0, 0, 0);
            Date dateOfMonth = calendar.getTime();
            int nMonth = calendar.get(Calendar.MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, 1);

            int nCellIdx = 0;
            // Subtracting one gives Sunday 0, Monday 1 through Saturday 6, the scale
            // DayInfo.weekday documents.
            int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            // Because Calendar.SUNDAY is 1, this is really a test for Monday; a month starting on
            // Monday needs no leading days, since the grid's first column is Monday.
            if (weekday != Calendar.SUNDAY) {		//weekday为1表示周一
                ArrayList<DayInfo> arPrevDays = new ArrayList<>();
                DayInfo dayInfo;
                // Walks back one day at a time and stops after the first Monday it reaches; for a
                // month starting on Wednesday it collects Tuesday and then Monday.
                for (int i = 0; i < 7; i++) {
                    calendar.add(Calendar.DATE, -1);			//准备跨月
                    weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    dayInfo = new DayInfo();
                    dayInfo.date = calendar.getTime();
                    dayInfo.year = calendar.get(Calendar.YEAR);
                    dayInfo.month = calendar.get(Calendar.MONTH) + 1;
                    dayInfo.weekday = weekday;
                    dayInfo.otherMonth = true;
                    dayInfo.day = calendar.get(Calendar.DAY_OF_MONTH);
                    dayInfo.lunarText = lunarLabel(calendar);
                    arPrevDays.add(dayInfo);
                    if (weekday == Calendar.SUNDAY) break;
                }
                // The days were collected newest first, so they are placed in reverse to run
                // Monday, Tuesday and so on from cell 0.
                for (int i = arPrevDays.size() - 1; i >=0; i--) {
                    cells[nCellIdx++].bind(arPrevDays.get(i));
                }
            }

            //本月的日期
            DayInfo dayInfo;
            // Returns to the 1st because the leading loop moved the calendar into the previous
            // month.
            calendar.setTime(dateOfMonth);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 31; i++) {
                weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                dayInfo = new DayInfo();
                dayInfo.date = calendar.getTime();
                dayInfo.year = calendar.get(Calendar.YEAR);
                dayInfo.month = calendar.get(Calendar.MONTH) + 1;
                dayInfo.weekday = weekday;
                dayInfo.day = calendar.get(Calendar.DAY_OF_MONTH);
                dayInfo.lunarText = lunarLabel(calendar);
                cells[nCellIdx++].bind(dayInfo);

                calendar.add(Calendar.DATE, 1);
                // The loop runs at most 31 times and stops once adding a day crosses into the next
                // month, leaving the calendar on the next month's 1st.
                if (calendar.get(Calendar.MONTH) != nMonth) break;
            }

            // The same Monday test as above: if the next month's 1st is a Monday the last row is
            // already full; otherwise days are added until the day after the one just placed would
            // be a Monday.
            weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (weekday != Calendar.SUNDAY) {
                for (int i = 0; i < 7; i++) {
                    dayInfo = new DayInfo();
                    dayInfo.date = calendar.getTime();
                    dayInfo.year = calendar.get(Calendar.YEAR);
                    dayInfo.month = calendar.get(Calendar.MONTH) + 1;
                    dayInfo.weekday = weekday;
                    dayInfo.day = calendar.get(Calendar.DAY_OF_MONTH);
                    dayInfo.lunarText = lunarLabel(calendar);
                    dayInfo.otherMonth = true;
                    cells[nCellIdx++].bind(dayInfo);
                    calendar.add(Calendar.DATE, 1);			//准备跨月
                    weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    if (weekday == Calendar.SUNDAY) {
                        break;
                    }
                }
            }

            // Fills the remaining cells with next-month days, and never past the 42 cells.
            if (nCellIdx / 7 < 6) {
                // For example, February 2021 starts on a Monday and has 28 days, and 1 March 2021
                // is also a Monday, so 28 cells are used and this loop adds 14 more March days.
                for (int i = 0; nCellIdx < cells.length; i++) {	//凑足42天
                    dayInfo = new DayInfo();
                    dayInfo.date = calendar.getTime();
                    dayInfo.year = calendar.get(Calendar.YEAR);
                    dayInfo.month = calendar.get(Calendar.MONTH) + 1;
                    dayInfo.weekday = weekday;
                    dayInfo.otherMonth = true;
                    dayInfo.day = calendar.get(Calendar.DAY_OF_MONTH);
                    dayInfo.lunarText = lunarLabel(calendar);
                    cells[nCellIdx++].bind(dayInfo);
                    calendar.add(Calendar.DATE, 1);
                }
            }

            // Runs after every cell has fresh DayInfo, since updateSelection reads the DayInfo of
            // each cell.
            updateSelection();

            // The title follows the page the pager is showing, not this page's own position,
            // because neighbouring pages are bound too; currentMonth gets a new object here with a
            // 0-based month.
            currentMonth = monthAt(pager.getCurrentItem());
            String title = String.format("%d年 %d月", currentMonth.year, currentMonth.month + 1);
            titleText.setText(title);
        }

        /**
         * Each mode rebuilds every cell's mark from shared state: selectedDays for default and
         * multiple, startDate and endDate for range, startDate for from, and startDate with
         * maxSpan for days span.
         */
        public void updateSelection() {
            if (mode == MODE_DEFAULT || mode == MODE_MULTIPLE) {
                for (DayCell dayCell : cells) {
                    boolean selected = false;
                    DayInfo dayInfo = dayCell.getInfo();
                    for (DayInfo day : selectedDays) {
                        if (day.year == dayInfo.year && day.month == dayInfo.month && day.day == dayInfo.day) {
                            selected = true;
                            break;
                        }
                    }
                    dayCell.setSelected(selected);
                }
            }
            else if (mode == MODE_RANGE) {
                Calendar calendar = Calendar.getInstance();

                // startDate and endDate hold 1-based months, so one is taken away for Calendar;
                // each date becomes a whole day count by integer division of its millisecond time.
                calendar.set(startDate.year, startDate.month - 1, startDate.day, 0, 0, 0);
                long timeStart = calendar.getTimeInMillis() / 1000 / 3600 / 24;		//算法在中国少了8小时
                calendar.set(endDate.year, endDate.month - 1, endDate.day, 0, 0, 0);
                long timeEnd = calendar.getTimeInMillis() / 1000 / 3600 / 24;

                for (DayCell dayCell : cells) {
                    DayInfo dayInfo = dayCell.getInfo();
                    if (dayInfo == null) continue;
                    calendar.set(dayInfo.year, dayInfo.month - 1, dayInfo.day, 0, 0, 0);
                    long timeCheck = calendar.getTimeInMillis() / 1000 / 3600 / 24;
                    // A day is selected from the start day up to and including the end day; an end
                    // count of 0 is treated as having no upper bound.
                    if (timeCheck >= timeStart && (timeCheck <= timeEnd || timeEnd == 0)) {
                        dayCell.setSelected(true);
                    }
                    else {
                        dayCell.setSelected(false);
                    }
                }
            }
            else if (mode == MODE_FROM) {
                // Packs dates as yyyymmdd integers so plain integer order matches date order, for
                // example 2024-03-05 becomes 20240305.
                int from = startDate.year * 10000 + startDate.month * 100 + startDate.day;

                for (DayCell dayCell : cells) {
                    DayInfo dayInfo = dayCell.getInfo();
                    if (dayInfo == null) continue;
                    int day = dayInfo.year * 10000 + dayInfo.month * 100 + dayInfo.day;
                    if (day >= from) {
                        dayCell.setSelected(true);
                    }
                    else {
                        dayCell.setSelected(false);
                    }
                }
            }
            else if (mode == MODE_DAYS_SPAN) {
                Calendar calendar = Calendar.getInstance();

                calendar.set(startDate.year, startDate.month - 1, startDate.day, 0, 0, 0);
                long timeStart = calendar.getTimeInMillis() / 1000 / 3600 / 24;		//算法在中国少了8小时

                for (DayCell dayCell : cells) {
                    DayInfo dayInfo = dayCell.getInfo();
                    if (dayInfo == null) continue;
                    calendar = Calendar.getInstance();
                    calendar.set(dayInfo.year, dayInfo.month - 1, dayInfo.day, 0, 0, 0);
                    long timeCheck = calendar.getTimeInMillis() / 1000 / 3600 / 24;
                    // Days before the start are never selected; from the start, a day is selected
                    // while its offset is below maxSpan, so with maxSpan 3 the start day and the
                    // next two days are marked, and with maxSpan 0 none are.
                    if (timeCheck - timeStart < 0) {
                        dayCell.setSelected(false);
                        continue;
                    }
                    if (timeCheck - timeStart >= maxSpan) {
                        dayCell.setSelected(false);
                    }
                    else {
                        dayCell.setSelected(true);
                    }
                }
            }
        }

        /**
         * Rebinds from the stored position, so the month shown is recomputed from the current
         * centerPosition.
         */
        public void reload() {
            bindMonth(position);
        }
    }

    /**
     * Holds one cell's date with a 1-based month, plus the display label and selection state;
     * selectedDays reuses this type with only year, month and day set.
     */
    private class DayInfo {

        public String lunarText;
        public int weekday;     //from 0 to 6
        public int day;
        public int month;
        public int year;
        public Date date;       //该天的0点
        public boolean selected;
        public boolean otherMonth;
    }

    /**
     * Handles both the header controls and every DayCell, telling them apart by reference or by
     * type.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == nextButton) {
                nextPage();
            }
            else if (v == prevButton) {
                prevPage();
            }
            else if (v == todayButton) {
                // Making the visible page the new centre makes monthAt map it to today's month, so
                // reloading all pages brings today back into view without scrolling.
                centerPosition = pager.getCurrentItem();
                adapter.reloadAll();
            }
            else if (v instanceof DayCell) {
                DayCell dayCell = (DayCell) v;
                DayInfo dayInfo = dayCell.getInfo();

                // In default mode with a positive limit, selecting one more day beyond maxSelect
                // shows a centred toast and leaves the selection unchanged; deselecting is always
                // allowed.
                if (!dayInfo.selected && mode == MODE_DEFAULT && maxSelect > 0) {
                    if (selectedDays.size() >= maxSelect) {
                        String tips = String.format("自选日期模式下最多可选%d天！", maxSelect);
                        Toast toast = Toast.makeText(getContext(), tips, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }
                }
                // Modes other than the default keep a single day, so the list is emptied before
                // that day is added back.
                if (mode != MODE_DEFAULT) {			//单选模式下，清空之前选择的日期
                    selectedDays.clear();
                }
                if (mode != MODE_DEFAULT) {			//单选模式下，允许点选令一个日期
                    dayInfo.selected = true;
                }
                else {
                    dayInfo.selected = !dayInfo.selected;
                }
                // Adds or removes the day in selectedDays and notifies the listener.
                toggleDay(dayInfo, dayInfo.selected);
                // In these modes the clicked day becomes the anchor that updateSelection measures
                // from, copied with its 1-based month.
                if (mode == MODE_RANGE || mode == MODE_FROM || mode == MODE_DAYS_SPAN) {
                    startDate.year = dayInfo.year;
                    startDate.month =  dayInfo.month;
                    startDate.day =  dayInfo.day;
                }
                adapter.refreshSelection();
                // Clicking a greyed day from a neighbouring month also pages there; both sides are
                // packed as yyyymm00 with 1-based months, so a January day seen from a December
                // page compares as the later month.
                if (dayInfo.otherMonth) {
                    //判断是前一个月还是后一个月
                    int nTarget = dayInfo.year * 10000 + dayInfo.month * 100;
                    int nCurrent = currentMonth.year * 10000 + (currentMonth.month + 1) * 100;
                    if (nTarget > nCurrent) {
                        nextPage();
                    }
                    else if (nTarget < nCurrent) {
                        prevPage();
                    }
                }
            }
        }
    };

    private ViewPager pager;
    private MonthPagerAdapter adapter;

    private TextView titleText;
    private TextView todayButton;
    private ImageButton prevButton;
    private ImageButton nextButton;

    /**
     * One of the MODE_ constants; setMode changes it and redraws the selection.
     */
    private int mode = MODE_DEFAULT;
    /**
     * 0 or less means no limit, since the click check only applies when this is positive.
     */
    private int maxSelect = 0;			//自由选择模式下最大的选择天数
    /**
     * Length in days of the selection window in MODE_DAYS_SPAN, set through setTimes.
     */
    private int maxSpan = 0;			//展开多少天
    /**
     * Kept in ascending date order by toggleDay; entries carry 1-based months.
     */
    private ArrayList<DayInfo> selectedDays = new ArrayList<>();
    /**
     * The pager position that shows today's month; the todayButton handler moves it to the current
     * page.
     */
    private int centerPosition = Integer.MAX_VALUE / 2;

    /**
     * today and currentMonth use 0-based months; startDate and endDate use 1-based months.
     */
    private Spacing today = new Spacing();
    private Spacing currentMonth = new Spacing();
    private Spacing startDate = new Spacing(), endDate = new Spacing();
    private OnDaysSelectedListener listener;

    /**
     * The adapter has to exist before initViews, which attaches it to the pager.
     */
    public CalendarView(Context context) {
        super(context);

        adapter = new MonthPagerAdapter();

        initViews(context);
    }

    /**
     * Keeps the passed objects themselves, and a null argument keeps the current date. The pager
     * then moves from centerPosition by the month difference between today's month and the start
     * month.
     */
    public void setDateRange(Spacing start, Spacing end) {
        if (start != null) {
            startDate = start;
        }
        if (end != null) {
            endDate = end;
        }

        //翻到起始日期所在的月份
        if (currentMonth.month + 1 != startDate.month || currentMonth.year != startDate.year) {
            // For example, with today in March 2024 (today.month 2) and a start in May 2024 (month
            // 5), nCurrent is 2024*12+3 and nStart is 2024*12+5, so the pager lands two pages
            // after centerPosition.
            int nCurrent = today.year * 12 + (today.month + 1);
            int nStart = startDate.year * 12 + startDate.month;
            pager.setCurrentItem(centerPosition + nStart - nCurrent);
        }
    }

    /**
     * Adds the given days to the existing selection without clearing it or notifying the listener;
     * the first day becomes startDate and decides which month is shown.
     */
    public void setDays(ArrayList<Spacing> arDays) {
        for (Spacing ymd : arDays) {
            DayInfo dayInfo = new DayInfo();
            dayInfo.year = ymd.year;
            dayInfo.month = ymd.month;
            dayInfo.day = ymd.day;
            selectedDays.add(dayInfo);
        }
        // An empty list leaves nPos at 0, so the pager shows the month at centerPosition.
        int nPos = 0;
        if (arDays.size() > 0) {
            Spacing ymd = arDays.get(0);
            startDate.year = ymd.year;
            startDate.month = ymd.month;
            startDate.day = ymd.day;
            int nCurrent = today.year * 12 + (today.month + 1);
            int nStart = startDate.year * 12 + startDate.month;
            nPos = nStart - nCurrent;
        }

        pager.setCurrentItem(centerPosition + nPos);
    }

    /**
     * Stores the given object itself as the range end and redraws the marks on every live page.
     */
    public void setEnd(Spacing end) {
        endDate = end;
        adapter.refreshSelection();
    }

    /**
     * Only the marks are redrawn; the current selectedDays list is kept as it is for the new mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        adapter.refreshSelection();
    }

    /**
     * Finds the first matching day by year, month and day and removes it through toggleDay, which
     * also notifies the listener; nothing happens if no day matches.
     */
    public void removeDay(Spacing date) {
        for (DayInfo dayInfo : selectedDays) {
            if (dayInfo.year == date.year && dayInfo.month == date.month && dayInfo.day == date.day) {
                toggleDay(dayInfo, false);
                adapter.refreshSelection();
                // Leaving the loop right after the list has changed stops the for-each iterator
                // from being advanced again, which would throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Copies the values into the caller's objects rather than handing out the internal ones.
     */
    public void getRange(Spacing startDate, Spacing endDate) {
        startDate.year = this.startDate.year;
        startDate.month = this.startDate.month;
        startDate.day = this.startDate.day;
        endDate.year = this.endDate.year;
        endDate.month = this.endDate.month;
        endDate.day = this.endDate.day;
    }

    private void reset() {

    }

    public void setMaxSel(int nMaxSel) {
        maxSelect = nMaxSel;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnQCalenderListener(OnDaysSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Sets maxSpan, the window length used by MODE_DAYS_SPAN.
     */
    public void setTimes(int nSpan) {
        maxSpan = nSpan;
    }

    /**
     * Moves one month forward and refreshes the marks on all live pages, including any page the
     * move has just created.
     */
    private void nextPage() {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        adapter.refreshSelection();
    }

    /**
     * Copies each selected day into a new Spacing, so the listener gets a list that is not linked
     * to selectedDays.
     */
    private void notifyDaysChanged() {
        if (listener != null) {
            ArrayList<Spacing> days = new ArrayList<>();
            for (DayInfo dayInfo : selectedDays) {
                Spacing ymd = new Spacing();
                ymd.year = dayInfo.year;
                ymd.month = dayInfo.month;
                ymd.day = dayInfo.day;
                days.add(ymd);
            }
            listener.onDaysSelected(this, days);
        }
    }

    private void prevPage() {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        adapter.refreshSelection();
    }

    /**
     * With on false, removes the first matching day and notifies; with on true, appends the given
     * DayInfo itself, re-sorts and notifies.
     */
    private void toggleDay(final DayInfo dayInfo, boolean on) {
        Iterator<DayInfo> iter = selectedDays.iterator();
        while (iter.hasNext()) {
            final DayInfo day = iter.next();
            if (day.year == dayInfo.year && day.month == dayInfo.month && day.day == dayInfo.day) {
                if (!on) {
                    // Removing through the list during iteration is followed at once by the break,
                    // so the iterator is never advanced after the change.
                    selectedDays.remove(day);
                    notifyDaysChanged();
                }
                break;
            }
        }
        if (on) {
            selectedDays.add(dayInfo);
            // Sorts by the yyyymmdd integer, so the list and the listener see dates in ascending
            // order.
            Collections.sort(selectedDays, new Comparator<DayInfo>() {
                @Override
                public int compare(DayInfo day1, DayInfo day2) {
                    return  day1.year * 10000 + day1.month * 100 + day1.day -
                            (day2.year * 10000 + day2.month * 100 + day2.day);
                }
            });
            notifyDaysChanged();
        }
    }

    /**
     * Maps a pager position to a month. The offset from centerPosition is added to today's 0-based
     * month. For example, with today in January (month 0), position centerPosition-1 gives
     * nIndex -1, so the month is (-1%12+12)%12 = 11 and the year is (0/12)-1 = -1: December of the
     * year before. The result keeps the month 0-based and copies today's day.
     */
    private Spacing monthAt(int position) {
        int nCount = position - centerPosition;
        int nIndex = today.month + nCount;
        int nYear;
        int nMonth;
        if (nIndex < 0) {
            nMonth = (nIndex % 12 + 12) % 12;
            nYear = ((nIndex + 1) / 12 - 1);
        }
        else {
            nMonth = nIndex % 12;
            // For example, with today in November (month 10) and an offset of +3, nIndex is 13,
            // giving month 1 and a year offset of 1: February of the next year.
            nYear = nIndex / 12;
        }
        Spacing ymd = new Spacing();
        ymd.year = today.year + nYear;
        ymd.month = nMonth;
        ymd.day = today.day;

        return ymd;
    }

    /**
     * Picks a label by priority: the first solar festival, then the first lunar festival, then the
     * lunar month name plus 月 on the first day of a lunar month, and otherwise the lunar day in
     * Chinese.
     */
    private String lunarLabel(Calendar calendar) {
        // The lunar library takes a 1-based month, so one is added to Calendar.MONTH.
        com.nlf.calendar.Solar solar = new com.nlf.calendar.Solar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        List<String> arFtv = solar.getFestivals();
        if (arFtv.size() > 0) {
            return arFtv.get(0);
        }
        else {
            com.nlf.calendar.Lunar lunar = solar.getLunar();
            arFtv = lunar.getFestivals();
            if (arFtv.size() > 0) {
                return arFtv.get(0);
            }
            else {
                if (lunar.getDay() == 1) {
                    return lunar.getMonthInChinese() + "月";
                }
                else {
                    return lunar.getDayInChinese();
                }
            }
        }
    }

    /**
     * Builds the header row with prev and next arrows, the title and a back-to-today link, then
     * the weekday row and the month pager, and last records today's date as the starting state.
     */
    private void initViews(Context context) {
        LayoutParams params;
        RelativeLayout.LayoutParams rparams;

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        addView(linearLayout, params);

        LinearLayout.LayoutParams params1;

        params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout topLayout = new RelativeLayout(context);
        linearLayout.addView(topLayout, params1);

        rparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout moveLayout = new LinearLayout(context);
        moveLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.addView(moveLayout, rparams);

        params1 = new LinearLayout.LayoutParams(AppUtils.scaleSize(80), AppUtils.scaleSize(80));
        prevButton = new ImageButton(context);
        prevButton.setBitmapResources(R.drawable.prev_normal, R.drawable.prev_press);
        prevButton.setPadding(AppUtils.scaleSize(20), AppUtils.scaleSize(20), AppUtils.scaleSize(20), AppUtils.scaleSize(20));
        moveLayout.addView(prevButton, params1);
        prevButton.setOnClickListener(clickListener);

        params1 = new LinearLayout.LayoutParams(AppUtils.scaleSize(180), LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER_VERTICAL;
        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(0xff000000);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // This text is replaced by bindMonth as soon as a page is bound.
        titleText.setText("2025年 2月");
        moveLayout.addView(titleText, params1);

        params1 = new LinearLayout.LayoutParams(AppUtils.scaleSize(80), AppUtils.scaleSize(80));
        nextButton = new ImageButton(context);
        nextButton.setBitmapResources(R.drawable.next_normal, R.drawable.next_press);
        nextButton.setPadding(AppUtils.scaleSize(20), AppUtils.scaleSize(20), AppUtils.scaleSize(20), AppUtils.scaleSize(20));
        moveLayout.addView(nextButton, params1);
        nextButton.setOnClickListener(clickListener);

        rparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rparams.addRule(ALIGN_PARENT_RIGHT);
        rparams.addRule(CENTER_VERTICAL);
        todayButton = new TextView(context);
        todayButton.setTextColor(0xff000000);
        todayButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        todayButton.setText("返回今天");
        todayButton.setPadding(AppUtils.scaleSize(20), AppUtils.scaleSize(20), AppUtils.scaleSize(20), AppUtils.scaleSize(20));
        todayButton.setOnClickListener(clickListener);
        topLayout.addView(todayButton, rparams);

        params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.topMargin = AppUtils.scaleSize(10);
        LinearLayout hLayout = new LinearLayout(context);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(hLayout, params1);

        LinearLayout.LayoutParams lcParams;
        // The header starts on Monday, which matches bindMonth filling each row from Monday to
        // Sunday.
        String week = "一二三四五六日";
        for (int i = 0; i < 7; i++) {
            lcParams = new LinearLayout.LayoutParams(AppUtils.scaleSize(40), LayoutParams.WRAP_CONTENT);
            lcParams.weight = 1f;
            TextView textView = new TextView(getContext());
            textView.setText(week.substring(i, i + 1));
            textView.setTextColor(0xff333333);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            hLayout.addView(textView, lcParams);
        }

        // The pager height is fixed, and each MonthView's six weighted rows split it evenly.
        params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(600));
        params1.topMargin = AppUtils.scaleSize(30);
        pager = new ViewPager(context);
        pager.setAdapter(adapter);
        linearLayout.addView(pager, params1);
        // Puts the pager on the position that monthAt treats as today's month.
        pager.setCurrentItem(centerPosition);

        // today is filled here, and monthAt reads it for every page it maps.
        Calendar calendar = Calendar.getInstance();
        today.year = calendar.get(Calendar.YEAR);
        today.month = calendar.get(Calendar.MONTH);
        today.day = calendar.get(Calendar.DAY_OF_MONTH);

        // currentMonth refers to the same object as today until bindMonth assigns it a new one;
        // the range ends start on today with the month made 1-based.
        currentMonth = today;
        startDate.year = currentMonth.year;
        startDate.month = currentMonth.month + 1;
        startDate.day = currentMonth.day;
        endDate.year = currentMonth.year;
        endDate.month = currentMonth.month + 1;
        endDate.day = currentMonth.day;
    }
}
