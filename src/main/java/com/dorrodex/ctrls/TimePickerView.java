/*
 * Builds a time selection panel: a title, an hour wheel and a minute wheel side by side, and
 * cancel and confirm buttons. The wheels are backed by two string lists that the constructor fills
 * once, 24 hour labels and 60 zero-padded minute labels, which the two inner adapters expose. Each
 * label sits at the index equal to its value, so a wheel's current index is the hour or minute
 * itself, and setCurrentTime and the getters work with plain numbers. The buttons have no
 * behaviour of their own; callers attach click listeners and read the selected time from them.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.packerview.lib.WheelView;
import com.dorrodex.utils.AppUtils;

import java.util.ArrayList;

import wheel.WheelAdapter;

public class TimePickerView extends LinearLayout {
    private TextView titleView;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * The lists are indexed by value: hours.get(7) is "7时" and minutes.get(5) is "05分".
     */
    private ArrayList<String> hours = new ArrayList<>();
    private ArrayList<String> minutes = new ArrayList<>();
    private TextView cancelButton;
    private TextView okButton;

    public TimePickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    /*
     * 标题样式
     * ----------------------------------------------------------------------------*/
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleP.topMargin = AppUtils.toPx(30);
        titleP.bottomMargin = AppUtils.toPx(30);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleView.setTextColor(0xFF000000);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, titleP);
    /*
     * 选择器样式
     * ----------------------------------------------------------------------------*/
        LinearLayout.LayoutParams pickerP = new LinearLayout.LayoutParams(
                AppUtils.toPx(600), LayoutParams.WRAP_CONTENT);
        pickerP.topMargin = AppUtils.toPx(30);
        pickerP.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(HORIZONTAL);
        addView(linearLayout, pickerP);

        LinearLayout.LayoutParams wheelP = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Both wheels wrap their content and have weight 1, so they share the row's spare width
        // equally.
        wheelP.weight = 1;

        // 时
        hourWheel = new WheelView(context);
        for (int i = 0; i < 24; i++) {
            hours.add(i + "时");
        }
        hourWheel.setCustomTextSizeEnable(true);
        hourWheel.setTextSize(20);
        hourWheel.setAdapter(new HourAdapter());
        linearLayout.addView(hourWheel, wheelP);

        // 分
        wheelP = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wheelP.weight = 1;

        minuteWheel = new WheelView(context);
        for (int i = 0; i < 60; i++) {
            // %02d pads to two digits, so minutes read 00 to 59, while hours stay unpadded, 0 to
            // 23.
            minutes.add(String.format("%02d分", i));
        }
        minuteWheel.setCustomTextSizeEnable(true);
        minuteWheel.setTextSize(20);
        minuteWheel.setAdapter(new MinuteAdapter());
        linearLayout.addView(minuteWheel, wheelP);
    /*
     * 按钮样式
     * ----------------------------------------------------------------------------*/
        LinearLayout.LayoutParams infoP = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoP.gravity = Gravity.CENTER_HORIZONTAL;
        infoP.topMargin = AppUtils.toPx(50);
        infoP.bottomMargin = AppUtils.toPx(30);

        LinearLayout lineBtns = new LinearLayout(context);
        lineBtns.setOrientation(HORIZONTAL);
        addView(lineBtns, infoP);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(AppUtils.toPx(100));
        drawable.setColor(0xFFDDDDDD);

        LinearLayout.LayoutParams nullP = new LinearLayout.LayoutParams(
                AppUtils.toPx(240), AppUtils.toPx(90));
        cancelButton = new TextView(context);
        cancelButton.setBackground(drawable);
        lineBtns.addView(cancelButton, nullP);

        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cancelButton.setTextColor(0xFF333333);
        cancelButton.setText("取消");

    /*
     * 确定按钮
     * ----------------------------------------------------------------------------*/
        drawable = new GradientDrawable();
        drawable.setCornerRadius(AppUtils.toPx(100));
        drawable.setColor(0xFFFFD05E);

        LinearLayout.LayoutParams sendP = new LinearLayout.LayoutParams(
                AppUtils.toPx(240), AppUtils.toPx(90));
        sendP.leftMargin = AppUtils.toPx(60);
        okButton = new TextView(context);
        okButton.setBackground(drawable);
        lineBtns.addView(okButton, sendP);

        okButton.setGravity(Gravity.CENTER);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        okButton.setTextColor(0xFFFFFFFF);
        okButton.setText("确定");
    }

    public void setCurrentTime(int hour, int minute) {
        // Both values are wheel indices that equal the hour and minute; only 0..23 and 0..59 match
        // a label.
        hourWheel.setCurrentItem(hour);
        minuteWheel.setCurrentItem(minute);
    }

    public int getHour() {
        // This is the selected index, which equals the hour because hours.get(i) is the label for
        // i.
        return hourWheel.getCurrentItem();
    }

    public int getMinute() {
        return minuteWheel.getCurrentItem();
    }

    public void setCancelListener(OnClickListener listener) {
        // The picker does nothing on its own when a button is clicked; the listener decides
        // whether to close it and read getHour and getMinute.
        cancelButton.setOnClickListener(listener);
    }

    public void setOkListener(OnClickListener listener) {
        okButton.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Exposes the hours list to the WheelView; indexOf maps a label back to its hour, so "13时"
     * gives 13 and any other object gives -1.
     */
    private class HourAdapter implements WheelAdapter {
        @Override
        public int getItemCount() {
            return hours.size();
        }

        @Override
        public Object getItem(int index) {
            return hours.get(index);
        }

        @Override
        public int indexOf(Object o) {
            return hours.indexOf(o);
        }
    }

    /**
     * Works like HourAdapter for minutes; indexOf("05分") is 5, while the unpadded "5分" is not
     * found and gives -1.
     */
    private class MinuteAdapter implements WheelAdapter {
        @Override
        public int getItemCount() {
            return minutes.size();
        }

        @Override
        public Object getItem(int index) {
            return minutes.get(index);
        }

        @Override
        public int indexOf(Object o) {
            return minutes.indexOf(o);
        }
    }
}
