/*
 * Builds a page that edits one note as up to four quadrants. Each quadrant has its own
 * TaskListView behind a row of four pill-shaped tabs, and a top bar holds back, title, add and a
 * popup menu. setNotes must be called before user actions: it parses note.text into quads and
 * fills the editors. Later, saveIfChanged rebuilds the text from all editors and passes it to
 * MainPage only when it differs from lastText. A sync listener reloads the editors when a
 * SYNC_UPDATENOTE event names this note and its text no longer equals lastText. lockEditing turns
 * the page read-only.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.IconTextView;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PopupMenuView;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.SyncManager;

import java.util.ArrayList;

public class NoteEditPage extends BasePage
{
    private LinearLayout actionContainer;

    private ImageButton backButton;
    private ImageButton addButton;
    private IconTextView titleButton;

    private LinearLayout tabContainer;
    private ImageButton moreButton;

    private View sendItem;
    private View clearItem;
    private View teamItem;
    private View assignItem;
    private PopupMenuView popupMenu;

    private RelativeLayout topBar;
    private LoadingView loadingView;

    /**
     * One editor per quadrant; only currentEditor is attached to editorContainer at any time.
     */
    private TaskListView[] editors = new TaskListView[4];
    private TextView[] tabs = new TextView[4];
    private RelativeLayout editorContainer;
    /**
     * The editor that add, clear and send act on; setQuadIndex sets it.
     */
    private TaskListView currentEditor;

    /**
     * Quadrants parsed from note.text; getText writes editor text back into them by index.
     */
    private ArrayList<Quadrant> quads;
    private Note note;

    /**
     * Set only by lockEditing; once set, it stops saves, adds, title edits and sync reloads.
     */
    private boolean locked;
    /**
     * note.text as last loaded or saved; both saveIfChanged and the sync listener compare against
     * it.
     */
    private String lastText;

    public NoteEditPage(Context context)
    {
        super(context);

        initViews(context);
    }

    /**
     * Adds the top bar, the scrolling tab row, the editor container, a hidden loading view and a
     * hidden popup menu in that order, because later views use the ids of earlier ones in BELOW
     * rules. It also registers syncListener and starts a sync.
     */
    private void initViews(Context context)
    {
        this.setBackgroundColor(0xFFFFFFFF);

        LayoutParams params;

        //TopBar布局

        params = new LayoutParams(LayoutParams.MATCH_PARENT,AppUtils.scaleSize(90));
        params.addRule(ALIGN_PARENT_TOP);

        topBar = new RelativeLayout(getContext());
        // The id must be set before the tab row and the menu refer to it in their BELOW rules.
        topBar.setId(AppUtils.newViewId());
        topBar.setBackgroundColor(0xFFFFD05E);
        this.addView(topBar,params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        params.leftMargin = AppUtils.scaleSize(13);

        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(actionListener);
        topBar.addView(backButton,params);

        params = new LayoutParams(AppUtils.scaleSize(350),LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);

        titleButton = new IconTextView(context);
        titleButton.setText("");
        titleButton.setGravity(Gravity.CENTER);
        titleButton.setOnClickListener(actionListener);
        topBar.addView(titleButton,params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);

        actionContainer = new LinearLayout(context);
        topBar.addView(actionContainer,params);

        //添加按钮
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params2.rightMargin = AppUtils.scaleSize(20);

        addButton = new ImageButton(context);
        addButton.setBitmapResources(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
        addButton.setOnClickListener(actionListener);
        actionContainer.addView(addButton,params2);
        addButton.setId(AppUtils.newViewId());

        //添加更多按钮
        params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params2.rightMargin = AppUtils.scaleSize(20);

        moreButton = new ImageButton(context);
        moreButton.setBitmapResources(R.drawable.editor_more_normal, R.drawable.editor_more_press);
        moreButton.setOnClickListener(actionListener);
        actionContainer.addView(moreButton,params2);
        moreButton.setId(AppUtils.newViewId());

        //滑动条布局

        params = new LayoutParams(LayoutParams.MATCH_PARENT,AppUtils.scaleSize(80));
        params.addRule(BELOW,topBar.getId());
        params.topMargin = AppUtils.scaleSize(30);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        this.addView(scrollView,params);
        // Given an id so that the editor container can be laid out below the tab row.
        scrollView.setId(View.generateViewId());

        tabContainer = new LinearLayout(context);

        scrollView.addView(tabContainer);

        for(int i=0;i<tabs.length;i++)
        {
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,AppUtils.scaleSize(60));
            lparams.leftMargin = AppUtils.scaleSize(30);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0xFFDDDDDD);
            gd.setCornerRadius(AppUtils.scaleSize(60));

            tabs[i] = new TextView(context);
            tabs[i].setTextColor(0xFF000000);
            tabs[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            tabs[i].setBackground(gd);
            tabs[i].setGravity(Gravity.CENTER_VERTICAL);
            tabs[i].setPadding(AppUtils.scaleSize(30),0,AppUtils.scaleSize(30),0);
            tabs[i].setOnClickListener(tabClickListener);

            tabContainer.addView(tabs[i],lparams);
        }

        //内容列表

        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.addRule(BELOW,scrollView.getId());

        editorContainer = new RelativeLayout(getContext());
        this.addView(editorContainer,params);

        //内容

        for(int i=0;i<editors.length;i++)
        {
            // Editors are created here but not attached; setQuadIndex adds the chosen one. Each
            // edit triggers saveIfChanged.
            TaskListView editor = new TaskListView(getContext());
            editor.setOnEditListener(new ValueCallback<TaskListView>()
            {
                public void onValue(TaskListView v)
                {
                    saveIfChanged();
                }
            });

            editors[i] = editor;
        }

        //加载框

        params = new LayoutParams(AppUtils.scaleSize(200),AppUtils.scaleSize(160));
        params.addRule(CENTER_IN_PARENT);

        loadingView = new LoadingView(context);
        this.addView(loadingView,params);
        loadingView.setText("处理中...");
        loadingView.setVisibility(GONE);

        //菜单

        params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.addRule(BELOW,topBar.getId());

        popupMenu = new PopupMenuView(context,AppUtils.scaleSize(280));

        // Added after the other views so that it draws over them when shown.
        this.addView(popupMenu,params);
        popupMenu.setVisibility(View.GONE);

        EventBus.addListener(syncListener);

        SyncManager.startSync(true);
    }

    /**
     * Finds the clicked tab's index by identity and switches to that editor.
     */
    private OnClickListener tabClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            for(int i=0;i<4;i++)
            {
                if(tabs[i] == v)
                {
                    setQuadIndex(i);
                    break;
                }
            }
        }
    };

    private EventBus.EventListener syncListener = new EventBus.EventListener()
    {
        public void onEvent(EventType t, Object[] params)
        {
            if(locked) return;

            if(t == EventType.SYNC_UPDATENOTE)
            {
                // params[0] carries the note id; the cast unboxes it.
                long noteId = (long)params[0];
                if(noteId == note.id)
                {
                    // Reloads only when note.text was changed elsewhere after the last load or
                    // save. Text this page saved itself equals lastText, so the page's own saves
                    // do not cause a reload.
                    String oldText = lastText;
                    if(oldText != null)
                    {
                        String newText = note.text;
                        if(!oldText.equals(newText)) setNotes(note);
                    }
                }
            }
        }
    };

    /**
     * One listener for the top-bar buttons and for the popup items it creates. It dispatches by
     * view identity, and the menu item fields are reassigned each time moreButton is pressed.
     */
    private OnClickListener actionListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            if(backButton == v)
            {
                ((Activity)getContext()).onBackPressed();
            }
            else if(v == addButton)
            {
                if(locked) return;

                // The new item gets an id from AppUtils.newItemId, which also becomes its
                // updateTime, and creation and update times in seconds. Once the item page reports
                // the edit, the item goes to the top of the current quadrant and the note is
                // saved.
                final TaskItemEditPage p = new TaskItemEditPage(NoteEditPage.this.getContext());
                TaskItem info = new TaskItem();
                info.updateTime = info.id = AppUtils.newItemId();
                info.createdTime = info.updatedTime = System.currentTimeMillis()/1000;
                info.reminderTime = 0;

                p.setEditMode(false);
                p.setItemInfo(info);
                p.setOnEditListener(new ItemCallback()
                {
                    public void onItem(TaskItem item)
                    {
                        currentEditor.insertItem(item,0);

                        saveIfChanged();
                    }
                });

                MainPage.getInstance().showOverlayPlain(p);
            }
            else if(v == titleButton)
            {
                if(locked) return;

                // The 确定 button applies the trimmed title to note.extraInfo. It shows 无标题 when the
                // title is empty, refreshes the note in NoteManager, queues it for sync and
                // dispatches UPDATENOTE. The 取消 button only closes the page.
                final InputPage p = new InputPage(getContext());

                p.setTitle("编辑标题");
                p.setItemsBasic(new String[]{note.extraInfo},new String[]{"请输入标题"},new String[]{""});
                p.setCancelButton("确定", new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String title = p.getItemText(0).trim();
                        note.extraInfo = title;
                        if(note.extraInfo == null || note.extraInfo.length() == 0)
                        {
                            titleButton.setText("无标题");
                        }
                        else
                        {
                            titleButton.setText(note.extraInfo);
                        }

                        NoteManager.refreshNote(note.id);
                        SyncManager.addSyncInfo(note.id,SyncManager.SyncInfo.TYPE_NOTE,false);

                        MainPage.getInstance().dismissOverlay(p);

                        EventBus.dispatch(EventType.UPDATENOTE,note.id);
                    }
                });
                p.setConfirmButton("取消", new OnClickListener()
                {
                    public void onClick(View v) {
                        MainPage.getInstance().dismissOverlay(p);
                    }
                });

                MainPage.getInstance().showOverlayPlain(p);
            }
            else if(v == moreButton)
            {
                // Rebuilds the menu on each press: send and clear every time, then a team item
                // when note.selected is set, otherwise an assign item. The team item's label
                // depends on whether the user's uid equals note.videoPath.
                popupMenu.clearItems();
                sendItem = popupMenu.addItem("发送",0xFF000000,actionListener,false);
                clearItem = popupMenu.addItem("清空已完成待办",0xFF000000,actionListener,false);

                if(note.selected)
                {
                    if(ConfigStore.getInstance().uid.equals(note.videoPath))
                    {
                        teamItem = popupMenu.addItem("团签设置",0xFF000000,actionListener,true);
                    }
                    else
                    {
                        teamItem = popupMenu.addItem("查看团签信息",0xFF000000,actionListener,true);
                    }
                }
                else
                {
                    assignItem = popupMenu.addItem("设为团队便签",0xFF000000,actionListener,true);
                }

                popupMenu.toggle();
            }
            else if(v == sendItem)
            {
                sendNote();
                popupMenu.hide();
            }
            else if(v == clearItem)
            {
                // Acts only on the quadrant currently shown.
                currentEditor.removeFinishedItems();
                popupMenu.hide();
            }
            else if(v == teamItem)
            {
                // The same uid test used when the menu was built chooses between the settings page
                // and the info page.
                if(ConfigStore.getInstance().uid.equals(note.videoPath))
                {
                    TeamSettingsPage p = new TeamSettingsPage(getContext());
                    p.setNotes(note);
                    MainPage.getInstance().showOverlayPlain(p);
                }
                else
                {
                    TeamInfoPage p = new TeamInfoPage(getContext());
                    p.setNotes(note);
                    MainPage.getInstance().showOverlayPlain(p);
                }
                popupMenu.setVisibility(View.GONE);
            }
            else if(v == assignItem)
            {
                // Shows the loading view until shareNoteToTeam runs the callback.
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setText("正在处理...");
                MainPage.getInstance().shareNoteToTeam(note, new Runnable()
                {
                    public void run()
                    {
                        loadingView.setVisibility(View.GONE);
                    }
                });
                popupMenu.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Unregisters syncListener so that the bus stops calling into this page once it is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        EventBus.removeListener(syncListener);
    }

    /**
     * Rebuilds the note text from every editor. Only if that text differs from lastText does it
     * store it in note.text, move lastText forward and pass the note to MainPage.markNoteUpdated.
     * Does nothing before setNotes or after lockEditing.
     */
    private void saveIfChanged()
    {
        if(note == null) return;
        if(locked) return;

        String s = getText();
        Note curNote = note;
        if(!s.equals(lastText))
        {
            curNote.text = s;
            lastText = s;

            MainPage.getInstance().markNoteUpdated(curNote);
        }
    }

    /**
     * Ignores a second send while a render is still running.
     */
    private boolean sending;
    /**
     * Renders the current editor with the title into a bitmap on a background thread and saves it
     * to a file, then shares the image on the UI thread through post. A missing path or a failed
     * share shows a toast. If rendering returns null, nothing is shared and no toast appears, but
     * the loading view is still hidden.
     */
    private void sendNote()
    {
        if(sending) return;
        sending = true;
        loadingView.setVisibility(VISIBLE);
        new Thread(new Runnable()
        {
            public void run()
            {
                Bitmap bmp = currentEditor.renderToBitmap(note.extraInfo);
                if(bmp != null)
                {
                    final String path = AppUtils.saveBitmapToFile(getContext(),bmp);
                    post(new Runnable()
                    {
                        public void run()
                        {
                            boolean isOk = false;
                            if(path != null)
                            {
                                isOk = AppUtils.shareImage(getContext(),path);
                            }

                            if(!isOk)
                            {
                                ToastView.makeText(getContext(),"发送失败！",Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                // Cleared on the worker thread once the share is posted, which can be before the
                // share itself runs.
                sending = false;
                post(new Runnable()
                {
                    public void run()
                    {
                        loadingView.setVisibility(GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Copies each editor's text into the title field of the quadrant at the same index, only for
     * indexes below quads.size(), then serialises every quadrant. For example, with three
     * quadrants the fourth editor is ignored.
     */
    private String getText()
    {
        for(int i=0;i<4;i++)
        {
            if(i < quads.size())
            {
                Quadrant q = quads.get(i);
                q.title = editors[i].getText();
            }
        }

        return AppUtils.quadsToString(quads);
    }

    /**
     * Shows the title or 无标题, and shows the title icon when note.selected is set. Then it takes
     * lastText from note.text and fills the tab labels and editors for the first quads.size()
     * quadrants, up to four. Editors beyond that count keep whatever they held before.
     */
    public void setNotes(Note note)
    {
        String title = note.extraInfo;
        if(title == null || title.length() == 0)
        {
            titleButton.setText("无标题");
        }
        else
        {
            titleButton.setText(note.extraInfo);
        }

        titleButton.setIconVisible(note.selected);

        this.note = note;
        lastText = note.text;
        quads = AppUtils.parseQuads(lastText);

        if(quads != null)
        {
            for(int i=0;i<editors.length;i++)
            {
                if(i < quads.size())
                {
                    tabs[i].setText(quads.get(i).label);
                    ArrayList<TaskItem> items = AppUtils.parseTaskItems(quads.get(i).title);
                    editors[i].setItems(items);
                }
            }
        }

        // Opens on index 1, the second quadrant, unless the note has fewer than two quadrants.
        setQuadIndex(quads != null && quads.size() < 2 ? 0 : 1);
    }

    /**
     * Replaces the shown editor with the one at index, then restyles all four tabs: the selected
     * tab gets the top-bar colour and white text, and the others get grey with black text.
     */
    private void setQuadIndex(int index)
    {
        currentEditor = editors[index];
        editorContainer.removeAllViews();
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        editorContainer.addView(currentEditor,params);

        for(int i=0;i<4;i++)
        {
            // Each tab gets its own drawable, because a single shared drawable would give every
            // tab the colour set last.
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(AppUtils.scaleSize(60));

            if(i == index)
            {
                gd.setColor(0xFFFFD05E);
                tabs[i].setTextColor(0xFFFFFFFF);
            }
            else
            {
                gd.setColor(0xFFDDDDDD);
                tabs[i].setTextColor(0xFF000000);
            }

            tabs[i].setBackground(gd);
        }
    }

    /**
     * Hides the add and more buttons and their container, and sets every editor read-only. The
     * locked flag also makes saveIfChanged, the add and title handlers and the sync listener
     * return early. Nothing in this class clears it.
     */
    public void lockEditing()
    {
        locked = true;

        moreButton.setVisibility(GONE);
        addButton.setVisibility(GONE);
        actionContainer.setVisibility(GONE);

        for(int i=0;i<4;i++)
        {
            editors[i].setReadOnly();
        }
    }
}
