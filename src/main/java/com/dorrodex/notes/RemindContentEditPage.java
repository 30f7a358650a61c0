/*
 * Provides a full-screen editor for a reminder's text, built on a RichTextEditor with a title bar,
 * two floating bars and a popup format menu. Editor callbacks rebuild and place the caret bar or
 * the selection bar whenever the editor reports them visible. Every button and menu item uses one
 * click listener, which finds the pressed control by comparing it with fields that are reassigned
 * on each rebuild. setItemInfo loads the item's HTML title into the editor. onDestroy writes the
 * editor's HTML back into that title and reports the item only when the text differs.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ColorPage;
import com.dorrodex.ctrls.IconButton;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PopupMenuView;
import com.dorrodex.ctrls.qeditor.RichTextEditor;
import com.dorrodex.ctrls.qeditor.TextChar;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import java.util.ArrayList;

/**
 * 提醒内容编辑页面, 相当于一个简单的Notepad
 * 文本编辑控件为RichTextEditor
 */
public class RemindContentEditPage extends BasePage implements RichTextEditor.EditorListener {

	/**
	 * The item being edited; its title field holds the HTML text that is loaded into the editor
	 * and compared against it on destroy.
	 */
	private NormalItem itemInfo;
	/**
	 * Receives itemInfo from onDestroy, and only when the edited HTML differs from the stored
	 * title.
	 */
	private ResultCallback editListener;

	private RichTextEditor editor;
	private RelativeLayout titleBar;
	private LoadingView loadingView;
	private LinearLayout moreBar;
	private ImageButton backButton, moreButton;
	/**
	 * Link passed by the most recent onLinkPopupChanged call; the jump action opens it, and it is
	 * null or empty when the selection holds no link.
	 */
	private String selectedText;
	/**
	 * contextMenu appears at the caret, selectionMenu over a selection; both are rebuilt from
	 * scratch each time they are shown.
	 */
	private ActionBar contextMenu, selectionMenu;

	/**
	 * Editor scroll offset when selectionMenu was last placed or moved; onScrollChanged shifts the
	 * menu by the change from this value.
	 */
	private int lastScrollY;

	// 编辑模式下的"更多"菜单
	private PopupMenuView actionMenu;

	private String moreLabel = "•••";
	/**
	 * Each rebuild of a bar or menu reassigns these fields, so they always point to the newest
	 * item views; clickListener matches a click by reference equality against them, and a field
	 * that is still null never matches.
	 */
	private View selectButton, selectAllButton, cutButton, copyButton, pasteButton, moreMenuButton;
	private View copyInSelectionBar, strikeInSelectionBar, selectAllInSelectionBar;
	private View strikeButton, underlineButton, boldButton, colorButton, highlightButton, fontSizeButton;
	private View undoButton, redoButton;
	private View jumpLinkButton;
	private View callButton;
	/**
	 * Filled from the selected text in onLinkPopupChanged and read when the phone action is
	 * pressed.
	 */
	private ArrayList<String> phoneNumbers = new ArrayList<>();

	// 30种文字颜色
	int[] textColors = new int[] {
			0xff000000, 0xff993300, 0xff003366, 0xff000080, 0xff333399, 0xff333333, 0xff800000, 0xffff6600,
			0xff008080, 0xff008000, 0xff0000ff, 0xff808080, 0xffff0000, 0xffff9c00, 0xff99cc00, 0xff339966,
			0xff3366ff, 0xff999999, 0xffff00ff, 0xffffcc00, 0xffffff00, 0xff00ff00, 0xff00ccff, 0xffc0c0c0,
			0xffff99cc, 0xffffcc99, 0xffffff99, 0xffccffcc, 0xff99ccff, 0xffcc99ff
	};

	// 30种高亮颜色, 第一种为透明
	int[] highlightColors = new int[] {
			0x00000000, 0xff993300, 0xff003366, 0xff000080, 0xff333399, 0xff333333, 0xff800000, 0xffff6600,
			0xff008080, 0xff008000, 0xff0000ff, 0xff808080, 0xffff0000, 0xffff9c00, 0xff99cc00, 0xff339966,
			0xff3366ff, 0xff999999, 0xffff00ff, 0xffffcc00, 0xffffff00, 0xff00ff00, 0xff00ccff, 0xffc0c0c0,
			0xffff99cc, 0xffffcc99, 0xffffff99, 0xffccffcc, 0xff99ccff, 0xffcc99ff
	};

	/**
	 * 点击操作
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Dispatches every click by checking the clicked view against the button fields in turn;
		// only the first matching branch runs.
		@Override
		public void onClick(View v) {
			if(backButton == v) {
				((Activity)getContext()).onBackPressed();
			} else if(moreMenuButton == v || (moreButton == v)) {
				// The menu is rebuilt on every open: with a selection it starts with strike and
				// underline, without one with undo and redo, which are greyed out when the editor
				// cannot undo or redo.
				actionMenu.clearItems();
				if(editor.hasSelection()) {
					strikeButton = actionMenu.addItem("删除线", 0xff000000, clickListener, false);
					underlineButton = actionMenu.addItem("下划线", 0xff000000, clickListener, false);
				} else {
					undoButton = actionMenu.addItem("撤销", editor.canUndo() ? 0xff000000 : 0xff999999, clickListener, false);
					redoButton = actionMenu.addItem("重做", editor.canRedo() ? 0xff000000 : 0xff999999, clickListener, false);
				}
				boldButton = actionMenu.addItem("加粗", 0xff000000, clickListener, false);
				fontSizeButton = actionMenu.addItem("字号", 0xff000000, clickListener, false);
				highlightButton = actionMenu.addItem("高亮", 0xff000000, clickListener, false);
				colorButton = actionMenu.addItem("颜色", 0xff000000, clickListener, false);
				actionMenu.toggle();
				// The caret bar is hidden so it does not stay on screen beside the opened menu.
				contextMenu.setVisibility(View.GONE);
			} else if(selectButton == v) {
				// Selects one character next to the caret, preferring the one before it: caret 5
				// selects 4..5, while caret 0 or -1 selects 0..1.
				int start = editor.getCurPos();
				if(start == -1) start = 0;
				int end = start+1;
				if(start > 0) {
					end = start;
					start --;
				}
				editor.selectRange(start, end);
				editor.refreshSelectionPopup();
			} else if(colorButton == v) {
				final ColorPage colorPage = new ColorPage(getContext());
				colorPage.setTitle("请选择文字颜色");
				// The picker overlay is dismissed from inside its own callback once the color has
				// been applied to the selection.
				colorPage.setColors(textColors, -1, new ColorPage.ColorSelectListener() {
					@Override
					public void onColorSelected(int color) {
						editor.setSelFgColor(color);
						MainPage.getInstance().dismissOverlay(colorPage);
					}
				});
				MainPage.getInstance().showOverlayFlag(colorPage, false);
				actionMenu.setVisibility(View.GONE);
			} else if(highlightButton == v) {
				final ColorPage colorPage = new ColorPage(getContext());
				colorPage.setTitle("请选择高亮颜色");
				colorPage.setColors(highlightColors, -1, new ColorPage.ColorSelectListener() {
					@Override
					public void onColorSelected(int color) {
						editor.setSelBgColor(color);
						// Forces a redraw after the selection's background color changes.
						editor.invalidate();
						MainPage.getInstance().dismissOverlay(colorPage);
					}
				});
				MainPage.getInstance().showOverlayFlag(colorPage, false);
				actionMenu.setVisibility(View.GONE);
			} else if(fontSizeButton == v) {
				final ChoicePage choicePage = new ChoicePage(getContext());
				final String[] textSizes = new String[] {
						"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72"
				};
				choicePage.setTitle("请选择字号");
				choicePage.setSingleChoiceItems(textSizes, -1, new ChoicePage.ChoiceItemListener() {
					@Override
					public void onItemSelected(View itemView, int index) {
						// The size comes from the chosen item's text, not its index; picking "14"
						// with nothing selected calls setTextSize(14) for the whole editor instead
						// of the selection.
						int size = Integer.parseInt(choicePage.getItemText(index));
						ArrayList<TextChar> selChars = editor.getSelChars();
						if(selChars == null || selChars.size() == 0) {
							editor.setTextSize(size);
						} else {
							editor.setSelTextSize(size);
						}
						MainPage.getInstance().dismissOverlay(choicePage);
					}
				});
				MainPage.getInstance().showOverlayFlag(choicePage, false);
				actionMenu.setVisibility(View.GONE);
			} else if(underlineButton == v) {
				editor.toggleUnderline();
				actionMenu.setVisibility(View.GONE);
			} else if(boldButton == v) {
				editor.toggleBold();
				actionMenu.setVisibility(View.GONE);
			} else if(strikeInSelectionBar == v) { // 删除线, 在选择菜单中
				ArrayList<TextChar> selChars = editor.getSelChars(); // 选中的全是划线,则取消划线,否则添加划线
				// With no selection the toggle applies to every character in the editor.
				if(selChars == null || selChars.size() == 0) selChars = editor.getChars();
				boolean setStrike = false;
				if(selChars != null) {
					for(TextChar ch : selChars) {
						// Line breaks are ignored when deciding, so if every other character is
						// already struck the strike is removed; for "ab\n" with a and b struck,
						// setStrike stays false.
						if(!ch.strikeout && !((ch.chars[0] == '\r') || (ch.chars[0] == '\n'))) {
							setStrike = true;
							break;
						}
					}
				}
				// The result is then applied to every character in the range, line breaks
				// included.
				for(TextChar ch : selChars) ch.strikeout = setStrike;
				editor.invalidate();
				// Clears the selection after the strike has been applied.
				editor.selectRange(-1, -1);
				actionMenu.setVisibility(View.GONE);
				selectionMenu.setVisibility(View.GONE);
			} else if(strikeButton == v) {// 删除线, 在操作菜单中
				editor.toggleStrike();
				actionMenu.setVisibility(View.GONE);
				selectionMenu.setVisibility(View.GONE);
			} else if(copyInSelectionBar == v || copyButton == v) {
				editor.copySelection();
				editor.selectRange(-1, -1);
				selectionMenu.setVisibility(View.GONE);
				actionMenu.setVisibility(View.GONE);
				contextMenu.setVisibility(View.GONE);
			} else if(cutButton == v) {
				// Cut is a copy followed by a delete of the same selection.
				editor.copySelection();
				editor.deleteSelection();
				contextMenu.setVisibility(View.GONE);
			} else if(undoButton == v) {
				editor.undo();
				actionMenu.setVisibility(View.GONE);
			} else if(redoButton == v) {
				editor.redo();
				actionMenu.setVisibility(View.GONE);
			} else if (selectAllButton == v || selectAllInSelectionBar == v) {
				// The select-all action from either bar selects from 0 with -1 as the end.
				editor.selectRange(0, -1);
			} else if(pasteButton == v) {
				editor.paste();
				contextMenu.setVisibility(View.GONE);
			} else if(callButton == v) {
				// One number goes straight to its actions; several are offered to choose from first.
				if(phoneNumbers.size() == 1) {
					showPhoneActions(phoneNumbers.get(0));
				} else {
					// The chosen number's action page is shown before this choice overlay is
					// dismissed.
					final ChoicePage choice = new ChoicePage(getContext());
					choice.setTitle("选择号码");
					choice.setSingleChoiceItems(phoneNumbers.toArray(new String[0]), -1, new ChoicePage.ChoiceItemListener() {
						@Override
						public void onItemSelected(View view, int index) {
							showPhoneActions(choice.getItemText(index));
							MainPage.getInstance().dismissOverlay(choice);
						}
					});
					MainPage.getInstance().showOverlayFlag(choice, false);
				}
			} else if(jumpLinkButton == v) {
				// Only a link recorded by the last selection popup is opened.
				if(selectedText != null) {
					MainPage.getInstance().openUrl(selectedText);
				}
			}
		}
	};

	/**
	 * 内部类,浮动操作条
	 */
	private class ActionBar extends FrameLayout {

		/**
		 * container has a fixed height of scaleSize(86), and itemsRow is centered inside it.
		 */
		private FrameLayout container;
		private LinearLayout itemsRow;
		/**
		 * Holds only the text items, not the separators placed between them.
		 */
		private ArrayList<View> items = new ArrayList<>();

		public ActionBar(Context context) {
			super(context);
			initLayout(context);
		}

		/**
		 * Adds one text action and returns its view so the caller can attach a click listener;
		 * every item after the first is preceded by a 1-pixel-wide grey IconButton that acts as a
		 * separator.
		 */
		public View addAction(String text) {
			LinearLayout.LayoutParams lp;
			TextView textView;
			if(items.size() > 0) {
				lp = new LinearLayout.LayoutParams(1, AppUtils.scaleHeight(84));
				lp.gravity = Gravity.CENTER_VERTICAL;
				IconButton btn = new IconButton(getContext());
				btn.setBackgroundColor(0xffcccccc);
				itemsRow.addView(btn, lp);

				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.scaleHeight(80));
				lp.gravity = Gravity.CENTER_VERTICAL;
				textView = new TextView(getContext());
				textView.setPadding(AppUtils.scaleSize(24), 0, AppUtils.scaleSize(24), 0);
				itemsRow.addView(textView, lp);
				textView.setGravity(Gravity.CENTER);
				textView.setText(text);
				textView.setSingleLine();
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				textView.setTextColor(0xff333333);
				// The tag keeps a reference to the separator placed just before this item.
				textView.setTag(new View[] {btn});
			} else {
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.scaleHeight(80));
				lp.gravity = Gravity.CENTER_VERTICAL;
				textView = new TextView(getContext());
				textView.setPadding(AppUtils.scaleSize(24), 0, AppUtils.scaleSize(24), 0);
				itemsRow.addView(textView, lp);
				textView.setGravity(Gravity.CENTER);
				textView.setText(text);
				textView.setSingleLine();
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				textView.setTextColor(0xff333333);
			}

			items.add(textView);
			return textView;
		}

		public void initLayout(Context context) {
			setBackgroundResource(R.drawable.framework_editbar_bg);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.scaleSize(86));
			container = new FrameLayout(context);
			addView(container, lp);

			LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.gravity = Gravity.CENTER;
			itemsRow = new LinearLayout(context);
			container.addView(itemsRow, lp1);

			// A clickable bar takes taps on its own background, so they do not reach the editor
			// beneath it.
			setClickable(true);
		}

		public void clearItems() {
			// Removes the separators along with the items, so the next addAction starts a fresh
			// row.
			itemsRow.removeAllViews();
			items.clear();
		}
	}

	/**
	 * Every constructor builds the same layout through initViews.
	 */
	public RemindContentEditPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public RemindContentEditPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public RemindContentEditPage(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * 初始化布局
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xffffffff);

		// Children are added in order title bar, editor, the two floating bars, action menu and
		// loading view, so later ones draw above the editor.
		RelativeLayout.LayoutParams lp;
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.scaleSize(90));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(context);
		// The title bar needs an id so the editor and the action menu can be placed below it.
		titleBar.setId(AppUtils.newViewId());
		titleBar.setBackgroundColor(0xffffd05e);
		addView(titleBar, lp);

		// 标题上的返回按钮
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = AppUtils.scaleSize(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, lp);

		// 标题上的更多按钮
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		moreBar = new LinearLayout(context);
		titleBar.addView(moreBar, lp);

		LinearLayout.LayoutParams lp1;
		lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.rightMargin = AppUtils.scaleSize(20);
		moreButton = new ImageButton(context);
		moreButton.setBitmapResources(R.drawable.editor_more_normal, R.drawable.editor_more_press);
		moreButton.setOnClickListener(clickListener);
		moreBar.addView(moreButton, lp1);

		// 文本编辑控件
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		lp.topMargin = AppUtils.scaleSize(10);
		editor = new RichTextEditor(getContext());
		editor.setPadding(AppUtils.scaleSize(35), AppUtils.scaleSize(20), AppUtils.scaleSize(35), AppUtils.scaleSize(20));
		addView(editor, lp);
		// Caret, selection and scroll events from the editor come back to this page through the
		// EditorListener methods.
		editor.setOnEditorListener(this);
		editor.setReadOnly(false);
		editor.setAutoIndex(false);

		// 浮动操作条, 默认不显示
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The floating bars carry no layout rules, so their leftMargin and topMargin act as
		// offsets from the page's top-left corner; the popup callbacks set these margins.
		contextMenu = new ActionBar(context);
		addView(contextMenu, lp);
		contextMenu.setVisibility(View.GONE);

		// 选择菜单浮动操作条, 默认不显示
		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		selectionMenu = new ActionBar(context);
		addView(selectionMenu, lp);
		selectionMenu.setVisibility(View.GONE);

		lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		// The format menu fills the whole area under the title bar and starts hidden until a more
		// button toggles it.
		actionMenu = new PopupMenuView(context);
		addView(actionMenu, lp);
		actionMenu.setVisibility(GONE);

		// 同步文本等待界面
		lp = new RelativeLayout.LayoutParams(AppUtils.scaleSize(160), AppUtils.scaleSize(160));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A 160 by 160 scaled view centered in the page, created hidden.
		loadingView = new LoadingView(context);
		addView(loadingView, lp);
		loadingView.setText("同步中...");
		loadingView.setVisibility(GONE);
	}

	/**
	 * 显示电话号码的操作选项
	 */
	private void showPhoneActions(final String phone) {
		final ChoicePage page = new ChoicePage(getContext());
		page.setTitle("操作");
		page.setSingleChoiceItems(new String[] {
				"拨号", "发送信息", "添加到联系人", "添加到现有联系人"
		}, -1, new ChoicePage.ChoiceItemListener() {
			@Override
			public void onItemSelected(View itemView, int index) {
				// The index follows the item order: dial, send a message with an empty body,
				// create a contact, add to an existing contact; the page is dismissed after any
				// choice.
				switch (index) {
					case 0: {
						AppUtils.dial(getContext(), phone);
						break;
					}
					case 1: {
						AppUtils.sendSms(getContext(), phone, "");
						break;
					}
					case 2: {
						AppUtils.addContact(getContext(), phone);
						break;
					}
					case 3: {
						AppUtils.addToContact(getContext(), phone);
						break;
					}
				}
				MainPage.getInstance().dismissOverlay(page);
			}
		});
		MainPage.getInstance().showOverlayFlag(page, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The keyboard is hidden before the edited text is read back.
		AppUtils.hideKeyboard((Activity) getContext());

		// Write-back needs both the item and a listener; if the item's title was null, any text
		// differs from it, so the listener is always called.
		if(itemInfo != null) {
			String text = editor.getHtmlText();
			if(editListener != null) {
				if(!text.equals(itemInfo.title)) {
					itemInfo.title = text;
					editListener.onResult(itemInfo);
				}
			}
		}
	}

	@Override
	public void onCaretPopupChanged(boolean visible, final int x, final int y, final int lineTop) {
		// 根据是否有选中文字, 显示或隐藏浮动操作条
		if(contextMenu == null) return;
		// The bar is rebuilt each time: select only without a selection, paste only when the
		// clipboard has a clip, copy and cut only with a selection, and the more button always
		// last; with no selection and an empty clipboard it shows select, select all and the more
		// button.
		if(visible) {
			contextMenu.setVisibility(View.VISIBLE);
			ClipboardManager clip = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);

			contextMenu.clearItems();
			if(!editor.hasSelection()) {
				selectButton = contextMenu.addAction("选择");
				selectButton.setOnClickListener(clickListener);
			}

			selectAllButton = contextMenu.addAction("全选");
			selectAllButton.setOnClickListener(clickListener);

			if(clip.hasPrimaryClip()) {
				pasteButton = contextMenu.addAction("粘贴");
				pasteButton.setOnClickListener(clickListener);
			}

			if(editor.hasSelection()) {
				copyButton = contextMenu.addAction("复制");
				copyButton.setOnClickListener(clickListener);

				cutButton = contextMenu.addAction("剪切");
				cutButton.setOnClickListener(clickListener);
			}

			moreMenuButton = contextMenu.addAction(moreLabel);
			moreMenuButton.setOnClickListener(clickListener);

			// 显示位置
			contextMenu.setVisibility(View.INVISIBLE);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					contextMenu.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contextMenu.getLayoutParams();
					// The bar is centered on x and placed above y, with the title bar height
					// added; for y 300, bar height 86 and title 90 the top is 304.
					lp.leftMargin = x - contextMenu.getWidth()/2;
					lp.topMargin = y - contextMenu.getHeight() + titleBar.getHeight();
					// If there is no room above, the bar goes below the line instead; if that
					// still falls outside the page it is hidden.
					if(lp.topMargin < 0) lp.topMargin = lineTop + titleBar.getHeight() + AppUtils.scaleSize(10);
					if(lp.topMargin < 0 || lp.topMargin > getHeight() - contextMenu.getHeight()) {
						contextMenu.setVisibility(View.GONE);
						return;
					}
					// Clamps horizontally: x 20 with width 300 gives -130, which becomes 0.
					if(lp.leftMargin < 0) lp.leftMargin = 0;
					if(lp.leftMargin + contextMenu.getWidth() > getWidth()) lp.leftMargin = getWidth() - contextMenu.getWidth();
					contextMenu.setLayoutParams(lp);
				}
			}, 100);
		} else {
			contextMenu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollChanged(int yOffset) {
		// 滚动文档后,调整选择菜单的位置
		if(selectionMenu.getVisibility() == View.VISIBLE) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectionMenu.getLayoutParams();
			// Moves the menu by the scroll change: with lastScrollY 100 and yOffset 140 the top
			// margin grows by 40; nothing happens while the menu is hidden.
			lp.topMargin += yOffset - lastScrollY;
			lastScrollY = yOffset;
			selectionMenu.setLayoutParams(lp);
		}
	}

	@Override
	public void onLinkPopupChanged(boolean visible, final int x, final int y, final int lineTop, String link) {
		// 显示或隐藏选择菜单, 有链接时提供跳转
		selectedText = link;
		// selectedText is updated before this check, so hiding the bar with a null link also
		// clears it.
		if(selectionMenu == null) return;
		if(visible) {
			// Records the scroll baseline that onScrollChanged uses for later moves.
			lastScrollY = editor.getYScroll();
			selectionMenu.setVisibility(View.VISIBLE);
			// A link selection offers select all, copy and jump; any other selection offers select
			// all, copy and strike, plus a phone action when numbers are found.
			if (link != null && link.length() > 0) {
				selectionMenu.clearItems();
				selectAllInSelectionBar = selectionMenu.addAction("全选");
				selectAllInSelectionBar.setOnClickListener(clickListener);

				copyInSelectionBar = selectionMenu.addAction("复制");
				copyInSelectionBar.setOnClickListener(clickListener);

				jumpLinkButton = selectionMenu.addAction("跳转");
				jumpLinkButton.setOnClickListener(clickListener);
			} else {
				selectionMenu.clearItems();
				selectAllInSelectionBar = selectionMenu.addAction("全选");
				selectAllInSelectionBar.setOnClickListener(clickListener);

				copyInSelectionBar = selectionMenu.addAction("复制");
				copyInSelectionBar.setOnClickListener(clickListener);

				strikeInSelectionBar = selectionMenu.addAction("删除线");
				strikeInSelectionBar.setOnClickListener(clickListener);

				// Runs of 7 to 11 digits in the selection are offered as phone numbers.
				phoneNumbers.clear();
				// Splitting on non-digit runs keeps only digit runs; for "tel 13800001234 or
				// 555-1234" only the 11-digit run is kept, and the leading empty piece is dropped
				// by the length check.
				for(String run : editor.getSelText().split("[^0-9]+")) {
					if(run.length() >= 7 && run.length() <= 11)
						phoneNumbers.add(run);
				}
				if(phoneNumbers.size() > 0) {
					callButton = selectionMenu.addAction("电话");
					callButton.setOnClickListener(clickListener);
				}
			}

			// 显示位置
			selectionMenu.setVisibility(View.INVISIBLE);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					selectionMenu.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selectionMenu.getLayoutParams();
					lp.leftMargin = x - selectionMenu.getWidth()/2;
					lp.topMargin = y - selectionMenu.getHeight() + titleBar.getHeight();
					boolean visible = true;
					if(lp.topMargin < 0) {
						// 在文字上面显示,放不下,在文字下面显示
						lp.topMargin = lineTop + titleBar.getHeight() + AppUtils.scaleSize(10);
						// Still too low for the page, so the menu is centered in the area under
						// the title bar; with height 1000, title 90 and menu 86 its top becomes
						// 502.
						if (lp.topMargin > getHeight() - selectionMenu.getHeight()) {
							// 标题栏下方区域居中
							lp.topMargin = titleBar.getHeight() + (getHeight() - titleBar.getHeight() - selectionMenu.getHeight()) / 2;
						}
					}
					// A position that is still off the page hides the menu and leaves its layout
					// params unchanged.
					if(lp.topMargin < 0 || lp.topMargin > getHeight() - selectionMenu.getHeight()) {
						visible = false;
						selectionMenu.setVisibility(View.GONE);
					}
					if(visible) {
						// Same horizontal clamp as the caret bar, keeping the menu inside the page
						// width.
						if (lp.leftMargin < 0) lp.leftMargin = 0;
						if (lp.leftMargin + selectionMenu.getWidth() > getWidth()) lp.leftMargin = getWidth() - selectionMenu.getWidth();
						selectionMenu.setLayoutParams(lp);
					}
				}
			}, 100);
		} else {
			selectionMenu.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckToggled() {
	}

	///////////////////////////////////////// Page Events //////////////////////////////////////
	@Override
	public void onStop() {
		// The keyboard is hidden before the page stops.
		AppUtils.hideKeyboard((Activity) getContext());
		super.onStop();
	}

	///////////////////////////////////////// Public Functions //////////////////////////////////
	/**
	 * 设置文本属性
	 */
	public void setItemInfo(NormalItem itemInfo) {
		// Must be called for onDestroy to write the text back; a null title leaves the editor
		// content as it is, and the line spacing is set either way.
		this.itemInfo = itemInfo;
		String title = itemInfo.title;
		if(title != null) {
			editor.setHtmlText(title);
		}
		editor.setLineSpace(AppUtils.scaleSize(3));
	}

	/**
	 * 设置编辑监听器, 用于更新编辑后的提醒内容
	 */
	public void setOnEditListener(ResultCallback listener) {
		this.editListener = listener;
	}

	/**
	 * 设置提醒内容
	 */
	public void setText(String text) {
		// Replaces the editor content without changing itemInfo, so onDestroy still compares
		// against the stored title.
		editor.setHtmlText(text);
	}
}
