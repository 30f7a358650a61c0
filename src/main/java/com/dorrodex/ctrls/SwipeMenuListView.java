/*
 * ListView whose rows can be dragged sideways to reveal a menu. onTouchEvent runs a state machine
 * (idle, swipe, scroll) over each gesture. The down event picks the touched row if it is a
 * SwipeMenuAdapter.SwipeMenuLayout. Move events choose sideways swipe or vertical scroll by dp
 * thresholds. In swipe state, events go to that row and reach the list only as cancels. touchView
 * and touchPosition carry an open row across gestures so a later press can close it, and openMenu
 * and menu clicks use the same pair. setAdapter wraps every adapter so menu building and menu
 * clicks reach the listeners stored here.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenuListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Gesture states: IDLE until movement passes a threshold, SWIPE once it goes sideways or
     * starts on an open menu, and SCROLL once it goes vertical. In SCROLL, events are left to the
     * list.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_SCROLL = 2;

    /**
     * The row whose menu is being dragged or left open. While it is null, onTouchEvent hands every
     * event other than a down straight to the list.
     */
    private SwipeMenuAdapter.SwipeMenuLayout touchView;
    private OnSwipeListener onSwipeListener;
    private OnMenuCreateListener menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private AbsListView.OnScrollListener onScrollListener;
    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    private int touchPosition;
    private float downX;
    private float downY;
    private int touchState;
    private int verticalThreshold;
    private int horizontalThreshold;
    private boolean busy;
    private OnBusyListener onBusyListener;

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Thresholds are given in dp and converted to pixels, 5 dp vertical and 3 dp horizontal.
        // With density 2.75 the cast truncates 13.75 to 13 px and 8.25 to 8 px.
        verticalThreshold = 5;
        horizontalThreshold = 3;
        horizontalThreshold = dpToPx(horizontalThreshold);
        verticalThreshold = dpToPx(verticalThreshold);
        touchState = STATE_IDLE;
        // The list registers itself through super because the overridden setOnScrollListener only
        // stores the client's listener. onScroll and onScrollStateChanged then forward to that
        // listener.
        super.setOnScrollListener(this);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getContext().getResources().getDisplayMetrics());
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public void openMenu(int position) {
        if (position < getFirstVisiblePosition() || position > getLastVisiblePosition()) {
            return;
        }

        // get view
        View view = getChildAt(position - getFirstVisiblePosition());
        // only swipe menu layouts can be opened
        if (!(view instanceof SwipeMenuAdapter.SwipeMenuLayout)) {
            return;
        }

        // open menu
        touchPosition = position;
        // The previously open row is closed first, so this call leaves only the new row opening.
        if (touchView != null && touchView.isOpen()) {
            touchView.smoothClose();
        }

        touchView = (SwipeMenuAdapter.SwipeMenuLayout) view;
        touchView.smoothOpen();
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public void setMenuCreator(OnMenuCreateListener menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnBusyListener(OnBusyListener onBusyListener) {
        this.onBusyListener = onBusyListener;
    }

    public void setOnMenuItemClickListener(
            OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        onScrollListener = l;
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fling and touch scroll both set busy, and idle clears it. The listener hears every state
        // change even when the flag repeats: touch scroll then fling reports true twice.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                busy = true;
                if (onBusyListener != null) {
                    onBusyListener.onBusyChanged(busy);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                busy = true;
                if (onBusyListener != null) {
                    onBusyListener.onBusyChanged(busy);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                busy = false;
                if (onBusyListener != null) {
                    onBusyListener.onBusyChanged(busy);
                }
                break;
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no engaged row, only a down event needs this logic; every other event goes to the
        // list unchanged.
        if (ev.getAction() != MotionEvent.ACTION_DOWN && touchView == null) {
            return super.onTouchEvent(ev);
        }
        MotionEventCompat.getActionMasked(ev);
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                int oldPos = touchPosition;
                downX = ev.getX();
                downY = ev.getY();
                touchState = STATE_IDLE;

                SwipeMenuAdapter.SwipeMenuLayout oldView = touchView;

                // pointToPosition gives -1 when no row is under the point; getChildAt then returns
                // null, and touchView ends up null.
                touchPosition = pointToPosition((int) ev.getX(), (int) ev.getY());

                // A press on the row whose menu is already open continues that row's swipe, so the
                // user can drag the menu shut.
                if ((touchPosition == oldPos) && oldView != null && oldView.isOpen()) {
                    touchState = STATE_SWIPE;
                    oldView.handleTouch(ev);
                    return true;
                }
                View view = getChildAt(touchPosition - getFirstVisiblePosition());
                // A press elsewhere while a menu is open only closes that menu. A copy of the
                // event with action CANCEL is fed back in; because touchView is now null, it goes
                // straight to the list, so no row gets pressed. The down event itself is consumed.
                if (oldView != null && oldView.isOpen()) {
                    touchView.smoothClose();
                    touchView = null;
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);

                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);

                    onTouchEvent(cancelEvent);
                    return true;
                }
                if (view instanceof SwipeMenuAdapter.SwipeMenuLayout) {
                    touchView = (SwipeMenuAdapter.SwipeMenuLayout) view;
                } else {
                    touchView = null;
                }
                if (touchView != null) {
                    touchView.handleTouch(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs((ev.getY() - downY));
                float dx = Math.abs((ev.getX() - downX));

                // In swipe state the row gets the raw move. The selector's pressed state is then
                // cleared, and the same event, turned into a cancel, reaches the list so it
                // neither scrolls nor keeps a row pressed. The caller's event object is changed in
                // place.
                if (touchState == STATE_SWIPE) {
                    if (touchView != null){
                        touchView.handleTouch(ev);
                    }

                    // 当前控件消费后，利用 MotionEvent.ACTION_CANCEL 通知父控件不处理
                    getSelector().setState(new int[]{0});
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                }else if (touchState == STATE_IDLE) {
                    // Vertical is tested first, so a move past both thresholds becomes a scroll:
                    // dy 6 dp and dx 10 dp gives STATE_SCROLL. The chosen state holds for the rest
                    // of the gesture, since only a down event resets touchState.
                    if (Math.abs(dy) > verticalThreshold) {
                        touchState = STATE_SCROLL;
                    } else if (dx > horizontalThreshold) {
                        touchState = STATE_SWIPE;
                        if (onSwipeListener != null) {
                            onSwipeListener.onSwipeStart(touchPosition);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchState == STATE_SWIPE) {
                    if (touchView != null) {
                        touchView.handleTouch(ev);
                        // If the release leaves the menu closed, the row is released and
                        // onSwipeEnd receives -1. If it stays open, the row is kept so the next
                        // press can close it.
                        if (!touchView.isOpen()) {
                            touchPosition = -1;
                            touchView = null;
                        }
                    }
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeEnd(touchPosition);
                    }

                    // 当前控件消费后，利用 MotionEvent.ACTION_CANCEL 通知父控件不处理
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(ev);
                    return true;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The given adapter is wrapped in a SwipeMenuAdapter whose two hooks read the listener
        // fields at call time, so setMenuCreator and setOnMenuItemClickListener also take effect
        // when called after this.
        super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {

            @Override
            public void onCreateMenu(SwipeMenu menu) {
                if (menuCreator != null) {
                    menuCreator.onCreateMenu(menu);
                }
            }

            @Override
            public void dispatchItemClick(
                    SwipeMenuAdapter.SwipeMenuView view, SwipeMenu menu, int index) {
                // The click listener returns true to keep the menu open; false, or no listener at
                // all, closes the currently engaged row.
                boolean flag = false;
                if (onMenuItemClickListener != null) {
                    flag = onMenuItemClickListener.onMenuItemClick(view.getPosition(),
                            menu, index);
                }
                if (touchView != null && !flag) {
                    touchView.smoothClose();
                }
            }

        });
    }

    public interface OnMenuCreateListener {

        public void onCreateMenu(SwipeMenu menu);

    }

    public interface OnMenuItemClickListener {

        /**
         * Return true to keep the menu open after the click; false lets the list close it.
         */
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index);

    }

    public interface OnSwipeListener {

        /**
         * onSwipeStart fires when a move first passes the horizontal threshold, and onSwipeEnd
         * fires when a swipe is released, with -1 if the menu ended closed.
         */
        public void onSwipeEnd(int position);

        public void onSwipeStart(int position);

    }

    /**
     * Ordered list of the menu items for one row, plus that row's view type. getMenuItems returns
     * the live list, so changes to it change the menu.
     */
    public static class SwipeMenu {

        private Context context;
        private List<SwipeMenuItem> menuItems;
        private int viewType;

        public SwipeMenu(Context context) {
            this.context = context;
            this.menuItems = new ArrayList<SwipeMenuItem>();
        }

        public void addMenuItem(SwipeMenuItem item) {
            menuItems.add(item);
        }

        public Context getContext2() {
            return context;
        }

        public SwipeMenuItem getMenuItem(int index) {
            return menuItems.get(index);
        }

        public List<SwipeMenuItem> getMenuItems() {
            return menuItems;
        }

        public int getViewType() {
            return viewType;
        }

        public void removeMenuItem(SwipeMenuItem item) {
            // Removes the first item equal to the argument; SwipeMenuItem does not override
            // equals, so that means the same instance.
            menuItems.remove(item);
        }

        public void setViewType(int viewType) {
            this.viewType = viewType;
        }

    }

    /**
     * Holder for one menu entry's look and id. Numeric fields read 0, and drawables and title read
     * null, until they are set.
     */
    public static class SwipeMenuItem {

        private int id;
        private String title;
        private Drawable icon;
        private Drawable background;
        private int titleColor;
        private int titleSize;
        private int height;
        private int iconSize;
        private Context context;

        public SwipeMenuItem(Context context) {
            this.context = context;
        }

        public Drawable getBackground() {
            return background;
        }

        public int getWidth() {
            return width;
        }

        private int width;

        public Drawable getIcon() {
            return icon;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getTitleColor() {
            return titleColor;
        }

        public int getTitleSize() {
            return titleSize;
        }

        public int getIconSize() {
            return iconSize;
        }

        public int getHeight() {
            return height;
        }

        public void setBackground(int background) {
            setBackground(context.getResources().getDrawable(background));
        }

        public void setBackground(Drawable background) {
            this.background = background;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setIcon(int icon) {
            setIcon(context.getResources().getDrawable(icon));
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(int resId) {
            setTitle(context.getString(resId));
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleColor(int titleColor) {
            this.titleColor = titleColor;
        }

        public void setTitleSize(int titleSize) {
            this.titleSize = titleSize;
        }

        public void setIconSize(int iconSize) {
            this.iconSize = iconSize;
        }

        public void setHeight(int height) {
            this.height = height;
        }

    }

    public interface OnBusyListener {

        /**
         * 手指触摸或者滚动状态发生变化
         */
        public void onBusyChanged(boolean busy);

    }

}
