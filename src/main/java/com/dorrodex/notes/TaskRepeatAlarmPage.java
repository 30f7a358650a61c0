/*
 * A full-screen editor for a task's date, repeat and alarm, built in code on a RelativeLayout: a
 * top bar, a scrolling column of toggle and setting rows with a calendar, and a dimmed layer
 * holding a time picker. setItemInfo copies the item into the working fields. The shared click
 * listener, the picker and the repeat list change only those fields and then call refreshRows.
 * Only confirm writes them back to the item, so setItemInfo must run before 确定 can be tapped,
 * since confirm uses itemInfo with no null check.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.ctrls.CalendarView;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TimePickerView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.notes.RemindEditPage.SettingRow;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 重复与提醒 of a task: whether it has a date (done), its start day (updatedTime) and repeat kind
 * (itemType, named by AppUtils.getTypeName), and whether an alarm (pinned) rings at a time of day
 * (style.minuteOfDay). 确定 writes them into the item, sets the next alarm (syncTime) and reports
 * the item; back leaves it as it was.
 */
public class TaskRepeatAlarmPage extends BasePage {
    /** Number of task repeat kinds, 0 (none) to 5 (lunar yearly), as named by AppUtils.getTypeName. */
    private static final int TYPE_COUNT=6;

    private RelativeLayout topBar;
    private ImageButton backButton;
    private TextView okButton;

    private ToggleRow dateRow;
    private SettingRow repeatRow;
    private ToggleRow alarmRow;
    private SettingRow timeRow;
    private TextView calendarLabel;
    private CalendarView calendarView;

    private RelativeLayout timeMask;
    private TimePickerView timePicker;

    /**
     * Null until setItemInfo; confirm changes this same object and hands it to the listener.
     */
    private TaskItem itemInfo;
    private ItemCallback editListener;

    // Working copy, written into the item on 确定
    private boolean dateOn;
    private boolean alarmOn;
    private int repeatKind;
    /**
     * Month here runs from 1 to 12, not Calendar's 0 to 11: setItemInfo adds 1 and confirm
     * subtracts 1.
     */
    private Spacing startDay=new Spacing();
    /**
     * Alarm time in minutes after midnight, built as hour*60+minute, so 8:30 is 510 and 23:59 is
     * 1439.
     */
    private int minuteOfDay;

    public TaskRepeatAlarmPage(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context)
    {
        setBackgroundColor(0xFFFFFFFF);

        LayoutParams layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT,AppUtils.dp(90));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topBar=new RelativeLayout(context);
        // The generated id lets the scroll view be placed below the bar with RelativeLayout.BELOW.
        topBar.setId(AppUtils.generateId());
        topBar.setBackgroundColor(0xFFFFD05E);
        addView(topBar,layoutParams);

        layoutParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin=AppUtils.dp(13);
        backButton=new ImageButton(context);
        backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        topBar.addView(backButton,layoutParams);

        layoutParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView titleView=new TextView(context);
        titleView.setText("重复与提醒");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        titleView.setTextColor(0xFF000000);
        topBar.addView(titleView,layoutParams);

        layoutParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        okButton=new TextView(context);
        okButton.setText("确定");
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        okButton.setTextColor(0xFF000000);
        okButton.setGravity(Gravity.CENTER_VERTICAL);
        okButton.setPadding(AppUtils.dp(30),0,AppUtils.dp(30),0);
        okButton.setOnClickListener(clickListener);
        topBar.addView(okButton,layoutParams);

        layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW,topBar.getId());
        ScrollView scrollView=new ScrollView(context);
        scrollView.setVerticalFadingEdgeEnabled(false);
        addView(scrollView,layoutParams);

        LinearLayout container=new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Side padding of 30 dp lines the rows up with each other; the 40 dp bottom padding keeps
        // the calendar off the screen edge.
        container.setPadding(AppUtils.dp(30),0,AppUtils.dp(30),AppUtils.dp(40));
        scrollView.addView(container,new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams rowParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        dateRow=new ToggleRow(context,"日期与重复",R.drawable.repeat_light,R.drawable.repeat_gray);
        dateRow.setOnClickListener(clickListener);
        container.addView(dateRow,rowParams);

        repeatRow=new SettingRow(context);
        repeatRow.setTitle("重复:");
        repeatRow.setValueSingleLine(true);
        repeatRow.setOnClickListener(clickListener);
        container.addView(repeatRow,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        alarmRow=new ToggleRow(context,"提醒",R.drawable.alarm_light,R.drawable.alarm_gray);
        alarmRow.setOnClickListener(clickListener);
        container.addView(alarmRow,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        timeRow=new SettingRow(context);
        timeRow.setTitle("提醒时间:");
        timeRow.setValueSingleLine(true);
        timeRow.setOnClickListener(clickListener);
        container.addView(timeRow,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        labelParams.topMargin=AppUtils.dp(30);
        labelParams.bottomMargin=AppUtils.dp(10);
        calendarLabel=new TextView(context);
        calendarLabel.setText("请选择开始日期");
        calendarLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        calendarLabel.setTextColor(0xFF999999);
        container.addView(calendarLabel,labelParams);

        // Single choice: the start day is the one day tapped last.
        calendarView=new CalendarView(context);
        calendarView.setMode(CalendarView.MODE_MULTIPLE);
        calendarView.setOnQCalenderListener(new CalendarView.OnDaysSelectedListener() {
            @Override
            public void onDaysSelected(CalendarView view, ArrayList<Spacing> arDays) {
                // Only the first day of the reported list is kept, and an empty list leaves the
                // start day as it was.
                if(!arDays.isEmpty()){
                    startDay=arDays.get(0);
                }
            }
        });
        container.addView(calendarView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

        // The time picker sits at the bottom over a dimmed mask; a tap on the mask cancels.
        timeMask=new RelativeLayout(context);
        timeMask.setBackgroundColor(0x60000000);
        timeMask.setVisibility(GONE);
        timeMask.setOnClickListener(clickListener);
        // Added after the scroll view with no placement rules, so it covers the whole page, top
        // bar included, while visible.
        addView(timeMask,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        layoutParams=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        timePicker=new TimePickerView(context);
        timePicker.setBackgroundColor(0xFFFFFFFF);
        // Being clickable, the picker takes taps on itself, so they don't reach the mask behind
        // it, whose click would close it.
        timePicker.setClickable(true);
        timePicker.setTitle("提醒时间");
        timePicker.setOkListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example 7 h and 45 min gives 7*60+45 = 465.
                minuteOfDay=timePicker.getHour()*60+timePicker.getMinute();
                refreshRows();
                timeMask.setVisibility(GONE);
            }
        });
        // Cancel goes to the last branch of clickListener, which only hides the mask, so
        // minuteOfDay keeps its old value.
        timePicker.setCancelListener(clickListener);
        timeMask.addView(timePicker,layoutParams);
    }

    /**
     * Loads the item's schedule. A task without a date starts on today, and one without an alarm
     * offers the current time.
     */
    public void setItemInfo(TaskItem itemInfo) {
        this.itemInfo=itemInfo;

        // Only the working fields are filled here; the item itself stays unchanged until confirm.
        dateOn=itemInfo.done;
        alarmOn=itemInfo.pinned;
        repeatKind=itemInfo.itemType;

        Calendar day=Calendar.getInstance();
        // The stored start is in seconds, hence the *1000. A task without a date, or with a start
        // of 0 or less, falls back to today.
        if(itemInfo.done&&itemInfo.updatedTime>0){
            day.setTimeInMillis(itemInfo.updatedTime*1000);
        }
        startDay.year=day.get(Calendar.YEAR);
        startDay.month=day.get(Calendar.MONTH)+1;
        startDay.day=day.get(Calendar.DAY_OF_MONTH);
        ArrayList<Spacing> days=new ArrayList<>();
        days.add(startDay.clone());
        // The calendar opens with the start day marked.
        calendarView.setDays(days);

        if(itemInfo.pinned){
            minuteOfDay=itemInfo.style.minuteOfDay;
        }else{
            // A task with no alarm offers the current time of day, so 14:05 gives 845.
            Calendar now=Calendar.getInstance();
            minuteOfDay=now.get(Calendar.HOUR_OF_DAY)*60+now.get(Calendar.MINUTE);
        }

        refreshRows();
    }

    public void setOnEditListener(ItemCallback editListener) {
        this.editListener=editListener;
    }

    @Override
    public boolean onBack() {
        // While the time picker is open, back only closes it and reports the event as handled.
        // Otherwise the base page handles back.
        if(timeMask.getVisibility()==VISIBLE){
            timeMask.setVisibility(GONE);
            return true;
        }
        return super.onBack();
    }

    /** The repeat, alarm and calendar parts show only while the task has a date. */
    private void refreshRows(){
        dateRow.setOn(dateOn);
        repeatRow.setVisibility(dateOn?VISIBLE:GONE);
        // The repeat value is updated even while the row is hidden, so it is current when the date
        // is turned on.
        repeatRow.setValue(AppUtils.getTypeName(repeatKind));
        alarmRow.setVisibility(dateOn?VISIBLE:GONE);
        alarmRow.setOn(alarmOn);
        // The time row needs both the date and the alarm. alarmOn itself is kept while the date is
        // off, so turning the date back on restores the alarm state.
        timeRow.setVisibility(dateOn&&alarmOn?VISIBLE:GONE);
        // Shown as hours and minutes with two digits each: 510 shows 08:30 and 65 shows 01:05.
        timeRow.setValue(String.format("%02d:%02d",minuteOfDay/60,minuteOfDay%60));
        calendarLabel.setVisibility(dateOn?VISIBLE:GONE);
        calendarView.setVisibility(dateOn?VISIBLE:GONE);
    }

    private void showRepeatChoice(){
        // The list holds the names for kinds 0 to TYPE_COUNT-1 in order, so a row's position is
        // the kind number that gets stored.
        String[] names=new String[TYPE_COUNT];
        for(int i=0;i<TYPE_COUNT;i++){
            names[i]=AppUtils.getTypeName(i);
        }
        final ChoicePage cp=new ChoicePage(getContext());
        cp.setTitle("重复");
        // The current kind is marked. A tap stores its position, refreshes the rows and closes the
        // list at once, with no extra confirm.
        cp.setSingleChoiceItems(names,repeatKind,new ChoicePage.ChoiceItemListener(){
            @Override
            public void onItemSelected(View choiceView, int pos){
                repeatKind=pos;
                refreshRows();
                MainPage.getInstance().dismissOverlay(cp);
            }
        });
        MainPage.getInstance().showOverlayFlag(cp,false);
    }

    /**
     * The start is kept as the start of its day, in seconds. With the alarm on, syncTime is that
     * day at minuteOfDay; a repeating task whose alarm is already past moves it to the next
     * repeat through AppUtils.updateTaskState.
     */
    private void confirm(){
        itemInfo.done=dateOn;
        // With the date off, updatedTime and itemType keep their old values; only done marks that
        // there is no date.
        if(dateOn){
            Calendar day=Calendar.getInstance();
            // clear() resets every field, milliseconds included, so the result is exactly midnight
            // of the start day in local time, and /1000 loses nothing.
            day.clear();
            day.set(startDay.year,startDay.month-1,startDay.day,0,0,0);
            itemInfo.updatedTime=day.getTimeInMillis()/1000;
            // Stored before the check below, which reads itemType and so sees the newly chosen
            // kind.
            itemInfo.itemType=repeatKind;
        }
        // The alarm counts only together with a date; alarmOn alone doesn't set pinned.
        itemInfo.pinned=dateOn&&alarmOn;
        if(itemInfo.pinned){
            itemInfo.style.minuteOfDay=minuteOfDay;
            Calendar alarm=Calendar.getInstance();
            alarm.setTimeInMillis(itemInfo.updatedTime*1000);
            // Midnight plus minuteOfDay: 510 gives 08:30 on the start day.
            alarm.add(Calendar.MINUTE,minuteOfDay);
            itemInfo.syncTime=alarm.getTimeInMillis()/1000;
            // Only a repeating task (kind above 0) whose alarm is now or already past is moved on.
            // A task that doesn't repeat keeps a past alarm time.
            if(itemInfo.itemType>0&&itemInfo.syncTime<=System.currentTimeMillis()/1000){
                AppUtils.updateTaskState(itemInfo,false);
            }
        }else{
            // With no alarm, syncTime is 0 whether the date is off or only the alarm is off.
            itemInfo.syncTime=0;
        }

        // TaskItemEditPage passes no listener for a new task; the item is still changed in place.
        if(editListener!=null){
            editListener.onItem(itemInfo);
        }
        // The page closes itself only after the item has been reported.
        MainPage.getInstance().dismissOverlay(this);
    }

    private OnClickListener clickListener=new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(view==backButton){
                ((Activity) getContext()).onBackPressed();
            }else if(view==okButton){
                confirm();
            }else if(view==dateRow){
                // Each toggle changes only the working copy; nothing reaches the item until 确定.
                dateOn=!dateOn;
                refreshRows();
            }else if(view==repeatRow){
                showRepeatChoice();
            }else if(view==alarmRow){
                alarmOn=!alarmOn;
                refreshRows();
            }else if(view==timeRow){
                // The picker opens on the stored time, for example 510 as 8 and 30.
                timePicker.setCurrentTime(minuteOfDay/60,minuteOfDay%60);
                timeMask.setVisibility(VISIBLE);
            }else{
                // The dimmed mask or the picker's 取消
                timeMask.setVisibility(GONE);
            }
        }
    };

    /** An icon, a title and 已开启/未开启 on the right; the icon lights up while on. */
    private class ToggleRow extends LinearLayout {
        private ImageView iconView;
        private TextView stateView;
        private int onIcon;
        private int offIcon;

        /**
         * The icon and state text stay empty until setOn is called, which refreshRows does.
         */
        public ToggleRow(Context context,String title,int onIcon,int offIcon){
            super(context);
            this.onIcon=onIcon;
            this.offIcon=offIcon;
            // Vertical: a horizontal line with icon, title and state, then a 1 dp divider 30 dp
            // below it.
            setOrientation(VERTICAL);

            LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            llp.topMargin=AppUtils.dp(30);
            LinearLayout line=new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            addView(line,llp);

            llp=new LinearLayout.LayoutParams(AppUtils.dp(30),AppUtils.dp(30));
            llp.rightMargin=AppUtils.dp(15);
            iconView=new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            line.addView(iconView,llp);

            // A width of zero with weight 1 gives the title all the space between the icon and the
            // state text.
            llp=new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
            llp.weight=1;
            TextView titleView=new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(0xFF000000);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            line.addView(titleView,llp);

            llp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            llp.rightMargin=AppUtils.dp(10);
            stateView=new TextView(context);
            stateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            line.addView(stateView,llp);

            llp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,AppUtils.dp(1));
            llp.topMargin=AppUtils.dp(30);
            View divider=new View(context);
            divider.setBackgroundColor(0xFFDDDDDD);
            addView(divider,llp);
        }

        public void setOn(boolean on){
            iconView.setImageResource(on?onIcon:offIcon);
            stateView.setText(on?"已开启":"未开启");
            // Orange while on, gray while off, matching the icon pair passed in.
            stateView.setTextColor(on?0xFFFF9C00:0xFF999999);
        }
    }
}
