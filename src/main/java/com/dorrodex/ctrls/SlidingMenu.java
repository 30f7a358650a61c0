/*
 * Builds a slide-out side menu on a horizontal scroll view whose single LinearLayout child holds
 * the menu first and the content after it. A scroll x of maxOffset (screen width minus a 200 dp
 * margin) hides the menu, and an x of 0 shows it; isOpen records which of the two the view should
 * rest at. scrollLocked decides whether onScrollChanged snaps back to that rest position: touches
 * and animations set it, and resetRunnable clears it later unless a finger is down. Both
 * setContent and setMenu must be called before scrolling, opening or closing, because those paths
 * use the menu, content and shadow views.
 */
package com.dorrodex.ctrls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorrodex.utils.AppUtils;

/**
 * 可滑出隐藏菜单
 *
 */
public class SlidingMenu extends HorizontalScrollView {
    private View shadowView;
    private ViewGroup contentView, menuView;
    /**
     * While scrollLocked is false, onScrollChanged forces the scroll back to 0 or maxOffset; drags
     * and smooth scrolls set it so they can move freely.
     */
    private boolean laidOut, isOpen, slidingEnabled=true, scrollLocked, isTouching;
    /**
     * halfOffset is the release point between opening and closing; downScrollX and downTime feed
     * the fling speed check.
     */
    private int maxOffset, halfOffset, downScrollX = 0;
    private int screenWidth, menuMargin/*右侧滑出菜单时距屏幕左边距，单位dip*/;

    private Handler handler = new Handler();
    private long downTime = 0;
    /**
     * Clears the lock after a delay, but leaves it set while a touch is in progress so a drag is
     * not snapped back.
     */
    private Runnable resetRunnable = new Runnable() {

        @Override
        public void run() {
            if (!isTouching)
                scrollLocked = false;
        }
    };
    private LinearLayout container;

    public SlidingMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        screenWidth = AppUtils.getScreenWidth();
        menuMargin = AppUtils.dpToPx(200);
        container = new LinearLayout(context);
        addView(container);
    }

    public SlidingMenu(Context context) {
        this(context, null, 0);
    }

    /**
     * 设置开启时是否允许滑动
     * @param enabled
     */
    public void setSlidingForOpen(boolean enabled){
        slidingEnabled = enabled;
    }

    private void updateWidths() {
        // Example: a 1080 px screen and a 600 px margin give a 480 px menu and a 240 px halfway
        // point; the content is made as wide as the screen.
        maxOffset = screenWidth - menuMargin;
        halfOffset = maxOffset / 2;
        //设置菜单和内容宽度
        if (menuView != null)
            menuView.getLayoutParams().width = maxOffset;
        if (contentView != null)
            contentView.getLayoutParams().width = screenWidth;
    }

    /**
     * Locks before scrolling so onScrollChanged does not snap the smooth scroll back, then
     * restarts the 1 s unlock delay.
     */
    private void animateTo(int x) {
        scrollLocked = true;
        smoothScrollTo(x, 0);
        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, 1000);
    }

    /**
     * 关闭菜单
     */
    public void closeMenu() {
        if (isOpen) {
            animateTo(maxOffset);
            isOpen = false;
        }
        // The shadow is hidden even when the menu was already closed.
        shadowView.setVisibility(View.GONE);
    }

    /**
     * 立即关闭菜单
     */
    public void closeMenuImmediately() {
        if (isOpen) {
            scrollLocked = true;
            scrollTo(maxOffset, 0);
            handler.removeCallbacks(resetRunnable);
            // No animation runs here, so a shorter 100 ms lock is enough.
            handler.postDelayed(resetRunnable, 100);
            isOpen = false;
            shadowView.setVisibility(View.GONE);
        }
    }

    /**
     * 打开菜单
     */
    public void openMenu() {
        if (isOpen)
            return;

        animateTo(0);
        isOpen = true;
        // Raises the full-size shadow above the content's other children so a tap on it closes the
        // menu.
        shadowView.bringToFront();
        shadowView.setVisibility(View.VISIBLE);
    }

    public void toggleMenu() {
        if (isOpen)
            closeMenu();
        else
            openMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch state is recorded here as well as in onTouchEvent, because a DOWN that a
                // child handles never reaches onTouchEvent.
                downTime = System.currentTimeMillis();
                downScrollX = getScrollX();
                isTouching = true;
                scrollLocked = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                handler.removeCallbacks(resetRunnable);
                handler.postDelayed(resetRunnable, 1000);
                break;
        }
        // When the menu is closed and sliding to open is disabled, touches are not intercepted and
        // stay with the children.
        if (!isOpen&&!slidingEnabled) // 不允许滑动
            return false;

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Each layout change starts the view closed, with the menu scrolled out of view.
            scrollTo(maxOffset, 0);
            laidOut = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Widths are applied before the first layout; after it, setContent and setMenu reapply
        // them.
        if(!laidOut)
            updateWidths();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Outside a drag or animation, any scroll is pushed back to the rest position of the
        // current state.
        if (!scrollLocked) {
            if (isOpen) {
                if (l != 0) {
                    l = 0;
                    scrollTo(l, 0);
                }
            } else {
                if (l != maxOffset) {
                    l = maxOffset;
                    scrollTo(l, 0);
                }
            }
        }
        // ratio runs from 0 when open to 1 when closed. Closed gives a menu at scale 0.7 and alpha
        // 0.6, shifted right by 0.7 of maxOffset, with content at scale 1. Open gives a full-size
        // menu and content at 0.8. Halfway, ratio 0.5 gives a menu scale of 0.85 and a content
        // scale of 0.9.
        float ratio = l * 1.0f / maxOffset;

        float scaleS = 1.0f - 0.3f * ratio;
        float scaleC = 0.8f + 0.2f * ratio;

        menuView.setScaleX(scaleS);
        menuView.setScaleY(scaleS);
        menuView.setAlpha(0.6f + 0.4f * (1 - ratio));
        menuView.setTranslationX(maxOffset * ratio * 0.7f);

        // The content scales about its left edge at mid height, so that edge stays next to the
        // menu.
        contentView.setPivotX(0);
        contentView.setPivotY(contentView.getHeight() / 2);
        contentView.setScaleX(scaleC);
        contentView.setScaleY(scaleC);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //检测滑动速度，决定展开还是收缩
                downTime = System.currentTimeMillis();
                downScrollX = getScrollX();
                scrollLocked = true;
                isTouching = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                //检测滑动速度，决定展开还是收缩
                int currentScrollX = getScrollX();
                // Past the halfway point means closed: with halfOffset 240, releasing at x 300
                // closes and releasing at 200 opens.
                boolean shouldOpen = currentScrollX > halfOffset ? false : true;
                if (shouldOpen != isOpen)
                    isOpen = shouldOpen;
                else {
                    //计算滑动速度，速度过快滑动会直接快速展开或收回菜单
                    float speed = (float) (currentScrollX - downScrollX)
                            / (int) (System.currentTimeMillis() - downTime);
                    if (speed > 0.5f && isOpen)
                        isOpen = false;
                    else if (speed < -0.5f && !isOpen)
                        isOpen = true;
                }

                if (!isOpen) {
                    animateTo(maxOffset);
                    shadowView.setVisibility(View.GONE);
                } else {
                    animateTo(0);
                    shadowView.bringToFront();
                    shadowView.setVisibility(View.VISIBLE);
                }
                // Consumes the release so the superclass does not start its own fling.
                return true;
        }

        return super.onTouchEvent(ev);
    }

    /**
     * 设置主界面
     *
     * @param view
     */
    public void setContent(ViewGroup view) {
        // Detaches the shadow from the old content and the old content from the container before
        // switching.
        if (shadowView != null && contentView != null)
            contentView.removeView(shadowView);
        if (contentView != null)
            container.removeView(contentView);

        contentView = view;
        if (view != null) {
            // The shadow is created once and reused across content changes; clicking it closes the
            // menu.
            if (shadowView == null) {
                shadowView = new View(getContext());
                shadowView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        closeMenu();
                    }
                });
            }
            // Removed first so it is not added twice, then added at full size so it covers the
            // whole content.
            contentView.removeView(shadowView);
            ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            contentView.addView(shadowView, l);
            shadowView.setVisibility(GONE);
        }

        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        // Appended after the menu, which setMenu inserts at index 0.
        container.addView(contentView, container.getChildCount(), lp);
        if (laidOut)
            updateWidths();
    }

    /**
     * 设置菜单界面
     *
     * @param menu
     */
    public void setMenu(ViewGroup menu) {
        menuView = menu;
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 keeps the menu left of the content in either call order.
        container.addView(menuView, 0, lp);
        if (laidOut)
            updateWidths();
    }
}
