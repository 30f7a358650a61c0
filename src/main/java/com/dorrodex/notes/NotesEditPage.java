/*
 * Hosts the note editing screen: a header with back, title, share and overflow buttons, an
 * optional search bar, a RichTextEditor, floating edit and context menus, a format popup and a
 * loading overlay. setNotes loads a Note into the editor and records its HTML as the last saved
 * baseline. setEditMode switches between viewing and editing and starts or stops a 60-second
 * autosave loop. Every button and menu item goes through one shared click listener, which matches
 * the clicked view by reference. The editor calls back through the EditorListener methods to show
 * the caret and link popups and to report scrolling and checkbox toggles, while a sync event
 * listener reloads the text when the shared Note changes underneath. autoSave writes only when the
 * editor's HTML differs from the baseline, and it runs from the timer, onStop and onDestroy.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ColorPage;
import com.dorrodex.ctrls.IconButton;
import com.dorrodex.ctrls.IconTextView;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PopupMenuView;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.ctrls.qeditor.RichTextEditor;
import com.dorrodex.ctrls.qeditor.TextChar;
import com.dorrodex.framework.BasePage;
import com.dorrodex.share.SharePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HtmlSpanParser;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.SyncManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static com.dorrodex.utils.AppUtils.dp;
import static com.dorrodex.utils.AppUtils.loadBitmap;
import static com.dorrodex.utils.AppUtils.saveBitmap;
import static com.dorrodex.utils.AppUtils.scaleBitmap;

/**
 * Implements the editor callbacks itself and registers with setOnEditorListener(this) in
 * initViews, so the editor's caret, link, scroll and checkbox events drive the popups and flags
 * below.
 */
public class NotesEditPage extends BasePage implements RichTextEditor.EditorListener
{
	private ImageButton editButton;
	/**
	 * Floating button over the editor that enters edit mode; setEditMode shows it only while
	 * viewing.
	 */
	private ImageButton fastEditButton;
	private ImageButton backButton;
	private ImageButton shareButton;
	private ImageButton moreButton;
	private ImageButton moreButtonRight;
	/**
	 * toolbarButtons (share, more) and moreBar (edit-mode more) sit in the same right-aligned
	 * header slot; setEditMode shows one and hides the other, and setReadOnlyMode hides both.
	 */
	private LinearLayout toolbarButtons;
	private LinearLayout moreBar;
	private IconTextView titleView;
	private RichTextEditor editor;
	/**
	 * Centered loading overlay, shown while a team note request runs and hidden by that request's
	 * callback.
	 */
	private LoadingView syncStatus;
	
	/**
	 * Label of the last edit-bar item; tapping it opens the format popup, like the edit-mode more
	 * button.
	 */
	private String maskText="•••";
	/**
	 * HTML last loaded or saved. autoSave skips writing when the editor's HTML equals it, and
	 * syncListener compares it with notes.text to spot remote changes.
	 */
	private String lastSavedHtml;
	private String linkUrl;
	/**
	 * Editor scroll offset when the context menu was last shown or moved, so onScrollChanged
	 * shifts the menu by the difference only.
	 */
	private int scrollY;
	
	private RelativeLayout headerBar;
	private RelativeLayout searchBar;
	private EditText searchEdit;
	
	private ImageButton searchClearButton;
	
	/**
	 * editMenu appears at the caret, contextMenu over a selection or link, and formatMenu drops
	 * down under the header with formatting or note actions.
	 */
	private EditMenuBar editMenu;
	private EditMenuBar contextMenu;
	private PopupMenuView formatMenu;
	
	private Note notes;
	/**
	 * Note type seen at the last load, so a sync that changes only the type can still switch task
	 * mode.
	 */
	private int lastTaskMode;
	/**
	 * Set by the editing paths (entering edit mode, ticking a checkbox, the strike item, switching
	 * task mode) and cleared by setReadOnlyMode; autoSave does nothing while it is false.
	 */
	private boolean modified;
	/**
	 * Set only by setReadOnlyMode. It blocks autosave, title edits, the strike item and sync
	 * reloads.
	 */
	private boolean readOnly;
	
	/**
	 * Menu item views hold whatever addItem last returned; they are reassigned when their menu is
	 * rebuilt, and the click listener compares the clicked view against these references.
	 */
	private View editSelect;
	private View editSelectAll;
	private View editPaste;
	private View editCopy;
	private View editCut;
	
	private View editMask;
	
	private View contextCopy;
	private View contextSelectAll;
	
	private View contextCall;
	private View contextJump;
	
	private View boldButton;
	private View highlightButton;
	private View fontSizeButton;
	private View formatUnderline;
	private View colorButton;
	private View strikeButton;
	
	private View deleteNoteButton;
	private View taskModeButton;
	private View insertImageButton;
	private View teamInfoButton;
	private View setTeamNoteButton;
	private View searchButton;
	private View contextStrike;
	private View undoButton;
	private View redoButton;
	/**
	 * Filled by onLinkPopupChanged from the selected text and read by the call item.
	 */
	private ArrayList<String> phoneNumbers=new ArrayList<String>();
	
	/**
	 * True only while showOverlayFlag runs for a color page; onStop skips autoSave during that
	 * window.
	 */
	private boolean colorPickerOpen;
	
	@Override
	public void onCheckToggled()
	{
		// A ticked checkbox changes the content without any typed edit, so this marks the note for
		// the next autosave.
		modified=true;
	}
	
	@Override
	public void onScrollChanged(int offset)
	{
		// Keeps the context menu attached to its text while the editor scrolls. The margin moves
		// by the change since scrollY: shown at offset 100 and now at 130 adds 30 to topMargin,
		// and scrollY becomes 130. The edit bar is not moved.
		if(contextMenu.getVisibility()==View.VISIBLE)
		{
			LayoutParams lp=(LayoutParams) contextMenu.getLayoutParams();
			lp.topMargin+=(offset-scrollY);
			scrollY=offset;
			contextMenu.setLayoutParams(lp);
		}
	}
	
	public void setReadOnlyMode()
	{
		// Locks the page into viewing: hides the header tools, search bar, share, more and fast
		// edit buttons and clears modified so autoSave has nothing to write. It needs setNotes
		// first because it reads notes.type, and type 4 keeps check mode on.
		readOnly=true;
		toolbarButtons.setVisibility(View.GONE);
		moreBar.setVisibility(View.GONE);
		searchBar.setVisibility(View.GONE);
		editor.setReadOnly(true);
		shareButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.GONE);
		modified=false;
		if(notes.type==4) editor.setCheckMode(true);
		else editor.setCheckMode(false);
		fastEditButton.setVisibility(View.GONE);
	}

	/**
	 * All three constructors build the same view tree through initViews.
	 */
	public NotesEditPage(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	public NotesEditPage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public NotesEditPage(Context context)
	{
		super(context);
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		// Builds the view tree in code. Later children of a RelativeLayout draw above earlier
		// ones, so the fast edit button, the menus and the loading overlay are added after the
		// editor to float over it. The editor starts read-only until setEditMode(true).
		setBackgroundColor(0xffffffff);
		
		LayoutParams lp;
		
		lp=new LayoutParams(LayoutParams.MATCH_PARENT,dp(90));
		lp.addRule(ALIGN_PARENT_TOP);
		headerBar=new RelativeLayout(context);
		headerBar.setId(AppUtils.generateViewId());
		headerBar.setBackgroundColor(0xffffd05e);
		addView(headerBar,lp);
		
		lp=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_VERTICAL);
		lp.leftMargin=dp(13);
		backButton=new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		headerBar.addView(backButton,lp);
		
		lp=new LayoutParams(dp(350),LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_IN_PARENT);
		titleView=new IconTextView(context);
		titleView.setText("");
		titleView.setOnClickListener(clickListener);
		headerBar.addView(titleView,lp);
		
		lp=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		toolbarButtons=new LinearLayout(context);
		headerBar.addView(toolbarButtons,lp);
		
		LinearLayout.LayoutParams llp;
		llp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		llp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		llp.rightMargin=dp(20);
		shareButton=new ImageButton(context);
		shareButton.setBitmapResources(R.drawable.editor_share_normal,R.drawable.editor_share_press);
		shareButton.setOnClickListener(clickListener);
		toolbarButtons.addView(shareButton,llp);
		shareButton.setId(AppUtils.generateViewId());
		
		llp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		llp.rightMargin=dp(20);
		moreButton=new ImageButton(context);
		moreButton.setBitmapResources(R.drawable.editor_more_normal,R.drawable.editor_more_press);
		moreButton.setOnClickListener(clickListener);
		toolbarButtons.addView(moreButton,llp);
		moreButton.setId(AppUtils.generateViewId());
		
		// Hidden until the search item is chosen. The editor is laid out below it, so showing the
		// bar pushes the editor down.
		lp=new LayoutParams(dp(600),dp(46));
		lp.topMargin=dp(20);
		lp.addRule(BELOW,headerBar.getId());
		lp.addRule(CENTER_HORIZONTAL);
		searchBar=new RelativeLayout(context);
		addView(searchBar,lp);
		// Rounded white pill with a light border; the corner radius equals the bar height, so both
		// ends come out fully round.
		GradientDrawable gd=new GradientDrawable();
		gd.setColor(0xffffffff);
		gd.setCornerRadius(dp(46));
		gd.setStroke(1, 0xffdddddd);
		searchBar.setBackground(gd);
		searchBar.setOnClickListener(clickListener);
		searchBar.setId(AppUtils.generateViewId());
		searchBar.setVisibility(View.GONE);
		
		lp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		searchEdit=new EditText(context);
		searchEdit.setHint("请输入搜索关键字");
		searchEdit.setHintTextColor(0xffcccccc);
		searchEdit.setTextColor(0xff000000);
		searchEdit.setSingleLine();
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setPadding(dp(10), 0, dp(14), 0);
		searchEdit.setGravity(Gravity.CENTER_VERTICAL);
		searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		searchEdit.setBackground(null);
		searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.framework_searchbar_icon, 0, 0, 0);
		searchBar.addView(searchEdit,lp);
		searchEdit.setOnClickListener(clickListener);
		searchEdit.addTextChangedListener(searchWatcher);
		searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				// Returning false leaves the default handling in place.
				if(actionId == EditorInfo.IME_NULL
						|| actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					// Searching runs only on the IME search or enter action, not on each
					// keystroke; the watcher handles only clearing.
					String keyword=textView.getText().toString();
					editor.highlightSearch(keyword);
				}
				return false;
			}
		});
		
		lp=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		searchClearButton=new ImageButton(context);
		searchClearButton.setPadding(dp(15),dp(5),dp(10),dp(5));
		searchClearButton.setBitmapResources(R.drawable.framework_searchbar_clear_normal,R.drawable.framework_searchbar_clear_press);
		searchBar.addView(searchClearButton,lp);
		searchClearButton.setOnClickListener(clickListener);
		searchClearButton.setVisibility(View.GONE);
		
		lp=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(CENTER_VERTICAL);
		// Holds the edit-mode more button in the same header slot as toolbarButtons;
		// setEditMode(true) shows it.
		moreBar=new LinearLayout(context);
		headerBar.addView(moreBar,lp);
		moreBar.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams mlp;
		mlp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		mlp.rightMargin=dp(20);
		moreButtonRight=new ImageButton(context);
		moreButtonRight.setBitmapResources(R.drawable.editor_more_normal,R.drawable.editor_more_press);
		moreButtonRight.setOnClickListener(clickListener);
		moreBar.addView(moreButtonRight,mlp);
		
		lp=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		lp.addRule(BELOW,searchBar.getId());
		lp.topMargin=dp(10);
		// Fills the space under the search bar. It starts read-only, and its auto-index setting
		// comes from the stored config.
		editor=new RichTextEditor(getContext());
		editor.setPadding(dp(35), dp(20), dp(35), dp(20));
		addView(editor,lp);
		editor.setOnEditorListener(this);
		editor.setReadOnly(true);
		editor.setAutoIndex(ConfigStore.getInstance().autoIndex);
		
		// Placed by right and top margins only, 200 dp down on the right edge, above the editor.
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		rlp.addRule(ALIGN_PARENT_RIGHT);
		rlp.topMargin=dp(200);
		rlp.rightMargin=dp(20);
		fastEditButton=new ImageButton(context);
		fastEditButton.setBitmapResources(R.drawable.editor_fasteditbtn_normal,R.drawable.editor_fasteditbtn_press);
		fastEditButton.setAlpha(0.95f);
		addView(fastEditButton,rlp);
		fastEditButton.setOnClickListener(clickListener);
		
		rlp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Both bars use bare WRAP_CONTENT params with no rules, so their left and top margins
		// alone place them; the popup callbacks compute those margins.
		editMenu=new EditMenuBar(context);
		addView(editMenu,rlp);
		editMenu.setVisibility(View.GONE);
		
		rlp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		contextMenu=new EditMenuBar(context);
		addView(contextMenu,rlp);
		contextMenu.setVisibility(View.GONE);
		
		// Covers everything under the header, so the popup can drop down from just below it.
		rlp=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.BELOW,headerBar.getId());
		formatMenu=new PopupMenuView(context);
		addView(formatMenu,rlp);
		formatMenu.setVisibility(View.GONE);
		
		rlp=new RelativeLayout.LayoutParams(dp(160),dp(160));
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		syncStatus=new LoadingView(context);
		addView(syncStatus,rlp);
		syncStatus.setText("同步中...");
		syncStatus.setVisibility(View.GONE);
		
		// Registered for the page's lifetime; onDestroy removes it.
		EventBus.addListener(syncListener);
	}
	
	public void insertImage(Bitmap bmp,String path,int w,int h,String source,int pos)
	{
		// In the one shown call, path is the 640 copy's file name, source the full copy's file
		// name, w and h the display size, and pos the caret position.
		editor.insertBitmap(bmp, path, w, h,source,pos);
	}
	
	public void setText(String text)
	{
		// Replaces the editor content without touching lastSavedHtml or notes, so if modified is
		// set, autoSave treats the new HTML as a change.
		editor.setHtmlText(text);
	}
	
 	/**
 	 * Only clearing the box acts at once: empty text removes the highlights and hides the clear
 	 * button, while non-empty text just shows the button and waits for the IME search action.
 	 */
 	private TextWatcher searchWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			String keyword = s.toString();
			if(keyword.length() > 0)
				searchClearButton.setVisibility(View.VISIBLE);
			else
			{
				editor.highlightSearch(keyword);
				searchClearButton.setVisibility(View.GONE);
			}
        }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
        }

		@Override
		public void afterTextChanged(Editable s)
		{
		}
		
	};
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the gallery pick started by the insert image item with request code 1111. It
		// reads the picked item's MediaStore DATA column to get a file path, then inserts from
		// that path. It returns true whenever the request is recognised, even with no cursor or no
		// path, and false otherwise so other handlers get the result.
		if(requestCode == 1111
				&& resultCode == Activity.RESULT_OK
				&& data != null)
		{
			Uri origUri = data.getData();

			String[] proj = { MediaStore.Images.Media.DATA };

			ContentResolver resolver = getContext().getContentResolver();
			Cursor cursor = resolver.query(origUri, proj, null, null, null);
			if(cursor == null)
				return true;
			// The cursor is closed in finally, so an exception from insertImageFromPath still
			// releases it.
			try
			{
				int column = cursor.getColumnIndex(proj[0]);
				if(cursor.moveToFirst() && column >= 0)
				{
					String path = cursor.getString(column);
					if(path != null)
						insertImageFromPath(path);
				}
			}
			finally
			{
				cursor.close();
			}

			return true;
		}
		return false;
	}
	
	public void insertImageFromPath(String path)
	{
		// Loads the image bounded to 1920 px, saves a full copy and a 640 px copy in the app's
		// private images directory, and inserts the small copy at the caret. It returns without
		// inserting if loading or either save fails, and a full copy saved before a failed small
		// save stays on disk.
		Bitmap bmp =loadBitmap(path, 1920);
		if(bmp!=null)
		{
			// Scaled again when either side is still above 1920 after loading.
			if(bmp.getWidth()>1920||bmp.getHeight()>1920)
				bmp =scaleBitmap(bmp, 1920);
			
			// The base name is a timestamp to the second plus a random number from 0 to 9999 with
			// no padding, so two images added in the same second differ only in that number.
			String fileName=new SimpleDateFormat("yyyyMMddHHmmss",Locale.CHINA).format(new Date());
			fileName+=String.format(Locale.CHINA,"%d",(int)(Math.random()*10000)%10000);
			
			// Both copies share the base name; the small one gets a _640 suffix, and both end in
			// .img.
			String smallFileName=fileName+"_640.img";
			fileName+=".img";
			String fullPath=getContext().getDir("images", Context.MODE_PRIVATE).getAbsolutePath()+"/"+fileName;
			String smallPath=getContext().getDir("images", Context.MODE_PRIVATE).getAbsolutePath()+"/"+smallFileName;
			
			if(!saveBitmap(bmp, fullPath, 100))
				return;
			
			// From here bmp is the 640 copy, and the display size below comes from its
			// proportions.
			bmp =scaleBitmap(bmp, 640);
			if(!saveBitmap(bmp, smallPath, 100))
				return;
			
			// The longer side is shown at 150 dp and the other side keeps the ratio. A 640x480
			// copy at density 2 gives width 300 and height 480*300/640 = 225. A square image takes
			// the else branch and gets 150 dp on both sides.
			int targetWidth;
			int targetHeight;
			if(bmp.getWidth()>bmp.getHeight())
			{
				targetWidth=(int) (150*AppUtils.density);
				targetHeight=bmp.getHeight()*targetWidth/bmp.getWidth();
			}
			else
			{
				targetHeight=(int) (150*AppUtils.density);
				targetWidth=bmp.getWidth()*targetHeight/bmp.getHeight();
			}
			
			insertImage(bmp, smallFileName, targetWidth, targetHeight, fileName, editor.getCurPos());
		}
	}
	
	private void showPhoneActions(final String number)
	{
		// Offers dial, SMS, new contact or add to an existing contact for one number. Each choice
		// calls the matching AppUtils helper and then dismisses the chooser overlay.
		final ChoicePage choice=new ChoicePage(getContext());
		choice.setTitle("操作");
		choice.setSingleChoiceItems(new String[] { "拨号", "发送信息","添加到联系人" , "添加到现有联系人"}, -1, new ChoicePage.ChoiceItemListener()
		{
			@Override
			public void onItemSelected(View v,int index)
			{
				switch (index)
				{
					case 0:
					{
						AppUtils.dial(getContext(), number);
					}
					break;
					case 1:
					{
						AppUtils.sendSms(getContext(), number, "");
					}
					break;
					case 2:
					{
						AppUtils.addToContacts(getContext(), number);
					}
					break;
					case 3:
					{
						AppUtils.addToExistingContact(getContext(), number);
					}
					break;
				}
				MainPage.getInstance().dismissOverlay(choice);
			}
		});
		MainPage.getInstance().showOverlayFlag(choice,false);
	}
	
	/**
	 * One listener for every button and menu item. It dispatches in a fixed if-else order by
	 * comparing references. Fields for menu items not built yet are null and never equal the
	 * clicked view.
	 */
	private OnClickListener clickListener= new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(backButton==v)
			{
				Activity activity=(Activity) getContext();
				activity.onBackPressed();
			}
			else if(v==editMask||v==moreButtonRight)
			{
				// The edit-mode more button and the ••• item share this menu. With a selection it
				// offers strikethrough and underline; without one it offers undo and redo, drawn
				// grey when the editor cannot undo or redo. The edit bar is hidden so that only
				// one popup shows.
				formatMenu.clearItems();

				if(editor.hasSelection())
				{
					strikeButton= formatMenu.addItem("删除线",0xff000000, clickListener,false);
					formatUnderline= formatMenu.addItem("下划线",0xff000000, clickListener,false);
				}
				else
				{
					undoButton= formatMenu.addItem("撤销",editor.canUndo()?0xff000000:0xff999999, clickListener,false);
					redoButton= formatMenu.addItem("重做",editor.canRedo()?0xff000000:0xff999999, clickListener,false);
				}
				boldButton= formatMenu.addItem("加粗",0xff000000, clickListener,false);
				fontSizeButton= formatMenu.addItem("字号",0xff000000, clickListener,false);
				highlightButton= formatMenu.addItem("高亮",0xff000000, clickListener,false);
				colorButton= formatMenu.addItem("颜色",0xff000000, clickListener,false);
				insertImageButton= formatMenu.addItem("插入图片",0xff000000, clickListener,true);

				formatMenu.toggle();
				editMenu.setVisibility(View.GONE);
			}
			else if(v==moreButton)
			{
				// Note-level actions in view mode. The task mode label flips on notes.type 4. When
				// notes.selected is set, the team item opens TeamSettingsPage if notes.videoPath
				// equals the configured uid and TeamInfoPage otherwise; when it is not set, the
				// item offers to make the note a team note.
				formatMenu.clearItems();

				if(notes.type!=4)
					taskModeButton = formatMenu.addItem("待办模式",0xff000000, clickListener,false);
				else
					taskModeButton = formatMenu.addItem("普通模式",0xff000000, clickListener,false);
				searchButton= formatMenu.addItem("搜索",0xff000000, clickListener,false);
				deleteNoteButton= formatMenu.addItem("删除",0xff000000, clickListener,false);
				if(notes.selected)
				{
					if(ConfigStore.getInstance().uid.equals(notes.videoPath))
						teamInfoButton= formatMenu.addItem("团签设置",0xff000000, clickListener,true);
					else
						teamInfoButton= formatMenu.addItem("查看团签信息",0xff000000, clickListener,true);
				}
				else
				{
					setTeamNoteButton= formatMenu.addItem("设为团队便签",0xff000000, clickListener,true);
				}

				formatMenu.toggle();
				editMenu.setVisibility(View.GONE);
			}
			else if(v==contextCall)
			{
				// A single number goes straight to the action chooser. Several numbers first open
				// a chooser of numbers, and picking one leads to the same actions.
				if(phoneNumbers.size()>0)
				{
					if(phoneNumbers.size()>1)
					{
						final ChoicePage choice=new ChoicePage(getContext());
						choice.setTitle("选择号码");
						choice.setSingleChoiceItems(phoneNumbers.toArray(new String[phoneNumbers.size()]), -1, new ChoicePage.ChoiceItemListener()
						{
							@Override
							public void onItemSelected(View v, int index)
							{
								showPhoneActions(choice.getItemText(index));
								MainPage.getInstance().dismissOverlay(choice);
							}
						});
						MainPage.getInstance().showOverlayFlag(choice,false);
					}
					else showPhoneActions(phoneNumbers.get(0));
				}
			}
			else if(v==editSelect)
			{
				// Selects one character next to the caret: the one before it, or the first one at
				// the start. Caret 5 gives end 5 and start 4, so selectRange(4,5). Caret 0 or -1
				// gives selectRange(0,1). The popup is then refreshed for the new selection.
				int start=editor.getCurPos(),end;
				if(start==-1)start=0;
				end=start+1;
				if(start>0)end=start--;
				editor.selectRange(start, end);
				editor.refreshSelectionPopup();
			}
			else if(v==shareButton)
			{
				final SharePage share=new SharePage(getContext());
				// Shares plain text only: the HTML is parsed and its markup dropped before it
				// reaches the share page.
				String text=editor.getHtmlText();
				
				HtmlSpanParser hsp=new HtmlSpanParser();
				
				hsp.parse(text);
				share.setContent(hsp.getPlainText());
				MainPage.getInstance().showOverlayPlain(share);
			}
			else if(searchClearButton==v)
			{
				// Clears the box and the highlights; the watcher also hides the clear button once
				// the text is empty.
				searchEdit.setText("");
				editor.highlightSearch("");
			}
			else if(searchButton==v)
			{
				// Only reveals the bar; the search itself waits for the IME action.
				searchBar.setVisibility(View.VISIBLE);
				formatMenu.setVisibility(View.GONE);
			}
			else if(colorButton==v)
			{
				// Picks a text color from foreColors for the selection; the picker dismisses
				// itself after a choice.
				final ColorPage colorPage=new ColorPage(getContext());
				colorPage.setTitle("请选择文字颜色");
				colorPage.setColors(foreColors,-1, new ColorPage.ColorSelectListener()
					{
						@Override
						public void onColorSelected(int color)
						{
							editor.setSelFgColor(color);
							MainPage.getInstance().dismissOverlay(colorPage);
						}
					});
				
				// The flag is true only while showOverlayFlag runs, so an onStop fired during that
				// call does not autosave.
				colorPickerOpen=true;
				MainPage.getInstance().showOverlayFlag(colorPage,false);
				colorPickerOpen=false;
				formatMenu.setVisibility(View.GONE);
			}
			else if(highlightButton==v)
			{
				final ColorPage colorPage=new ColorPage(getContext());
				colorPage.setTitle("请选择高亮颜色");
				// Same flow as the text color picker but with backColors. The editor is redrawn
				// after the background change.
				colorPage.setColors(backColors,-1, new ColorPage.ColorSelectListener()
					{
						@Override
						public void onColorSelected(int color)
						{
							editor.setSelBgColor(color);
							editor.invalidate();
							MainPage.getInstance().dismissOverlay(colorPage);
						}
					});
				
                colorPickerOpen=true;
				MainPage.getInstance().showOverlayFlag(colorPage,false);
                colorPickerOpen=false;
				
				formatMenu.setVisibility(View.GONE);
			}
			else if(fontSizeButton==v)
			{
				final ChoicePage choice=new ChoicePage(getContext());
				// The size is parsed back from the chosen item's text, so the list must hold only
				// integers. With no selected characters the size goes through setTextSize;
				// otherwise it applies to the selection only.
				String[] sizes=new String[]{"8","9","10","11","12","14","16","18","20","22","24","26","28","36","48","72"};
				choice.setTitle("请选择字号");
				choice.setSingleChoiceItems(sizes,-1,new ChoicePage.ChoiceItemListener()
				{
					@Override
					public void onItemSelected(View v, int index)
					{
						int size=Integer.parseInt(choice.getItemText(index));
						ArrayList<TextChar> chars=editor.getSelChars();
						if(chars==null||chars.size()==0)
							editor.setTextSize(size);
						else
							editor.setSelTextSize(size);
						MainPage.getInstance().dismissOverlay(choice);
					}
				});
				MainPage.getInstance().showOverlayFlag(choice,false);
				formatMenu.setVisibility(View.GONE);
			}
			else if(boldButton==v)
			{
				editor.toggleBold();
				formatMenu.setVisibility(View.GONE);
			}
			else if(formatUnderline==v)
			{
				editor.toggleUnderline();
				formatMenu.setVisibility(View.GONE);
			}
			else if(contextStrike==v)
			{
				// Toggles strikethrough on the selection, or on the whole text when nothing is
				// selected. If any character other than a line break is not yet struck, every
				// character gets struck; strike is removed only when all of them already have it.
				// For example, "ab" with only "a" struck becomes fully struck. The flag is set on
				// each TextChar directly, so the editor is invalidated and modified is set here.
				boolean strike = false;
				ArrayList<TextChar> chars=editor.getSelChars();
				if(chars==null||chars.size()==0)
					chars=editor.getChars();

				if(chars!=null)
				{

					for(TextChar ch : chars)
					{
						if(!ch.strikeout)
						{
							// Line breaks are left out of the decision, so an unstruck line ending
							// cannot force strike back on for text that is already struck.
							if(ch.chars[0] != '\r'
									&& ch.chars[0] != '\n')
							{
								strike = true;
								break;
							}
						}

					}
				}

				for(TextChar ch : chars)
					ch.strikeout = strike;

				editor.invalidate();
				editor.selectRange(-1, -1);
				formatMenu.setVisibility(View.GONE);
				contextMenu.setVisibility(View.GONE);
				modified=true;
			}
			else if(strikeButton==v)
			{
				editor.toggleStrike();
				formatMenu.setVisibility(View.GONE);
				contextMenu.setVisibility(View.GONE);
			}
			else if(contextCopy==v||editCopy==v)
			{
				// Copying ends the selection and closes every popup.
				editor.copySelection();
				editor.selectRange(-1, -1);
				contextMenu.setVisibility(View.GONE);
				formatMenu.setVisibility(View.GONE);
				editMenu.setVisibility(View.GONE);
			}
			else if(v==editCut)
			{
				// Copies before deleting, so the clipboard holds the removed text.
				editor.copySelection();
				editor.deleteSelection();
				editMenu.setVisibility(View.GONE);
			}
			else if(v==undoButton)
			{
				editor.undo();
				formatMenu.setVisibility(View.GONE);
			}
			else if(v==redoButton)
			{
				editor.redo();
				formatMenu.setVisibility(View.GONE);
			}
			else if(insertImageButton==v)
			{
				formatMenu.setVisibility(View.GONE);
				// A note holds at most 15 images. The picker result comes back through
				// onActivityResult with code 1111.
				if(editor.getImageCount()>=15)
				{
					ToastView.makeText(getContext(), "最多只能添加15张图片", Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				((Activity) getContext()).startActivityForResult(intent, 1111);
			}
			else if(deleteNoteButton==v)
			{
				// The callback handed to confirmDeleteNote closes this page when it runs.
				MainPage.getInstance().confirmDeleteNote(notes.id, new Runnable(){ @Override public void run()
					{
						MainPage.getInstance().dismissOverlay(NotesEditPage.this);
					}});
				formatMenu.setVisibility(View.GONE);
			}
			else if(taskModeButton==v)
			{
				// This toggles between 4 and 1, stores the note and queues it for sync.
				notes.type=notes.type==4?1:4;
				editor.setTaskMode(notes.type==4);
				editor.setCheckMode(notes.type==4);
				formatMenu.setVisibility(View.GONE);
				modified=true;
				NoteManager.refreshNote(notes.id);
				SyncManager.addSyncInfo(notes.id, SyncManager.SyncInfo.TYPE_NOTE, false);
			}
			else if(teamInfoButton==v)
			{
				if(ConfigStore.getInstance().uid.equals(notes.videoPath))
				{
					TeamSettingsPage settings=new TeamSettingsPage(getContext());
					settings.setNotes(notes);
					MainPage.getInstance().showOverlayPlain(settings);
				}
				else
				{
					TeamInfoPage info=new TeamInfoPage(getContext());
					info.setNotes(notes);
					MainPage.getInstance().showOverlayPlain(info);
				}
				formatMenu.setVisibility(View.GONE);
			}
			else if(setTeamNoteButton==v)
			{
				// The loading overlay stays up until shareNoteToTeam runs the callback.
				syncStatus.setVisibility(VISIBLE);
				syncStatus.setText("正在处理...");
				MainPage.getInstance().shareNoteToTeam(notes, new Runnable(){ @Override public void run()
					{
						syncStatus.setVisibility(GONE);
					}});
				formatMenu.setVisibility(View.GONE);
			}
			else if(titleView==v)
			{
				// Title editing is off in read-only mode. The title lives in notes.extraInfo. The
				// button set with setCancelButton carries the confirm label and saves, while the
				// one set with setConfirmButton only dismisses.
				if(readOnly)return;
				
				final InputPage inputPage=new InputPage(getContext());
				inputPage.setTitle("编辑标题");
				inputPage.setItemsBasic(new String[]
					{ notes.extraInfo }, new String[]
					{"请输入标题" }, new String[]
					{ "" });
				inputPage.setCancelButton("确定", new OnClickListener(){ @Override public void onClick(View v)
					{
						// The value is trimmed, so whitespace-only input stores an empty title and
						// shows the placeholder. After saving, the note is refreshed, queued for
						// sync, and an UPDATENOTE event carries its id.
						String value=inputPage.getItemText(0).trim();
						
						notes.extraInfo = value;
						if(notes.extraInfo != null
								&& notes.extraInfo.length() != 0)
							titleView.setText(notes.extraInfo);
						else titleView.setText("无标题");
							
						NoteManager.refreshNote(notes.id);

						SyncManager.addSyncInfo(notes.id, SyncManager.SyncInfo.TYPE_NOTE, false);
						MainPage.getInstance().dismissOverlay(inputPage);
						EventBus.dispatch(EventType.UPDATENOTE, notes.id);
					}});
				inputPage.setConfirmButton("取消", new OnClickListener(){ @Override public void onClick(View v)
					{
						MainPage.getInstance().dismissOverlay(inputPage);
					}});
				MainPage.getInstance().showOverlayPlain(inputPage);
			}
			else if(editButton==v||fastEditButton==v)
			{
				// Both paths enter edit mode and hide the floating button; a sync starts only when
				// an account exists.
				if(!ConfigStore.getInstance().hasAccount())
				{
					setEditMode(true);
					fastEditButton.clearAnimation();
					fastEditButton.setVisibility(GONE);
					return;
				}

				setEditMode(true);
				fastEditButton.clearAnimation();
				fastEditButton.setVisibility(GONE);
				SyncManager.startSync(true);
			} 
			else if(editSelectAll==v||contextSelectAll==v)
			{
				editor.selectRange(0, -1);
			}
			else if(editPaste==v)
			{
				editor.pasteFromClipboard();
				editMenu.setVisibility(View.GONE);
			}
			else if(contextJump==v)
			{
				if(linkUrl!=null)
					MainPage.getInstance().openUrl(linkUrl);
			}
		}
	};
	
	public void setEditMode(boolean edit)
	{
		// Switches the header between the view tools and the edit-mode more button, toggles the
		// editor's read-only state, and runs the autosave timer only while editing. Entering edit
		// mode sets modified so autosave can run, though autoSave still skips unchanged HTML.
		// Check mode is on only for type 4 in view mode, and only once a note is set.
		toolbarButtons.setVisibility(edit?View.GONE:View.VISIBLE);
		moreBar.setVisibility(edit?View.VISIBLE:View.GONE);
		if(edit)
			searchBar.setVisibility(View.GONE);
		editor.setReadOnly(!edit);
		if(edit)
			modified=true;
		
		if(notes!=null)
		{
			if(notes.type==4&&!edit)
				editor.setCheckMode(true);
			else editor.setCheckMode(false);
		}
		fastEditButton.setVisibility(edit?View.GONE:View.VISIBLE);
		
		// The first autosave runs 60 s after editing starts.
		if(edit)postDelayed(autoSaveTask, 60*1000);
		else removeCallbacks(autoSaveTask);
	}
	
	private Runnable autoSaveTask=new Runnable(){@Override public void run()
			{
				// Reposted before saving, so it repeats every 60 s until removeCallbacks in
				// setEditMode(false) or onDestroy. The toast appears only when autoSave actually
				// wrote.
				postDelayed(autoSaveTask, 60*1000);
				if(autoSave())
					Toast.makeText(getContext(), "已自动保存！", Toast.LENGTH_SHORT).show();
			}};
	
	@Override
	public void onDestroy()
	{
		// Unregisters the sync listener, hides the keyboard and stops the timer before the final
		// autoSave, so no timer save can follow it.
		super.onDestroy();
		EventBus.removeListener(syncListener);
		AppUtils.hideKeyboard((Activity) getContext());
		removeCallbacks(autoSaveTask);
		if(notes!=null)
			autoSave();
	}
	
	@Override
	public void onStop()
	{
		// Saves when the page stops, except while a color picker is being opened.
		super.onStop();
		if(!colorPickerOpen)
			autoSave();
	}
	
	private boolean autoSave()
	{
		// Copies the editor's HTML into notes.text and reports it through markNoteUpdated. It does
		// so only with a note set, modified on and readOnly off, and only when the HTML differs
		// from lastSavedHtml. It returns true only when it wrote; modified stays set, so later
		// calls keep comparing.
		if(notes!=null&&modified&&!readOnly)
		{
			String text=editor.getHtmlText();
			
			if(text.equals(lastSavedHtml))
				return false;
			
			notes.text=text;
			lastSavedHtml=text;
			MainPage.getInstance().markNoteUpdated(notes);
			return true;
		}
		
		return false;
	}
	
	public void setNotes(Note notes)
	{
		// Must run before any action that reads notes. It shows extraInfo as the title, or the
		// placeholder when that is null or empty, and shows the title icon when notes.selected is
		// set. The note's HTML becomes both the editor content and the lastSavedHtml baseline, so
		// entering edit mode without changes writes nothing. Task and check mode turn on only for
		// type 4 while modified is still false.
		if(notes.extraInfo==null
				||notes.extraInfo.length() == 0)
			titleView.setText("无标题");
		else
			titleView.setText(notes.extraInfo);
		titleView.setIconVisible(notes.selected);

		this.notes=notes;
		String text=lastSavedHtml=notes.text;
		lastTaskMode=notes.type;

		editor.setHtmlText(text);
		editor.setLineSpace(AppUtils.dp(3));

		if(this.notes.type==4&&!modified)
		{
			editor.setCheckMode(true);
			editor.setTaskMode(true);
		}
		else
		{
			editor.setCheckMode(false);
			editor.setTaskMode(false);
		}
	}

	/**
	 * Reacts to SYNC_UPDATENOTE for the open note by comparing the shared Note's text with
	 * lastSavedHtml. While viewing, changed text is reloaded at once. While editing, the user is
	 * asked first, and keeping local edits leaves the baseline as it was. If the text matches but
	 * the type changed, only task mode is refreshed.
	 */
	private EventBus.EventListener syncListener=new EventBus.EventListener()
	{
		@Override
		public void onEvent(EventType event, Object[] args)
		{
			if(event==EventType.SYNC_UPDATENOTE)
			{
				if(readOnly)return;
				// The first argument is unboxed as a Long note id.
				long noteId=(Long) args[0];
				if(noteId==notes.id&&lastSavedHtml!=null){
					
					if(!lastSavedHtml.equals(notes.text))
					{
						if(!editor.isReadOnly())
						{
							AlertDialog dialog=new AlertDialog(getContext());
							dialog.setCanceledOnTouchOutside(false);
							dialog.setMessage("检查到便签内容有更新，是否更新后再编辑？");
							dialog.setNegativeButton("更新", new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Accepting reloads the remote text, moves the caret to
										// the start and makes that text the new baseline.
										editor.setHtmlText(notes.text);
										editor.setCaretPos(0);
										lastSavedHtml=notes.text;
										lastTaskMode=notes.type;
										editor.setTaskMode(notes.type==4);
									}
								});
							dialog.setPositiveButton("不更新", null);
							dialog.show();
						}
						else
						{
							editor.setHtmlText(notes.text);
							lastSavedHtml=notes.text;
							lastTaskMode=notes.type;
							editor.setTaskMode(notes.type==4);
						}
					}
					else
					{
						if(notes.type!=lastTaskMode)
						{
							lastTaskMode=notes.type;
							editor.setTaskMode(notes.type==4);
						}
					}
				}
			}
		}
	};
	
	/**
	 * A horizontal bar of text items on a bar background. addItem puts a 1 px grey divider before
	 * every item except the first and stores that divider as the item's tag. clearItems removes
	 * all items and dividers, so the bar can be rebuilt for each popup.
	 */
	private class EditMenuBar extends FrameLayout
	{
		private FrameLayout itemWrapper;
		private LinearLayout itemContainer;
		private ArrayList<View> items=new ArrayList<View>();
		
		public EditMenuBar(Context context)
		{
			super(context);
			initLayout(context);
		}
		
		public void initLayout(Context context)
		{
			setBackgroundResource(R.drawable.framework_editbar_bg);

			FrameLayout.LayoutParams lp;
			// The wrapper fixes the bar height at 86 dp and centers the item row inside it.
			lp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,dp(86));
			itemWrapper=new FrameLayout(context);
			addView(itemWrapper,lp);

			lp=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.gravity=Gravity.CENTER;
			itemContainer=new LinearLayout(context);
			itemWrapper.addView(itemContainer,lp);

			setClickable(true);
		}

		public View addItem(String text)
		{
			View itemText;
			
			if(items.size()>0)
			{
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(1,AppUtils.scaleHeight(84));
				lp.gravity=Gravity.CENTER_VERTICAL;
				IconButton divider;
				divider=new IconButton(getContext());
				divider.setBackgroundColor(0xffcccccc);
				itemContainer.addView(divider, lp);

				lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,AppUtils.scaleHeight(80));
				lp.gravity=Gravity.CENTER_VERTICAL;
				itemText=new TextView(getContext());
				itemText.setPadding(dp(24),0,dp(24),0);
				itemContainer.addView(itemText,lp);

				((TextView) itemText).setGravity(Gravity.CENTER);
				((TextView) itemText).setText(text);
				((TextView) itemText).setSingleLine();
				((TextView) itemText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				((TextView) itemText).setTextColor(0xff333333);
				
				itemText.setTag(new View[] {divider});
			}
			else
			{
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,AppUtils.scaleHeight(80));
				lp.gravity=Gravity.CENTER_VERTICAL;
				itemText=new TextView(getContext());
				itemText.setPadding(dp(24),0,dp(24),0);
				itemContainer.addView(itemText,lp);

				((TextView) itemText).setGravity(Gravity.CENTER);
				((TextView) itemText).setText(text);
				((TextView) itemText).setSingleLine();
				((TextView) itemText).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				((TextView) itemText).setTextColor(0xff333333);
			}
			
			items.add(itemText);

			return itemText;
		}
		
		public void clearItems()
		{
			itemContainer.removeAllViews();
			items.clear();
		}
		
	}
	
	@Override
	public void onCaretPopupChanged(boolean shown, int x, int y, int lineTop)
	{
		if(editMenu==null)return;
		
		if(shown)
		{
			editMenu.setVisibility(View.VISIBLE);

			ClipboardManager clipboard=(ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

			editMenu.clearItems();
			if(!editor.hasSelection())
			{
				editSelect= editMenu.addItem("选择");
				editSelect.setOnClickListener(clickListener);
			}
			editSelectAll= editMenu.addItem("全选");
			editSelectAll.setOnClickListener(clickListener);
			if(clipboard.hasPrimaryClip())
			{
				editPaste= editMenu.addItem("粘贴");
				editPaste.setOnClickListener(clickListener);
			}
			if(editor.hasSelection())
			{
				editCopy= editMenu.addItem("复制");
				editCopy.setOnClickListener(clickListener);
				editCut= editMenu.addItem("剪切");
				editCut.setOnClickListener(clickListener);
			}
			editMask= editMenu.addItem(maskText);
			editMask.setOnClickListener(clickListener);
			
			editMenu.setVisibility(INVISIBLE);
			
			final int finalX=x;
			final int finalY=y;
			// position the bar once it has been measured
			postDelayed(new Runnable(){
					@Override
					public void run()
					{
						editMenu.setVisibility(VISIBLE);
						LayoutParams lp=(LayoutParams)editMenu.getLayoutParams();
						// Centers the bar on x with its bottom at y, shifted down by the header
						// height. For example, x=300 with a bar width of 200 gives a leftMargin of
						// 200.
						lp.leftMargin=finalX-editMenu.getWidth()/2;
						lp.topMargin=finalY-editMenu.getHeight()+headerBar.getHeight();

						// If that would put the bar above the top, it goes 10 dp below the top of
						// the caret's line instead.
						if(lp.topMargin<0)lp.topMargin=lineTop+headerBar.getHeight()+dp(10);

						// If it is still off either vertical edge, the bar is hidden. Otherwise it
						// is clamped sideways: with a page width of 720, a bar width of 200 and
						// x=700, the margin of 600 is pulled back to 520.
						if(lp.topMargin<0||lp.topMargin>getHeight()-editMenu.getHeight())
							editMenu.setVisibility(GONE);
						else
						{
							if(lp.leftMargin<0)lp.leftMargin=0;
							if(lp.leftMargin+editMenu.getWidth()>getWidth())
								lp.leftMargin=getWidth()-editMenu.getWidth();
							
							editMenu.setLayoutParams(lp);
						}
					}
				}, 100);
		}
		else
		{
			editMenu.setVisibility(GONE);
		}
	}
	
	@Override
	public void onLinkPopupChanged(boolean shown, int x, int y, int lineTop,String link)
	{
		// The link is stored before any other check. The jump item opens it, and a non-empty one
		// means the popup is for a link.
		linkUrl=link;
		
		// Builds the context menu for a link or a selection. Links get select all, copy and jump.
		// Plain selections get select all, copy, strike when editable, and call when the selected
		// text holds phone-like numbers. scrollY is recorded so that onScrollChanged can track the
		// menu.
		if(contextMenu==null)return;
		
		if(shown)
		{
			scrollY=editor.getYScroll();
			contextMenu.setVisibility(View.VISIBLE);

			if(link!=null&&link.length()>0)
			{
				contextMenu.clearItems();
				contextSelectAll= contextMenu.addItem("全选");
				contextSelectAll.setOnClickListener(clickListener);
				contextCopy= contextMenu.addItem("复制");
				contextCopy.setOnClickListener(clickListener);
				contextJump= contextMenu.addItem("跳转");
				contextJump.setOnClickListener(clickListener);
			}
			else
			{
				contextMenu.clearItems();
				contextSelectAll= contextMenu.addItem("全选");
				contextSelectAll.setOnClickListener(clickListener);
				contextCopy= contextMenu.addItem("复制");
				contextCopy.setOnClickListener(clickListener);
				if(!readOnly)
				{
					contextStrike= contextMenu.addItem("删除线");
					contextStrike.setOnClickListener(clickListener);
				}
				
				String text=editor.getSelText();
					
				// collect runs of 7 to 11 digits as phone numbers
				phoneNumbers.clear();
				StringBuffer phoneBuilder=new StringBuffer();
				// For example, "tel 12345678, ext 99" yields 12345678 while 99 is too short; a
				// 12-digit run is dropped whole, not split.
				for(int i=0;i<text.length();i++)
				{
					char c=text.charAt(i);
					if(c>='0'&&c<='9')
					{
						phoneBuilder.append(c);
					}
					else
					{
						if(phoneBuilder.length()>=7&&
							phoneBuilder.length()<=11)
								phoneNumbers.add(phoneBuilder.toString());
						
						phoneBuilder.setLength(0);
					}
				}
				// A run that reaches the end of the text has no non-digit after it, so it is
				// checked once more here.
				if(phoneBuilder.length()>=7&&
					phoneBuilder.length()<=11)
						phoneNumbers.add(phoneBuilder.toString());
					
				if(phoneNumbers.size()>0)
				{
					contextCall = contextMenu.addItem("电话");
					contextCall.setOnClickListener(clickListener);
				}
			}
			
			contextMenu.setVisibility(INVISIBLE);
			
			final int finalX=x;
			final int finalY=y;
			postDelayed(new Runnable(){
					@Override
					public void run()
					{
						contextMenu.setVisibility(VISIBLE);
						LayoutParams lp=(LayoutParams)contextMenu.getLayoutParams();
						lp.leftMargin=finalX-contextMenu.getWidth()/2;
						lp.topMargin=finalY-contextMenu.getHeight()+headerBar.getHeight();
						
						// Unlike the edit bar, when the fallback below the line would overflow the
						// bottom, the menu is centered in the space under the header. With a
						// height of 1000, a header of 90 and a menu of 100, that gives
						// 90+(1000-90-100)/2 = 495.
						if(lp.topMargin<0)
							if((lp.topMargin=lineTop+headerBar.getHeight()+dp(10))>getHeight()-contextMenu.getHeight())
								lp.topMargin=headerBar.getHeight()+(getHeight()-headerBar.getHeight()-contextMenu.getHeight())/2;

						if(lp.topMargin<0||lp.topMargin>getHeight()-contextMenu.getHeight())
							contextMenu.setVisibility(GONE);
						else
						{
							if(lp.leftMargin<0)lp.leftMargin=0;
							if(lp.leftMargin+contextMenu.getWidth()>getWidth())
								lp.leftMargin=getWidth()-contextMenu.getWidth();

							contextMenu.setLayoutParams(lp);
						}
					}
				}, 100);
		}
		else
		{
			contextMenu.setVisibility(GONE);
		}
	}
	
	
	/**
	 * Thirty ARGB text colors for the color picker, passed with -1 as the second argument of
	 * setColors.
	 */
	int[] foreColors=new int[]{
		0xff000000,0xff993300,0xff003366,0xff000080,0xff333399,0xff333333,0xff800000,0xffff6600,0xff008080,0xff008000,0xff0000ff,0xff808080,
		0xffff0000,0xffff9c00,0xff99cc00,0xff339966,0xff3366ff,0xff999999,0xffff00ff,0xffffcc00,0xffffff00,0xff00ff00,0xff00ccff,0xffc0c0c0,
		0xffff99cc,0xffffcc99,0xffffff99,0xffccffcc,0xff99ccff,0xffcc99ff,};

	/**
	 * Highlight palette with the same thirty slots as foreColors, except the first, which has zero
	 * alpha instead of opaque black.
	 */
	int[] backColors=new int[]{
		0x00000000,0xff993300,0xff003366,0xff000080,0xff333399,0xff333333,0xff800000,0xffff6600,0xff008080,0xff008000,0xff0000ff,0xff808080,
		0xffff0000,0xffff9c00,0xff99cc00,0xff339966,0xff3366ff,0xff999999,0xffff00ff,0xffffcc00,0xffffff00,0xff00ff00,0xff00ccff,0xffc0c0c0,
		0xffff99cc,0xffffcc99,0xffffff99,0xffccffcc,0xff99ccff,0xffcc99ff,};
	
}
