/*
 * Builds an input dialog page: a dimmed backdrop and a centred white rounded card holding a title,
 * a scrolling list of text-entry rows and an optional bar of confirm and cancel buttons.
 * initLayout creates the fixed parts once. setItems copies the caller's arrays into parallel
 * lists, and rebuildItems turns them into one InputRow per item, matched by index. Callers read
 * and write row text by index, and the button bar stays hidden until setConfirmButton or
 * setCancelButton gets a non-empty title. A tap on either button reports the page itself to the
 * stored listener, while onBack reports to a separate CancelListener.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;

public class InputPage extends BasePage
{
	private android.widget.ScrollView scrollView;
	private TextView titleView, confirmView, cancelView;
	private RelativeLayout buttonBar;
	private LinearLayout itemContainer;
	private View divider;
	
	/**
	 * These are parallel lists indexed by row. itemTexts sets the row count, and each other list
	 * applies only to the rows its length reaches.
	 */
	private ArrayList<String> 
	itemTexts = new ArrayList<String>(),
	leftLabels = new ArrayList<String>(),
	itemHints = new ArrayList<String>(),
	rightLabels = new ArrayList<String>();
	private ArrayList<Integer> 
	inputTypes = new ArrayList<Integer>(),
	maxLengths = new ArrayList<Integer>();
	/**
	 * The two click listeners serve the buttons; cancelListener is separate and is only called
	 * from onBack.
	 */
	private OnClickListener cancelClickListener, confirmClickListener;
	private CancelListener cancelListener;
	
	public static interface CancelListener
	{
		public void onCancel(View view);
	}
	
	public InputPage(Context context)
	{
		super(context);
		this.initLayout(context);
	}
	
	public InputPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initLayout(context);
	}
	
	public InputPage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initLayout(context);
	}

	private void initLayout(Context context) 
	{
		// The card is 80% of the screen width, truncated to an int; for example, a width of 1080
		// gives 864.
		int width = (int) (AppUtils.getScreenWidth() * 0.8);
		float radius = AppUtils.toPx(12);
		
		// Translucent black is the page's own background, behind the card.
		this.setBackgroundColor(0x60000000);
		
		RelativeLayout.LayoutParams layoutParams 
		= new RelativeLayout.LayoutParams(
				width, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LinearLayout linearLayout = new LinearLayout(context);
		this.addView(linearLayout, layoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xffffffff);
		drawable.setCornerRadius(radius);
		linearLayout.setBackgroundDrawable(drawable);
		
		//标题行
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.toPx(130));

		RelativeLayout pageTitleBar = new RelativeLayout(context);
		linearLayout.addView(pageTitleBar, layoutParams1);
		
		RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams5.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		this.titleView = new TextView(context);
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		this.titleView.setTextColor(0xff000000);
		pageTitleBar.addView(this.titleView, layoutParams5);
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.scrollView = new android.widget.ScrollView(context);
		linearLayout.addView(this.scrollView, layoutParams2);
		this.scrollView.setVerticalFadingEdgeEnabled(false);
		
		LinearLayout.LayoutParams layoutParams3 = 
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.toPx(100));
		layoutParams3.topMargin = AppUtils.toPx(50);
		
		this.buttonBar = new RelativeLayout(context);
		linearLayout.addView(this.buttonBar, layoutParams3);
		this.buttonBar.setMinimumHeight(AppUtils.toPx(15));
		// The bar starts hidden, and only the button setters show it.
		this.buttonBar.setVisibility(GONE);
		
		RelativeLayout.LayoutParams layoutParams4 = 
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams4.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams4.leftMargin = AppUtils.toPx(15);
		layoutParams4.rightMargin = AppUtils.toPx(15);
		
		LinearLayout buttonBarInner = new LinearLayout(context);
		this.buttonBar.addView(buttonBarInner, layoutParams4);

		ColorDrawable normal = new ColorDrawable(0xffffffff);
		ColorDrawable pressed = new ColorDrawable(0xfff5f5f5);
		
		
		// Both selectors are built from the same two colour drawables: white at rest and light
		// grey when pressed.
		StateListDrawable confirmBg = AppUtils.createSelector(normal, pressed);

		LinearLayout.LayoutParams layoutParams6 
		= new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Equal weights split the inner row in half, with confirm on the left and cancel on the
		// right, which puts the centred vertical divider between them.
		layoutParams6.weight = 1.0f;
		
		this.confirmView = new TextView(context);
		buttonBarInner.addView(this.confirmView, layoutParams6);
		
		this.confirmView.setGravity(Gravity.CENTER);
		this.confirmView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		this.confirmView.setTextColor(0xff000000);
		this.confirmView.setBackgroundDrawable(confirmBg);
		this.confirmView.setText("确定");
		// buttonClickListener is a field initializer, which runs after the super constructor
		// returns and before initLayout, so it is already set here.
		this.confirmView.setOnClickListener(buttonClickListener);
		this.confirmView.setVisibility(GONE);

		StateListDrawable cancelBg = AppUtils.createSelector(normal, pressed);
		
		LinearLayout.LayoutParams layoutParams7 
		= new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams7.weight = 1.0f;
		
		this.cancelView = new TextView(context);
		buttonBarInner.addView(this.cancelView, layoutParams7);
		
		this.cancelView.setGravity(Gravity.CENTER);
		this.cancelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		this.cancelView.setTextColor(0xFF000000);
		this.cancelView.setBackgroundDrawable(cancelBg);
		this.cancelView.setText("取消");
		this.cancelView.setOnClickListener(this.buttonClickListener);
		this.cancelView.setVisibility(GONE);
		
		int dividerColor = 0xffe6e6e6;
		
		// A 1-pixel-high line across the top of the bar separates it from the rows.
		RelativeLayout.LayoutParams dividerConfig
		= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		View lineView = new View(context);
		lineView.setBackgroundColor(dividerColor);
		buttonBar.addView(lineView, dividerConfig);
		
		// setConfirmButton and setCancelButton show this vertical line only when both buttons are
		// visible.
		RelativeLayout.LayoutParams hlConfig
		= new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
		hlConfig.addRule(RelativeLayout.CENTER_HORIZONTAL);
		this.divider = new View(context);
		this.divider.setBackgroundColor(dividerColor);
		buttonBar.addView(this.divider, hlConfig);

		this.itemContainer = new LinearLayout(context);
		// The item container is the ScrollView's single child, and rows are added to it, never to
		// the ScrollView directly.
		this.scrollView.addView(this.itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
	}
	
	private void rebuildItems()
	{
		// Every call discards the existing rows, along with any text typed into them, and creates
		// new ones, so read values with getItemText before calling setItems again.
		itemContainer.removeAllViews();
		
		for(int i=0; i<this.itemTexts.size(); i++)
		{
			LinearLayout.LayoutParams layoutParams 
			= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.toPx(80));
			layoutParams.leftMargin = AppUtils.toPx(20);
			layoutParams.rightMargin = AppUtils.toPx(20);
			layoutParams.topMargin = AppUtils.toPx(10);
			layoutParams.bottomMargin = AppUtils.toPx(10);
			
			InputRow row = new InputRow(getContext());
			row.setText(itemTexts.get(i));
			// The id is the row index, from 0 to n-1.
			row.setId(i);
			row.setOnClickListener(itemClickListener);
			
			// Each optional value applies only if its list reaches this index; for example, three
			// items with one hint give only row 0 a hint.
			if(i < itemHints.size())
			{
				row.setHint(itemHints.get(i));
			}
			
			if(i < rightLabels.size())
			{
				row.setRightLabel(rightLabels.get(i));
			}
			
			if(i < inputTypes.size())
			{
				row.setInputType(inputTypes.get(i));
			}
			
			if(i < maxLengths.size())
			{
				row.setMaxLength(maxLengths.get(i));
			}
			
			if(i < leftLabels.size())
			{
				row.setLeftLabel(leftLabels.get(i));
			}
			
			itemContainer.addView(row, layoutParams);
		}
		
		// Up to five rows, the scroll view wraps its content. From six rows on, its height is
		// fixed at AppUtils.toPx(520), so the card stops growing and the rows scroll.
		if(itemTexts.size() > 5)
		{
			ViewGroup.LayoutParams lp 
			= this.scrollView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = AppUtils.toPx(520);
			this.scrollView.setLayoutParams(lp);
		}
		else
		{
			ViewGroup.LayoutParams lp 
			= this.scrollView.getLayoutParams();
			
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			this.scrollView.setLayoutParams(lp);
		}
		
	}
	
	/**
	 * Routes taps from the two button views to the caller's listeners, passing the page rather
	 * than the tapped view; with a null listener the tap does nothing.
	 */
	private OnClickListener buttonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if(v == confirmView)
			{
				if(confirmClickListener != null)
				{
					confirmClickListener.onClick(InputPage.this);
				}
			}
			else if(v == cancelView)
			{
				if(cancelClickListener != null)
				{
					cancelClickListener.onClick(InputPage.this);	
				}
			}
		}
	};
	
	private OnClickListener itemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			
		}
	};
	
	/**
	 * A single text-entry row: an EditText filling a RelativeLayout, with optional grey text
	 * labels drawn into bitmaps and set as the editor's left and right compound drawables.
	 */
	private class InputRow extends RelativeLayout
	{
		private EditText editText;
		/**
		 * Both drawables are kept so that setting one side passes the other side's current
		 * drawable again instead of clearing it.
		 */
		private Drawable leftDrawable, rightDrawable;
	
		public InputRow(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			this.initEditor(context);
		}

		public InputRow(Context context) 
		{
			super(context);
			this.initEditor(context);
		}
		
		private void initEditor(Context context)
		{
			LayoutParams lp = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			
			this.editText = new EditText(context);
			this.editText.setTextColor(0xff000000);
			this.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			this.addView(this.editText, lp);
			this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
			
			// The background is decoded from a resource, and its chunk is passed to
			// NinePatchDrawable so it stretches as a nine-patch.
			Bitmap np = BitmapFactory.decodeResource(
					getResources(), R.drawable.framework_inputbg_gray);
			NinePatchDrawable npDrawable = 
					new NinePatchDrawable(np, np.getNinePatchChunk(), new Rect(), null);
			
			this.editText.setBackgroundDrawable(
					AppUtils.createStateDrawable(context, npDrawable, null, npDrawable, null));
			this.setClickable(true);
		}
		
		public void setLeftLabel(String label)
		{
			Paint p = new Paint();
			p.setColor(0xffaaaaaa);
			p.setAntiAlias(true);
			p.setTextSize(AppUtils.toPx(30));
			
			Rect r = new Rect();
			// The text bounds give the drawn width of this label, while the font metrics give a
			// height that fits every glyph of the font, not just these.
			p.getTextBounds(label, 0, label.length(), r);
			
			Paint.FontMetrics fm = p.getFontMetrics();
			int textWidth = r.width();
			
			// The bitmap is the label width plus toPx(60), and drawing starts at toPx(30), which
			// leaves equal padding on both sides. The height is fm.bottom - fm.top; for example,
			// top -28 and bottom 8 give 36.
			Bitmap bitmap = Bitmap.createBitmap(
					textWidth + AppUtils.toPx(60), 
					(int)(fm.bottom - fm.top), 
					Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			
			// fm.top is negative, so -fm.top places the baseline that far below the top edge; with
			// top -28 the baseline sits at y 28 and the tallest glyphs of the font reach y 0.
			canvas.drawText(label, AppUtils.toPx(30), 0.0f-fm.top, p);
			
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bd.setTargetDensity(canvas);
			
			this.leftDrawable = bd;
			this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
		}
		
		public void setRightLabel(String label)
		{
			Paint p = new Paint();
			p.setColor(0xffaaaaaa);
			p.setAntiAlias(true);
			p.setTextSize(AppUtils.toPx(30));
			
			Rect r = new Rect();
			p.getTextBounds(label, 0, label.length(), r);
			
			Paint.FontMetrics fm = p.getFontMetrics();
			int textWidth = r.width();
			
			// Unlike the left label, the text starts at x 0, so all toPx(30) of padding falls on
			// its right.
			Bitmap bitmap = Bitmap.createBitmap(
					textWidth + AppUtils.toPx(30), 
					(int)(fm.bottom - fm.top), 
					Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(bitmap);
			
			canvas.drawText(label, 0.0f, 0.0f-fm.top, p);
			
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bd.setTargetDensity(canvas);
			
			this.rightDrawable = bd;
			this.editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
		}
		
		public String getText()
		{
			return this.editText.getText().toString();
		}
		
		public void setHint(String hint)
		{
			this.editText.setHint(hint);
		}
		
		public void setInputType(int inputType)
		{
			this.editText.setInputType(inputType);
		}
		
		public void setMaxLength(int maxLength)
		{
			// This replaces any existing filters with a single length limit.
			this.editText.setFilters(new InputFilter[]{
					new InputFilter.LengthFilter(maxLength)});
		}
		
		public void setText(String text)
		{
			this.editText.setText(text);
		}
	}

	public void setTitle(String title)
	{
		this.titleView.setText(title);
	}

	public void setOnCancelListener(CancelListener cancelListener)
	{
		this.cancelListener = cancelListener;
	}
	
	/**
	 * items must not be null because it is iterated directly, while a null optional array leaves
	 * its list empty. Optional entries beyond items.length are stored but never used by
	 * rebuildItems.
	 */
	public void setItems(String[] items, 
			String[] hints, String[] rightLabels, int[] inputTypes,
			int[] maxLengths,
			String[] leftLabels)
	{
		this.itemTexts.clear();
		for(String item : items)
		{
			this.itemTexts.add(item);
		}
		
		this.itemHints.clear();
		if(hints != null)
		{
			for(String hint : hints)
			{
				this.itemHints.add(hint);
			}	
		}

		this.rightLabels.clear();
		if(rightLabels != null)
		{
			for(String rl : rightLabels)
			{
				this.rightLabels.add(rl);
			}	
		}
		
		this.inputTypes.clear();
		if(inputTypes != null)
		{
			for(int t : inputTypes)
			{
				this.inputTypes.add(t);
			}	
		}
		
		this.maxLengths.clear();
		if(maxLengths != null)
		{
			for(int ml : maxLengths)
			{
				this.maxLengths.add(ml);
			}	
		}
		
		this.leftLabels.clear();
		if(leftLabels != null)
		{
			for(String s : leftLabels)
			{
				this.leftLabels.add(s);
			}
		}
		
		this.rebuildItems();
	}
	
	/**
	 * Passes null for input types, max lengths and left labels, so those lists end up empty.
	 */
	public void setItemsBasic(
			String[] items, String[] hints, String[] rightLabels)
	{
		this.setItems(items, hints, rightLabels, null, null, null);
	}
	
	public void setItemsWithInputTypes(
			String[] items, String[] hints, String[] rightLabels, int[] inputTypes)
	{
		this.setItems(items, hints, rightLabels, inputTypes, null, null);
	}
	
	public void setItemText(int index, String text)
	{
		// Rows are container children in item order, so the child index equals the item index; an
		// index at or past the row count is ignored.
		if(index < this.itemContainer.getChildCount())
		{
			((InputRow)this.itemContainer.getChildAt(index)).setText(text);
		}
	}
	
	public String getItemText(int index)
	{
		if(index < this.itemContainer.getChildCount())
		{
			return ((InputRow)this.itemContainer.getChildAt(index)).getText();
		}
		
		// Returned when the index is at or past the row count.
		return null;
	}

	/**
	 * The listener is stored even when the title is empty, though a hidden button cannot be
	 * tapped.
	 */
	public void setConfirmButton(String title, final OnClickListener l)
	{
		this.confirmClickListener = l;
		
		if(title != null && title.length() > 0)
		{
			this.buttonBar.setVisibility(VISIBLE);
			this.confirmView.setVisibility(VISIBLE);
			this.confirmView.setText(title);
			// The divider copies cancel's visibility, so it shows only when both buttons are
			// visible; for example, confirm alone leaves it GONE, and a later setCancelButton with
			// a title turns it on.
			this.divider.setVisibility(this.cancelView.getVisibility());
		}
		else
		{
			this.confirmView.setVisibility(GONE);
			this.divider.setVisibility(GONE);
			// The bar is hidden only when neither button is still visible.
			if(this.cancelView.getVisibility() != VISIBLE)
			{
				this.buttonBar.setVisibility(GONE);
			}
		}
	}
	
	@Override
	public boolean onBack() 
	{
		// Back notifies the CancelListener, not the cancel button's click listener, before
		// BasePage handles the event.
		if(this.cancelListener != null)
		{
			this.cancelListener.onCancel(this);
		}

		return super.onBack();
	}
	
	public void setCancelButton(String title, final OnClickListener l)
	{
		this.cancelClickListener = l;
		
		if(title != null && title.length() > 0)
		{
			this.buttonBar.setVisibility(VISIBLE);
			this.cancelView.setVisibility(VISIBLE);
			this.cancelView.setText(title);

			// As in setConfirmButton, the divider shows only when the other button is visible too.
			this.divider.setVisibility(this.confirmView.getVisibility());
		}
		else
		{
			this.cancelView.setVisibility(GONE);
			this.divider.setVisibility(GONE);
			if(this.confirmView.getVisibility() != VISIBLE)
			{
				this.buttonBar.setVisibility(GONE);
			}
		}
	}
}
