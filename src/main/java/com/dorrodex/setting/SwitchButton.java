/*
 * Draws a pill-shaped toggle and flips its checked state on each click, repainting it and
 * notifying an optional OnSwitchListener with the new value.
 */
package com.dorrodex.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.view.View;

import com.dorrodex.utils.AppUtils;

public class SwitchButton extends View {

    /**
     * Starts unchecked; it changes on a click or through setSwtich.
     */
    private boolean checked = false;

    public SwitchButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the redraw and the callback, so the listener receives the
                // new value.
                checked = !checked;
                invalidate();
                if(switchListener != null) {
                    switchListener.onSwitchChanged(SwitchButton.this, checked);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        int color;
        int cirX;
        int top = 0;
        int left = 0;
        int height = getHeight();
        int width = getWidth();
        // The knob is inset by this margin from the pill's edges.
        int margin = AppUtils.dp(4);

        int right = width;
        int bottom = height;
        if(checked) {
            color = 0xffffd05e;
            // The knob's centre sits one margin plus one knob radius from the active end. For
            // example, with height 30px and margin 4px the radius is 11, so cirX is width-15 when
            // checked and 15 when unchecked.
            cirX = right - margin - (height/2 - margin);
        } else {
            color = 0xfffafafa;
            cirX = left + margin + (height/2 - margin);
        }

        RectF rcfF = new RectF(left, top, right, bottom);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(rcfF, height/2, height/2, paint);

        // Only the off state gets a grey outline and a shadow circle 1px larger than the knob,
        // drawn under it.
        if(!checked) {
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(0xffdddddd);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            canvas.drawRoundRect(rcfF, height/2, height/2, paint);

            // 画阴影
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(0xffdddddd);
            canvas.drawCircle(cirX, height/2, height/2 - margin + 1, paint);
        }

        // 画圆圈
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        // The white knob is drawn last so it sits on top of the track and shadow.
        canvas.drawCircle(cirX, height/2, height/2 - margin, paint);
    }

    public boolean getSwitch() {
        return checked;
    }

    public interface OnSwitchListener {
        void onSwitchChanged(SwitchButton switchBtn, boolean newValue);
    }

    OnSwitchListener switchListener;
    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        switchListener = onSwitchListener;
    }

    /**
     * Sets the state directly, without calling the switch listener.
     */
    public void setSwtich(boolean state) {
        checked = state;
    }
}
