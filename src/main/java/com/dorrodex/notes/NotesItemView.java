/*
 * Abstract base for a note item view that tells single taps from double taps by reading raw touch
 * events. When a double-tap listener is set, each press arms a 300 ms timer, and a second release
 * before it fires calls the double-tap callback. Otherwise the timer or the release delivers one
 * click. setOnClickListener only stores the listener here, so clicks reach it through this logic
 * alone, and every event still goes on to normal dispatch.
 */
package com.dorrodex.notes;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorrodex.yunxiaoji.ViewClickCallback;

public abstract class NotesItemView extends FrameLayout {
    private Note notesInfo;

    public NotesItemView(Context context,Note note) {
        super(context);
        notesInfo = note;
    }

    private Handler handler = new Handler();
    private int clickCount = 0;
    private boolean released = false;
    private boolean clicked = false;
    private boolean holdElapsed = false;
    private Point downPoint = new Point();

    /**
     * If the finger is already up when the timer fires, the tap counts as a single click; if not,
     * holdElapsed lets the later release deliver it. For example, a press at 0 ms and release at
     * 100 ms gives a click at 300 ms, while a release at 500 ms gives a click on release.
     */
    private Runnable clickTimeout = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
            holdElapsed = true;
            if(released){
                if(clickListener != null){
                    clickListener.onClick(NotesItemView.this);
                }
                clicked = true;
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        if(action == MotionEvent.ACTION_DOWN){
            if(doubleClickListener != null){
                handler.removeCallbacks(clickTimeout);
                // Re-posting on each press restarts the window, so a double tap needs the second
                // press within 300 ms of the first and its release within 300 ms of that press.
                handler.postDelayed(clickTimeout,300);
            }else{
                clickCount = 0;
            }
            released = false;
            clicked = false;
            holdElapsed = false;
            downPoint.x = x;
            downPoint.y = y;
        }else if(action == MotionEvent.ACTION_MOVE){
            int deltaX = x - downPoint.x;
            int deltaY = y - downPoint.y;
            // A move of more than 20 pixels on either axis resets the count, so a dragged second
            // tap ends as a single click rather than a double tap.
            if(Math.abs(deltaX) > 20 || Math.abs(deltaY) > 20){
                clickCount = 0;
            }
        }else if(action == MotionEvent.ACTION_UP){
            ++clickCount;
            if(clickCount >= 2){
                clickCount = 0;
                handler.removeCallbacks(clickTimeout);
                if(doubleClickListener != null){
                    doubleClickListener.onViewClick(this);
                }
            }else if(clicked == false && (holdElapsed == true || doubleClickListener == null)){
                //处理第一次
                clickCount = 0;
                handler.removeCallbacks(clickTimeout);
                if(clickListener != null){
                    clickListener.onClick(this);
                }
            }
            released = true;
        }

        return super.dispatchTouchEvent(ev);
    }

    public abstract void refresh();

    public Note getNotesInfo() {
        return notesInfo;
    }

    private View.OnClickListener clickListener;
    private ViewClickCallback doubleClickListener;

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void setOnDoubleClickListener(ViewClickCallback l){
        doubleClickListener = l;
    }
}
