/*
 * Extends the platform ScrollView only to pass each scroll position change on to one optional
 * listener.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.util.AttributeSet;

public class ScrollView extends android.widget.ScrollView {

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnScrollChangedListener {
        void onScrollChanged2(int x,int y,int oldx,int oldy);
    }

    public OnScrollChangedListener scrollListener;

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void  onScrollChanged(int x,int y,int oldx,int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Runs after the superclass has handled the change and reports the new and old positions
        // through onScrollChanged2; it does nothing when no listener is set.
        if(null!=scrollListener)
            scrollListener.onScrollChanged2(x,y,oldx,oldy);
    }

}
