/*
 * A button built on LinearLayout that holds an inner row with an icon and a single-line label, and
 * swaps the icon, background and text colour while it is pressed. initViews builds the inner
 * container once from each constructor, and most setters act on that container or its two
 * children. The setters store pressed and normal looks in fields, and dispatchTouchEvent applies
 * them: a down event applies the pressed set, and an up or cancel event applies the normal set.
 * For the icon, a bitmap pair wins over a drawable pair, and colour fields still at their sentinel
 * values are skipped.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带图标的按钮
 */
public class IconButton extends LinearLayout
{
	private ImageView imageView;
	private TextView textView;
	
	/**
	 * dispatchTouchEvent checks these bitmaps first and uses the drawables below only when the
	 * matching bitmap is null.
	 */
	private Bitmap normalBitmap = null, pressedBitmap = null;
	private Drawable normalDrawable = null, pressedDrawable = null;
	/**
	 * -1 marks a background colour as unset, so it is skipped on touch. Opaque white 0xFFFFFFFF is
	 * the int -1, so it also counts as unset.
	 */
	private int pressedBackgroundColor = -1;
	private int normalBackgroundColor = -1;
	/**
	 * 0 marks a text colour as unset, so fully transparent black (0x00000000) cannot serve as a
	 * pressed or normal text colour.
	 */
	private int pressedTextColor = 0;
	private int normalTextColor = 0;
	/**
	 * The inner row that holds the icon and the label; orientation, spacing and child order are
	 * applied here rather than on this outer layout.
	 */
	private LinearLayout container;
	
	public IconButton(Context context)
	{
		super(context);
		initViews(context);
	}
	
	public IconButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		// The inner container fills the width, wraps its height and is centred in this layout.
		LayoutParams lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		
		container = new LinearLayout(context);
		container.setOrientation(HORIZONTAL);
		
		this.addView(container, lp);
		
		LayoutParams iconConfig = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconConfig.gravity = Gravity.CENTER;
		// The icon is added first, so by default it is child 0 and the label is child 1, which
		// setSpace relies on.
		this.imageView = new ImageView(context);
		container.addView(this.imageView, iconConfig);
		this.imageView.setScaleType(ScaleType.CENTER_INSIDE);
		
		LayoutParams textConfig = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textConfig.gravity = Gravity.CENTER;
		this.textView = new TextView(context);
		container.addView(this.textView, textConfig);
		this.textView.setSingleLine();
	}
	
	@Override
	public void setOrientation(int orientation)
	{
		// The container is null until initViews runs, so a call that arrives before then is
		// ignored instead of failing. The outer layout's own orientation is never changed here.
		if(container == null)
		{
			return;
		}
		container.setOrientation(orientation);
	}
	
	/**
	 * 设置文字大小 (单位dp)
	 */
	public void setTextSize(int size)
	{
		// The size is in density-independent pixels; setTextSizeWithUnit accepts any unit.
		this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
	/**
	 * 设置按钮显示的文字
	 */
	public void setText(String text)
	{
		this.textView.setText(text);
	}
	
	public void setDrawables(Drawable normal, Drawable pressed)
	{
		this.normalDrawable = normal;
		this.pressedDrawable = pressed;
		
		// The normal drawable is shown at once, but a bitmap pair set earlier still wins on touch
		// because dispatchTouchEvent checks bitmaps first.
		this.imageView.setImageDrawable(normal);
	}
	
	public void setBitmapResources(int normal, int pressed)
	{
		// Both resources are decoded on every call and kept for the two press states.
		this.normalBitmap 
		= BitmapFactory.decodeResource(getResources(), normal);
		this.pressedBitmap
		= BitmapFactory.decodeResource(getResources(), pressed);
		
		this.imageView.setImageBitmap(this.normalBitmap);
	}
	
	public void setBitmaps(Bitmap normal, Bitmap pressed)
	{
		this.normalBitmap = normal;
		this.pressedBitmap = pressed;
		this.imageView.setImageBitmap(this.normalBitmap);
	}
	
	public String getText()
	{
		return this.textView.getText().toString();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		
		// A down event applies each pressed value that was set; anything left unset keeps what is
		// already showing.
		if(action == MotionEvent.ACTION_DOWN)
		{
			if(pressedBitmap != null)
			{
				imageView.setImageBitmap(pressedBitmap);
			}
			else if(this.pressedDrawable != null)
			{
				imageView.setImageDrawable(pressedDrawable);
			}
			if(this.pressedBackgroundColor != -1)
			{
				this.setBackgroundColor(this.pressedBackgroundColor);
			}
			if(this.pressedTextColor != 0)
			{
				this.textView.setTextColor(this.pressedTextColor);
			}
		}
		
		// Up and cancel both restore the normal look, so a cancelled gesture does not leave the
		// button in its pressed state.
		if(action == MotionEvent.ACTION_UP 
				|| action == MotionEvent.ACTION_CANCEL)
		{
			if(normalBitmap != null)
			{
				imageView.setImageBitmap(normalBitmap);
			}
			else if(this.normalDrawable != null)
			{
				imageView.setImageDrawable(normalDrawable);
			}
			if(this.normalBackgroundColor != -1)
			{
				this.setBackgroundColor(this.normalBackgroundColor);
			}
			if(this.normalTextColor != 0)
			{
				this.textView.setTextColor(this.normalTextColor);
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Pressed comes first here but second in setTextColors. Nothing changes on screen until the
	 * next touch, because only dispatchTouchEvent applies these colours.
	 */
	public void setBackgroundColors(int pressed, int normal)
	{
		this.pressedBackgroundColor = pressed;
		this.normalBackgroundColor = normal;
	}
	
	public void setTextColors(int normal, int pressed)
	{
		// Unlike setBackgroundColors, this shows the normal colour at once.
		this.textView.setTextColor(normal);
		
		this.pressedTextColor = pressed;
		this.normalTextColor = normal;
	}
	
	/**
	 * 设置图标与文字的间距
	 */
	public void setSpace(int spacePx)
	{
		// Child 1 is whichever view comes second: the label by default, or the icon after
		// setIconPosition(false). The container must already hold two children.
		View second = container.getChildAt(1);
		
		LinearLayout.LayoutParams lp = (LayoutParams) second.getLayoutParams();
		// A horizontal row gets the gap as a left margin and a vertical stack as a top margin; for
		// example, setSpace(8) in a vertical stack puts 8 px between the icon and the label.
		if(container.getOrientation() == LinearLayout.HORIZONTAL)
		{
			lp.leftMargin = spacePx;
		}
		else if(container.getOrientation() == LinearLayout.VERTICAL)
		{
			lp.topMargin = spacePx;
		}
		second.setLayoutParams(lp);
	}
	
	/**
	 * 文字对齐方向
	 */
	public void setTextGravity(int gravity)
	{
		this.textView.setGravity(gravity);
	}
	
	/**
	 * 设置图标的左边距
	 */
	public void setIconMarginLeft(int leftMargin)
	{
		LinearLayout.LayoutParams lp 
		= (LayoutParams) this.imageView.getLayoutParams();
		
		lp.leftMargin = leftMargin;
		
		this.imageView.setLayoutParams(lp);
		this.imageView.invalidate();
	}
	
	/**
	 * 设置文字的左边距
	 */
	public void setTextMarginLeft(int leftMargin)
	{
		LinearLayout.LayoutParams lp 
		= (LayoutParams) this.textView.getLayoutParams();
		
		lp.leftMargin = leftMargin;
		
		this.textView.setLayoutParams(lp);
		this.textView.invalidate();
	}
	
	/**
	 * 设置图标出现的位置，true为图标在文字前面，false为图标在文字后面
	 */
	public void setIconPosition(boolean isIconFirst)
	{
		// Both children are recreated in the requested order, so icon, text, colours and sizes set
		// on the previous views do not carry over; call this before the other setters.
		this.container.removeAllViews();
		
		if(isIconFirst)
		{
			LayoutParams iconConfig = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconConfig.gravity = Gravity.CENTER;
			this.imageView = new ImageView(getContext());
			this.container.addView(this.imageView, iconConfig);
			this.imageView.setScaleType(ScaleType.CENTER_INSIDE);
			
			LayoutParams textConfig = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textConfig.gravity = Gravity.CENTER;
			this.textView = new TextView(getContext());
			this.container.addView(this.textView, textConfig);
		}
		else
		{
			LayoutParams textConfig = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textConfig.gravity = Gravity.CENTER;
			this.textView = new TextView(getContext());
			this.container.addView(this.textView, textConfig);

			LayoutParams iconConfig = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconConfig.gravity = Gravity.CENTER;
			this.imageView = new ImageView(getContext());
			this.container.addView(this.imageView, iconConfig);
			this.imageView.setScaleType(ScaleType.CENTER_INSIDE);
		}
		
		// The label is made single-line, as in initViews.
		this.textView.setSingleLine();
	}

	public void setTextSizeWithUnit(int unit, int textSize) 
	{
		this.textView.setTextSize(unit, textSize);
	}
	
	public void setTextColor(int color)
	{
		this.textView.setTextColor(color);
	}
	
	public void setEllipsize(TextUtils.TruncateAt where)
	{
		this.textView.setEllipsize(where);
	}
	
	public void setTextColor(ColorStateList color)
	{
		this.textView.setTextColor(color);
	}
}
