/*
 * Extends HorizontalScrollView so that one listener hears every scroll position change, after the
 * framework has handled it. Setting a new listener replaces the old one, and null turns
 * notification off.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {

    /**
     * Public, and also settable through setOnScrollChangedListener; either way only one listener
     * is held.
     */
    public OnScrollChangedListener scrollListener;

    public HScrollView(Context context) {
        super(context);
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * l and t are the new horizontal and vertical scroll offsets, oldl and oldt the previous ones,
     * passed on unchanged.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    public interface OnScrollChangedListener {
        public void onScrolled(int l, int t, int oldl, int oldt);
    }
}
