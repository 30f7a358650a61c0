/*
 * A vertical picker that shows the current value between its two neighbours and changes it by
 * dragging. Touch moves scroll the whole layout; on release, onDragEnd steps the value by at most
 * one and starts a 300 ms Scroller animation back to offset 0, which computeScroll applies frame
 * by frame. updateAlpha fades the neighbour labels according to the offset. Setters clamp the
 * value into the min–max range and refresh the three labels.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * 自定义NumberPicker
 * 
 */
public class CustomNumberPicker extends LinearLayout {

	private TextView previousLabel, currentLabel, nextLabel;
	/**
	 * Height of one label in pixels, the scroll distance a release must exceed to step the value.
	 */
	private int itemHeight;
	private Scroller scroller;
	private float lastTouchY;
	private boolean dragging;

	private int mMinValue = 0;
	private int mMaxValue = 100;
	private int mValue = 50;

	public CustomNumberPicker(Context context) {
		super(context);
		init();

	}

	public CustomNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private TextView createLabel() {
		TextView label = new TextView(getContext());
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		label.setTextColor(Color.BLACK);
		// The padding is in raw pixels, 16 above and below, not scaled for screen density.
		label.setPadding(0, 16, 0, 16);
		label.setGravity(Gravity.CENTER);
		label.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return label;
	}

	private void init() {
		setOrientation(VERTICAL);

		// A linear interpolator makes the settle animation move at constant speed.
		scroller = new Scroller(getContext(), new LinearInterpolator());

		previousLabel = createLabel();
		currentLabel = createLabel();
		nextLabel = createLabel();

		addView(previousLabel);
		addView(currentLabel);
		addView(nextLabel);

		updateLabels();

		// dragging scrolls the labels; releasing settles on a value
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Stopping the scroller lets a new drag start from wherever a running settle
				// animation had reached.
				case MotionEvent.ACTION_DOWN:
					lastTouchY = event.getY();
					dragging = true;
					scroller.forceFinished(true);
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragging) {
						float dy = event.getY() - lastTouchY;
						// The content moves with the finger: dragging up by 20 pixels gives dy =
						// −20, scrollBy(0, 20), and a positive scrollY.
						scrollBy(0, (int) -dy);
						lastTouchY = event.getY();
						updateAlpha();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					dragging = false;
					onDragEnd();
					break;
				}
				// Returning true consumes every event, including ACTION_DOWN, which keeps the
				// later MOVE and UP events coming to this listener.
				return true;
			}
		});
	}

	private void onDragEnd() {
		// With 60-pixel labels, a release at scrollY 80 raises 50 to 51, a release at 40 keeps 50,
		// and either way the view animates back to offset 0.
		int scrollY = getScrollY();
		// Row height is read after layout has run, here at release time and while dragging.
		itemHeight = currentLabel.getHeight();

		// At most one step per release, however far the drag went. A positive offset raises the
		// value and a negative one lowers it. Both are clamped to min and max.
		if (Math.abs(scrollY) > itemHeight) {
			// scrolled past one row: step the value, clamped to the range
			if (scrollY < 0) {
				mValue--;
				if (mValue < mMinValue) {
					mValue = mMinValue;
				}
			} else {
				mValue++;
				if (mValue > mMaxValue) {
					mValue = mMaxValue;
				}
			}
			smoothScrollTo(0);
		} else {
			smoothScrollTo(0);
		}

		// The labels change at once, while the content is still animating back to the centre.
		updateLabels();
	}

	private void smoothScrollTo(int y) {
		int dy = y - getScrollY();
		// startScroll only records the animation; invalidate causes a redraw, during which
		// computeScroll applies each step.
		scroller.startScroll(0, getScrollY(), 0, dy, 300);
		invalidate();
	}

	private void updateAlpha() {
		itemHeight = currentLabel.getHeight();
		// percent is 1 at rest and 0 at one full row, so the neighbour alpha, max(0.5, |scrollY| /
		// itemHeight), runs from 0.5 to 1; at 30 of 60 pixels it is 0.5, and at 45 it is 0.75.
		float percent = 1.0f - (float) Math.abs(getScrollY()) / itemHeight;
		currentLabel.setAlpha(1.0f);
		previousLabel.setAlpha(Math.max(0.5f, 1.0f - percent));
		nextLabel.setAlpha(Math.max(0.5f, 1.0f - percent));
	}

	private void updateLabels() {
		previousLabel.setText(String.valueOf(mValue - 1));
		currentLabel.setText(String.valueOf(mValue));
		nextLabel.setText(String.valueOf(mValue + 1));
	}

	@Override
	public void computeScroll() {
		// While the scroller runs, each frame moves to its current Y, fades the labels again and
		// invalidates to request the next frame; once it finishes, nothing more happens.
		if (scroller.computeScrollOffset()) {
			scrollTo(0, scroller.getCurrY());
			updateAlpha();
			invalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Stops parents such as scroll views from intercepting the gesture, so vertical drags stay
		// with the picker.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Lowering the maximum below the current value pulls the value down to it.
	 */
	public void setMaxValue(int maxValue) {
		this.mMaxValue = maxValue;
		if (mValue > mMaxValue) {
			mValue = mMaxValue;
		}
		updateLabels();
	}

	public void setMinValue(int minValue) {
		this.mMinValue = minValue;
		if (mValue < mMinValue) {
			mValue = mMinValue;
		}
		updateLabels();
	}

	/**
	 * An out-of-range value is clamped, checked against the minimum first and then the maximum.
	 */
	public void setValue(int value) {
		if (value < mMinValue) {
			value = mMinValue;
		}
		if (value > mMaxValue) {
			value = mMaxValue;
		}
		this.mValue = value;
		updateLabels();
	}

	public int getValue() {
		return mValue;
	}

}
