/*
 * Builds a task editing screen: a top bar holding back, repeat/alarm and more buttons sits above a
 * RichTextEditor, with two floating ToolbarPopup menus, a bottom PopupMenuView and a hidden
 * LoadingView layered over it. The editor reports caret, line/link and scroll events through the
 * EditorListener callbacks, which rebuild the popups' buttons and position them beside the text.
 * One shared clickListener handles every button by comparing the clicked view with the button
 * fields that those rebuilds store. setItemInfo loads the task title as HTML into the editor and
 * refreshes the icons. onDestroy writes any changed HTML back into the same TaskItem and reports
 * it through the ItemCallback, while color, size, number and contact choices open as overlays on
 * MainPage.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
 * Registers itself as the editor's listener in initViews, so every popup change is driven by
 * editor events rather than by touches handled here.
 */
public class TaskItemEditPage extends BasePage implements RichTextEditor.EditorListener
{
    private RichTextEditor editor;
    /**
     * When false, the repeat/alarm overlay opens without editListener, so nothing done there is
     * reported back through this page's callback.
     */
    private boolean editMode=true;
    private ImageButton backButton;
	private ImageButton moreButton;
    private RelativeLayout topBar;
    private LinearLayout moreButtonHolder;
    private LoadingView loadingView;
    /**
     * Floats near the caret and holds select, select-all, paste, copy, cut and the more entry.
     */
    private ToolbarPopup textMenu;
    /**
     * Floats near a tapped line or link and holds select-all, copy, then either jump (for a link)
     * or strike and phone (for plain text).
     */
    private ToolbarPopup lineMenu;
    /**
     * Full-width formatting list shown below the top bar; it is rebuilt on every open.
     */
    private PopupMenuView bottomMenu;
    private LinearLayout repeatAlarmButton;
    private ImageView repeatIcon;
    private ImageView alarmIcon;

    /**
     * Gets the item from onDestroy when the title HTML changed, and is passed on to
     * TaskRepeatAlarmPage in edit mode.
     */
    private ItemCallback editListener;
    /**
     * Null until setItemInfo runs; refreshIcons and onDestroy do nothing with it while it is null.
     */
    private TaskItem itemInfo;


    /**
     * Every constructor calls initViews, so the editor and popups exist before any setter such as
     * setItemInfo is called.
     */
    public TaskItemEditPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public TaskItemEditPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TaskItemEditPage(Context context) {
        super(context);
        initViews(context);
    }
    
    /**
     * Label of the last textMenu entry, which opens the bottom formatting menu.
     */
    private String maskText="•••";
    /**
     * Builds the whole view tree in code. topBar must get its generated id before the editor and
     * bottomMenu refer to it with RelativeLayout.BELOW. The popups and loading view are added
     * after the editor, so RelativeLayout draws them above it.
     */
    private void initViews(Context context)
    {
        setBackgroundColor(0xFFFFFFFF);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        topBar = new RelativeLayout(context);
        // Without an id, the BELOW rules used for the editor and bottomMenu would have no anchor.
        topBar.setId(AppUtils.generateId());
        topBar.setBackgroundColor(0xFFFFD05E);
        addView(topBar, layoutParams);

        // ========== 左上角返回按钮 ==========
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams1.leftMargin=AppUtils.dp(13);

        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        topBar.addView(backButton, layoutParams1);

        layoutParams1 = new LayoutParams(LayoutParams.WRAP_CONTENT,AppUtils.dp(60));
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        // The 120dp right margin keeps the pill clear of the more button, which sits at the right
        // edge of the same bar.
        layoutParams1.rightMargin=AppUtils.dp(120);

        repeatAlarmButton = new LinearLayout(context);
        repeatAlarmButton.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable btnBg=new GradientDrawable();
        btnBg.setColor(0xFFFFF4DA);
        // The 60dp radius is at least half the pill's 60dp height, so both ends render fully
        // rounded.
        btnBg.setCornerRadius(AppUtils.dp(60));
        repeatAlarmButton.setBackground(btnBg);
        topBar.addView(repeatAlarmButton, layoutParams1);
        // A tap opens TaskRepeatAlarmPage for the current item.
        repeatAlarmButton.setOnClickListener(clickListener);


        LinearLayout.LayoutParams layoutParams2 =new LinearLayout.LayoutParams(AppUtils.dp(30),AppUtils.dp(30));
        layoutParams2.leftMargin=AppUtils.dp(25);
        layoutParams2.gravity= Gravity.CENTER_VERTICAL;

        repeatIcon = new ImageView(context);
        repeatIcon.setImageResource(R.drawable.repeat_gray);
        repeatIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        repeatAlarmButton.addView(repeatIcon, layoutParams2);

        layoutParams2 =new LinearLayout.LayoutParams(AppUtils.dp(30),AppUtils.dp(30));
        layoutParams2.leftMargin=AppUtils.dp(15);
        layoutParams2.rightMargin=AppUtils.dp(25);
        layoutParams2.gravity= Gravity.CENTER_VERTICAL;

        alarmIcon = new ImageView(context);
        alarmIcon.setImageResource(R.drawable.alarm_gray);
        alarmIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        repeatAlarmButton.addView(alarmIcon, layoutParams2);

        // ========== 右上角更多按钮 ==========
        LayoutParams layoutParams4;
        layoutParams4=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams4.addRule(RelativeLayout.CENTER_VERTICAL);

        moreButtonHolder = new LinearLayout(context);
        topBar.addView(moreButtonHolder, layoutParams4);
        LinearLayout.LayoutParams layoutParams5 =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams5.rightMargin=AppUtils.dp(20);

        moreButton = new ImageButton(context);
        moreButton.setBitmapResources(R.drawable.editor_more_normal, R.drawable.editor_more_press);
	    moreButton.setOnClickListener(clickListener);
        moreButtonHolder.addView(moreButton, layoutParams5);

        // ========== 富文本编辑器 ==========
        LayoutParams layoutParams6 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The editor fills the rest of the page under the top bar, 10dp below it.
        layoutParams6.addRule(RelativeLayout.BELOW, topBar.getId());
        layoutParams6.topMargin = AppUtils.dp(10);

        editor = new RichTextEditor(getContext());
        editor.setPadding(AppUtils.dp(35), AppUtils.dp(20), AppUtils.dp(35), AppUtils.dp(20));
        addView(editor, layoutParams6);
	    editor.setOnEditorListener(this);
	    // The editor starts editable, and automatic indexing is turned off.
	    editor.setReadOnly(false);
	    editor.setAutoIndex(false);

        // ========== 上下文弹出的 menu ==========
        LayoutParams layoutParams7 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Both floating menus start GONE with wrap-content size; their margins are set later from
        // caret coordinates in the popup callbacks.
        addView(textMenu = new ToolbarPopup(context), layoutParams7);
        textMenu.setVisibility(GONE);

        layoutParams7 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(lineMenu = new ToolbarPopup(context), layoutParams7);
        lineMenu.setVisibility(GONE);

        layoutParams7 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams7.addRule(RelativeLayout.BELOW, topBar.getId());
        // bottomMenu spans the whole area under the top bar, so it can overlay the editor when
        // toggled open.
        addView(bottomMenu = new PopupMenuView(context), layoutParams7);
        bottomMenu.setVisibility(GONE);
	    
	    //同步时的加载提示
	    LayoutParams indicatorParam=new LayoutParams(AppUtils.dp(160),AppUtils.dp(160));
	    indicatorParam.addRule(RelativeLayout.CENTER_IN_PARENT);
	    addView(loadingView=new LoadingView(context),indicatorParam);
	    loadingView.setText("同步中...");
	    loadingView.setVisibility(GONE);
    }

    /**
     * Holds the url from the last onLinkPopupChanged call; the jump button opens it.
     */
    private String linkUrl;

    /**
     * Button fields are reassigned each time a menu is rebuilt, and clickListener identifies a
     * click by comparing references with them.
     */
    private View selectAllLineButton;
    private View copyLineButton;
    private View strikeLineButton;
    private View jumpButton;
    private View callButton;
    /**
     * Filled in onLinkPopupChanged with the digit runs found in the selected text.
     */
    private ArrayList<String> phoneNumbers=new ArrayList<>();
    private View pasteButton;
    private View selectAllTextButton;
    private View selectTextButton;
    private View copyTextButton;
    private View cutButton;
    private View moreTextButton;
    private View undoButton;
    private View redoButton;
    private View strikeButton;
    private View underlineButton;
    private View fontSizeButton;
    private View highlightButton;
    private View boldButton;
    private View colorButton;

    /**
     * Handles every button on the page. Each branch compares the clicked view with one field and
     * returns after acting, so at most one branch runs per click. Fields not yet assigned are null
     * and never match.
     */
    private OnClickListener clickListener=new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(backButton==view)
            {
                ((Activity) getContext()).onBackPressed();
                return;
            }

            if(view==repeatAlarmButton)
            {
                // The overlay gets the same TaskItem object, not a copy, so changes it makes are
                // visible here.
                TaskRepeatAlarmPage taskRepeatAlarmPage=new TaskRepeatAlarmPage(getContext());
                taskRepeatAlarmPage.setItemInfo(itemInfo);

                if(editMode) {
                    taskRepeatAlarmPage.setOnEditListener(editListener);
                }

                MainPage.getInstance().showOverlayPlain(taskRepeatAlarmPage);

                return;
            }

            if(view==moreTextButton||view==moreButton)
            {
                // The bottom menu's content depends on whether text is selected. With a selection
                // it offers strike and underline; without one it offers undo and redo. The bold,
                // size, highlight and color entries always follow.
                bottomMenu.clearItems();

            	if(editor.hasSelection()){
                    strikeButton=bottomMenu.addItem("删除线",0xFF000000, clickListener,false);
                    underlineButton=bottomMenu.addItem("下划线",0xFF000000, clickListener,false);
                }
            	else{
                    // Grey 0xFF999999 marks undo or redo as unavailable, but the entry is still
                    // added and still clickable.
                    undoButton=bottomMenu.addItem("撤销", editor.canUndo()?0xFF000000:0xFF999999, clickListener, false);
                    redoButton=bottomMenu.addItem("重做", editor.canRedo()?0xFF000000:0xFF999999, clickListener, false);
                }
                boldButton=bottomMenu.addItem("加粗",0xFF000000, clickListener,false);
                fontSizeButton=bottomMenu.addItem("字号",0xFF000000, clickListener,false);
                highlightButton=bottomMenu.addItem("高亮",0xFF000000, clickListener,false);
                colorButton=bottomMenu.addItem("颜色",0xFF000000, clickListener,false);

            	// toggle opens the menu or closes it if it is already open, and the caret popup is
            	// hidden either way.
            	bottomMenu.toggle();
                
                textMenu.setVisibility(GONE);
            	return;
            }

            if(view==selectTextButton){

                // A caret of -1 is treated as 0. For example, a caret at 5 selects the range 4..5
                // (the character before it), and a caret at 0 selects 0..1 (the character after
                // it).
                int position=editor.getCurPos();
                if(position==-1){
                    position=0;
                }

                // 选中光标前一个字符，光标在开头时选中后一个字符
                int end=position+1;
                if (position>0)
                {
                    end=position;
                    position=position-1;
                }
                editor.selectRange(position, end);
                // The caret popup is rebuilt so that, now that a selection exists, it offers copy
                // and cut instead of select.
                editor.refreshSelectionPopup();

                return;
            }

	        if(view==colorButton){
		        ColorPage colorPage = new ColorPage(getContext());
		        colorPage.setTitle("请选择文字颜色");
		        // The chosen color becomes the selection's foreground color, and the overlay
		        // closes itself from inside its callback.
		        colorPage.setColors(foregroundColors, -1, new ColorPage.ColorSelectListener() {
			        @Override
			        public void onColorSelected(final int color) {
				        editor.setSelFgColor(color);
				        MainPage.getInstance().dismissOverlay(colorPage);
			        }
		        });
		        MainPage.getInstance().showOverlayFlag(colorPage, false);
		        // The bottom menu is hidden at once, while the color overlay is still open.
		        bottomMenu.setVisibility(View.GONE);
		        return;
	        }

	        if(view==highlightButton){
		        ColorPage colorPage = new ColorPage(getContext());
		        colorPage.setTitle("请选择高亮颜色");
		        // The first entry in highlightColors is transparent. invalidate redraws the editor
		        // so the new background shows at once.
		        colorPage.setColors(highlightColors, -1, new ColorPage.ColorSelectListener() {
			        @Override
			        public void onColorSelected(final int color) {
				        editor.setSelBgColor(color);
				        editor.invalidate();

				        MainPage.getInstance().dismissOverlay(colorPage);
			        }
		        });
		        MainPage.getInstance().showOverlayFlag(colorPage, false);
		        bottomMenu.setVisibility(View.GONE);
		        return;
	        }

            if(view==fontSizeButton)
            {
                final ChoicePage sizePage = new ChoicePage(getContext());

                final String items[]=
                {
                    "8",
                    "9",
                    "10",
                    "11",
                    "12",
                    "14",
                    "16",
                    "18",
                    "20",
                    "22",
                    "24",
                    "26",
                    "28",
                    "36",
                    "48",
                    "72",
                };
                sizePage.setTitle("请选择字号");
                sizePage.setSingleChoiceItems(
                        items,
                        -1,
                        new ChoicePage.ChoiceItemListener() {
                            @Override
                            public void onItemSelected(View view, int i) {
                                // Every item is a digit string, so parsing gives back the
                                // displayed size; for example, index 5 gives 14.
                                final int fontSize=Integer.parseInt(sizePage.getItemText(i));

                                ArrayList<TextChar> textChars=editor.getSelChars();
                                // With selected characters, only those change size. With no
                                // selection, the size is applied through the editor-wide
                                // setTextSize.
                                if(textChars!=null&&textChars.size()!=0)
                                {
                                    editor.setSelTextSize(fontSize);
                                }
                                else
                                {
                                    editor.setTextSize(fontSize);
                                }

                                MainPage.getInstance().dismissOverlay(sizePage);
                            }
                        }
                );
                MainPage.getInstance().showOverlayFlag(sizePage, false);
                bottomMenu.setVisibility(View.GONE);

                return;
            }
            
            if(view==underlineButton){
                editor.toggleUnderline();
	            bottomMenu.setVisibility(View.GONE);

                return;
            }
            
            if(view==boldButton){
                editor.toggleBold();
	            bottomMenu.setVisibility(View.GONE);

                return;
            }


            // Select-all from either popup goes through here, and the popups stay open afterwards.
            if(view==selectAllTextButton||view==selectAllLineButton){
                editor.selectRange(0,-1);
                return;
            }

            if(view==copyTextButton||view==copyLineButton){
                editor.copySelection();
                // After copying, the selection is cleared and all three menus close.
                editor.selectRange(-1,-1);

	            lineMenu.setVisibility(View.GONE);
                bottomMenu.setVisibility(View.GONE);
                textMenu.setVisibility(View.GONE);

                return;
            }

            if(view==cutButton){
                // Cut is a copy followed by deleting the selection; only the caret popup is
                // closed.
                editor.copySelection();
                editor.deleteSelection();

                textMenu.setVisibility(View.GONE);

                return;
            }

            if(view==strikeLineButton){
                // Applies to the selection, or to the whole text when nothing is selected.
                ArrayList<TextChar> textChars=editor.getSelChars();
                if(textChars==null||textChars.size()==0){
                    textChars=editor.getChars();
                }

                // 有未标记的非换行字符时全部标记，否则全部取消
                boolean strike=false;
                // Strike is set if any character that is not struck yet has a first char other
                // than a line break; otherwise every character is unstruck. Example: in "ab\n"
                // with only "a" struck, "b" sets strike, so all three become struck. With "a" and
                // "b" struck and the newline not struck, the newline is skipped, so all three are
                // cleared.
                if(textChars!=null){
                    for(TextChar textChar:textChars){
                        if(textChar.strikeout)continue;
                        if(textChar.chars[0]!='\r'&&textChar.chars[0]!='\n'){
                            strike=true;
                        }
                    }
                }

                for(TextChar textChar:textChars){
                    textChar.strikeout=strike;
                }

                // strikeout is set directly on the characters rather than through a toggle method,
                // so the editor has to be redrawn by hand.
                editor.invalidate();
                editor.selectRange(-1,-1);

                bottomMenu.setVisibility(View.GONE);
                lineMenu.setVisibility(View.GONE);

                return;
            }

            if(view==strikeButton){
                editor.toggleStrike();

                bottomMenu.setVisibility(View.GONE);
                lineMenu.setVisibility(View.GONE);

                return;
            }

            if(view==undoButton){
                editor.undo();

                bottomMenu.setVisibility(View.GONE);

                return;
            }

            if(view==redoButton){
                editor.redo();

                bottomMenu.setVisibility(View.GONE);

                return;
            }

            if(view==pasteButton){
                editor.paste();

                textMenu.setVisibility(View.GONE);

                return;
            }


            if(view==callButton){
                // One number goes straight to its actions; several are offered to choose from first.
                if(phoneNumbers.size()==1){
                    showContactMenu(phoneNumbers.get(0));
                }else{
                    final ChoicePage choicePage=new ChoicePage(getContext());
                    choicePage.setTitle("选择号码");
                    choicePage.setSingleChoiceItems(phoneNumbers.toArray(new String[0]),-1,new ChoicePage.ChoiceItemListener(){
                        @Override
                        public void onItemSelected(View v,int which){
                            showContactMenu(choicePage.getItemText(which));
                            MainPage.getInstance().dismissOverlay(choicePage);
                        }
                    });
                    MainPage.getInstance().showOverlayFlag(choicePage,false);
                }
                return;
            }

            if(view==jumpButton)
            {
                // linkUrl is null until a link popup has reported a url.
                if(linkUrl!=null){
                    MainPage.getInstance().openUrl(linkUrl);
                }

                return;
            }
        }
    };

    /**
     * Offers four actions for one number, chosen by index 0 to 3. Each one is passed to AppUtils
     * with the number, and the overlay closes after any choice. The message action starts with an
     * empty body.
     */
    private void showContactMenu(final String number){
        final ChoicePage choicePage = new ChoicePage(getContext());
        choicePage.setTitle("操作");
        choicePage.setSingleChoiceItems(
                new String[]{
                        "拨号",
                        "发送信息",
                        "添加到联系人",
                        "添加到现有联系人",
                },
                -1,
                new ChoicePage.ChoiceItemListener() {
                    @Override
                    public void onItemSelected(View view, int which) {
                        switch (which){
                            case 0:
                            {
                                AppUtils.dialNumber(getContext(), number);
                                break;
                            }
                            case 1:
                            {
                                AppUtils.sendSms(getContext(), number, "");
                                break;
                            }
                            case 2:
                            {
                                AppUtils.addNewContact(getContext(), number);
                                break;
                            }
                            case 3:
                            {
                                AppUtils.addExistingContact(getContext(), number);
                                break;
                            }
                        }

                        MainPage.getInstance().dismissOverlay(choicePage);
                    }
                }
        );
	    MainPage.getInstance().showOverlayFlag(choicePage,false);
    }
    
    /**
     * The alarm icon is lit when the item is pinned, and the repeat icon is lit when it is done.
     * Nothing changes while itemInfo is null. Called from setItemInfo and onStart.
     */
    private void refreshIcons(){
        if(itemInfo!=null){
            if(itemInfo.pinned){
                alarmIcon.setImageResource(R.drawable.alarm_light);
            }
            else{
                alarmIcon.setImageResource(R.drawable.alarm_gray);
            }
    
            if(itemInfo.done){
                repeatIcon.setImageResource(R.drawable.repeat_light);
            }
            else{
                repeatIcon.setImageResource(R.drawable.repeat_gray);
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // The flags are re-read each time the page starts, because the same TaskItem object is
        // shared with TaskRepeatAlarmPage.
        refreshIcons();
    }

    /**
     * Hides the keyboard, then saves. The title is replaced and reported only when an item and a
     * listener are both set and the editor's HTML differs from the stored title, so an unchanged
     * note fires no callback.
     */
    @Override
    public void onDestroy() {
	    super.onDestroy();
	    
	    AppUtils.hideSoftKeyboard((Activity) getContext());

	    if(itemInfo!=null) {
            String htmlText=editor.getHtmlText();

		    if (editListener != null) {
                if(!htmlText.equals(itemInfo.title)) {
                    itemInfo.title=htmlText;
                    editListener.onItem(itemInfo);
                }
		    }
        }
    }

    @Override
    public void onStop() {
        // The keyboard is hidden before the base class stops the page.
        AppUtils.hideSoftKeyboard((Activity) getContext());
        super.onStop();
    }

	@Override
	public void onCaretPopupChanged(boolean visible, final int centerX, final int bottom,final int top) {
        if(textMenu==null){
            return;
        }
		if(visible) {
            textMenu.setVisibility(View.VISIBLE);

            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            textMenu.clearItems();
            if(!editor.hasSelection()) {
                selectTextButton=textMenu.addItem("选择");
                selectTextButton.setOnClickListener(clickListener);
            }

            selectAllTextButton=textMenu.addItem("全选");
            selectAllTextButton.setOnClickListener(clickListener);

            if(clipboard.hasPrimaryClip()){
                pasteButton=textMenu.addItem("粘贴");
				pasteButton.setOnClickListener(clickListener);
            }

            if(editor.hasSelection()){
                copyTextButton=textMenu.addItem("复制");
	            copyTextButton.setOnClickListener(clickListener);

	            cutButton = textMenu.addItem("剪切");
	            cutButton.setOnClickListener(clickListener);
            }

		    moreTextButton = textMenu.addItem(maskText);
		    moreTextButton.setOnClickListener(clickListener);

            //先隐藏，待测量出尺寸后再调整显示位置
            textMenu.setVisibility(View.INVISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    textMenu.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams caretPopViewLayoutParams = (RelativeLayout.LayoutParams) textMenu.getLayoutParams();
                    // The popup is centered on centerX and shifted down by the top bar's height.
                    // Example: centerX 500 and width 400 give a left margin of 300; bottom 200,
                    // height 100 and a 90px bar give a top margin of 190.
                    caretPopViewLayoutParams.leftMargin = centerX - textMenu.getWidth() / 2;
                    caretPopViewLayoutParams.topMargin = bottom - textMenu.getHeight() + topBar.getHeight();

                    // If the popup would stick out above the page, it is placed at top plus the
                    // bar height plus 10dp instead.
                    if(caretPopViewLayoutParams.topMargin<0) {
                        caretPopViewLayoutParams.topMargin = top + topBar.getHeight() +AppUtils.dp(10);
                    }

                    // If it fits vertically, it is clamped horizontally; for example, a left
                    // margin of -100 becomes 0. If it does not fit vertically, it is hidden.
                    if(caretPopViewLayoutParams.topMargin >= 0 && caretPopViewLayoutParams.topMargin <= getHeight() - textMenu.getHeight()) {

                        if (caretPopViewLayoutParams.leftMargin < 0) {
                            caretPopViewLayoutParams.leftMargin = 0;
                        }

                        if (caretPopViewLayoutParams.leftMargin + textMenu.getWidth() > getWidth()) {
                            caretPopViewLayoutParams.leftMargin = getWidth() - textMenu.getWidth();
                        }

                        textMenu.setLayoutParams(caretPopViewLayoutParams);
                    }
                    else{
                        textMenu.setVisibility(GONE);
                    }
                }
            }, 100);
		}
		else
		{
			textMenu.setVisibility(View.GONE);
		}
	}

    private int scrollY;
    @Override
    public void onScrollChanged(int yScroll){
        if(lineMenu.getVisibility()==View.VISIBLE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lineMenu.getLayoutParams();
            layoutParams.topMargin+=yScroll-scrollY;
            scrollY=yScroll;
            lineMenu.setLayoutParams(layoutParams);
        }
    }

	@Override
    public void onLinkPopupChanged(boolean visible, final int centerX, final int bottom, final int top,final String url) {
        linkUrl=url;
        if(lineMenu==null){
            return;
        }
        if(visible) {
            scrollY=editor.getYScroll();

            lineMenu.setVisibility(View.VISIBLE);
            // A non-empty url gives select-all, copy and jump. Otherwise the popup offers
            // select-all, copy, strike and, when numbers are found, phone.
            if(url!=null&&url.length()>0){
                lineMenu.clearItems();
                selectAllLineButton=lineMenu.addItem("全选");
                selectAllLineButton.setOnClickListener(clickListener);

                copyLineButton=lineMenu.addItem("复制");
                copyLineButton.setOnClickListener(clickListener);

                jumpButton=lineMenu.addItem("跳转");
                jumpButton.setOnClickListener(clickListener);
            }
            else{
                lineMenu.clearItems();
                selectAllLineButton=lineMenu.addItem("全选");
                selectAllLineButton.setOnClickListener(clickListener);

                copyLineButton=lineMenu.addItem("复制");
                copyLineButton.setOnClickListener(clickListener);

                strikeLineButton=lineMenu.addItem("删除线");
                strikeLineButton.setOnClickListener(clickListener);

                // Runs of 7 to 11 digits in the selection are offered as phone numbers.
                phoneNumbers.clear();
                // Splitting on runs of non-digits leaves only the digit runs. Example: "abc
                // 1234567 x 12345678901 y 42" yields "", "1234567", "12345678901" and "42". Only
                // the 7-digit and 11-digit runs are kept.
                for(String run:editor.getSelText().split("[^0-9]+")){
                    if(run.length()>=7&&run.length()<=11){
                        phoneNumbers.add(run);
                    }
                }
                // The phone button is added only when at least one run qualified.
                if(phoneNumbers.size()>0){
                    callButton=lineMenu.addItem("电话");
                    callButton.setOnClickListener(clickListener);
                }
            }

            //先隐藏，待测量出尺寸后再调整显示位置
            lineMenu.setVisibility(View.INVISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    lineMenu.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams caretPopViewLayoutParams = (RelativeLayout.LayoutParams) lineMenu.getLayoutParams();
                    caretPopViewLayoutParams.leftMargin = centerX - lineMenu.getWidth() / 2;
                    caretPopViewLayoutParams.topMargin = bottom - lineMenu.getHeight() + topBar.getHeight();

                    // When the menu fits neither above nor below, it is centered in the area under
                    // the top bar. Example: page 1000, bar 90 and menu 100 give 90 + (1000 - 90 -
                    // 100) / 2 = 495.
                    if(caretPopViewLayoutParams.topMargin<0) {
                        caretPopViewLayoutParams.topMargin = top + topBar.getHeight() +AppUtils.dp(10);
                        if( caretPopViewLayoutParams.topMargin >getHeight() - lineMenu.getHeight()) {
                            caretPopViewLayoutParams.topMargin=topBar.getHeight()+(getHeight()-topBar.getHeight()-lineMenu.getHeight())/2;
                        }
                    }

                    // Clamped horizontally the same way as the caret popup, or hidden if it still
                    // does not fit vertically.
                    if(caretPopViewLayoutParams.topMargin >= 0 && caretPopViewLayoutParams.topMargin <= getHeight() - lineMenu.getHeight()) {

                        if (caretPopViewLayoutParams.leftMargin < 0) {
                            caretPopViewLayoutParams.leftMargin = 0;
                        }

                        if (caretPopViewLayoutParams.leftMargin + lineMenu.getWidth() > getWidth()) {
                            caretPopViewLayoutParams.leftMargin = getWidth() - lineMenu.getWidth();
                        }

                        lineMenu.setLayoutParams(caretPopViewLayoutParams);
                    }
                    else{
                        lineMenu.setVisibility(GONE);
                    }
                }
            }, 100);
        }
        else
        {
            lineMenu.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Left empty, so check toggles reported by the editor cause no action on this page.
	 */
	@Override
    public void onCheckToggled() {

    }

    /**
     * Horizontal row of text buttons centered in an 86dp-tall frame with a background drawable.
     * items tracks the text views in the order they were added, and clearItems empties both the
     * row and that list.
     */
    private class ToolbarPopup extends FrameLayout
    {
        private LinearLayout buttonRow;
        private FrameLayout rowContainer;
        private ArrayList<View> items=new ArrayList<View>();

        public ToolbarPopup(Context context) {
            super(context);
            initLayout(context);
        }

        /**
         * Adds a text button and returns it; the caller must set its click listener. Every button
         * after the first is preceded by a divider, so three items give five row children: text,
         * divider, text, divider, text.
         */
        public View addItem(String buttonText) {

            TextView textView;

            LinearLayout.LayoutParams layoutParams;

            if(items.size()>0) {
                // The divider's width is a raw 1 pixel, not converted from dp.
                layoutParams = new LinearLayout.LayoutParams(
                        1,
                        AppUtils.dpSize(84)
                );
                layoutParams.gravity = Gravity.CENTER_VERTICAL;

                // 按钮之间的分隔线
                IconButton iconButton = new IconButton(getContext());
                iconButton.setBackgroundColor(0xFFCCCCCC);
                buttonRow.addView(iconButton, layoutParams);

                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        AppUtils.dpSize(80)
                );
                layoutParams.gravity = Gravity.CENTER_VERTICAL;

                textView = new TextView(getContext());
                textView.setPadding(AppUtils.dp(24), 0, AppUtils.dp(24), 0);
                buttonRow.addView(textView, layoutParams);

                textView.setGravity(Gravity.CENTER);
                textView.setText(buttonText);
                textView.setSingleLine();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setTextColor(0xFF333333);
                // The text view's tag holds its preceding divider.
                textView.setTag(new View[]{iconButton});
            }
            else {

                layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        AppUtils.dpSize(80)
                );
                layoutParams.gravity = Gravity.CENTER_VERTICAL;

                textView = new TextView(getContext());
                textView.setPadding(AppUtils.dp(24), 0, AppUtils.dp(24), 0);
                buttonRow.addView(textView, layoutParams);

                textView.setGravity(Gravity.CENTER);
                textView.setText(buttonText);
                textView.setSingleLine();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setTextColor(0xFF333333);
            }

            items.add(textView);
            return textView;
        }

        public void initLayout(Context context){
            setBackgroundResource(R.drawable.framework_editbar_bg);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, AppUtils.dp(86));
            addView(rowContainer = new FrameLayout(context), layoutParams);

            LayoutParams layoutParams6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams6.gravity = Gravity.CENTER;

            buttonRow = new LinearLayout(context);
            rowContainer.addView(buttonRow, layoutParams6);

            // Being clickable makes the popup consume taps on its background, so they do not reach
            // the editor underneath.
            setClickable(true);
        }

        public void clearItems() {
            buttonRow.removeAllViews();
            items.clear();
        }
    }
    
    //颜色列表
    int foregroundColors[]={
            0xFF000000,0xFF993300,0xFF003366,0xFF000080,0xFF333399,0xFF333333,
            0xFF800000,0xFFFF6600,0xFF008080,0xFF008000,0xFF0000FF,0xFF808080,
            0xFFFF0000,0xFFFF9C00,0xFF99CC00,0xFF339966,0xFF3366FF,0xFF999999,
            0xFFFF00FF,0xFFFFCC00,0xFFFFFF00,0xFF00FF00,0xFF00CCFF,0xFFC0C0C0,
            0xFFFF99CC,0xFFFFCC99,0xFFFFFF99,0xFFCCFFCC,0xFF99CCFF,0xFFCC99FF,
    };

    //首项为透明，即取消高亮
    int highlightColors[]={
            0x00000000,0xFF993300,0xFF003366,0xFF000080,0xFF333399,0xFF333333,
            0xFF800000,0xFFFF6600,0xFF008080,0xFF008000,0xFF0000FF,0xFF808080,
            0xFFFF0000,0xFFFF9C00,0xFF99CC00,0xFF339966,0xFF3366FF,0xFF999999,
            0xFFFF00FF,0xFFFFCC00,0xFFFFFF00,0xFF00FF00,0xFF00CCFF,0xFFC0C0C0,
            0xFFFF99CC,0xFFFFCC99,0xFFFFFF99,0xFFCCFFCC,0xFF99CCFF,0xFFCC99FF,
    };

    public TaskItem getItemInfo() {
        return itemInfo;
    }

    /**
     * Only takes effect for repeat/alarm overlays opened after the call.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * itemInfo must not be null, because its title is read at once. A null title leaves the
     * editor's current content unchanged. The 3dp line spacing is set again on every call.
     */
    public void setItemInfo(TaskItem itemInfo) {
        this.itemInfo = itemInfo;

        String text=itemInfo.title;

        if(text!=null) {
            editor.setHtmlText(text);
        }

        refreshIcons();
        
        editor.setLineSpace(AppUtils.dp(3));
    }

    /**
     * Must be set before the page is destroyed for edits to be reported.
     */
    public void setOnEditListener(ItemCallback editListener) {
        this.editListener = editListener;
    }

    /**
     * Replaces the editor content without touching itemInfo, so onDestroy still compares the new
     * HTML with the stored title.
     */
    public void setText(String text){
        editor.setHtmlText(text);
    }
}
