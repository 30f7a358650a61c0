/*
 * An ImageView that shows one bitmap while pressed and another at rest, switching between them in
 * dispatchTouchEvent. The bitmaps come from the resource constructor or from either setter. A
 * touch listener passed to setOnTouchListener is kept in this class and called from
 * dispatchTouchEvent after the swap.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageButton extends ImageView
{
	protected Bitmap normalBitmap = null, pressedBitmap = null;
	/**
	 * The listener is held here because setOnTouchListener is overridden and never hands it to
	 * View; its return value is ignored.
	 */
	OnTouchListener touchListener;
	
	public ImageButton(Context context)
	{
		super(context);
	}
	
	public ImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ImageButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public ImageButton(Context context, int normal, int pressed)
	{
		super(context);
		
		this.normalBitmap 
		= BitmapFactory.decodeResource(getResources(), normal);
		this.pressedBitmap
		= BitmapFactory.decodeResource(getResources(), pressed);
		
		this.setImageBitmap(this.normalBitmap);
	}
	
	public void setBitmapResources(int normal, int pressed)
	{
		// Both setters set CENTER_INSIDE, but the resource constructor does not.
		this.setScaleType(ScaleType.CENTER_INSIDE);
		
		this.normalBitmap 
		= BitmapFactory.decodeResource(getResources(), normal);
		this.pressedBitmap
		= BitmapFactory.decodeResource(getResources(), pressed);
		
		this.setImageBitmap(this.normalBitmap);
	}
	
	public void setBitmaps(Bitmap normal, Bitmap pressed)
	{
		this.setScaleType(ScaleType.CENTER_INSIDE);
		
		this.normalBitmap = normal;
		this.pressedBitmap = pressed;
		this.setImageBitmap(this.normalBitmap);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		
		if(action == MotionEvent.ACTION_DOWN)
		{
			this.setImageBitmap(pressedBitmap);
		}
		// Only ACTION_UP, ACTION_POINTER_UP, ACTION_OUTSIDE and ACTION_CANCEL restore the normal bitmap.
		if(action == MotionEvent.ACTION_UP 
				|| action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_OUTSIDE
				|| action == MotionEvent.ACTION_CANCEL)
		{
			this.setImageBitmap(normalBitmap);
		}
		
		// The listener sees the event after the bitmap has already changed.
		if(touchListener != null)
		{
			touchListener.onTouch(this, event);
		}

		return super.onTouchEvent(event);
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener l)
	{
		this.touchListener = l;
	}
}
