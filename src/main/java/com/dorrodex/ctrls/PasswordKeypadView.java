/*
 * Lays out nine round digit keys, 1 through 9, in three centred rows of three and collects taps
 * into a growing string. Each tap flashes the tapped key, appends its digit to a shared buffer and
 * then hands the whole buffer so far to the registered listener. The buffer is emptied only by
 * clearInput, so the listener decides when a code is complete and has to reset it.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;

public class PasswordKeypadView extends LinearLayout {
    public interface OnPasswordInputListener {
        void onPasswordInput(String password);
    }

    /**
     * A single key: a rounded, stroked label underneath and a rounded tinted overlay on top, which
     * stays hidden until flash shows it.
     */
    private class KeyButton extends RelativeLayout {
        private int number;
        private TextView label;
        private View overlay;

        public KeyButton(Context context) {
            super(context);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(AppUtils.toPx(80));
            drawable.setStroke(AppUtils.toPx(2), 0xFF666666);

            label = new TextView(context);
            label.setTextColor(0xFF333333);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            label.setGravity(Gravity.CENTER);
            label.setBackground(drawable);
            addView(label, param);

            param = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            drawable = new GradientDrawable();
            drawable.setCornerRadius(AppUtils.toPx(80));
            drawable.setColor(0x30FFB500);

            overlay = new View(context);
            overlay.setBackground(drawable);
            // The overlay is added after the label, so it draws above it in the RelativeLayout; it
            // starts hidden.
            addView(overlay, param);
            overlay.setVisibility(GONE);
        }

        private void setNumber(int number) {
            this.number = number;
            label.setText(number + "");
        }

        /**
         * Shows the overlay and fades it from opaque to transparent over 500 ms; the end callback
         * hides it again, so the next tap starts from a hidden overlay.
         */
        public void flash() {
            overlay.setVisibility(VISIBLE);
            AlphaAnimation aa2 = new AlphaAnimation(1.0f, 0.0f);
            aa2.setDuration(500);
            aa2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    overlay.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            overlay.setAnimation(aa2);
            aa2.start();
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * Digits collected since the last clearInput; each tap adds one character, so taps on 3, 7 and
     * 1 give "371".
     */
    private String inputBuffer = "";
    private OnPasswordInputListener passwordListener;
    /**
     * One listener serves all nine keys; the cast holds because it is registered only on KeyButton
     * instances.
     */
    private OnClickListener keyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            KeyButton key = (KeyButton) v;
            key.flash();

            // The listener gets the full buffer, not just the new digit: taps on 3 and then 7
            // report "3" and then "37".
            inputBuffer += key.getNumber() + "";
            if (passwordListener != null) {
                passwordListener.onPasswordInput(inputBuffer);
            }
        }
    };

    public PasswordKeypadView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout line = null;
        // i runs from 0 to 8, and a new row starts at 0, 3 and 6, so line is set before the first
        // key is added; keys are numbered i+1, giving rows 1-3, 4-6 and 7-9.
        for (int i = 0; i < 9; i++) {
            // 创建新行
            if (i % 3 == 0) {
                LayoutParams lineP = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lineP.gravity=Gravity.CENTER_HORIZONTAL;
                line = new LinearLayout(context);
                addView(line, lineP);
            }

            LayoutParams keyP = new LayoutParams(AppUtils.toPx(160), AppUtils.toPx(130));
            KeyButton key = new KeyButton(context);
            key.setPadding(AppUtils.toPx(30), AppUtils.toPx(15), AppUtils.toPx(30), AppUtils.toPx(15));
            key.setNumber(i + 1);
            key.setOnClickListener(keyClickListener);

            line.addView(key, keyP);
        }
    }

    public void clearInput() {
        // The listener is not notified; after clearing, the next tap reports a one-digit string.
        inputBuffer = "";
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        this.passwordListener = listener;
    }
}
