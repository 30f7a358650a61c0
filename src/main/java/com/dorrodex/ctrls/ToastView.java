/*
 * Shows a rounded, translucent message label in one shared overlay container that attach places
 * inside a parent view group. show fills that container with this toast's label and positions it
 * near the top or the bottom. It then fades the label in, and after the set duration fades it out
 * and hides the container. The container is static, so attach has to run before show, all toasts
 * share one container, and a new show replaces the toast currently shown.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.utils.AppUtils;

public class ToastView extends FrameLayout {
    // Toast显示的时长
    private int duration = 3000;
    // 显示位置
    private int gravity = Gravity.BOTTOM;
    // 显示的文本视图
    private TextView textView;
    /**
     * These are static, so every instance uses the container from the latest attach; until attach
     * is called, show returns without doing anything.
     */
    private static ViewGroup parentView;
    private static ViewGroup.LayoutParams containerParams;
    private static FrameLayout container;

    public ToastView(Context context) {
        super(context);
        this.textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setMaxWidth(AppUtils.toPx(600));

        // 设置样式
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(AppUtils.toPx(15));
        drawable.setColor(0x80000000);

        textView.setPadding(AppUtils.toPx(30), AppUtils.toPx(15), AppUtils.toPx(30), AppUtils.toPx(15));
        textView.setBackground(drawable);
    }

    public static ToastView makeText(Context context, String text, int duration) {
        ToastView toast = new ToastView(context);
        toast.setText(text);
        toast.setDuration(duration);
        return toast;
    }

    public void show() {
        // 如果未初始化容器
        if (parentView == null) {
            return;
        }

        // 生成动画
        AnimationSet animationSet = new AnimationSet(true);

        AlphaAnimation aa1 = new AlphaAnimation(0.0f, 1.0f);
        aa1.setDuration(2000);

        AlphaAnimation aa2 = new AlphaAnimation(1.0f, 0.0f);
        aa2.setDuration(2000);
        // The fade out starts duration ms after the set begins: with the default 3000 the label
        // fades in from 0 to 2000 ms and out from 3000 to 5000 ms.
        aa2.setStartOffset(duration);
        aa2.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                // Hiding the container when the fade out ends keeps the invisible label out of the
                // way; fillAfter alone would leave it transparent but still VISIBLE.
                container.setVisibility(GONE);
            }
        });

        animationSet.addAnimation(aa1);
        animationSet.addAnimation(aa2);
        animationSet.setFillAfter(true);

        // 显示布局
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (gravity == Gravity.BOTTOM) {
            // The label sits a fifth of the screen height from the chosen edge, e.g. 384 px on a
            // 1920 px screen; any other gravity gets no margin.
            param.bottomMargin = AppUtils.getScreenHeight() / 5;
        } else if (gravity == Gravity.TOP) {
            param.topMargin = AppUtils.getScreenHeight() / 5;
        }
        param.gravity = Gravity.CENTER_HORIZONTAL | gravity;

        // The old animation is cleared and the old label removed so a new toast can replace one
        // still on screen; bringToFront lifts the container above siblings added after attach.
        container.clearAnimation();
        container.removeAllViews();
        container.addView(textView, param);
        container.setVisibility(VISIBLE);
        container.bringToFront();
        container.startAnimation(animationSet);
    }

    public void setDuration(int duration) {
        this.duration = duration;
        // 默认播放时长
        if (duration == Toast.LENGTH_LONG) {
            this.duration = 5000;
        } else if (duration == Toast.LENGTH_SHORT) {
            this.duration = 3000;
        }
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        // The offsets are ignored; only TOP and BOTTOM also add an edge margin in show.
        this.gravity = gravity;
    }

    public void setText(String msg) {
        textView.setText(msg);
    }

    /**
     * This must be called before any show; each call creates and adds a new hidden container, and
     * later toasts use only the newest one.
     */
    public static void attach(ViewGroup parent, ViewGroup.LayoutParams params) {
        containerParams=params;
        parentView=parent;
        container = new FrameLayout(parentView.getContext());
        container.setVisibility(GONE);
        parentView.addView(container, containerParams);
    }
}
