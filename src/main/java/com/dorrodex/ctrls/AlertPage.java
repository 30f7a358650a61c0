/*
 * Builds a dialog-like page entirely in code: the page itself is the backdrop, and a white rounded
 * box 80% of the screen wide sits centred on it. The box holds a scroll area for the message text
 * above a bar of up to two buttons. Both buttons and the bar start hidden, and
 * setPositiveButton/setNegativeButton reveal them and keep the middle divider in step. Every
 * button click goes through one shared listener that forwards to the caller's listener with the
 * page as argument. onBack reports the dismissal to the cancel listener before handing over to
 * BasePage.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;

public class AlertPage extends BasePage
{
	private TextView positiveButton;
	private TextView negativeButton;
	private View divider;
	private RelativeLayout buttonBar;
	private android.widget.ScrollView scrollView;
	private LinearLayout messageLayout;
	private AlertPageCancelListener cancelListener;
	
	/**
	 * Callers' handlers for the two buttons; either may stay null, and a click on that button then
	 * does nothing.
	 */
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	
	public AlertPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public AlertPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AlertPage(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * Field initialisers run right after the super constructor returns and before initView, so
	 * this listener already exists when initView attaches it to both buttons.
	 */
	private OnClickListener buttonClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			// Matches by identity against the two button fields, so it only reacts to the views
			// created in initView.
			if (v == positiveButton)
			{
				if (positiveListener != null)
					positiveListener.onClick(AlertPage.this);
			}
			else if (v == negativeButton)
			{
				if (negativeListener != null)
					negativeListener.onClick(AlertPage.this);
			}
		}
	};
	
	/**
	 * onCancel receives the AlertPage itself, not a Dialog.
	 */
	public interface AlertPageCancelListener
	{
		public void onCancel(View dialog);
	}
	
	private void initView(Context context)
	{
		// Truncates toward zero, e.g. a width of 1079 gives 863.2, which becomes 863.
		int width = (int) (AppUtils.getScreenWidth() * 0.8);
		
		setBackgroundColor(0x99000000);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LinearLayout layout = new LinearLayout(context);
		addView(layout, params);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xffffffff);
		bg.setCornerRadius(AppUtils.toPixel(12));
		
		layout.setBackgroundDrawable(bg);
		
		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The assignment inside the call stores the ScrollView field and adds it in one step;
		// initView later gives it messageLayout as its single child.
		layout.addView(scrollView = new android.widget.ScrollView(context), scrollParams);
		scrollView.setVerticalFadingEdgeEnabled(false);
		
		LinearLayout.LayoutParams buttonBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixel(100));
		layout.addView(buttonBar = new RelativeLayout(context), buttonBarParams);
		buttonBar.setMinimumHeight(AppUtils.toPixel(15));
		// The bar stays hidden until one of the button setters receives a non-empty title.
		buttonBar.setVisibility(GONE);
		
		RelativeLayout.LayoutParams buttonsParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		buttonsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		buttonsParams.leftMargin = AppUtils.toPixel(15);
		buttonsParams.rightMargin = AppUtils.toPixel(15);
		LinearLayout buttons = new LinearLayout(context);
		buttonBar.addView(buttons, buttonsParams);
		
		ColorDrawable normal = new ColorDrawable(0xffffffff);
		ColorDrawable pressed = new ColorDrawable(0xfff5f5f5);
		StateListDrawable bgDrawable = AppUtils.createStateDrawable(context, normal, pressed);
		
		LinearLayout.LayoutParams positiveParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Equal weights split the row in half while both buttons show; a GONE button takes no
		// space, so the other one fills the row.
		positiveParams.weight = 1;
		buttons.addView(positiveButton = new TextView(context), positiveParams);
		positiveButton.setGravity(Gravity.CENTER);
		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		positiveButton.setTextColor(0xff000000);
		positiveButton.setBackgroundDrawable(bgDrawable);
		positiveButton.setText("确定");
		positiveButton.setOnClickListener(buttonClickListener);
		positiveButton.setVisibility(GONE);
		
		StateListDrawable negBgDrawable = AppUtils.createStateDrawable(context, normal, pressed);
		
		LinearLayout.LayoutParams negativeParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		negativeParams.weight = 1;
		buttons.addView(negativeButton = new TextView(context), negativeParams);
		negativeButton.setGravity(Gravity.CENTER);
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		negativeButton.setTextColor(0xff000000);
		negativeButton.setBackgroundDrawable(negBgDrawable);
		negativeButton.setText("取消");
		negativeButton.setOnClickListener(buttonClickListener);
		negativeButton.setVisibility(GONE);
		
		// Raw size 1 is one pixel: a horizontal line along the top edge of the bar.
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		View div = new View(context);
		div.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(div, dividerParams);
		
		// The one-pixel vertical line is centred, so it falls on the seam between the two equal
		// halves. Only the setters change its visibility.
		RelativeLayout.LayoutParams vDividerParams = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		vDividerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, vDividerParams);
		
		messageLayout = new LinearLayout(context);
		scrollView.addView(messageLayout);
		messageLayout.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * The cancel listener always runs first, and the BasePage result is returned unchanged.
	 */
	public boolean onBack()
	{
		if (cancelListener != null)
			cancelListener.onCancel(this);
		
		return super.onBack();
	}

	public void setOnCancelListener(AlertPageCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	/**
	 * The listener is stored even when the title is empty.
	 */
	public void setPositiveButton(String title, OnClickListener listener)
	{
		positiveListener = listener;
		
		if (title != null && title.length() > 0)
		{
			buttonBar.setVisibility(VISIBLE);
			positiveButton.setVisibility(VISIBLE);
			positiveButton.setText(title);
			
			// Mirrors the other button: if setPositiveButton comes first, the negative button is
			// GONE, so the divider goes GONE. A later setNegativeButton then copies VISIBLE from
			// this button and shows the divider.
			divider.setVisibility(negativeButton.getVisibility());
		}
		else
		{
			// An empty title hides the whole bar only when the negative button is not showing.
			if (negativeButton.getVisibility() != VISIBLE)
				buttonBar.setVisibility(GONE);
		}
	}
	
	/**
	 * Same rules as setPositiveButton, with the roles of the two buttons swapped.
	 */
	public void setNegativeButton(String title, OnClickListener listener)
	{
		negativeListener = listener;
		
		if (title != null && title.length() > 0)
		{
			buttonBar.setVisibility(VISIBLE);
			negativeButton.setVisibility(VISIBLE);
			negativeButton.setText(title);
			
			divider.setVisibility(positiveButton.getVisibility());
		}
		else
		{
			if (positiveButton.getVisibility() != VISIBLE)
				buttonBar.setVisibility(GONE);
		}
	}
	
	public void setScrollViewHeight(int height)
	{
		// Writes the new height into the params object the ScrollView already holds.
		ViewGroup.LayoutParams params = scrollView.getLayoutParams();
		params.height = height;
	}
	
	/**
	 * Rebuilds the message area on every call. Sizes are in dip, and the gravity arguments are
	 * Gravity flags for each text.
	 */
	public void setMessage(CharSequence primary, int primarySize, int primGravity, 
			CharSequence secondary, int secondarySize, int secGravity)
	{
		messageLayout.removeAllViews();
		
		TextView primView = new TextView(getContext());
		primView.setTextColor(0xff000000);
		primView.setGravity(primGravity);
		primView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primarySize);
		
		TextView secondView = new TextView(getContext());
		secondView.setTextColor(0xff000000);
		secondView.setGravity(secGravity);
		secondView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondarySize);
		
		// With both texts, each view gets a top margin of toPixel(60). With only one text, that
		// view gets toPixel(80). With neither, only the bottom spacer is added.
		if (primary != null && primary.length() > 0 &&
			secondary != null && secondary.length() > 0)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = AppUtils.toPixel(60);
			params.leftMargin = AppUtils.toPixel(60);
			params.rightMargin = AppUtils.toPixel(60);
			
			primView.setText(primary);
			messageLayout.addView(primView, params);
			
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params1.topMargin = AppUtils.toPixel(60);
			params1.leftMargin = AppUtils.toPixel(60);
			params1.rightMargin = AppUtils.toPixel(60);
			
			secondView.setText(secondary);
			messageLayout.addView(secondView, params1);
		}
		else if (primary != null && primary.length() > 0)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = AppUtils.toPixel(80);
			params.leftMargin = AppUtils.toPixel(60);
			params.rightMargin = AppUtils.toPixel(60);
			
			primView.setText(primary);
			messageLayout.addView(primView, params);
		}
		else if (secondary != null && secondary.length() > 0)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = AppUtils.toPixel(80);
			params.leftMargin = AppUtils.toPixel(60);
			params.rightMargin = AppUtils.toPixel(60);
			
			secondView.setText(secondary);
			messageLayout.addView(secondView, params);
		}
		
		// bottom spacing below the message
		LinearLayout.LayoutParams deltaParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixel(60));
		// This spacer is added in every case, even when both texts are null or empty.
		View delta = new View(getContext());
		messageLayout.addView(delta, deltaParams);
	}
	
	public void setMessage(String primary, int primarySize,
			String secondary, int secondarySize)
	{
		// Both texts are centred horizontally.
		setMessage(primary, primarySize, Gravity.CENTER_HORIZONTAL, secondary, secondarySize, Gravity.CENTER_HORIZONTAL);
	}
	
	/**
	 * Uses 18 dip for the primary text and 15 dip for the secondary text.
	 */
	public void setMessageText(String primary, String secondary)
	{
		setMessage(primary, 18, secondary, 15);
	}
}
