/*
 * Shows one note's entries as a vertical timeline on an Android page and writes every change back
 * into the note's text. setNotes parses note.text into NoteEntry items, and refreshList sorts them
 * by remindTime and rebuilds one TimelineItemView per entry. Edits come from TimelineEditPage,
 * from marker taps and from the sort toggle; each ends in saveNotes, which serializes items into
 * note.text and marks the note updated. A sync listener reloads the page when the note's text has
 * changed since the last setNotes. The "more" menu also renders the timeline to an image on a
 * worker thread for sharing. setNotes must run before any click or sync event, since those
 * handlers dereference note.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.IconTextView;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PopupMenuView;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.ctrls.qeditor.RichTextView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class TimelinePage extends BasePage {
	/**
	 * Entries in display order. refreshList sorts this list in place, so getText serializes
	 * entries in the order currently shown.
	 */
	private ArrayList<NoteEntry> items = new ArrayList<NoteEntry>();
	private LinearLayout itemList;
	private TextView emptyHint;
	private LoadingView loadingView;
	private PopupMenuView popupMenu;
	/**
	 * Vertical line behind the markers. refreshList hides it when there are no entries.
	 */
	private View timelineLine;
	//HeadView
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private ImageButton addButton;
	private IconTextView titleView;
	private ImageButton moreButton;
	private LinearLayout rightButtons;
	
	/**
	 * Menu item views are recreated each time the menu opens. The click handler matches them by
	 * identity, so only the most recently created ones respond.
	 */
	private View sortItem;
	private View teamItem;
	private View sendItem;
	private Note note;
	/**
	 * Stops a second share from starting while one is still rendering. The worker thread clears it
	 * when it finishes.
	 */
	private boolean sharing;
	private boolean readOnly;
	private View teamSettingsItem;
	/**
	 * note.text as recorded by the last setNotes. The sync listener compares the current text
	 * against it.
	 */
	private String lastContent;
	/**
	 * Copies of title, remindTime and type taken on the UI thread before the render thread starts.
	 * renderImage reads only these copies and attaches a RichTextView to each one.
	 */
	private ArrayList<NoteEntry> shareItems;
	
	private EventBus.EventListener syncListener = new EventBus.EventListener() {
		@Override
		public void onEvent(EventType type, Object[] param) {
			if(type == EventType.SYNC_UPDATENOTE){
				// Reloads only when the event's first parameter is this note's id and note.text no
				// longer equals the text last loaded. saveNotes does not update lastContent.
				if((Long)param[0] == note.id && lastContent != null && !lastContent.equals(note.text)){
					setNotes(note);
				}
			}
		}
	};
	
	public TimelinePage(Context context) {
		// The constructor builds the views, registers the sync listener and starts a sync. The
		// page stays empty until setNotes is called.
		super(context);
		initViews(context);
	}
	
	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(backButton == v){
				((Activity)getContext()).onBackPressed();
			}
			else if(v == addButton){
				openEditPage(null);
			}
			else if(v == titleView){
				// Title editing is blocked in read-only mode.
				if(readOnly) return;
				final InputPage inputPage = new InputPage(getContext());
				inputPage.setTitle("编辑标题");
				String[] contents = new String[]{ note.extraInfo };
				String[] hints = new String[]{ "请输入标题" };
				String[] units = new String[]{ "" };
				inputPage.setItemsBasic(contents, hints, units);
				inputPage.setCancelButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The trimmed input becomes note.extraInfo. An empty result shows the
						// "无标题" placeholder, just as setNotes does. The note is then refreshed,
						// queued for sync, the overlay is closed and UPDATENOTE is dispatched with
						// the id.
						String text = inputPage.getItemText(0).trim();
						note.extraInfo = text;
						if(note.extraInfo == null || note.extraInfo.length() == 0){
							titleView.setText("无标题");
						}
						else{
							titleView.setText(note.extraInfo);
						}
						NoteManager.refreshNote(note.id);
						SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
						MainPage.getInstance().dismissOverlay(inputPage);
						EventBus.dispatch(EventType.UPDATENOTE, note.id);
					}});
				inputPage.setConfirmButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {
						MainPage.getInstance().dismissOverlay(inputPage);
					}});
				MainPage.getInstance().showOverlayPlain(inputPage);
			}
			else if(v == moreButton){
				// The menu is rebuilt on every open so that its labels follow the current
				// note.pinned and note.selected values.
				popupMenu.clearItems();
				// note.pinned picks the sort direction in refreshList. The label is chosen from
				// its current value.
				sortItem = popupMenu.addItem(note.pinned ? "正序排列" : "倒序排列", Color.BLACK, clickListener, false);
				sendItem = popupMenu.addItem("发送", Color.BLACK, clickListener, false);
				if(note.selected){
					// A selected note whose videoPath equals the current uid gets the settings
					// entry. Any other selected note gets the info entry. Unselected notes get the
					// entry that sets the note as a team note.
					if(ConfigStore.getInstance().uid.equals(note.videoPath)){
						teamSettingsItem = popupMenu.addItem("团签设置", Color.BLACK, clickListener, true);
					}
					else{
						teamSettingsItem = popupMenu.addItem("查看团签信息", Color.BLACK, clickListener, true);
					}
				}
				else{
					teamItem = popupMenu.addItem("设为团队便签", Color.BLACK, clickListener, true);
				}
				popupMenu.toggle();
			}
			else if(v == sortItem){
				note.pinned = !note.pinned;
				// Items are re-sorted before saveNotes serializes them, so the stored text follows
				// the new order.
				refreshList();
				saveNotes();
				popupMenu.setVisibility(View.GONE);
			}
			else if(v == sendItem){
				shareNote();
				popupMenu.setVisibility(View.GONE);
			}
			else if(v == teamSettingsItem){
				// The same uid check is repeated at click time to choose which page opens.
				if(ConfigStore.getInstance().uid.equals(note.videoPath)){
					TeamSettingsPage page = new TeamSettingsPage(getContext());
					page.setNotes(note);
					MainPage.getInstance().showOverlayPlain(page);
				}
				else{
					TeamInfoPage page = new TeamInfoPage(getContext());
					page.setNotes(note);
					MainPage.getInstance().showOverlayPlain(page);
				}
				popupMenu.setVisibility(View.GONE);
			}
			else if(v == teamItem){
				// The loading view stays visible until shareNoteToTeam runs the callback.
				loadingView.setVisibility(View.VISIBLE);
				loadingView.setText("正在处理...");
				MainPage.getInstance().shareNoteToTeam(note, new Runnable() {
					@Override
					public void run() {
						loadingView.setVisibility(View.GONE);
					}});
				popupMenu.setVisibility(View.GONE);
			}
		}};
		
	private void initViews(Context context) {
		setBackgroundColor(Color.WHITE);
		// 时间轴
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.toPixels(4), LayoutParams.MATCH_PARENT);
		// The line is 4px wide at x 58, so its centre is at 60. Rows sit in a scroll view with a
		// left margin of 40, and each 40px marker starts at x 0 of its row, so marker centres also
		// land at 40 + 20 = 60.
		params.leftMargin = AppUtils.toPixels(58);
		timelineLine = new View(getContext());
		timelineLine.setBackgroundColor(0xFFFFCC33);
		addView(timelineLine, params);
		
		// Title
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixels(90));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		// An id is needed because the scroll view and the popup menu are laid out BELOW the title
		// bar.
		titleBar.setId(AppUtils.generateViewId());
		titleBar.setBackgroundColor(0xFFFFD05E);
		addView(titleBar, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = AppUtils.toPixels(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, params);
		
		params = new RelativeLayout.LayoutParams(AppUtils.toPixels(350), LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new IconTextView(context);
		titleView.setText("");
		titleView.setOnClickListener(clickListener);
		titleBar.addView(titleView, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		rightButtons = new LinearLayout(context);
		titleBar.addView(rightButtons, params);
		
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams.rightMargin = AppUtils.toPixels(20);
		addButton = new ImageButton(context);
		addButton.setBitmapResources(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
		addButton.setOnClickListener(clickListener);
		rightButtons.addView(addButton, llParams);
		addButton.setId(AppUtils.generateViewId());
		
		llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams.rightMargin = AppUtils.toPixels(20);
		moreButton = new ImageButton(context);
		moreButton.setBitmapResources(R.drawable.editor_more_normal, R.drawable.editor_more_press);
		moreButton.setOnClickListener(clickListener);
		rightButtons.addView(moreButton, llParams);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, titleBar.getId());
		params.leftMargin = AppUtils.toPixels(40);
		// Uses the app's own ScrollView subclass, held in a framework ScrollView reference.
		ScrollView scrollView = new com.dorrodex.ctrls.ScrollView(getContext());
		addView(scrollView, params);
		itemList = new LinearLayout(context);
		itemList.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(itemList);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyHint = new TextView(context);
		emptyHint.setText("点击右上角的“+”按钮添加任务");
		emptyHint.setTextColor(0xFF999999);
		emptyHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		addView(emptyHint, params);
		emptyHint.setVisibility(View.GONE);
		
		params = new RelativeLayout.LayoutParams(AppUtils.toPixels(200), AppUtils.toPixels(160));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView = new LoadingView(context);
		addView(loadingView, params);
		loadingView.setText("处理中...");
		loadingView.setVisibility(View.GONE);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, titleBar.getId());
		// The popup is added last so it draws above the list, the hint and the loading view.
		popupMenu = new PopupMenuView(context);
		addView(popupMenu, params);
		popupMenu.setVisibility(View.GONE);
		
		// The listener registered here is removed in onDestroy.
		EventBus.addListener(syncListener);
		SyncManager.startSync(true);
	}
	
	private void refreshList(){
		if(!note.pinned){
			Collections.sort(items, new Comparator<NoteEntry>() {
				@Override
				public int compare(NoteEntry lhs, NoteEntry rhs) {
					// Comparing the long difference with zero yields only -1, 0 or 1, so nothing
					// is truncated to int. When pinned is false, the order is descending: times
					// 100, 300 and 200 sort as 300, 200, 100.
					return (lhs.remindTime - rhs.remindTime == 0 ? 0 : (lhs.remindTime - rhs.remindTime < 0 ? 1 : -1));
				}
			});
		}
		else{
			Collections.sort(items, new Comparator<NoteEntry>() {
				@Override
				public int compare(NoteEntry lhs, NoteEntry rhs) {
					// When pinned is true, the order is ascending: 100, 300 and 200 sort as 100,
					// 200, 300.
					return (lhs.remindTime - rhs.remindTime == 0 ? 0 : (lhs.remindTime - rhs.remindTime > 0 ? 1 : -1));
				}
			});
		}
		// Every call discards all row views and builds new ones, so earlier TimelineItemView
		// instances are not reused.
		itemList.removeAllViews();
		if(items.size() > 0){
			emptyHint.setVisibility(View.GONE);
			timelineLine.setVisibility(View.VISIBLE);
		}
		else{
			emptyHint.setVisibility(View.VISIBLE);
			timelineLine.setVisibility(View.GONE);
		}
		for (NoteEntry item : items) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if(itemList.getChildCount() == 0){
				// Only the first row gets a 40px top gap below the title bar.
				params.topMargin = AppUtils.toPixels(40);
			}
			TimelineItemView itemView = new TimelineItemView(getContext());
			itemView.setItem(item);
			itemList.addView(itemView, params);
		}
	}
	
	/**
	 * Appends without refreshing or saving. The caller must call refreshList to show the entry.
	 */
	public void addNewItem(String text, long remindTime, int type, boolean checked) {
		NoteEntry entry = new NoteEntry();
		entry.title = text;
		entry.remindTime = remindTime;
		entry.type = type;
		entry.checked = checked;
		addEntry(entry);
	}
	
	public void addEntry(NoteEntry entry) {
		// Clearing the summary makes setItem rebuild it from the title the next time the entry is
		// shown.
		clearSummary(entry);
		items.add(entry);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.removeListener(syncListener);
	}
	
	public void setNotes(Note note) {
		if(note.extraInfo == null || note.extraInfo.length() == 0){
			titleView.setText("无标题");
		}
		else{
			titleView.setText(note.extraInfo);
		}
		// The title bar icon appears only for selected notes.
		titleView.setIconVisible(note.selected);
		this.note = note;
		this.lastContent = this.note.text;
		items.clear();
		// Items are replaced with whatever the parser returns. A null result leaves the list
		// empty, and refreshList then shows the empty hint.
		ArrayList<NoteEntry> parsed = AppUtils.parseTimelineItems(this.note.text);
		if(parsed != null){
			for (NoteEntry item : parsed) {
				addEntry(item);
			}
		}
		refreshList();
	}

	/**
	 * One timeline row: a time line with an optional alert icon, a content summary of up to four
	 * lines, a circular marker at the left, and a line segment running from below the marker to
	 * the bottom of the row.
	 */
	private class TimelineItemView extends RelativeLayout{
		private NoteEntry item;
		private TextView contentView;
		private ImageView alertIcon;
		private TextView timeView;
		private RelativeLayout markerFrame;
		private ImageView markerIcon;
		private View lineView;
		/**
		 * Lets onLayout size the line segment only on the first layout pass.
		 */
		private int state = 0;
		
		public TimelineItemView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initLayout(context);
		}

		public TimelineItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initLayout(context);
		}

		public TimelineItemView(Context context) {
			super(context);
			initLayout(context);
		}
		
		public void initLayout(Context context){
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.leftMargin = AppUtils.toPixels(50);
			params.rightMargin = AppUtils.toPixels(20);
			LinearLayout container = new LinearLayout(context);
			container.setOrientation(LinearLayout.VERTICAL);
			addView(container, params);
			
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llParams.topMargin = AppUtils.toPixels(5);
			llParams.leftMargin = AppUtils.toPixels(15);
			LinearLayout timeContainer = new LinearLayout(context);
			container.addView(timeContainer, llParams);
			
			llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			timeView = new TextView(context);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			timeView.setTextColor(0xFF999999);
			timeContainer.addView(timeView, llParams);
			
			llParams = new LinearLayout.LayoutParams(AppUtils.toIconPixels(30), AppUtils.toIconPixels(30));
			llParams.gravity = Gravity.CENTER_VERTICAL;
			llParams.leftMargin = AppUtils.toPixels(5);
			alertIcon = new ImageView(context);
			alertIcon.setImageResource(R.drawable.icon_alert);
			timeContainer.addView(alertIcon, llParams);
			alertIcon.setVisibility(View.GONE);
			
			llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llParams.topMargin = AppUtils.toPixels(10);
			llParams.leftMargin = AppUtils.toPixels(15);
			llParams.bottomMargin = AppUtils.toPixels(20);
			contentView = new TextView(context);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			contentView.setMaxLines(4);
			contentView.setGravity(Gravity.CENTER_VERTICAL);
			contentView.setTextColor(Color.DKGRAY);
			contentView.setEllipsize(TextUtils.TruncateAt.END);
			container.addView(contentView, llParams);
			
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(AppUtils.toPixels(40), AppUtils.toPixels(40));
			GradientDrawable drawable = new GradientDrawable();
			// A 40px radius on a 40x40 frame makes the marker a circle with a 4px yellow ring.
			drawable.setCornerRadius(AppUtils.toPixels(40));
			drawable.setColor(0xFFFFFFFF);
			drawable.setStroke(AppUtils.toPixels(4), 0xFFFFCC33);
			markerFrame = new RelativeLayout(getContext());
			markerFrame.setBackground(drawable);
			markerFrame.setOnClickListener(markerClick);
			addView(markerFrame, rlParams);
			
			rlParams = new RelativeLayout.LayoutParams(AppUtils.toPixels(40), AppUtils.toPixels(40));
			rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			markerIcon = new ImageView(getContext());
			markerFrame.addView(markerIcon, rlParams);
			markerIcon.setVisibility(View.GONE);
			
			// The segment starts 1px tall and gets its real height in onLayout. A left margin of
			// 18 with a width of 4 centres it at x 20, the middle of the 40px marker.
			rlParams = new RelativeLayout.LayoutParams(AppUtils.toPixels(4), 1);
			rlParams.topMargin = AppUtils.toPixels(40);
			rlParams.leftMargin = AppUtils.toPixels(18);
			lineView = new View(getContext());
			lineView.setBackgroundColor(0xFFFFCC33);
			addView(lineView, rlParams);
			
			container.setOnClickListener(itemClick);
		}
		
		private OnClickListener markerClick = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(readOnly) return;
				// Taps cycle the type through 0, 1, 2 and back to 0. If the remind time, in
				// seconds, has already passed, a step to 1 is raised to 2. For example, an overdue
				// type 0 goes straight to 2.
				item.type = (item.type + 1) % 3;
				if(System.currentTimeMillis() / 1000 > item.remindTime && item.type == 1){
					//已经超过了截止日期
					item.type = 2;
				}
				setItem(item);
				saveNotes();
			}};
		
		private OnClickListener itemClick = new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(readOnly) return;
				openEditPage(item);
			}};
		
		public void setItem(NoteEntry item){
			if(item.summary == null) {
				// The summary is built once from the title and cached on the entry until
				// clearSummary resets it.
				item.summary = AppUtils.buildSummary(getContext(), item.title, 0, 90);
			}
			this.item = item;
			new Date();
			// Type 1 shows the 30px doing icon, and type 2 shows the 30px finish icon. Any other
			// type shows a 20px filled yellow dot once its time has passed, and no marker before
			// that. The alert icon is set only in the type 1 and not-yet-due branches, from
			// item.checked.
			if(item.type == 1){
				markerIcon.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)markerIcon.getLayoutParams();
				params.height = AppUtils.toPixels(30);
				params.width = AppUtils.toPixels(30);
				markerIcon.setLayoutParams(params);
				markerIcon.setImageResource(R.drawable.timeline_doing);
				markerIcon.setBackground(null);
				this.alertIcon.setVisibility(this.item.checked ? View.VISIBLE : View.GONE);
			}
			else if(item.type == 2){
				markerIcon.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)markerIcon.getLayoutParams();
				params.height = AppUtils.toPixels(30);
				params.width = AppUtils.toPixels(30);
				markerIcon.setLayoutParams(params);
				markerIcon.setImageResource(R.drawable.timeline_finish);
				markerIcon.setBackground(null);
			}
			else if(System.currentTimeMillis() / 1000 > item.remindTime){
				markerIcon.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)markerIcon.getLayoutParams();
				params.height = AppUtils.toPixels(20);
				params.width = AppUtils.toPixels(20);
				markerIcon.setLayoutParams(params);
				markerIcon.setImageBitmap(null);
				GradientDrawable drawable = new GradientDrawable();
				drawable.setCornerRadius(AppUtils.toPixels(20));
				drawable.setColor(0xFFFFCC33);
				markerIcon.setBackground(drawable);
			}
			else{
				markerIcon.setVisibility(View.GONE);
				this.alertIcon.setVisibility(this.item.checked ? View.VISIBLE : View.GONE);
			}
			SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
			// remindTime holds seconds, so it is scaled by 1000 to get milliseconds for Date.
			timeView.setText(timeFormat.format(new Date(item.remindTime * 1000)));
			this.contentView.setText(item.summary);
		}
		
		public NoteEntry getItem(){
			return this.item;
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if(state <= 0){
				state++;
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lineView.getLayoutParams();
				// The segment spans the row height minus the 40px marker. For example, a 150px row
				// gives a 110px line starting at y 40.
				params.height =  b - t - AppUtils.toPixels(40); 
				lineView.setLayoutParams(params);
			}
		}
    }
	
	private void removeEntry(NoteEntry item){
		// Removes the entry and refreshes the list without saving. onDelete saves afterwards.
		items.remove(item);
		refreshList();
	}

	/**
	 * A null item opens the editor for a new entry. onUpdate then either updates the matching row
	 * or appends the entry, and onDelete removes it.
	 */
	private void openEditPage(NoteEntry item){
		TimelineEditPage editPage = new TimelineEditPage(getContext());
		editPage.setOnEditListener(new TimelineEditPage.OnItemListener(){
			@Override
			public void onUpdate(NoteEntry item) {
				// If the returned object is not in the list, its fields are copied into the entry
				// with the same id. That existing entry then stands in for it, so no duplicate is
				// added.
				if(items.indexOf(item) == -1){
					for (NoteEntry other : items) {
						if(other.id == item.id){
							other.createTime = item.createTime;
							other.checked = item.checked;
							other.remindTime = item.remindTime;
							other.title = item.title;
							other.type = item.type;
							item = other;
							break;
						}
					}
				}
				boolean found = false;
				for(int i = 0, cc = itemList.getChildCount(); i < cc; i++){
					TimelineItemView view = (TimelineItemView)itemList.getChildAt(i);
					// Rows are matched by id. If no row matches, the entry is new and is appended.
					// refreshList rebuilds all rows either way, then the result is saved.
					if(view.getItem().id == item.id){
						clearSummary(item);
						view.setItem(item);
						found = true;
						break;
					}
				}
				if(!found){
					addEntry(item);
				}
				refreshList();
				saveNotes();
			}
			
			@Override
			public void onDelete(NoteEntry item) {
				removeEntry(item);
				saveNotes();
			}});
		editPage.setInfo(item);
		MainPage.getInstance().showOverlayPlain(editPage);
	}
	
	private void saveNotes(){
		// Writes the serialized entries into note.text and hands the note to MainPage as updated.
		// lastContent is left unchanged.
		note.text = getText();
		MainPage.getInstance().markNoteUpdated(note);
	}
	
	public void setReadOnly(boolean readOnly){
		// Read-only mode hides the add and more buttons. The title, marker and row handlers check
		// the flag themselves.
		this.readOnly = readOnly;
		if(readOnly){
			rightButtons.setVisibility(View.GONE);
		}
		else{
			rightButtons.setVisibility(View.VISIBLE);
		}
	}
	
	private void shareNote(){
		if(sharing) return;
		sharing = true;
		shareItems = new ArrayList<NoteEntry>();
		for (NoteEntry item : items) {
			NoteEntry copy = new NoteEntry();
			copy.title = item.title;
			copy.remindTime = item.remindTime;
			copy.type = item.type;
			shareItems.add(copy);
		}
		loadingView.setVisibility(View.VISIBLE);
		// Rendering and saving run on a new thread. The share call and all view changes are posted
		// back to the UI thread. A null bitmap returns without a failure toast, because
		// renderImage posts its own toast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = renderImage();
				if(bmp != null){
					final String imagePath = AppUtils.saveBitmap(getContext(), bmp);
					post(new Runnable() {
						@Override
						public void run() {
							if(imagePath == null || !AppUtils.shareImage(getContext(), imagePath)){
								ToastView.makeText(getContext(), "分享失败！", Toast.LENGTH_LONG).show();
							}
						}});
				}
				// Cleared on the worker thread after rendering finishes, whether or not a bitmap
				// was produced.
				sharing = false;
				post(new Runnable() {
					@Override
					public void run() {
						loadingView.setVisibility(View.GONE);
					}});
			}
		}).start();
	}

	/**
	 * Builds the share image on the calling thread from the copies in shareItems and stores a
	 * RichTextView in each copy's content,
	 * which the drawing loop below reuses. Height is estimated as 80 plus, per item, 70 and the
	 * content height. For example, three items of 100 each give 80 + 3 * 170 = 590, which is
	 * raised to the 600 minimum. Above 10000 it returns null after posting a toast.
	 */
	private Bitmap renderImage(){
		int targetHeight = 80;
		for (NoteEntry item : shareItems) {
			item.content = new RichTextView(getContext());
			item.content.setZoom(2.2f);
			// Content width runs from x 86 to 595, the same horizontal range as contentRect in the
			// drawing loop, so the measured heights match what is drawn.
			item.content.setBounds(new Rect(86, 0, 595, 600));
			item.content.setText(item.title);
			targetHeight += 70;
			targetHeight += item.content.getContentHeight();
		}
		if(targetHeight < 600){
			targetHeight = 600;
		}
		if(targetHeight > 10000){
			post(new Runnable() {
				@Override
				public void run() {
					ToastView.makeText(getContext(), "生成图片失败，内容过长", Toast.LENGTH_SHORT).show();
				}});
			return null;
		}
		
		// Icons for type 1 and type 2 markers, scaled into 30x30 rectangles below.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.widget_timeline_doing);
		Bitmap finishBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.widget_timeline_finish);
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// The image is always 600px wide. The height comes from the estimate above.
		Bitmap bitmap = Bitmap.createBitmap(600, targetHeight, config);
		
		Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		paint.setTextSize(20);
		paint.setColor(0xFF999999);
		paint.setStrokeWidth(3);
		FontMetrics rasFM = paint.getFontMetrics();
		// The grey vertical line at x 50 runs through every marker centre.
		canvas.drawLine(50, 0, 50, targetHeight, paint);
		
		if(note.extraInfo != null && note.extraInfo.length() > 0){
			paint.setTextSize(32);
			Rect rect = new Rect();
			paint.getTextBounds(note.extraInfo, 0, note.extraInfo.length(), rect);
			// The title is centred horizontally using its measured width, with its baseline at y
			// 44.
			canvas.drawText(note.extraInfo, (600 - rect.width()) / 2, 44, paint);
		}
		
		paint.setTextSize(20);
		Rect contentRect = new Rect(86, 0, 595, targetHeight);
		
		int top = 80;
		long nowTime = System.currentTimeMillis() / 1000;
		for (NoteEntry item : shareItems) {
			//画时间
			paint.setColor(0xFF999999);
			// rasFM.top is measured at text size 20 and is negative, so subtracting it pushes the
			// baseline below top by the font's top extent, plus 2px.
			canvas.drawText(new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).format(item.remindTime * 1000L), 86, top - rasFM.top + 2, paint);
			// Each item advances 15 to the marker centre, then 15 more, its content height and a
			// 40px gap, which totals 70 plus content as in the estimate. For example, the first
			// item's time is at y 80, its circle centre at 95, and its content starts at 110.
			top += 15;
			//画灰圈
			canvas.drawCircle(50, top, 15, paint);
			paint.setColor(0xFFFFFFFF);
			// A radius-15 grey circle under a radius-12 white one leaves a 3px ring.
			canvas.drawCircle(50, top, 12, paint);
			
			if(item.type == 1){
				canvas.drawBitmap(bmp, null, new Rect(35, top - 15, 65, top + 15), paint);
			}
			else if(item.type == 2){
				canvas.drawBitmap(finishBitmap, null, new Rect(35, top - 15, 65, top + 15), paint);
			}
			else{
				// Only overdue type 0 items get a small grey dot inside the ring, matching the
				// on-screen dot.
				if(nowTime > item.remindTime){
					paint.setColor(0xFF999999);
					canvas.drawCircle(50, top, 7, paint);
				}
			}
			
			top += 15;
			item.content.setScrollOffset(top);
			item.content.setBounds(contentRect);
			item.content.draw(canvas);
			top += item.content.getContentHeight();
			top += 40;
		}
		
		// The footer dot and label sit 24px and 18px above the bottom edge, so they stay in place
		// whatever the height.
		paint.setColor(0xFFFFDB4D);
		canvas.drawCircle(500, targetHeight - 24, 3, paint);
		paint.setColor(0xFFDDDDDD);
		paint.setTextSize(18);
		canvas.drawText("云小记", 510, targetHeight - 18, paint);
		
		return bitmap;
	}
	
	private String getText(){
		// Serializes items in their current list order. setNotes parses this format back.
		return AppUtils.timelineItemsToString(items);
	}
	
	private void clearSummary(NoteEntry item) {
		// A null summary makes setItem rebuild it from the current title.
		item.summary = null;
	}
}
