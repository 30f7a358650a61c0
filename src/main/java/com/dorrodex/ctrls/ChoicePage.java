/*
 * Builds a list-choice page in code: a backdrop page with a centred white box holding a title bar,
 * a scrolling column of option rows and an optional two-button bar. The setter that loads the
 * items also picks the mode. setItems reports each tap, setSingleChoiceItems highlights one row by
 * text colour, setMultiChoiceItems toggles a check icon per row, and setItemsWithHints shows an
 * arrow and hint text. Each of these copies the strings into items, sets selectionMode and then
 * calls refreshItems, which rebuilds the rows. Each row's index is stored as its view id, and the
 * tap callbacks and index accessors use it. A tap on the backdrop calls onBackPressed on the
 * Activity while canceledOnTouchOutside is true.
 */
package com.dorrodex.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;

public class ChoicePage extends BasePage
{
	private TextView titleView;
	private TextView okButton;
	private TextView cancelButton;
	private View divider;
	private RelativeLayout buttonBar;
	private android.widget.ScrollView scrollView;
	private LinearLayout optionsContainer;
	private ChoicePageCancelListener dismissListener;
	/**
	 * Defaults to true, so a backdrop tap triggers the back action unless the caller turns this
	 * off.
	 */
	private boolean canceledOnTouchOutside = true;
	private ChoiceItemListener choiceListener;
	/**
	 * The current item texts; each loading setter clears and refills the list before refreshItems
	 * runs.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Only setItemsWithHints clears or refills this list, and refreshItems applies it in every
	 * mode wherever i < hints.size().
	 */
	private ArrayList<String> hints = new ArrayList<String>();
	private ChoiceCheckListener multiChoiceListener;
	
	private OnClickListener okListener;
	private OnClickListener cancelListener;
	
	private static final int MODE_SINGLE = 1;
	private static final int MODE_MULTI = 2;
	private static final int MODE_NORMAL = 3;
	private static final int MODE_HINT = 4;
	
	/**
	 * Read by itemClickListener, refreshItems and ChoiceItemView.setSelected; loading setters must
	 * set it before refreshItems runs.
	 */
	private int selectionMode = MODE_NORMAL;
	
	public ChoicePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ChoicePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChoicePage(Context context) {
		super(context);
		initView(context);
	}
	
	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}
	
	/**
	 * The dismiss listener always runs before BasePage's handling, and BasePage's result is
	 * returned unchanged.
	 */
	public boolean onBack()
	{
		if (dismissListener != null)
			dismissListener.onCancel(this);
		
		return super.onBack();
	}
	
	/**
	 * A non-static inner class, so setSelected can read the outer page's selectionMode. The check
	 * and arrow icons share the same right-aligned spot.
	 */
	private class ChoiceItemView extends RelativeLayout
	{
		private TextView titleView;
		private ImageView checkIcon;
		private ImageView arrowIcon;
		private View divider;
		
		public ChoiceItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public ChoiceItemView(Context context) {
			super(context);
			initView(context);
		}
		
		private void initView(Context context)
		{
			this.setBackgroundDrawable(AppUtils.createStateDrawable(context, 
					new ColorDrawable(0xffffffff), new ColorDrawable(0xfff5f5f5)));
			
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
			titleParams.leftMargin = AppUtils.toPixel(30);
			titleParams.rightMargin = AppUtils.toPixel(30);
			titleView = new TextView(context);
			titleView.setTextColor(0xff000000);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(titleView, titleParams);
			
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
			iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			iconParams.rightMargin = AppUtils.toPixel(20);
			checkIcon = new ImageView(context);
			addView(checkIcon, iconParams);
			checkIcon.setImageResource(R.drawable.framework_checked);
			checkIcon.setVisibility(GONE);
			
			RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
			arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			arrowParams.rightMargin = AppUtils.toPixel(20);
			arrowIcon = new ImageView(context);
			addView(arrowIcon, arrowParams);
			arrowIcon.setImageResource(R.drawable.framework_arrow_right_gray);
			arrowIcon.setVisibility(GONE);
			
			RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			divider = new View(context);
			divider.setBackgroundColor(0xffe6e6e6);
			addView(divider, dividerParams);
			
			setClickable(true);
		}
		
		public void showArrow()
		{
			arrowIcon.setVisibility(VISIBLE);
		}
		
		/**
		 * Reads only the check icon. Single-choice selection changes the text colour instead, so
		 * it never counts as checked here.
		 */
		public boolean isChecked()
		{
			return checkIcon.getVisibility() == VISIBLE;
		}
		
		public String getText()
		{
			return titleView.getText().toString();
		}
		
		public void hideDivider()
		{
			divider.setVisibility(GONE);
		}
		
		/**
		 * A TextView hint only shows while the row's text is empty.
		 */
		public void setHintText(String hint)
		{
			titleView.setHint(hint);
		}
		
		public void setTitleText(String text)
		{
			titleView.setText(text);
		}
		
		/**
		 * Does not call super, so the view's own selected state is never changed; only the colour
		 * or icon changes.
		 */
		@Override
		public void setSelected(boolean selected) {
			// single choice marks the selection by text color, the other modes by the check icon
			if (selectionMode == MODE_SINGLE)
				titleView.setTextColor(selected ? 0xffffd05e : 0xff000000);
			else
				checkIcon.setVisibility(selected ? VISIBLE : GONE);
		}
	}
	
	/**
	 * Discards all rows and rebuilds them from items. This drops any tags, checks or highlight set
	 * on the old rows.
	 */
	private void refreshItems()
	{
		optionsContainer.removeAllViews();
		
		LinearLayout.LayoutParams itemParams = null;
		ChoiceItemView view = null;
		
		for (int i = 0; i < items.size(); i++)
		{
			itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixel(100));
			itemParams.leftMargin = AppUtils.toPixel(20);
			itemParams.rightMargin = AppUtils.toPixel(20);
			view = new ChoiceItemView(getContext());
			view.setTitleText(items.get(i));
			// The row index doubles as the view id; the callbacks report it as "which", and the
			// accessor methods look rows up by the same position.
			view.setId(i);
			view.setOnClickListener(itemClickListener);
			
			if (i < hints.size())
				view.setHintText(hints.get(i));
			
			if (MODE_HINT == selectionMode)
				view.showArrow();
			
			optionsContainer.addView(view, itemParams);
		}
		
		// After the loop, view holds the last row, and its bottom divider is hidden. With no
		// items, view stays null and nothing is hidden.
		if (view != null)
			view.hideDivider();
		
		// More than five items get a fixed scrolling height. Five or fewer reset it to wrap
		// content.
		if (items.size() > 5)
		{
			// Six or more rows fix the scroll area's height at toPixel(520), and the rest scrolls;
			// the else branch restores wrap-content after an earlier long list.
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = AppUtils.toPixel(520);
			scrollView.setLayoutParams(params);
		}
		else
		{
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.WRAP_CONTENT;
			scrollView.setLayoutParams(params);
		}
	}
	
	private void initView(Context context)
	{
		int width = (int) (AppUtils.getScreenWidth() * 0.8);
		
		setBackgroundColor(0x60000000);
		// Backdrop tap handler. It casts the context to Activity, so a page made with any other
		// context fails here when tapped.
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				if (canceledOnTouchOutside)
				{
					Activity activity = (Activity) getContext();
					activity.onBackPressed();
				}
			}
		});
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LinearLayout layout = new LinearLayout(context);
		addView(layout, params);
		// Making the box clickable consumes taps inside it, so only taps on the bare backdrop
		// reach the listener above.
		layout.setClickable(true);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xffffffff);
		bg.setCornerRadius(AppUtils.toPixel(12));
		
		layout.setBackgroundDrawable(bg);
		
		LinearLayout.LayoutParams titleBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout titleBar = new RelativeLayout(context);
		layout.addView(titleBar, titleBarParams);
		titleBar.setBackgroundResource(R.drawable.framework_dialog_titlebg);
		
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTextColor(0xff000000);
		titleBar.addView(titleView, titleParams);
		
		LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(scrollView = new android.widget.ScrollView(context), scrollParams);
		scrollView.setVerticalFadingEdgeEnabled(false);
		
		LinearLayout.LayoutParams buttonBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixel(100));
		layout.addView(buttonBar = new RelativeLayout(context), buttonBarParams);
		buttonBar.setMinimumHeight(AppUtils.toPixel(15));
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
		
		LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		okParams.weight = 1;
		buttons.addView(okButton = new TextView(context), okParams);
		okButton.setGravity(Gravity.CENTER);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		okButton.setTextColor(0xff000000);
		okButton.setBackgroundDrawable(bgDrawable);
		okButton.setText("确定");
		okButton.setOnClickListener(buttonClickListener);
		okButton.setVisibility(GONE);
		
		StateListDrawable negBgDrawable = AppUtils.createStateDrawable(context, normal, pressed);
		
		LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		cancelParams.weight = 1;
		buttons.addView(cancelButton = new TextView(context), cancelParams);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setTextColor(0xff000000);
		cancelButton.setBackgroundDrawable(negBgDrawable);
		cancelButton.setText("取消");
		cancelButton.setOnClickListener(buttonClickListener);
		cancelButton.setVisibility(GONE);
		
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		View div = new View(context);
		div.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(div, dividerParams);
		
		RelativeLayout.LayoutParams vDividerParams = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		vDividerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, vDividerParams);
		
		optionsContainer = new LinearLayout(context);
		scrollView.addView(optionsContainer);
		optionsContainer.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * An index at or past the row count is ignored. Tags live on the row views, so the next
	 * loading setter discards them.
	 */
	public void setItemTag(int index, Object tag)
	{
		if (index < optionsContainer.getChildCount())
			((ChoiceItemView)optionsContainer.getChildAt(index)).setTag(tag);
	}

	public void setOnCancelListener(ChoicePageCancelListener dismissListener) {
		this.dismissListener = dismissListener;
	}
	
	public void setTitle(String title)
	{
		titleView.setText(title);
	}
	
	/**
	 * Unlike AlertPage, an empty title here also hides this button and the divider. The bar hides
	 * only if the cancel button is not showing either.
	 */
	public void setPositiveButton(String title, OnClickListener listener)
	{
		okListener = listener;
		
		if (title != null && title.length() > 0)
		{
			buttonBar.setVisibility(VISIBLE);
			okButton.setVisibility(VISIBLE);
			okButton.setText(title);
			
			// The divider shows only when both buttons are visible, by copying the other button's
			// visibility.
			divider.setVisibility(cancelButton.getVisibility());
		}
		else
		{
			okButton.setVisibility(GONE);
			divider.setVisibility(GONE);
			if (cancelButton.getVisibility() != VISIBLE)
				buttonBar.setVisibility(GONE);
		}
	}
	
	/**
	 * Same rules as setPositiveButton, with the roles of the two buttons swapped.
	 */
	public void setNegativeButton(String title, OnClickListener listener)
	{
		cancelListener = listener;
		
		if (title != null && title.length() > 0)
		{
			buttonBar.setVisibility(VISIBLE);
			cancelButton.setVisibility(VISIBLE);
			cancelButton.setText(title);
			
			divider.setVisibility(okButton.getVisibility());
		}
		else
		{
			cancelButton.setVisibility(GONE);
			divider.setVisibility(GONE);
			if (okButton.getVisibility() != VISIBLE)
				buttonBar.setVisibility(GONE);
		}
	}
	
	/**
	 * Field initialisers run before initView in each constructor, so both buttons receive a
	 * non-null listener.
	 */
	private OnClickListener buttonClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if (v == okButton)
			{
				if (okListener != null)
					okListener.onClick(ChoicePage.this);
			}
			else if (v == cancelButton)
			{
				if (cancelListener != null)
					cancelListener.onClick(ChoicePage.this);
			}
		}
	};
	
	/**
	 * Multi mode toggles the tapped row and reports its new state. Single mode highlights the
	 * tapped row, notifies the listener and only then clears the other rows. The normal and hint
	 * modes only report the index.
	 */
	private OnClickListener itemClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			ChoiceItemView view = (ChoiceItemView) v;
			
			if (selectionMode == MODE_MULTI)
			{
				view.setSelected(!view.isChecked());
				
				if (multiChoiceListener != null)
					multiChoiceListener.onItemChecked(ChoicePage.this, view.getId(), view.isChecked());
			}
			else if (selectionMode == MODE_SINGLE)
			{
				view.setSelected(true);
				
				if (choiceListener != null)
					choiceListener.onItemSelected(ChoicePage.this, view.getId());
				
				int count = optionsContainer.getChildCount();
				for (int i = 0; i < count; i++)
				{
					ChoiceItemView item = (ChoiceItemView) optionsContainer.getChildAt(i);
					
					if (item != view)
						item.setSelected(false);
				}
			}
			else
			{
				if (choiceListener != null)
					choiceListener.onItemSelected(ChoicePage.this, view.getId());
			}
		}
	};
	
	/**
	 * Enters normal mode and replaces the rows; the items array must not be null.
	 */
	public void setItems(String[] items, ChoiceItemListener listener)
	{
		choiceListener = listener;
		selectionMode = MODE_NORMAL;
		
		this.items.clear();
		for (String item : items)
			this.items.add(item);
		
		refreshItems();
	}
	
	/**
	 * A checkedItem outside 0 to count-1, such as -1, leaves every row unhighlighted.
	 */
	public void setSingleChoiceItems(String[] items, int checkedItem, ChoiceItemListener listener)
	{
		choiceListener = listener;
		selectionMode = MODE_SINGLE;
		
		this.items.clear();
		for (String item : items)
			this.items.add(item);
		
		refreshItems();
		
		int count = optionsContainer.getChildCount();
		for (int i = 0; i < count; i++)
		{
			if (i == checkedItem)
			{
				ChoiceItemView item = (ChoiceItemView) optionsContainer.getChildAt(i);
				
				item.setSelected(true);
				
				return;
			}
		}
	}
	
	/**
	 * Returns null for an index at or past the row count.
	 */
	public Object getItemTag(int index)
	{
		if (index < optionsContainer.getChildCount())
			return ((ChoiceItemView)optionsContainer.getChildAt(index)).getTag();
		return null;
	}
	
	public String getItemText(int index)
	{
		if (index < optionsContainer.getChildCount())
			return ((ChoiceItemView)optionsContainer.getChildAt(index)).getText();
		return null;
	}
	
	public void setItemText(int index, String text)
	{
		if (index < optionsContainer.getChildCount())
			((ChoiceItemView)optionsContainer.getChildAt(index)).setTitleText(text);
	}
	
	/**
	 * checkedItems may be null or shorter than items; rows past its end start unchecked. For
	 * example, {true, false} with four items checks only row 0.
	 */
	public void setMultiChoiceItems(String[] items, boolean checkedItems[], ChoiceCheckListener listener)
	{
		multiChoiceListener = listener;
		selectionMode = MODE_MULTI;
		
		this.items.clear();
		for (String item : items)
			this.items.add(item);
		
		refreshItems();
		
		if (checkedItems != null)
		{
			int count = optionsContainer.getChildCount();
			for (int i = 0; i < count; i++)
			{
				if (i < checkedItems.length && checkedItems[i])
				{
					ChoiceItemView item = (ChoiceItemView) optionsContainer.getChildAt(i);
					
					item.setSelected(true);
				}
			}
		}
	}
	
	/**
	 * Collects the indices of checked rows in ascending order; checks on rows 0 and 2 of four give
	 * {0, 2}. It returns null when there are no rows, and an empty array when rows exist but none
	 * is checked, which always happens in single mode.
	 */
	public int[] getSelectedItems()
	{
		int count = optionsContainer.getChildCount();
		if (count > 0)
		{
			ArrayList<Integer> arrayList = new ArrayList<Integer>();
			
			for (int i = 0; i < count; i++)
			{
				ChoiceItemView item = (ChoiceItemView) optionsContainer.getChildAt(i);
				if (item.isChecked())
					arrayList.add(i);
			}
			
			int selCount = arrayList.size();
			int result[] = new int[selCount];
			
			for (int i = 0; i < selCount; i++)
				result[i] = arrayList.get(i);
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * hints may be null or shorter than items; rows without a hint get none. Every row shows an
	 * arrow.
	 */
	public void setItemsWithHints(String[] items, String[] hints, ChoiceItemListener listener)
	{
		choiceListener = listener;
		selectionMode = MODE_HINT;
		
		this.items.clear();
		for (String item : items)
			this.items.add(item);
		
		this.hints.clear();
		if (hints != null)
			for (String hint : hints)
				this.hints.add(hint);
		
		refreshItems();
	}
	
	public interface ChoiceItemListener
	{
		/**
		 * which is the row index, taken from the row's view id.
		 */
		public abstract void onItemSelected(View dialog, int which);
	}
	
	public interface ChoiceCheckListener
	{
		/**
		 * checked is the row's state after the toggle.
		 */
		public abstract void onItemChecked(View dialog, int which, boolean checked);
	}
	
	public interface ChoicePageCancelListener
	{
		/**
		 * Called from onBack with the ChoicePage itself.
		 */
		public void onCancel(View dialog);
	}
}
