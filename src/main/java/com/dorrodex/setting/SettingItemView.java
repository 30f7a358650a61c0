/*
 * A single settings row: a title on the left and, on the right, either a message with an arrow or
 * a switch, above a thin divider. setSwitchMode chooses which right-hand part shows, and onLayout
 * widens the switch's touch area only while the switch is visible. A listener given to
 * setOnClickListener receives both row taps and switch changes, with the row itself as the view
 * each time.
 */
package com.dorrodex.setting;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

/**
 * 设置项
 */
public class SettingItemView extends RelativeLayout {
    private TextView titleView;
    private TextView messageView;
    private ImageView arrowView;
    private View divider;
    private SwitchButton switchView;
    /**
     * Kept alongside the View's own listener so that switch changes can be reported through the
     * same callback.
     */
    private View.OnClickListener clickListener;

    public SettingItemView(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        setBackgroundDrawable(AppUtils.newSelector(context, new ColorDrawable(0xffffffff), new ColorDrawable(0xffcccccc)));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        lp.leftMargin = AppUtils.dpToPx(30);

        titleView = new TextView(context);
        titleView.setTextColor(0xff333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        addView(titleView, lp);

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(CENTER_VERTICAL);
        lp2.addRule(ALIGN_PARENT_RIGHT);
        lp2.rightMargin = AppUtils.dpToPx(30);

        // Wrapper that keeps the message and the arrow side by side against the right margin.
        LinearLayout layout = new LinearLayout(getContext());
        addView(layout, lp2);

        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        messageView.setTextColor(0xffaaaaaa);
        layout.addView(messageView, lp5);

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(AppUtils.dpToPx(14), AppUtils.dpToPx(24));
        lp3.leftMargin = AppUtils.dpToPx(15);

        arrowView = new ImageView(context);
        arrowView.setId(AppUtils.generateViewId());
        arrowView.setBackgroundResource(R.drawable.framework_arrows);
        layout.addView(arrowView, lp3);

        LayoutParams lp4 = new LayoutParams(AppUtils.dpToPx(80), AppUtils.dpToPx(52));
        lp4.addRule(CENTER_VERTICAL);
        lp4.addRule(ALIGN_PARENT_RIGHT);
        lp4.rightMargin = AppUtils.dpToPx(30);
        switchView = new SwitchButton(context);
        switchView.setId(AppUtils.generateViewId());
        // Hidden by default, so the row starts in message-and-arrow mode.
        switchView.setVisibility(GONE);
        switchView.setOnSwitchListener(new SwitchButton.OnSwitchListener() {
            @Override
            public void onSwitchChanged(SwitchButton v, boolean value) {
                if(clickListener != null) {
                    // Passing the row rather than the switch lets one handler serve both taps and
                    // toggles. The handler can call getSwitch to read the new state.
                    clickListener.onClick(SettingItemView.this);
                }
            }
        });
        addView(switchView, lp4);


        // A 1dp divider along the bottom, inset 30dp to line up with the title.
        LayoutParams lp0 = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(1));
        lp0.addRule(ALIGN_PARENT_BOTTOM);
        lp0.leftMargin = AppUtils.dpToPx(30);
        divider = new View(context);
        divider.setBackgroundColor(0xffebebeb);
        addView(divider, lp0);
    }

    /**
     * Switch mode hides the arrow and the message. Turning it off restores both and hides the
     * switch.
     */
    public void setSwitchMode(boolean bOn) {
        if(bOn == false) {
            switchView.setVisibility(GONE);
            arrowView.setVisibility(VISIBLE);
            messageView.setVisibility(VISIBLE);
        } else {
            switchView.setVisibility(VISIBLE);
            arrowView.setVisibility(GONE);
            messageView.setVisibility(GONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(switchView.getVisibility() == VISIBLE) {
            // The delegate area runs from 80dp left of the switch to the row's right edge, at full
            // height. For example, a 1080px row with a 240px switch at 3x density (80dp = 240px)
            // gives x from 600 to 1080. The coordinates are local to this view, hence r - l and b
            // - t.
            Rect rect = new Rect(r - l - switchView.getWidth()-AppUtils.dpToPx(80), 0, r - l, b - t);
            setTouchDelegate(new TouchDelegate(rect, switchView));
        } else {
            setTouchDelegate(null);
        }
    }

    /**
     * Changes the existing layout params in place, so the new inset appears once the row lays out
     * again.
     */
    public void setBtmLinesMarginLeft(int margin) {
        LayoutParams lp = (LayoutParams) divider.getLayoutParams();
        lp.leftMargin = margin;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Calls super so that the row still reacts to its own taps.
        super.setOnClickListener(l);
        clickListener = l;
    }

    public void setArrowVisible(boolean b) {
        arrowView.setVisibility(b ? VISIBLE : GONE);
    }

    public boolean getSwitch() {
        return switchView.getSwitch();
    }

    public void setBtmLinesVisable(int visibility) {
        divider.setVisibility(visibility);
    }

    public void setMessage(String text) {
        messageView.setText(text);
    }

    public void setMessageTextSize(int size) {
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setSwitch(boolean value) {
        switchView.setSwtich(value);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleSize(int size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
