/*
 * Builds a dimmed full-screen page with a centred white rounded card, all created in code by
 * initLayout at construction. The card holds a title, a scrolling list of color rows and an
 * optional two-button bar. setColors copies the given colors and calls populateItems, which
 * rebuilds one ColorItemView per color and sets each row's id to its list position; a row tap
 * reports that position through ItemClickListener. Both buttons share one listener that tells them
 * apart by identity. A backdrop tap, when allowed, calls the Activity's onBackPressed, and onBack
 * notifies the cancel listener before deferring to BasePage.
 */
package com.dorrodex.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;

public class ColorChoicePage extends BasePage {

	/**
	 * Stored by setPositiveButton and setNegativeButton and called with this page as the view
	 * argument, so callers receive the page rather than the button.
	 */
	private View.OnClickListener positiveClickListener, negativeClickListener;
	private ScrollView scrollView;
	private RelativeLayout buttonBar;
	/**
	 * When true, a tap on the dim backdrop outside the card presses back on the hosting Activity;
	 * it starts as true.
	 */
	private boolean canceledOnTouchOutside = true;
	private ColorChoiceCancelListener cancelListener;

	private TextView title, positiveButton, negativeButton;
	private View divider;
	private LinearLayout itemContainer;
	/**
	 * Copy of the colors last passed to setColors; populateItems builds one row per entry, in this
	 * order.
	 */
	private ArrayList<Integer> colors = new ArrayList<Integer>();
	private ItemClickListener itemClickListener;

	/**
	 * The identity checks route each click to the matching listener, and a button whose listener
	 * was never set, or set to null, does nothing.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v == positiveButton) {
				if(positiveClickListener != null) {
					positiveClickListener.onClick(ColorChoicePage.this);
				}
			} else if(v == negativeButton) {
				if(negativeClickListener != null) {
					negativeClickListener.onClick(ColorChoicePage.this);
				}
			}
		}
	};
	private View.OnClickListener itemListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cast holds because this listener is attached only to ColorItemView rows in
			// populateItems.
			ColorItemView item = (ColorItemView) v;

			if(itemClickListener != null) {
				// The id is the row's position in colors, set in populateItems, so callers can
				// index their own array with it or pass it to getColor.
				itemClickListener.onItemClick(ColorChoicePage.this, item.getId());
			}
		}
	};

	private void populateItems() {

		// Removing the old rows first lets setColors be called again to replace the list instead
		// of appending to it.
		itemContainer.removeAllViews();

		ColorItemView item = null;

		for(int i = 0; i < colors.size(); i++) {
			// Each row is 100 scaled units tall with 20 units of margin on each side.
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(100));
			lp1.leftMargin = AppUtils.scaleSize(20);
			lp1.rightMargin = AppUtils.scaleSize(20);

			item = new ColorItemView(getContext());
			item.setColor(colors.get(i));
			// The position doubles as the view id that itemListener reports, so ids run from 0 to
			// the color count minus one.
			item.setId(i);
			item.setOnClickListener(itemListener);
			itemContainer.addView(item, lp1);
		}

		// item still holds the last row created, so only the final row loses its bottom line; with
		// no colors item stays null and nothing is hidden.
		if(item != null) item.hideBottomDivider();

		// more than five items: limit the list height and let it scroll
		if(colors.size() > 5) {
			// With rows 100 units high, six or more rows need at least 600 units, so capping the
			// scroll view at 520 shows five full rows and part of the sixth.
			ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT; lp.height = AppUtils.scaleSize(520); 
			scrollView.setLayoutParams(lp);
		} else {
			// Five or fewer rows reset the height to wrap content, undoing a cap left over from an
			// earlier, longer list.
			ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT; lp.height = LayoutParams.WRAP_CONTENT; 
			scrollView.setLayoutParams(lp);
		}
	}

	private void initLayout(Context context) {

		// The card is 80% of the screen width, for example 864 pixels on a screen 1080 pixels
		// wide.
		int cardWidth = (int) (AppUtils.getScreenWidth() * 0.8);

		// The page itself is the semi-transparent black backdrop behind the card.
		setBackgroundColor(0x60000000);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the page's context to be an Activity.
				if(canceledOnTouchOutside) {
					((Activity)getContext()).onBackPressed();
				}
			}
		});

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout buttonContainer = new LinearLayout(context);
		this.addView(buttonContainer, lp1);
		// A clickable card consumes taps inside it, so they never reach the backdrop listener and
		// never cancel the page.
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

		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scrollView = new ScrollView(context);
		// The scroll view sits between the title and the button bar; populateItems later sets its
		// height from the item count.
		buttonContainer.addView(scrollView, lp3);
		scrollView.setVerticalFadingEdgeEnabled(false);

		LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.scaleSize(100));
		buttonBar = new RelativeLayout(context);
		buttonContainer.addView(buttonBar, lp5);
		buttonBar.setMinimumHeight(AppUtils.scaleSize(15));
		// The bar starts hidden and appears only once setPositiveButton or setNegativeButton
		// receives non-empty text.
		buttonBar.setVisibility(View.GONE);

		RelativeLayout.LayoutParams btnLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		btnLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		btnLP.leftMargin = AppUtils.scaleSize(15); btnLP.rightMargin = AppUtils.scaleSize(15);
		LinearLayout buttonInnerLayout = new LinearLayout(context);
		buttonBar.addView(buttonInnerLayout, btnLP);

		ColorDrawable btnBG1 = new ColorDrawable(0xffffffff), btnBG2 = new ColorDrawable(0xfff5f5f5);
		StateListDrawable btnBG = AppUtils.createStateDrawable(context, btnBG1, btnBG2);
		LinearLayout.LayoutParams btnLP_ = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Equal weights split the bar's width between the two buttons when both show; when one is
		// GONE, the other takes the whole width.
		btnLP_.weight = 1.0f;
		positiveButton = new TextView(context);
		buttonInnerLayout.addView(positiveButton, btnLP_);
		positiveButton.setGravity(Gravity.CENTER);
		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		positiveButton.setTextColor(Color.BLACK);
		positiveButton.setBackgroundDrawable(btnBG);
		positiveButton.setText("确定");
		positiveButton.setOnClickListener(buttonListener);
		// Both buttons start GONE with default labels, which the setters replace.
		positiveButton.setVisibility(View.GONE);

		// A second state drawable is built instead of reusing btnBG, so each button keeps its own
		// drawable state.
		btnBG = AppUtils.createStateDrawable(context, btnBG1, btnBG2);
		btnLP_ = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		btnLP_.weight = 1.0f;
		negativeButton = new TextView(context);
		buttonInnerLayout.addView(negativeButton, btnLP_);
		negativeButton.setGravity(Gravity.CENTER);
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		negativeButton.setTextColor(Color.BLACK);
		negativeButton.setBackgroundDrawable(btnBG);
		negativeButton.setText("取消");
		negativeButton.setOnClickListener(buttonListener);
		negativeButton.setVisibility(View.GONE);

		RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		View divider1 = new View(context);
		divider1.setBackgroundColor(0xffe6e6e6);
		// A one-pixel line across the top of the bar separates it from the list.
		buttonBar.addView(divider1, llp2);

		// The one-pixel vertical line sits at the horizontal centre, between the two equal
		// buttons; the setters show it only when both buttons are visible.
		llp2 = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		llp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, llp2);

		// itemContainer is the scroll view's single child, the vertical LinearLayout that
		// populateItems fills.
		itemContainer = new LinearLayout(context);
		scrollView.addView(itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * One list row: a color swatch inset by margins above a one-pixel bottom line, over a
	 * state-list background; its color field is what the page's getColor returns.
	 */
	private class ColorItemView extends RelativeLayout {

		private int color;
		private View bottomDivider, colorSwatch;

		public ColorItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initLayout(context);
		}

		private void initLayout(Context context) {

			ColorDrawable bg1 = new ColorDrawable(0xffffffff), bg2 = new ColorDrawable(0xfff5f5f5);
			StateListDrawable pd = AppUtils.createStateDrawable(context, bg1, bg2);
			setBackgroundDrawable(pd);

			LayoutParams lp = null;
			
			// The swatch is a plain View with no content, so under WRAP_CONTENT it takes the space
			// its parent offers, here the row less 30 units on each side and 10 above and below.
			lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.leftMargin = AppUtils.scaleSize(30); lp.rightMargin = AppUtils.scaleSize(30); 
			lp.topMargin = AppUtils.scaleSize(10); lp.bottomMargin = AppUtils.scaleSize(10); 
			
			colorSwatch = new View(context);
			// Black until setColor replaces it.
			colorSwatch.setBackgroundColor(0xff000000);
			addView(colorSwatch, lp);

			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			bottomDivider = new View(context);
			bottomDivider.setBackgroundColor(0xffe6e6e6);
			addView(bottomDivider, lp);

			// Clickable so the row receives taps and its state-list background can react to them.
			setClickable(true);
		}

		/**
		 * Stores the color for getColor and paints only the swatch; the row background keeps its
		 * state drawable.
		 */
		public void setColor(int color) {
			this.color = color;
			colorSwatch.setBackgroundColor(color);
		}
		
		public ColorItemView(Context context) {
			super(context);
			initLayout(context);
		}

		public int getColor() {
			return color;
		}

		public void hideBottomDivider() {
			bottomDivider.setVisibility(View.GONE);
		}
	}

	public ColorChoicePage(Context context) {
		super(context);
		initLayout(context);
	}

	public ColorChoicePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);

	}

	public ColorChoicePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
		this.canceledOnTouchOutside = canceledOnTouchOutside;
	}

	public void setOnCancelListener(ColorChoiceCancelListener listener) {
		cancelListener = listener;
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	/**
	 * Replaces the item listener, copies the colors and rebuilds the rows; selectedIndex marks at
	 * most one row as selected, and a negative or out-of-range index marks none.
	 */
	public void setColors(int[] colors, int selectedIndex, ItemClickListener listener) {

		itemClickListener = listener;

		this.colors.clear();
		for(int color : colors) {
			this.colors.add(color);
		}
		populateItems();

		// The loop stops at the row whose position equals selectedIndex, which has the same effect
		// as selecting that child directly.
		for(int i = 0; i < itemContainer.getChildCount(); i++) {
			if(i == selectedIndex) {
				ColorItemView item = (ColorItemView) itemContainer.getChildAt(i);
				item.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Reads the color back from the row at index; an index at or past the row count returns 0.
	 */
	public int getColor(int index) {
		if(index < itemContainer.getChildCount()) {
			ColorItemView item = (ColorItemView) itemContainer.getChildAt(index);
			return item.getColor();
		} 

		return 0;
	}

	@Override
	public boolean onBack() {
		
		// The cancel listener runs before BasePage's own back handling, whose result is returned
		// unchanged.
		if(cancelListener != null) cancelListener.onCancel(this);
		
		return super.onBack();
	}
	
	/**
	 * getTag2 and setTag2 read or store an arbitrary object on the row at index, letting callers
	 * attach data per color; at or past the last row, get returns null and set does nothing.
	 */
	public Object getTag2(int index) {
		if(index < itemContainer.getChildCount()) {
			ColorItemView item = (ColorItemView) itemContainer.getChildAt(index);
			return item.getTag();
		}

		return null;
	}

	public void setTag2(int index, Object tag) {
		if(index < itemContainer.getChildCount()) {
			ColorItemView item = (ColorItemView) itemContainer.getChildAt(index);
			item.setTag(tag);
		}
	}
	
	/**
	 * Non-empty text shows the bar and this button, and the centre divider copies the negative
	 * button's visibility, so it appears only when both are shown. Null or empty text still stores
	 * the listener, leaves the button as it was, and hides the whole bar only when the negative
	 * button is not visible.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener) {

		positiveClickListener = listener;

		if(text != null && text.length() > 0) {
			buttonBar.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(text);
			divider.setVisibility(negativeButton.getVisibility());
		} else if(negativeButton.getVisibility() != View.VISIBLE){
			buttonBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of setPositiveButton with the roles swapped; after setPositiveButton("OK", l) and
	 * then setNegativeButton("Cancel", l), the divider takes the positive button's VISIBLE state
	 * and both halves show with a line between them.
	 */
	public void setNegativeButton(String text, View.OnClickListener listener) {

		negativeClickListener = listener;

		if(text != null && text.length() > 0) {
			buttonBar.setVisibility(View.VISIBLE);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(text);
			divider.setVisibility(positiveButton.getVisibility());
		} else if(positiveButton.getVisibility() != View.VISIBLE){
			buttonBar.setVisibility(View.GONE);
		}
	}

	public interface ColorChoiceCancelListener {
		public void onCancel(View page);
	}

	/**
	 * id is the tapped row's position in the colors passed to setColors.
	 */
	public interface ItemClickListener {
		public void onItemClick(View page, int id);		
	}

	public interface ItemSelectListener {
		public void onItemSelected(View page, int id, boolean selected);		
	}

}
