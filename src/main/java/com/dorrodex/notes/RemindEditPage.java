/*
 * Provides a full-page editor for one reminder item, with one row for the reminder text, one for
 * its schedule, and a save button that appears only when creating a new item. setItemInfo must be
 * called before any row is tapped, because the click handler passes that same NormalItem to
 * RemindContentEditPage or RemindTimePage and, when they report back, redraws the row from the
 * item. In edit mode each returned change is forwarded to the edit listener at once. In new mode
 * nothing is reported until save passes its two checks. buildDescription turns the schedule fields
 * into the one-line Chinese summary, using the two date formatters.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HtmlSpanParser;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.util.Calendar;
import java.util.List;

public class RemindEditPage extends BasePage {
    private RelativeLayout headerLayout;
    private TextView titleView;
    private TextView saveButton;
    private ImageButton backButton;

    private SettingRow contentRow;
    private SettingRow timeRow;

    /**
     * Defaults to editing an existing item, which keeps the save button hidden until
     * setEditMode(false) is called.
     */
    private boolean editMode = true;
    /**
     * The same object is handed to the sub-pages and later to editListener, so every screen reads
     * and writes one shared item.
     */
    private NormalItem item;
    private ResultCallback editListener;

    public RemindEditPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Spacing here holds the year, the 1-based month and the day.
     * A year of 0 or the current year is dropped, so month 3, day 5 gives "03-05". Any other year
     * is printed in front.
     */
    private String formatDate(Spacing date) {
        Calendar calendar = Calendar.getInstance();
        if (date.year == 0 || date.year == calendar.get(Calendar.YEAR)) {
            return String.format("%02d-%02d", date.month, date.day);
        } else {
            return String.format("%d-%02d-%02d", date.year, date.month, date.day);
        }
    }

    /**
     * Uses the same year rule as formatDate but adds unit characters and drops the zero padding,
     * so month 3, day 5 in the current year gives "3月5日".
     */
    private String formatDateChinese(Spacing date) {
        Calendar calendar = Calendar.getInstance();
        if (date.year == 0 || date.year == calendar.get(Calendar.YEAR)) {
            return String.format("%d月%d日", date.month, date.day);
        } else {
            return String.format("%d年%d月%d日", date.year, date.month, date.day);
        }
    }

    /**
     * Builds the one-line summary shown in the time row. item.remindTime (epoch seconds) gives the
     * start time for every type.
     */
    private String buildDescription(NormalItem item) {
        String type = AppUtils.getRemindTypeName(item.remindType);
        StringBuilder sb = new StringBuilder();
        // end stays null when endType is neither 1 nor 2, and then no end clause is appended.
        Spacing start, end = null;

        // endType 1: explicit end date, endType 2: end computed from the repeat count
        if (item.remindType == 4) {
            // Weekly schedule: each digit 0–6 in remindDates becomes a weekday name starting with
            // Sunday at 0, and commas become the Chinese list mark, so "1,3" becomes "周一、周三".
            String v = item.remindDates;
            if (v != null) {
                v = v.replace("0", "周日").replace("1", "周一").replace("2", "周二").replace("3", "周三")
                        .replace("4", "周四").replace("5", "周五").replace("6", "周六").replace(",", "、");
            }
            start = AppUtils.parseDate(item.startDate);

            if (item.endType == 1) {
                end = AppUtils.parseDate(item.endDate);
            } else if (item.endType == 2) {
                Calendar calendar = Calendar.getInstance();
                // Calendar months are 0-based, hence month - 1; the time of day is zeroed so that
                // only whole days are added.
                calendar.set(start.year, start.month - 1, start.day, 0, 0, 0);
                // The repeat count is in weeks here; for example, endCount 2 puts the end 14 days
                // after the start date.
                calendar.add(Calendar.DATE, item.endCount * 7);
                end = new Spacing();
                end.year = calendar.get(Calendar.YEAR);
                end.month = calendar.get(Calendar.MONTH) + 1;
                end.day = calendar.get(Calendar.DATE);
            }

            sb.append(v);
            if (end != null) {
                sb.append("，");
                sb.append(formatDateChinese(end)).append("结束");
            }
        } else if (item.remindType == 5) {
            String v = item.remindDates;
            if (v != null) {
                // Monthly schedule: remindDates holds day-of-month numbers, so "1,15" first builds
                // "1日、15日、".
                String[] items = v.split(",");
                if (items.length > 0) {
                    for (String day : items) {
                        sb.append(day + "日、");
                    }
                    // Removes the trailing list mark left by the loop, turning "1日、15日、" into
                    // "1日、15日".
                    sb.delete(sb.length() - 1, sb.length());
                }
            }
            start = AppUtils.parseDate(item.startDate);

            if (item.endType == 1) {
                end = AppUtils.parseDate(item.endDate);
            } else if (item.endType == 2) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(start.year, start.month - 1, start.day, 0, 0, 0);
                // For monthly repeats the count is added as calendar months, so endCount 3 ends
                // three months after the start date.
                calendar.add(Calendar.MONTH, item.endCount);
                end = new Spacing();
                end.year = calendar.get(Calendar.YEAR);
                end.month = calendar.get(Calendar.MONTH) + 1;
                end.day = calendar.get(Calendar.DATE);
            }

            if (end != null) {
                sb.append("，");
                sb.append(formatDateChinese(end)).append("结束");
            }
        } else if (item.remindType == 6) {
            // Only separators between entries are added, since the mark is skipped while the
            // builder is still empty.
            List<Spacing> dateList = AppUtils.parseDates(item.remindDates);
            for (Spacing date : dateList) {
                if (sb.length() != 0) {
                    sb.append("、");
                }
                sb.append(formatDateChinese(date));
            }
        } else if (item.remindType == 3) {
            // Daily schedule: the summary always names the start date and adds an end date when
            // one is set or derived.
            start = AppUtils.parseDate(item.startDate);

            if (item.endType == 1) {
                end = AppUtils.parseDate(item.endDate);
            } else if (item.endType == 2) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(start.year, start.month - 1, start.day, 0, 0, 0);
                // The start day counts as the first repeat, hence endCount - 1: a start on day 5
                // with endCount 3 ends on day 7.
                calendar.add(Calendar.DATE, item.endCount - 1);
                end = new Spacing();
                end.year = calendar.get(Calendar.YEAR);
                end.month = calendar.get(Calendar.MONTH) + 1;
                end.day = calendar.get(Calendar.DATE);
            }

            if (end != null) {
                sb.append(formatDateChinese(start));
                sb.append("开始，");
                sb.append(formatDateChinese(end)).append("结束");
            } else {
                sb.append(formatDateChinese(start));
                sb.append("开始");
            }
        } else if (item.remindType == 7) {
            List<Spacing> dateList = AppUtils.parseDates(item.remindDates);
            for (Spacing date : dateList) {
                if (sb.length() != 0) {
                    sb.append("、");
                }
                sb.append(formatDateChinese(date));
            }
        } else if (item.remindType == 2) {
            // The interval in minutes is split into hours and minutes, so 90 becomes "1时30分".
            int h = item.intervalMinutes / 60;
            int m = item.intervalMinutes % 60;
            sb.append(String.format("提醒间隔:%d时%d分", h, m));

            String v = item.remindDates;
            if (v != null) {
                v = v.replace("0", "周日").replace("1", "周一").replace("2", "周二").replace("3", "周三")
                        .replace("4", "周四").replace("5", "周五").replace("6", "周六").replace(",", "、");
            }
            // periodStart and periodEnd are minutes from midnight, formatted as HH:mm; for
            // example, 510 gives "08:30".
            sb.append("，提醒时段:").append(v).append(" ")
                    .append(String.format("%02d:%02d", item.periodStart / 60, item.periodStart % 60))
                    .append("至").append(String.format("%02d:%02d", item.periodEnd / 60, item.periodEnd % 60));
        } else if (item.remindType == 0 || item.remindType == 1) {
            // Types 0 and 1 list their dates in the short numeric form of formatDate instead of
            // the Chinese one.
            List<Spacing> dateList = AppUtils.parseDates(item.remindDates);
            for (Spacing date : dateList) {
                if (sb.length() != 0) {
                    sb.append("、");
                }
                sb.append(formatDate(date));
            }
        }

        String timeDesc = sb.toString();
        // remindTime is in seconds; multiplying by 1000L gives milliseconds in long arithmetic,
        // and SimpleDateFormat renders them in the device's default time zone.
        String beginTime = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).format(new java.util.Date(item.remindTime * 1000L));

        // The interval type leaves out the clock time, since its active window is already part of
        // the description.
        if (item.remindType == 2)
            return type + "，" + timeDesc;
        else
            return type + "，" + timeDesc + "，时间:" + beginTime;
    }

    private void initViews(Context context) {
        setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout = new RelativeLayout(context);
        // The generated id lets the content container below be placed with the BELOW rule.
        headerLayout.setId(AppUtils.generateViewId());
        headerLayout.setBackgroundColor(0xffffd05e);
        addView(headerLayout, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView = new TextView(getContext());
        titleView.setText("提醒编辑");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTextColor(Color.BLACK);
        headerLayout.addView(titleView, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = AppUtils.scaleSize(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        // One shared listener serves the back button, both rows and save, and tells them apart by
        // comparing view identity.
        backButton.setOnClickListener(clickListener);
        headerLayout.addView(backButton, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, headerLayout.getId());
        lp.leftMargin = AppUtils.scaleSize(30);
        lp.rightMargin = AppUtils.scaleSize(30);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, lp);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentRow = new SettingRow(context);
        contentRow.setTitle("提醒内容:");
        container.addView(contentRow, llp);
        contentRow.setOnClickListener(clickListener);

        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        timeRow = new SettingRow(context);
        timeRow.setTitle("提醒时间:");
        container.addView(timeRow, llp);
        timeRow.setOnClickListener(clickListener);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(AppUtils.scaleSize(100));
        gd.setColor(0xffffd05e);

        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
        llp.topMargin = AppUtils.scaleSize(80);
        llp.leftMargin = AppUtils.scaleSize(40);
        llp.rightMargin = AppUtils.scaleSize(40);
        saveButton = new TextView(context);
        saveButton.setBackground(gd);
        container.addView(saveButton, llp);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        saveButton.setTextColor(Color.WHITE);
        saveButton.setText("保存");
        saveButton.setOnClickListener(clickListener);
        // Starts hidden to match the default editMode of true; setEditMode shows it for new items.
        saveButton.setVisibility(GONE);
    }

    public void setEditMode(boolean edit) {
        this.editMode = edit;
        // The title and the save button's visibility are both derived from the flag, so calling
        // this after construction keeps them consistent.
        titleView.setText(edit ? "提醒编辑" : "新增提醒");
        saveButton.setVisibility(this.editMode ? GONE : VISIBLE);
    }

    public void setItemInfo(NormalItem item) {
        this.item = item;

        // The same test is used when saving: a schedule counts as unset only when remindDates and
        // startDate are both empty.
        if (TextUtils.isEmpty(item.remindDates) && TextUtils.isEmpty(item.startDate)) {
            timeRow.setValue("请设置提醒时间");
        } else {
            String value = buildDescription(item);
            timeRow.setValue(value);
        }
        if (TextUtils.isEmpty(item.title)) {
            contentRow.setValue("请输入提醒内容");
        } else {
            // The title is stored as markup, so it is parsed and only its plain text is shown in
            // the row.
            HtmlSpanParser spanParser = new HtmlSpanParser();
            spanParser.parse(item.title);
            contentRow.setValue(spanParser.getPlainText());
        }
    }

    public void setOnEditListener(ResultCallback editListener) {
        this.editListener = editListener;
    }

    /**
     * This field initializer runs before the constructor body, so the listener is already assigned
     * when initViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The back button casts the page context to Activity, so the page must be built with
            // an Activity context.
            if (backButton == v) {
                ((Activity) getContext()).onBackPressed();
            } else if (contentRow == v) {
                RemindContentEditPage page = new RemindContentEditPage(getContext());
                page.setItemInfo(item);
                page.setOnEditListener(new ResultCallback() {
                    @Override
                    public void onResult(NormalItem data) {
                        HtmlSpanParser spanParser = new HtmlSpanParser();
                        // The row is refreshed from the shared item instead of the callback
                        // argument, so it shows whatever the sub-page wrote into that object.
                        spanParser.parse(item.title);
                        contentRow.setValue(spanParser.getPlainText());

                        // Only an existing item reports each change immediately; a new item waits
                        // for the save button.
                        if (editMode) {
                            editListener.onResult(item);
                        }
                    }
                });
                MainPage.getInstance().showOverlayPlain(page);
            } else if (timeRow == v) {
                RemindTimePage page = new RemindTimePage(getContext());
                page.setItemInfo(item);
                page.setOnEditListener(new ResultCallback() {
                    @Override
                    public void onResult(NormalItem data) {
                        // The summary is rebuilt from the shared item after the time page returns,
                        // using the same buildDescription path as setItemInfo.
                        timeRow.setValue(buildDescription(item));
                        if (editMode) {
                            editListener.onResult(item);
                        }
                    }
                });
                MainPage.getInstance().showOverlayPlain(page);
            } else if (saveButton == v) {
                // Saving requires both a non-empty title and some schedule; each failure shows a
                // toast and returns early, leaving the page open.
                if (TextUtils.isEmpty(item.title)) {
                    Toast.makeText(getContext(), "提醒内容不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(item.remindDates) && TextUtils.isEmpty(item.startDate)) {
                    Toast.makeText(getContext(), "请设置提醒时间！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener receives the item before the page removes itself from the overlay
                // stack.
                editListener.onResult(item);
                MainPage.getInstance().dismissOverlay(RemindEditPage.this);
            }
        }
    };

    /**
     * Two-line row: the title with a right-aligned value and arrow, then a 1-unit divider below.
     * RemindTimePage and TaskRepeatAlarmPage build their rows from it too.
     */
    static class SettingRow extends LinearLayout {
        private TextView titleView;
        private TextView valueView;
        private ImageView arrowView;
        private View divider;

        public SettingRow(Context context) {
            super(context);

            this.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llp.topMargin = AppUtils.scaleSize(30);
            RelativeLayout rl = new RelativeLayout(context);
            addView(rl, llp);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            titleView = new TextView(context);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            rl.addView(titleView, lp);

            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            LinearLayout ll = new LinearLayout(context);
            rl.addView(ll, lp);

            // The value has a fixed width of 450 scaled units and is cut with an ellipsis at the
            // end, so long summaries cannot push the arrow off the row.
            llp = new LinearLayout.LayoutParams(AppUtils.scaleSize(450), LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER_VERTICAL;
            llp.rightMargin = AppUtils.scaleSize(15);
            valueView = new TextView(context);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            valueView.setTextColor(0xff999999);
            valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            ll.addView(valueView, llp);

            // The arrow sits to the right of the value inside the same right-aligned horizontal
            // group.
            llp = new LinearLayout.LayoutParams(AppUtils.scaleSize(12), AppUtils.scaleSize(20));
            llp.gravity = Gravity.CENTER_VERTICAL;
            llp.rightMargin = AppUtils.scaleSize(10);
            arrowView = new ImageView(context);
            arrowView.setId(AppUtils.generateViewId());
            arrowView.setBackgroundResource(R.drawable.framework_arrows);
            ll.addView(arrowView, llp);

            // A divider 1 scaled unit tall, spaced 30 units below the content, separates this row
            // from the next one.
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(1));
            llp.topMargin = AppUtils.scaleSize(30);
            divider = new View(context);
            divider.setBackgroundColor(0xffdddddd);
            addView(divider, llp);
        }

        public String getValue() {
            return valueView.getText().toString();
        }

        public void setArrowVisible(boolean show) {
            // GONE frees the arrow's space, so the right-aligned value moves to the row's edge
            // when the arrow is hidden.
            arrowView.setVisibility(show ? VISIBLE : GONE);
        }

        public void setDividerVisible(boolean show) {
            divider.setVisibility(show ? VISIBLE : GONE);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        public void setValue(String value) {
            valueView.setText(value);
        }

        public void setValueColor(int color) {
            valueView.setTextColor(color);
        }

        public void setValueSingleLine(boolean single) {
            // Lets callers switch the value between one ellipsized line and wrapped text, for
            // example for long schedule summaries.
            valueView.setSingleLine(single);
        }
    }
}
