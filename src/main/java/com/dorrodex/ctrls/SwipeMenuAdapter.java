/*
 * Wraps another ListAdapter so every row it returns is a SwipeMenuLayout: the wrapped adapter's
 * row view with a menu of buttons hidden to its right. Data queries pass straight through to the
 * wrapped adapter. Only getView adds anything: it builds a menu once for each new row view through
 * the onCreateMenu hook and, for a recycled row, reuses that menu after closing it. Swiping is
 * handled by SwipeMenuLayout.handleTouch, which its caller has to feed with motion events. Menu
 * button clicks go from SwipeMenuView through MenuItemClickCallback to dispatchItemClick, and from
 * there to the listener given to setItemClickListener, together with the row position.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.ScrollerCompat;

import com.dorrodex.ctrls.SwipeMenuListView.OnMenuItemClickListener;
import com.dorrodex.ctrls.SwipeMenuListView.SwipeMenu;
import com.dorrodex.ctrls.SwipeMenuListView.SwipeMenuItem;

/**
 * 侧滑菜单适配器，对ListAdapter包装，以预处理list item的UI和相关的事件
 *
 */
public class SwipeMenuAdapter implements WrapperListAdapter {

	private ListAdapter adapter;
	private Context context;
	private OnMenuItemClickListener itemClickListener;

	/**
	 * 菜单点击事件代理，这样就可以从SwipeMenuAdapter分发到SwipeMenuListView中（如果有需要）
	 *
	 */
	public static interface MenuItemClickCallback {
		void onMenuItemClick(SwipeMenuView v, SwipeMenu menu, int index);
	}

	private MenuItemClickCallback menuItemClickListener = new MenuItemClickCallback() {
		@Override
		public void onMenuItemClick(SwipeMenuView v, SwipeMenu menu, int index) {
			dispatchItemClick(v, menu, index);
		}
	};

	/**
	 * 分发SwipMenuList菜单按钮的点击事件
	 */
	public void dispatchItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
		if (itemClickListener != null) {
			// getPosition returns the value last stored by SwipeMenuLayout.setPosition, so a
			// recycled row reports its current position, not the one it was built for.
			itemClickListener.onMenuItemClick(view.getPosition(), menu, index);
		}
	}

	/**
	 * A row container: the content fills the width, and the menu is laid out just beyond the right
	 * edge; opening shifts both left by up to the menu's width.
	 */
	public static class SwipeMenuLayout extends FrameLayout {

		private static final int IS_CLOSED = 0;
		private static final int IS_OPEN = 1;
		/**
		 * Passed through dpToPx: 15 becomes the minimum leftward fling distance and 500 the fling
		 * speed threshold, which initLayout negates.
		 */
		private static final int PX_PRE_DIP = 15;
		private static final int VELOCITY_FLING = 500;
		private static final int DURATION = 350;
		private static final int ID_CONTENT = 1;
		private static final int ID_MENU = 2;

		private Interpolator closeInterpolator;
		private Interpolator openInterpolator;

		private SwipeMenuView menuView;
		private ScrollerCompat closeScroller;
		private int flingDistance;
		private int flingVelocity;
		private int downX;
		/**
		 * The content offset at the moment smoothClose began; the close scroller runs from 0 up to
		 * this value and computeScroll subtracts it, so the offset falls from scrollStart to 0.
		 */
		private int scrollStart;
		private int state = IS_CLOSED;
		/**
		 * Set by the gesture listener when a fast leftward fling is seen; handleTouch clears it on
		 * each down and reads it on up.
		 */
		private boolean isFlung;
		private GestureDetectorCompat gestureDetector;
		private GestureDetector.OnGestureListener gestureListener;
		private ScrollerCompat openScroller;
		public View contentView;
		private int position;

		public SwipeMenuLayout(View contentView, SwipeMenuView menuView) {
			this(contentView, menuView, null, null);
		}

		public SwipeMenuLayout(View contentView, SwipeMenuView menuView,
							   Interpolator closeInterpolator, Interpolator openInterpolator) {
			super(contentView.getContext());
			this.closeInterpolator = closeInterpolator;
			this.openInterpolator = openInterpolator;
			this.contentView = contentView;
			this.menuView = menuView;
			// The back reference lets the menu view's onClick check isOpen before it reports a
			// click.
			this.menuView.setLayout(this);
			initLayout();
		}

		private SwipeMenuLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		private SwipeMenuLayout(Context context) {
			super(context);
		}

		private int dpToPx(int dp) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
					getContext().getResources().getDisplayMetrics());
		}

		private void initLayout() {
			flingDistance = dpToPx(PX_PRE_DIP);
			// Negated because a leftward fling has negative velocityX, so velocityX <
			// flingVelocity means a leftward fling faster than the threshold.
			flingVelocity = dpToPx(VELOCITY_FLING) * (-1);
			this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			gestureListener = new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					isFlung = false;
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					// Both conditions must hold. At a density of 3 the thresholds are 45 px and
					// -1500, so a 60 px left move at -2000 px/s counts as a fling.
					if (e1.getX() - e2.getX() > flingDistance && velocityX < flingVelocity) {
						isFlung = true;
					}
					return super.onFling(e1, e2, velocityX, velocityY);
				}
			};
			gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);

			if (closeInterpolator != null) {
				closeScroller = ScrollerCompat.create(getContext(), closeInterpolator);
			} else {
				closeScroller = ScrollerCompat.create(getContext());
			}
			if (openInterpolator != null) {
				openScroller = ScrollerCompat.create(getContext(), openInterpolator);
			} else {
				openScroller = ScrollerCompat.create(getContext());
			}

			LayoutParams contentParams = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			contentView.setLayoutParams(contentParams);
			// An id below 1 is replaced with 1, so the content and the menu (2) get different ids;
			// a content view that has its own positive id keeps it.
			if (contentView.getId() < 1) {
				contentView.setId(ID_CONTENT);
			}

			menuView.setId(ID_MENU);
			menuView.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			addView(contentView);
			addView(menuView);
		}

		/**
		 * 将当前布局的内容视图进行偏移
		 *
		 * @param offset 偏移的距离
		 */
		private void offsetContent(int offset) {
			// The offset is clamped to the range 0 to menu width, so dragging past fully open or
			// fully closed stops at the edge: with a 300-wide menu, a 450 drag gives 300.
			if (offset > menuView.getWidth()) {
				offset = menuView.getWidth();
			}

			if (offset < 0) {
				offset = 0;
			}

			// With content 1080 wide and an offset of 300, the content spans -300..780 and the
			// menu 780..1080, flush against the content's right edge.
			contentView.layout(-offset, contentView.getTop(),contentView.getWidth()-offset, getMeasuredHeight());
			menuView.layout(contentView.getWidth() - offset, menuView.getTop(),
					contentView.getWidth() + menuView.getWidth() - offset, menuView.getBottom());
		}

		/**
		 * 是否打开menu菜单
		 */
		public boolean isOpen() {
			return state == IS_OPEN;
		}

		public View getContentView() {
			return contentView;
		}

		public SwipeMenuView getMenuView() {
			return menuView;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
			menuView.setPosition(position);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}

		/**
		 * 平滑的滚动实现
		 */
		@Override
		public void computeScroll() {
			ScrollerCompat scroller = null;
			// The scroller is chosen by state. Open moves the offset from the current reveal
			// toward menu width, and closed moves it from scrollStart down to 0. postInvalidate
			// keeps computeScroll running each frame until the scroller finishes.
			if (state == IS_OPEN) {
				scroller = openScroller;
				if (scroller.computeScrollOffset()) {
					offsetContent(scroller.getCurrX());
					postInvalidate();
				}
			} else {
				scroller = closeScroller;
				if (scroller.computeScrollOffset()) {
					offsetContent(scrollStart - scroller.getCurrX());
					postInvalidate();
				}
			}
		}

		/**
		 * 重置菜单为关闭状态
		 */
		public void resetMenu() {
			// Any running close animation is cancelled first so that computeScroll does not move
			// the content again; the row then snaps closed without animation, as getView does for
			// recycled rows.
			if (closeScroller.computeScrollOffset()) {
				closeScroller.abortAnimation();
			}
			if (state == IS_OPEN) {
				state = IS_CLOSED;
				offsetContent(0);
			}
		}

		/**
		 * 打开菜单
		 */
		public void openMenu() {
			if (state == IS_CLOSED) {
				state = IS_OPEN;
				offsetContent(menuView.getWidth());
			}
		}

		/**
		 * 关闭菜单（动画）
		 */
		public void smoothClose() {
			state = IS_CLOSED;
			// getLeft is negative while the menu shows, so this is the revealed width: a left of
			// -200 gives 200, and the offset animates from 200 to 0 over DURATION.
			scrollStart = -contentView.getLeft();
			closeScroller.startScroll(0, 0, scrollStart, 0, DURATION);
			postInvalidate();
		}

		/**
		 * 打开菜单（动画）
		 */
		public void smoothOpen() {
			state = IS_OPEN;
			// Starts from the current reveal and scrolls a full menu width further, and
			// offsetContent caps the result: with a 300 menu, a reveal of 100 runs up to 300.
			openScroller.startScroll(-contentView.getLeft(), 0, menuView.getWidth(), 0, DURATION);
			postInvalidate();
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// This base layout ignores any offset; offsetContent shifts both views afterwards.
			contentView.layout(0, 0, getMeasuredWidth(), contentView.getMeasuredHeight());
			menuView.layout(getMeasuredWidth(), 0, getMeasuredWidth() + menuView.getMeasuredWidth(), contentView.getMeasuredHeight());
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The menu is measured at its natural width but forced to the row's measured height,
			// so its buttons match the row.
			menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}

		/**
		 * 设置滑动菜单项高度
		 */
		public void setMenuHeight(int height) {
			LayoutParams params = (LayoutParams) menuView.getLayoutParams();
			if (params.height != height) {
				params.height = height;
				menuView.setLayoutParams(menuView.getLayoutParams());
			}
		}

		/**
		 * 处理滑动或点击事件
		 */
		public boolean handleTouch(MotionEvent ev) {
			// The detector sees every event first, so onFling can set isFlung before the ACTION_UP
			// branch reads it.
			gestureDetector.onTouchEvent(ev);
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = (int) ev.getX();
				isFlung = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// dis is positive when the finger has moved left since down; when the menu is
				// open, the menu width is added, so with a 300 menu a 100 rightward drag gives
				// 200.
				int dis = (int) (downX - ev.getX());
				if (state == IS_OPEN) {
					dis += menuView.getWidth();
				}
				offsetContent(dis);
				break;

			case MotionEvent.ACTION_UP:
				// The menu opens after a leftward fling, or after a release more than half the
				// menu width left of the down point; otherwise it closes, and that is the only
				// path that returns false.
				if (isFlung || (downX - ev.getX()) > (menuView.getWidth() / 2)) {
					// 打开菜单
					smoothOpen();
				} else {
					// 关闭菜单
					smoothClose();
					return false;
				}
				break;
			default:
				break;
			}
			return true;
		}
	}

	/**
	 * A horizontal strip of buttons, one vertical container per SwipeMenuItem, sized to the item's
	 * width and the full height.
	 */
	public static class SwipeMenuView extends LinearLayout implements View.OnClickListener {

		private SwipeMenu menu;
		private MenuItemClickCallback onSwipeItemClickListener;
		private SwipeMenuLayout swipeLayout;
		private int position;

		public SwipeMenuView(SwipeMenu menu) {
			super(menu.getContext2());
			this.menu = menu;
			int i = 0;
			for (SwipeMenuItem item : menu.getMenuItems()) {
				addMenuItem(item, i);
				i++;
			}
		}

		/**
		 * 添加菜单项
		 */
		private void addMenuItem(SwipeMenuItem item, int id) {
			LayoutParams params = new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT);

			LinearLayout container = new LinearLayout(getContext());
			// The item's index is stored as the view id, and onClick reports it as the index of
			// the item that was tapped.
			container.setId(id);
			container.setGravity(Gravity.CENTER);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setLayoutParams(params);
			container.setBackgroundDrawable(item.getBackground());
			container.setOnClickListener(this);
			this.addView(container);

			if (item.getIcon() != null) {
				container.addView(createIcon(item));
			}
			if (!TextUtils.isEmpty(item.getTitle())) {
				container.addView(createTitle(item));
			}
		}

		/**
		 * 生成图标视图
		 */
		private ImageView createIcon(SwipeMenuItem item) {
			ImageView iv = new ImageView(getContext());
			iv.setImageDrawable(item.getIcon());
			return iv;
		}

		/**
		 * 生成标签视图
		 */
		private TextView createTitle(SwipeMenuItem item) {
			TextView tv = new TextView(getContext());
			tv.setText(item.getTitle());
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.getTitleSize());
			tv.setTextColor(item.getTitleColor());
			return tv;
		}

		@Override
		public void onClick(View v) {
			// Clicks are ignored while the owning layout's state is closed, which includes the
			// time its close animation runs.
			if (onSwipeItemClickListener != null && swipeLayout.isOpen()) {
				onSwipeItemClickListener.onMenuItemClick(this, menu, v.getId());
			}
		}

		public MenuItemClickCallback getOnSwipeItemClickListener() {
			return onSwipeItemClickListener;
		}

		public int getPosition() {
			return position;
		}

		public void setLayout(SwipeMenuLayout layout) {
			this.swipeLayout = layout;
		}

		public void setOnSwipeItemClickListener(MenuItemClickCallback onSwipeItemClickListener) {
			this.onSwipeItemClickListener = onSwipeItemClickListener;
		}

		public void setPosition(int position) {
			this.position = position;
		}
	}

	public SwipeMenuAdapter(Context context, ListAdapter adapter) {
		this.adapter = adapter;
		this.context = context;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	/**
	 * 生成菜单项目
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeMenuLayout layout = null;
		// A new row builds its content through the wrapped adapter, builds a menu for that row's
		// view type through onCreateMenu, and wraps both; parent is cast to SwipeMenuListView to
		// get the interpolators.
		if (convertView == null) {
			View contentView = adapter.getView(position, convertView, parent);
			SwipeMenu menu = new SwipeMenu(context);
			menu.setViewType(adapter.getItemViewType(position));
			onCreateMenu(menu);
			SwipeMenuView menuView = new SwipeMenuView(menu);
			menuView.setOnSwipeItemClickListener(menuItemClickListener);

			SwipeMenuListView listView = (SwipeMenuListView) parent;
			layout = new SwipeMenuLayout(contentView, menuView,
					listView.getCloseInterpolator(),
					listView.getOpenInterpolator());
			layout.setPosition(position);
		} else {
			// A recycled row keeps the menu it was built with; it is closed and re-positioned, and
			// its inner content view is passed to the wrapped adapter for rebinding, ignoring the
			// returned view.
			layout = (SwipeMenuLayout) convertView;
			layout.resetMenu();
			layout.setPosition(position);
			adapter.getView(position, layout.getContentView(), parent);
		}
		return layout;
	}

	/**
	 * A hook for subclasses to fill a new row's menu; it is empty here, so rows get empty menus
	 * unless it is overridden.
	 */
	public void onCreateMenu(SwipeMenu menu) {
	}

	@Override
	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	public void setItemClickListener(OnMenuItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return adapter;
	}
}
