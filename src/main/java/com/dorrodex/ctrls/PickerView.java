/*
 * Draws a vertical wheel picker: the selected string sits at the center at the largest size and
 * full alpha, and the strings above and below shrink and fade with their distance from the center.
 * Dragging changes scrollOffset. Once the offset passes half an item spacing, the list rotates one
 * step and the offset is pulled back, so selectedIndex stays fixed while the strings move past it.
 * On release, a Timer task posts to handler every 10 ms, and each tick moves the offset 2 px
 * toward zero until the task stops and the centered string goes to the listener. Nothing is drawn
 * until onMeasure has run, because the sizes come from the view height.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View {
    public static final String TAG = "PickerView";

    /**
     * 选择监听
     */
    public interface OnItemSelectListener {
        void onItemSelected(String text);
    }

    /**
     * Gap between neighboring item centers as a multiple of minTextSize; with minTextSize 50 the
     * gap is 140 px, and a rotation is triggered at half of that, 70 px.
     */
    public static final float ITEM_SPACING_RATIO = 2.8f;
    public static final float HALF_DIVISOR = 2.0f;
    private float maxTextSize = 80;
    private float minTextSize = 40;
    private float maxAlpha = 255;
    private float minAlpha = 120;

    private int textColor = 0x333333;

    private OnItemSelectListener onItemSelectListener;
    private List<String> items;

    /**
     * Vertical shift of the wheel in pixels, positive when dragged down; the rotations in
     * onTouchMove keep it within about half an item spacing.
     */
    private float scrollOffset = 0;
    private float lastTouchY;
    private int viewWidth;
    private int viewHeight;
    private boolean measured = false;
    /**
     * Index drawn at the center; it does not change while scrolling, because the list itself is
     * rotated instead.
     */
    private int selectedIndex;
    private Paint paint;

    private Timer timer;
    private AnimationTask scrollTask;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Keeps the given list itself, so the rotations during scrolling reorder the caller's list;
     * the center starts at the middle element, e.g. index 2 of 5.
     */
    public void setData(List<String> items){
        this.items = items;
        selectedIndex = items.size()/2;
        invalidate();
    }

    public void setSelected(int selected){
        selectedIndex = selected;
    }

    public void setOnSelectListener(OnItemSelectListener listener) {
        onItemSelectListener = listener;
    }

    private void init() {
        timer = new Timer();
        items = new ArrayList<String>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    /**
     * Returns 1 - (offset/radius)^2 clamped at 0. With radius 100, offset 0 gives 1, offset 50
     * gives 0.75 and offset 140 gives 0 after clamping.
     */
    private float computeScale(float radius, float offset) {
        float scale = (float) (1 - Math.pow(offset / radius, HALF_DIVISOR));
        return scale < 0 ? 0 : scale;
    }

    private void drawCenterItem(Canvas canvas) {
        float scale = computeScale(viewHeight / 4.0f, scrollOffset);
        // Size and alpha are interpolated by scale; with height 400, scale 0.75 gives size 50 +
        // 50*0.75 = 87.5 and alpha 120 + 135*0.75 = 221.
        paint.setTextSize(minTextSize+(maxTextSize - minTextSize) * scale);
        paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));
        float x = (float) (viewWidth / 2.0);
        float y = (float) (viewHeight / 2.0 + scrollOffset);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Subtracting the midpoint of the font's top and bottom centers the glyph box vertically
        // on y instead of putting the baseline there.
        float baseline = (float) (y - (metrics.bottom / 2.0 + metrics.top / 2.0));
        canvas.drawText(items.get(selectedIndex), x, baseline, paint);

        // Draws every item above the center, then every item below it, whether or not it is inside
        // the view.
        for (int i = 1; selectedIndex - i >= 0; i++) {
            drawItem(canvas, i, -1);
        }

        for (int i = 1; selectedIndex + i < items.size(); i++) {
            drawItem(canvas, i, 1);
        }
    }

    /**
     * Moves the first string to the end, which brings the item below the center into
     * selectedIndex.
     */
    private void rotateForward() {
        String temp = items.get(0);
        items.remove(0);
        items.add(temp);
    }

    /**
     * Moves the last string to the front, which brings the item above the center into
     * selectedIndex.
     */
    private void rotateBackward() {
        String temp = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, temp);
    }

    private void drawItem(Canvas canvas, int index, int position) {
        // Distance from the view center: index spacings plus the offset signed by side, so
        // dragging down pushes the items below farther away and pulls the items above nearer.
        float aroundSpacing = minTextSize * ITEM_SPACING_RATIO * index + scrollOffset * position;
        float scale = computeScale(viewHeight / (float) 4, aroundSpacing);
        paint.setTextSize(minTextSize + (maxTextSize - minTextSize) * scale);
        paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));
        // position is -1 above the center and 1 below it; with spacing 140 and offset 0, the first
        // item above is drawn 140 px above the center.
        float y = (float) (viewHeight / 2.0 + position * aroundSpacing);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        float baseline = (float) (y - (metrics.bottom / 2.0 + metrics.top / 2.0));
        canvas.drawText(items.get(selectedIndex + index * position), (float) (viewWidth / 2.0), baseline, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (measured)
            drawCenterItem(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewHeight = getMeasuredHeight();
        this.viewWidth = getMeasuredWidth();
        // Text sizes follow the height: a 400 px view gives a 100 px center item and a 50 px
        // minimum, which also sets the 140 px spacing.
        maxTextSize = (float) (viewHeight / 4.0) ;
        minTextSize = maxTextSize /2;

        measured =true;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On detach the timer is cancelled and cleared; on reattach a new one is made, and a tick
        // task is started on it only if a settle animation was pending.
        if (timer == null) {
            timer = new Timer();
            if (scrollTask != null) {
                scrollTask = new AnimationTask(handler);
                timer.schedule(scrollTask, 0, 10);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void onTouchDown(MotionEvent event) {
        // Stops any settle animation so the finger takes over the offset.
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        scrollOffset += (event.getY() - lastTouchY);
        // Past half a spacing the list rotates and the offset jumps by one full spacing: with
        // spacing 140, an offset of 75 becomes -65, so the same strings stay at the same places on
        // screen.
        if (scrollOffset > minTextSize * ITEM_SPACING_RATIO / HALF_DIVISOR) {
            rotateBackward();
            scrollOffset -= minTextSize * ITEM_SPACING_RATIO;
        } else if (scrollOffset < -minTextSize * ITEM_SPACING_RATIO / HALF_DIVISOR) {
            rotateForward();
            scrollOffset += minTextSize * ITEM_SPACING_RATIO;
        }
        lastTouchY = event.getY();
        invalidate();
    }

    /**
     * Posts a tick to the handler, which eases the offset back to zero
     */
    class AnimationTask extends TimerTask {
        Handler handler;
        public AnimationTask(Handler h) {
            handler = h;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    private void onTouchUp(MotionEvent event) {
        // With almost no offset, no animation runs and the listener is not notified.
        if (Math.abs(scrollOffset) < 0.0001) {
            scrollOffset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // Ticks every 10 ms on the shared timer; handler makes the actual offset change on its own
        // thread.
        scrollTask = new AnimationTask(handler);
        timer.schedule(scrollTask, 0, 10);
    }

    private void notifySelected() {
        if (onItemSelectListener != null)
            onItemSelectListener.onItemSelected(items.get(selectedIndex));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so the view receives the whole gesture; other actions, such
        // as cancel, are consumed without effect.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        return true;
    }

    /*
     * Event handler for the timer task
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Moves in 2 px steps: an offset of 7 goes to 5, 3, 1 and then snaps to 0. The
            // listener fires only while a task is set, so a tick that arrives after cancellation
            // does not notify again.
            if (Math.abs(scrollOffset) < 2.0f) {
                scrollOffset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                // offset / |offset| is the sign, so this moves 2 px toward zero from either side.
                scrollOffset -= scrollOffset / Math.abs(scrollOffset) * 2.0f;
            }
            invalidate();
        }
    };
}
