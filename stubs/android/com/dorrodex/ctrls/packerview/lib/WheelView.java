package com.dorrodex.ctrls.packerview.lib;

import android.content.Context;
import android.widget.NumberPicker;

import wheel.WheelAdapter;

/**
 * Stand-in for the wheel of the picker-view library that TimePickerView was written against (no
 * registry serves it): a NumberPicker that shows the adapter's items.
 */
public class WheelView extends NumberPicker {
    private boolean customTextSize;

    public WheelView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void setCustomTextSizeEnable(boolean enable) {
        customTextSize = enable;
    }

    /** Size in sp, applied when custom text sizes are enabled. */
    @Override
    public void setTextSize(float size) {
        if (customTextSize) {
            super.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        }
    }

    public void setAdapter(WheelAdapter adapter) {
        String[] values = new String[adapter.getItemCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(adapter.getItem(i));
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(values.length - 1);
        setDisplayedValues(values);
    }

    public void setCurrentItem(int index) {
        setValue(index);
    }

    public int getCurrentItem() {
        return getValue();
    }
}
