/*
 * Draws a fixed vertical stack: a spinner of 64 scaled units centred above a white caption, on a
 * rounded, semi-transparent dark box. After construction only the caption changes, through
 * setText.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;

/**
 * A spinner over a caption on a rounded, dark, see-through box, shown while a request runs.
 */
public class LoadingView extends LinearLayout {
    private final TextView textView;

    public LoadingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // One GradientDrawable supplies both the fill and the corner radius, so no drawable
        // resource is needed.
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(AppUtils.scaleSize(16));
        setBackground(background);

        LayoutParams spinnerP = new LayoutParams(AppUtils.scaleSize(64), AppUtils.scaleSize(64));
        spinnerP.gravity = Gravity.CENTER_HORIZONTAL;
        // A ProgressBar with its default style is indeterminate, so it keeps spinning for as long
        // as this view is shown.
        addView(new ProgressBar(context), spinnerP);

        LayoutParams textP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textP.gravity = Gravity.CENTER_HORIZONTAL;
        // The caption sits 12 scaled units under the spinner and stays empty until setText is
        // called.
        textP.topMargin = AppUtils.scaleSize(12);
        textView = new TextView(context);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        addView(textView, textP);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
