/*
 * Shows a dimmed full-screen page whose white rounded card holds a title and a fixed grid of 30
 * ColorCell squares, filled from the colors passed to setColors. A cell tap reports the cell's
 * color value, not its position, through ColorSelectListener. Selection, getColor and the tag
 * methods address cells by grid position, row times six plus column, through getCell. A backdrop
 * tap, when allowed, calls the Activity's onBackPressed, and onBack notifies the cancel listener
 * before deferring to BasePage.
 */
package com.dorrodex.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;

public class ColorPage extends BasePage {

	private ColorSelectListener selectListener;
	private boolean canceledOnTouchOutside = true;
	private ColorPageCancelListener cancelListener;

	private LinearLayout itemContainer;
	private TextView title;
	private ArrayList<Integer> colors = new ArrayList<Integer>();

	/**
	 * The cast holds because only ColorCell instances get this listener; the value passed on is
	 * the cell's color, which is 0 for a "none" cell.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ColorCell item = (ColorCell) v;

			if(selectListener != null) {
				selectListener.onColorSelected(item.getColor());
			}
		}
	};

	/**
	 * A grid square filled with its color, or, for color 0, an outlined transparent square with a
	 * text label.
	 */
	private class ColorCell extends RelativeLayout {

		private int color;
		private TextView placeholderLabel;

		public ColorCell(Context context, AttributeSet attrs) {
			super(context, attrs);
			initLayout(context);
		}

		private void initLayout(Context context) {

			LayoutParams lp = null;

			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);

			placeholderLabel = new TextView(context);
			placeholderLabel.setText("无");
			placeholderLabel.setTextColor(0xff333333);
			placeholderLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			addView(placeholderLabel, lp);
			placeholderLabel.setVisibility(View.GONE);
			
			// color is still 0 here, so a new cell starts transparent until setColor runs.
			setBackgroundColor(color);

			setClickable(true);
		}

		/**
		 * populateColors creates new cells on every call and calls this once per cell.
		 */
		public void setColor(int color) {
			this.color = color;
			
			// color 0 means "none": show an outlined cell with a label
			if(color == 0) {
				// The plain background is cleared before the outlined drawable replaces it; the
				// drawable's fill of 0 keeps the inside transparent, so only the one-unit grey
				// stroke shows.
				setBackgroundColor(0);
				GradientDrawable gd = new GradientDrawable();
				gd.setStroke(AppUtils.scaleSize(1), 0xff999999);
				gd.setColor(0);
				setBackground(gd);
				
				placeholderLabel.setVisibility(View.VISIBLE);
			} else {
				setBackgroundColor(color);
			}
		}

		public ColorCell(Context context) {
			super(context);
			initLayout(context);
		}

		public int getColor() {
			return color;
		}
	}

	public ColorPage(Context context) {
		super(context);
		initLayout(context);
	}

	public ColorPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);

	}

	public ColorPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	private void initLayout(Context context) {

		setBackgroundColor(0x60000000);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(canceledOnTouchOutside) {
					((Activity)getContext()).onBackPressed();
				}
			}
		});

		// The card is 570 scaled units wide, leaving 20 units on each side of the 530-unit grid.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(AppUtils.scaleSize(570), 
				LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout buttonContainer = new LinearLayout(context);
		this.addView(buttonContainer, lp1);
		buttonContainer.setClickable(true);
		buttonContainer.setOrientation(LinearLayout.VERTICAL);

		GradientDrawable pd = new GradientDrawable();
		pd.setColor(Color.WHITE);
		pd.setCornerRadius(AppUtils.scaleSize(12));
		buttonContainer.setBackgroundDrawable(pd);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout titleRL = new RelativeLayout(context);
		buttonContainer.addView(titleRL, lp2);
		titleRL.setBackgroundResource(R.drawable.framework_dialog_titlebg);

		RelativeLayout.LayoutParams lp2a = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2a.addRule(RelativeLayout.CENTER_IN_PARENT);
		title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		title.setTextColor(Color.BLACK);
		titleRL.addView(title, lp2a);
		
		// 530 units is exactly one row: six 80-unit cells plus five 10-unit gaps, 6 × 80 + 5 × 10
		// = 530.
		LinearLayout.LayoutParams itemLP = new LinearLayout.LayoutParams(AppUtils.scaleSize(530), LayoutParams.WRAP_CONTENT);
		itemLP.gravity = Gravity.CENTER_HORIZONTAL;
		itemLP.topMargin = AppUtils.scaleSize(20);
		itemContainer = new LinearLayout(context);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		buttonContainer.addView(itemContainer, itemLP);

		// An empty 20-unit spacer below the grid matches the 20-unit top margin above it.
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(AppUtils.scaleSize(530), AppUtils.scaleSize(20));
		buttonContainer.addView(new View(context), lp3);
	}

	// fills a 5 x 6 grid, repeating the colors when there are fewer than 30
	private void populateColors() {

		itemContainer.removeAllViews();

		for(int i = 0; i < 5; i++) {

			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if(i > 0) {
				lp1.topMargin = AppUtils.scaleSize(10);
			}
			LinearLayout cellContainer = new LinearLayout(getContext());
			itemContainer.addView(cellContainer, lp1);
			
			for(int j = 0; j < 6; j++) {
				lp1 = new LinearLayout.LayoutParams(AppUtils.scaleSize(80), AppUtils.scaleSize(80));
				
				// colors must hold at least one entry, since the index is taken modulo its size;
				// with 4 colors, the last cell of the first row gets 5 % 4 = 1.
				int idx = (i * 6 + j) % colors.size();
				
				if(j > 0) lp1.leftMargin = AppUtils.scaleSize(10);

				ColorCell item = new ColorCell(getContext());
				item.setColor(colors.get(idx));
				// The id is the color index, not the grid position, so when colors repeat, several
				// cells share one id.
				item.setId(idx);
				item.setOnClickListener(itemClickListener);
				cellContainer.addView(item, lp1);
			}
		}
	}

	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}

	public void setOnCancelListener(ColorPageCancelListener listener) {
		cancelListener = listener;
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * selectedIndex is a grid position from 0 to 29, not an index into colors; any other value
	 * marks nothing. The select listener is replaced on every call.
	 */
	public void setColors(int[] colors, int selectedIndex, ColorSelectListener listener) {

		selectListener = listener;

		this.colors.clear();
		for(int color : colors) {
			this.colors.add(color);
		}
		populateColors();

		// itemContainer holds five rows, so the bound is 30 cells.
		for(int i = 0; i < itemContainer.getChildCount() * 6; i++) {
			if(i == selectedIndex) {
				ColorCell item = getCell(i);
				item.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Maps a grid position to its cell: index 13 lies in row 13 / 6 = 2, column 13 % 6 = 1;
	 * callers check the upper bound first.
	 */
	private ColorCell getCell(int index) {
		LinearLayout row = (LinearLayout) itemContainer.getChildAt(index / 6);
		return (ColorCell) row.getChildAt(index % 6);
	}

	/**
	 * Returns the color of the cell at a grid position; positions at or past 30 return 0.
	 */
	public int getColor(int index) {
		if(index < itemContainer.getChildCount() * 6) {
			ColorCell item = getCell(index);
			return item.getColor();
		} 

		return 0;
	}
	
	@Override
	public boolean onBack() {
		
		// The cancel listener runs first, then BasePage's back handling, whose result is returned.
		if(cancelListener != null) cancelListener.onCancel(this);
		
		return super.onBack();
	}

	/**
	 * getTag3 and setTag3 read or store an arbitrary object on the cell at a grid position; out of
	 * range, get returns null and set does nothing.
	 */
	public Object getTag3(int index) {
		if(index < itemContainer.getChildCount() * 6) {
			ColorCell item = getCell(index);
			return item.getTag();
		}

		return null;
	}

	public void setTag3(int index, Object tag) {
		if(index < itemContainer.getChildCount() * 6) {
			ColorCell item = getCell(index);
			item.setTag(tag);
		}
	}

	public interface ColorSelectListener {
		public void onColorSelected(int color);		
	}

	public interface ColorPageCancelListener {
		public void onCancel(View page);
	}

}
