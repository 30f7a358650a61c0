/*
 * Builds a compound view that shows an icon and a text label, both created in code inside an inner
 * LinearLayout that fills this view's width. The constructor builds all three children at once, so
 * every setter can use them straight away. Setters change the children's layout params, text or
 * drawable, and orientation requests go to the inner container.
 */
package com.dorrodex.share;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.utils.AppUtils;

public class IconTextView extends LinearLayout {
	ImageView iconView;
	
	TextView textView;
	
	/**
	 * Inner row holding the icon first and the text second; orientation changes are applied here
	 * rather than to this outer layout.
	 */
	LinearLayout container; 
	
	public IconTextView(Context context ){
		super( context );
		initViews( context );
	}
	
	private void initViews( Context context ){
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT );
		clp.gravity = Gravity.CENTER;
		
		container = new LinearLayout( context );
		container.setOrientation(HORIZONTAL);
		addView( container , clp );
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Each child gets its own LayoutParams with center gravity, so the margin setters below
		// can cast them to LinearLayout.LayoutParams and edit them in place.
		lp.gravity = Gravity.CENTER; 
		
		iconView = new ImageView( context );
		container.addView( iconView , lp );
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER; 
		
		textView = new TextView( context );
		container.addView( textView , lp );
	}
	
	public void setIconBackground( int iconBackgroundRes , int selectedBackgroundRes ){
		if( this.iconView != null ){
			iconView.setBackgroundDrawable( AppUtils.createBackground(getContext(), iconBackgroundRes, selectedBackgroundRes));
		}
	}
	
	public void setIconMarginLeft( int marginLeft ){
		// Edits the existing params, so center gravity and the other margins are kept; the value
		// is used as pixels.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.iconView.getLayoutParams();
		lp.leftMargin = marginLeft;
		this.iconView.setLayoutParams(lp);
		this.iconView.invalidate();
	}
	
	public void setSpace( int dipSpace ){
		// Replaces the icon's params with fresh wrap-content ones that carry only a right margin
		// in pixels, so a left margin set earlier is not kept; call this before setIconMarginLeft
		// if both are needed.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = dipSpace;
		this.iconView.setLayoutParams(lp);
	}
	
	public void setTextColor( int color ){
		this.textView.setTextColor( color);
	}
	
	
	public void setTextMarginLeft( int marginLeft ){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.textView.getLayoutParams();
		lp.leftMargin = marginLeft;
		this.textView.setLayoutParams(lp);
		this.textView.invalidate();
	}
	
	/**
	 * 设置TextView距离顶部的距离
	 * @param marginTop
	 */
	public void setTextMarginTop( int marginTop ){
		if( this.textView != null ){
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
			lp.topMargin = marginTop;
			this.textView.setLayoutParams(lp);
			this.textView.invalidate();
		}
	}
	
	public void setTextColor( ColorStateList cl ){
		this.textView.setTextColor( cl );	
	}	
	
	/**
	 * 设置文字大小
	 * @param unit TypedValue.COMPLEX_UNIT_DIP
	 * @param size
	 */
	public void setTextSizeWithUnit( int unit , int size ){
		textView.setTextSize(unit , size) ;
	}
	
	/**
	 * 设置图标与文字的排列方向
	 * @param orientation LinearLayout.HORIZONTAL
	 */
	@Override
	public void setOrientation( int orientation ){
		// Only the inner container changes, so VERTICAL puts the text below the icon.
		container.setOrientation(orientation);
	}
	
	public void setText( String text )
	{
		this.textView.setText( text );
	}
	
	/**
	 * 设置文字的对齐方式
	 * @param gravity Gravity.CENTER
	 */
	public void setTextGravity( int gravity )
	{
		this.textView.setGravity(gravity);
	}
	
	public void setTextSize( int textSize ){
		// Always uses dip units; use setTextSizeWithUnit for any other unit.
		textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP , textSize );
	}
	

	
}
