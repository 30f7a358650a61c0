/*
 * Full-size overlay that holds a vertical menu panel and slides the panel down into view or up out
 * of view. init builds the panel once. addItem appends text rows and dividers to it. toggle and
 * hide animate that same panel while switching the overlay between VISIBLE and GONE. A click on
 * the overlay outside the panel calls hide, so the overlay works as a tap-to-dismiss backdrop.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

/**
 * 气泡菜单
 * 以动画显示或隐藏
 */

public class PopupMenuView extends FrameLayout {

    //菜单项目容器
    private LinearLayout container;

    public PopupMenuView(Context context) {
        super(context);

        // The default panel width is 200 passed through AppUtils.dpToPx; the other constructor
        // uses the width as given, in pixels.
        init(context, AppUtils.dpToPx(200));
    }

    public PopupMenuView(Context context, int width) {
        super(context);

        init(context, width);
    }

    private void init(Context context, int width) {
        // Taps that reach the overlay itself dismiss the menu; the panel is made clickable below
        // so taps on it do not fall through to this listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        //内容
        FrameLayout.LayoutParams containerParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        // Right gravity pins the panel to the overlay's right edge until setGravity changes it.
        containerParams.gravity = Gravity.RIGHT;

        container = new LinearLayout(context);
        container.setBackgroundResource(R.drawable.popupmenu_bg);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setClickable(true);
        addView(container, containerParams);
    }

    //添加项目
    public View addItem(String text, int color, OnClickListener listener, boolean isTail) {
        //项目
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Each item is a full-width row with 20 dp of vertical padding, and rows are appended in
        // call order, so the menu reads top to bottom in the order items were added.
        itemParams.gravity = Gravity.CENTER_HORIZONTAL;
        TextView itemView = new TextView(getContext());
        itemView.setText(text);
        itemView.setBackgroundColor(0xFFFFFFFF);
        itemView.setGravity(Gravity.CENTER_HORIZONTAL);
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        itemView.setTextColor(color);
        itemView.setPadding(0, AppUtils.dpToPx(20), 0, AppUtils.dpToPx(20));
        container.addView(itemView, itemParams);
        itemView.setOnClickListener(listener);

        //线
        if (!isTail) {
            // A 1 px grey divider follows every item not marked as tail; passing isTail for the
            // last item avoids a line under it.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            View line = new View(getContext());
            line.setBackgroundColor(0xFFE0E0E0);
            container.addView(line, lineParams);
        }

        // The row is returned so the caller can restyle it or keep a reference.
        return itemView;
    }

    //隐藏
    public void hide() {
        // Hiding only starts from VISIBLE, so calls while the overlay is already GONE do nothing.
        if (getVisibility() == VISIBLE) {
            AnimationSet animationSet = new AnimationSet(true);

            // The panel moves from its own position to one full panel height above it (toY -1.0
            // relative to itself) over 200 ms.
            Animation transAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            transAnimation.setDuration(200L);
            transAnimation.setInterpolator(new AccelerateInterpolator());

            // Fill-after holds the panel at its end offset until the listener sets the overlay
            // GONE, instead of snapping back first.
            animationSet.setFillAfter(true);
            animationSet.addAnimation(transAnimation);
            container.startAnimation(animationSet);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(GONE);
                }


                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });
        }
    }

    //显示或隐藏
    public void toggle() {
        if (getVisibility() == VISIBLE) {
            hide();
        } else {
            // The overlay must be visible before the animation starts; the panel then slides from
            // one panel height above down to its resting place over the 300 ms set on the
            // animation set.
            setVisibility(VISIBLE);
            AnimationSet animationSet = new AnimationSet(true);

            Animation transAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            transAnimation.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(transAnimation);
            animationSet.setDuration(300L);
            animationSet.setFillAfter(true);
            container.startAnimation(animationSet);
        }
    }

    public void setGravity(int gravity) {
        // The cast holds because init added the panel with FrameLayout.LayoutParams; setting the
        // params again makes the panel lay out with the new gravity.
        FrameLayout.LayoutParams layoutParams = (LayoutParams) container.getLayoutParams();
        layoutParams.gravity = gravity;
        container.setLayoutParams(layoutParams);
    }

    public void clearItems() {
        // Removes rows and dividers alike, leaving an empty panel for new addItem calls.
        container.removeAllViews();
    }
}
