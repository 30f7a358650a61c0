/*
 * NumberPicker restyled through reflection on its private fields. init sets a range of 1 to 10, a
 * white background, a transparent divider, black text at size 20, no wrapping and blocked focus.
 * It then strips the input filters from the inner text field. Both text setters store their value
 * in a field and call applyTextStyle, which writes colour and size into the wheel paint and the
 * inner EditText. When a private field cannot be found, the error is printed and that part keeps
 * its stock look.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * 自定义NumberPicker
 * 功能：
 * 1.限制选中的内容不可编辑
 * 2.自定义数字部分的字号和颜色
 * 3.自定义数字之间的分隔线的颜色
 */
public class StyledNumberPicker extends NumberPicker {
    private static final int MIN_VALUE = 1;
    private static final int MAX_VALUE = 10;
    private static final int DEFAULT_VALUE = 1;
    private static final float DEFAULT_TEXT_SIZE = 20;
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    private static final int DEFAULT_SEPARATOR_COLOR = Color.TRANSPARENT;

    private int textColor;
    private float textSize;
    private int separatorColor;
    private boolean focusability;

    public StyledNumberPicker(Context context) {
        super(context);

        init();
    }

    private void init() {
        // 设置数字部分的最小值
        setMinValue(MIN_VALUE);
        // 设置数字部分的最大值
        setMaxValue(MAX_VALUE);
        // 设置默认值
        setValue(DEFAULT_VALUE);
        // 设置背景
        setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
        // 设置分割线颜色
        setSeparatorColor(DEFAULT_SEPARATOR_COLOR);
        // 设置数字部分的样式
        setTextColor(DEFAULT_TEXT_COLOR);
        // This call must follow setTextColor: until it runs, textSize is still 0, and
        // applyTextStyle writes whatever value is stored.
        setTextSize(DEFAULT_TEXT_SIZE);
        // 设置是否循环选择
        setWrapSelectorWheel(false);
        // 设置选择器不可编辑
        setFocusability(false);

        // 消除文本框的输入过滤器
        try {
            // The inner text field is reached by its private name, and an empty filter array
            // replaces whatever filters NumberPicker put on it.
            Field mInputTextField = NumberPicker.class.getDeclaredField("mInputText");
            mInputTextField.setAccessible(true);

            EditText mInputText = (EditText) (mInputTextField.get(this));
            mInputText.setFilters(new InputFilter[]{});

        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // 应用文本样式
    private void applyTextStyle() {
        // Only the first EditText child is styled; the method returns after it and calls
        // invalidate so the wheel redraws with the changed paint.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field mSelectorWheelPaintField = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
                    mSelectorWheelPaintField.setAccessible(true);

                    Paint mSelectorWheelPaint = ((Paint) mSelectorWheelPaintField.get(this));
                    mSelectorWheelPaint.setColor(textColor);
                    // The wheel paint takes textSize as pixels, while the EditText gets the same
                    // number converted to sp, so both render at the same pixel size.
                    mSelectorWheelPaint.setTextSize(textSize);

                    EditText text = (EditText) child;
                    text.setTextColor(textColor);
                    text.setTextSize(pxToSp(getContext(), textSize));
                    invalidate();
                    return;

                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 设置选择器的可编辑性
     */
    private void setFocusability(boolean focusability) {
        this.focusability = focusability;
        // Blocking descendant focus keeps the inner EditText from taking focus, so the shown value
        // cannot be typed over.
        setDescendantFocusability(this.focusability ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * 设置分割线颜色
     */
    public void setSeparatorColor(int color) {
        this.separatorColor = color;

        // Scans the declared fields for the divider drawable by name; if none matches, only the
        // stored colour changes. No invalidate follows, so the new divider shows on the next
        // redraw.
        for (Field field : NumberPicker.class.getDeclaredFields()) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    field.set(this, new ColorDrawable(this.separatorColor));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * 设置数字部分的颜色
     */
    @Override
    public void setTextColor(int color) {
        this.textColor = color;
        applyTextStyle();
    }

    /**
     * 设置数字部分的字号
     */
    @Override
    public void setTextSize(float size) {
        this.textSize = size;
        applyTextStyle();
    }

    private float pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // Divides by scaledDensity: with a scaledDensity of 3, 20 px becomes about 6.67 sp.
        return (pxValue / fontScale);
    }

    public boolean isFocusability() {
        return focusability;
    }

    public int getSeparatorColor() {
        return separatorColor;
    }

    @Override
    public int getTextColor() {
        return textColor;
    }
}
