/*
 * Shows one note as an editable, reorderable list of reminder items and keeps the note's stored
 * text in step with that list. setNotes parses the note text into m_ItemList, and rebuildItemViews
 * turns that list into one NoteItemView per item inside the scroller. Every edit (add, edit,
 * delete, move to top, drag reorder) changes m_ItemList first, then rebuilds or rebinds the views,
 * then calls saveIfChanged. saveIfChanged serializes the list and, only when the text differs from
 * m_LastNoteText, writes it back to the note. A long press hands all touches to a DragIndicator
 * overlay, which tracks the drop gap and reorders on release. The Send menu item renders the list
 * to a bitmap on a worker thread and shares the file. setNotes must run before the user acts,
 * because the handlers dereference m_Note.
 */
package com.dorrodex.notes;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.IconTextView;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PopupMenuView;
import com.dorrodex.ctrls.ScrollView;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.ctrls.qeditor.RichTextView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HtmlSpanParser;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.SyncManager;

import java.util.ArrayList;
import java.util.Calendar;

public class NoteEditPage2 extends BasePage
{
    /**
     * Note being displayed. It is null until setNotes runs, and the click, event and render code
     * read its title, flags and id.
     */
    private Note m_Note;
    /**
     * Last item text known to match the note. saveIfChanged compares fresh serializations against
     * it, and the sync listener compares it with m_Note.text to spot outside changes.
     */
    private String m_LastNoteText;
    private LoadingView m_LoadingView;
    /**
     * Set only by setReadOnly and never cleared in this class. It blocks sync-driven reloads,
     * saves, title editing and all per-item edits and drags.
     */
    private boolean m_ReadOnly;

    /**
     * Item order for the page. m_ItemMain's children mirror it by index only right after
     * rebuildItemViews, which drag indices and long-press lookups depend on.
     */
    private ArrayList<NormalItem> m_ItemList = new ArrayList<>();

    /**
     * Building the views also registers the event listener and starts a sync, so every page
     * instance needs onDestroy to unregister.
     */
    public NoteEditPage2(Context context)
    {
        super(context);
        initViews(context);
    }

    public void noop()
    {}

    /**
     * Builds the tree: a header with back, title, add and more buttons; a container holding the
     * scroller with the drag overlay stacked above it; and an empty-list hint, a loading view and
     * a popup menu over the page.
     */
    private void initViews(Context context)
    {
        setBackgroundColor(Color.WHITE);

        //// create top header
        int topHeight = AppUtils.toPixel(90);
        // The 90-unit height goes through AppUtils.toPixel, like every other size here, so the
        // layout scales with the screen.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, topHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        m_HeaderBar = new RelativeLayout(context);
        // The header needs an id because the list container and the bottom menu are both
        // positioned BELOW it by id.
        m_HeaderBar.setId(AppUtils.generateViewId());
        m_HeaderBar.setBackgroundColor(0xffffd05e);
        addView(m_HeaderBar, layoutParams);

        //back button
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = AppUtils.toPixel(13);
        m_BackBtn = new ImageButton(getContext());
        m_BackBtn.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        m_BackBtn.setOnClickListener(m_ClickListener);
        m_HeaderBar.addView(m_BackBtn, layoutParams);

        //title text
        int titleWidth = AppUtils.toPixel(350);
        layoutParams = new RelativeLayout.LayoutParams(titleWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_TitleView = new IconTextView(context);
        m_TitleView.setText("");
        m_TitleView.setGravity(Gravity.CENTER);
        m_TitleView.setOnClickListener(m_ClickListener);
        m_HeaderBar.addView(m_TitleView, layoutParams);

        //action bar
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        m_SpeedBar = new LinearLayout(context);
        m_HeaderBar.addView(m_SpeedBar, layoutParams);

        //add button
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llLayoutParams.rightMargin = AppUtils.toPixel(20);
        m_AddBtn = new ImageButton(context);
        m_AddBtn.setBitmapResources(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
        m_AddBtn.setOnClickListener(this.m_ClickListener);
        m_SpeedBar.addView(m_AddBtn, llLayoutParams);
        m_AddBtn.setId(AppUtils.generateViewId());

        //more button
        llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llLayoutParams.rightMargin = AppUtils.toPixel(20);
        m_MoreBtn = new ImageButton(context);
        m_MoreBtn.setBitmapResources(R.drawable.editor_more_normal, R.drawable.editor_more_press);
        m_MoreBtn.setOnClickListener(this.m_ClickListener);
        m_SpeedBar.addView(m_MoreBtn, llLayoutParams);
        m_MoreBtn.setId(AppUtils.generateViewId());

        //item list
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, m_HeaderBar.getId());
        RelativeLayout rl2 = new RelativeLayout(context);
        addView(rl2, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // While the drag overlay is visible, every touch goes straight to it and is reported as
        // consumed, so the list cannot scroll under the finger during a drag.
        m_Scroller = new ScrollView(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (m_DragIndicator.getVisibility() == VISIBLE) {
                    m_DragIndicator.dispatchTouchEvent(ev);
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        rl2.addView(m_Scroller, layoutParams);

        m_ItemMain = new LinearLayout(context);
        m_ItemMain.setOrientation(LinearLayout.VERTICAL);
        m_Scroller.addView(m_ItemMain);

        // Hint for an empty list. rebuildItemViews shows it when m_ItemList is empty and hides it
        // otherwise.
        m_EmTip = new TextView(context);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_EmTip.setText("\u70b9\u51fb\u53f3\u4e0a\u89d2\u7684\u201c+\u201d\u6309\u94ae\u6dfb\u52a0\u4efb\u52a1");
        m_EmTip.setTextColor(0xff999999);
        m_EmTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        // Added to the page root rather than the scroller, so it stays centred whatever the scroll
        // position.
        addView(m_EmTip, layoutParams);
        m_EmTip.setVisibility(View.GONE);

        //loading
        layoutParams = new RelativeLayout.LayoutParams(AppUtils.toPixel(200), AppUtils.toPixel(160));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Shared busy indicator, shown while an image export or a team-share request is in
        // progress.
        m_LoadingView = new LoadingView(context);
        addView(m_LoadingView, layoutParams);
        m_LoadingView.setText("处理中...");
        m_LoadingView.setVisibility(GONE);

        //drag indicator
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Same size as the scroller and added after it, so it draws on top. Being clickable lets
        // it keep receiving the move and up events of a gesture.
        m_DragIndicator = new DragIndicator(getContext());
        m_DragIndicator.setClickable(true);
        rl2.addView(m_DragIndicator, layoutParams);
        // Alpha is only 3 out of 255, so the overlay is practically invisible and mainly serves to
        // capture touches.
        m_DragIndicator.setBackgroundColor(0x03000000);
        m_DragIndicator.setVisibility(GONE);

        //bottom menu
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, m_HeaderBar.getId());
        // Sits below the header with a menu width of 280 scaled units. Its entries are rebuilt on
        // every press of the more button.
        m_BottomMenu = new PopupMenuView(context, AppUtils.toPixel(280));
        addView(m_BottomMenu, layoutParams);
        m_BottomMenu.setVisibility(GONE);

        // Removed again in onDestroy. Otherwise the bus keeps a reference to this page and keeps
        // delivering sync events to it.
        EventBus.addListener(m_EventListener);

        SyncManager.startSync(true);
    }

    /**
     * Hides the header actions. Title edits, item edits and drags are refused separately by their
     * own m_ReadOnly checks.
     */
    public void setReadOnly()
    {
        m_ReadOnly = true;
        m_MoreBtn.setVisibility(GONE);
        m_AddBtn.setVisibility(GONE);
        m_SpeedBar.setVisibility(GONE);
    }
    /* header views */
    private RelativeLayout m_HeaderBar;
    private ImageButton m_BackBtn;
    private IconTextView m_TitleView;
    private LinearLayout m_SpeedBar;
    private ImageButton m_MoreBtn;
    private ImageButton m_AddBtn;

    private ScrollView m_Scroller;
    private TextView m_EmTip;
    private LinearLayout m_ItemMain;
    private DragIndicator m_DragIndicator;

    private PopupMenuView m_BottomMenu;
    /**
     * Menu entry views returned by addItem. The click listener matches them by identity. Only one
     * of m_SetTeamBtn or m_TeamSetBtn is reassigned per menu opening, depending on the note's
     * flag.
     */
    private View m_SendBtn;
    private View m_SetTeamBtn;
    private View m_TeamSetBtn;

    /**
     * The title falls back to a placeholder when extraInfo is null or empty. The title icon
     * follows note.selected. The list is cleared and re-parsed from note.text, and a null parse
     * result leaves it empty. Recording the text as m_LastNoteText first means an immediate
     * saveIfChanged finds nothing new to write.
     */
    public void setNotes(Note note)
    {
        if (note.extraInfo == null || note.extraInfo.length() == 0)
            m_TitleView.setText("无标题");
        else
            m_TitleView.setText(note.extraInfo);
        m_TitleView.setIconVisible(note.selected);
        m_Note = note;
        m_LastNoteText = note.text;
        m_ItemList.clear();
        ArrayList<NormalItem> itemList = AppUtils.parseNormalItems(m_Note.text);
        if (itemList != null) {
            for (NormalItem item : itemList) {
                addItem(item);
            }
        }
        rebuildItemViews();
    }

    /**
     * Appends only and does not refresh the views. setNotes calls rebuildItemViews once after all
     * items are added.
     */
    public void addItem(NormalItem item)
    {
        m_ItemList.add(item);
    }

    //////////////////////////////////////////////////////
    private EventBus.EventListener m_EventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(EventType eventType, Object[] args)
        {
            if (m_ReadOnly) return;

            if (eventType == EventType.SYNC_UPDATENOTE)
            {
                long noteId = (Long) args[0];
                if (noteId != m_Note.id) return;

                if (m_LastNoteText != null && !m_LastNoteText.equals(m_Note.text))
                {
                    setNotes(m_Note);
                }
            }
        }
    };
    //////////////////////////////////////////////////////
    private OnClickListener m_ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            if (m_BackBtn == view) {
                // Back is delegated to the hosting Activity. The page's context must therefore be
                // an Activity, or the cast throws.
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            } else if (view == m_AddBtn) {
                // New items get a fresh id from AppUtils.newItemId, and a creation and reminder
                // time of now in epoch seconds. The item is added only if the edit page reports a
                // result. It then goes to the top, and the list is rebuilt and saved.
                RemindEditPage edit = new RemindEditPage(getContext());
                NormalItem item = new NormalItem();
                item.id = AppUtils.newItemId();
                item.createTime = item.remindTime = System.currentTimeMillis() / 1000;
                edit.setEditMode(false);
                edit.setItemInfo(item);
                edit.setOnEditListener(new ResultCallback() {
                    @Override
                    public void onResult(NormalItem item)
                    {
                        insertItem(item, 0);
                        rebuildItemViews();
                        saveIfChanged();
                    }
                });
                MainPage.getInstance().showOverlayPlain(edit);
            } else if (view == m_MoreBtn) {
                // Send is always offered. A note without the selected flag offers the set-as-team
                // action. A selected note offers settings when the current uid equals
                // m_Note.videoPath, and an info view otherwise.
                m_BottomMenu.clearItems();
                m_SendBtn = m_BottomMenu.addItem("发送", Color.BLACK, this, false);
                if (!m_Note.selected) {
                    m_SetTeamBtn = m_BottomMenu.addItem("设为团队便签", Color.BLACK, this, true);
                } else {
                    if (ConfigStore.getInstance().uid.equals(m_Note.videoPath))
                        m_TeamSetBtn = m_BottomMenu.addItem("团签设置", Color.BLACK, this, true);
                    else
                        m_TeamSetBtn = m_BottomMenu.addItem("查看团签信息", Color.BLACK, this, true);
                }
                m_BottomMenu.toggle();
            } else if (view == m_TitleView) {
                // Title editing is ignored silently in read-only mode, unlike item actions, which
                // show a toast.
                if (m_ReadOnly) return;
                InputPage inputPage = new InputPage(getContext());
                inputPage.setTitle("编辑标题");
                inputPage.setItemsBasic(new String[] { m_Note.extraInfo }, new String[] { "请输入标题" }, new String[] { "" });
                inputPage.setConfirmButton("确定", new OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // The trimmed input is stored as-is, so an all-blank entry becomes an
                        // empty title and shows the placeholder. Because the title is not part of
                        // the item text, this path refreshes, queues a note sync and dispatches
                        // UPDATENOTE itself instead of using saveIfChanged.
                        String title = inputPage.getItemText(0).trim();
                        m_Note.extraInfo = title;
                        if (m_Note.extraInfo == null || m_Note.extraInfo.length() == 0)
                            m_TitleView.setText("无标题");
                        else
                            m_TitleView.setText(m_Note.extraInfo);
                        NoteManager.refreshNote(m_Note.id);
                        SyncManager.addSyncInfo(m_Note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                        MainPage.getInstance().dismissOverlay(inputPage);
                        EventBus.dispatch(EventType.UPDATENOTE, m_Note.id);
                    }
                });
                inputPage.setCancelButton("取消", new OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        MainPage.getInstance().dismissOverlay(inputPage);
                    }
                });
                MainPage.getInstance().showOverlayPlain(inputPage);
            } else if (view == m_SendBtn) {
                shareAsImage();
                m_BottomMenu.hide();
            } else if (view == m_TeamSetBtn) {
                // The owner check is repeated at click time, choosing between the editable
                // settings page and the read-only info page.
                if (ConfigStore.getInstance().uid.equals(m_Note.videoPath)) {
                    TeamSettingsPage settingsPage = new TeamSettingsPage(getContext());
                    settingsPage.setNotes(m_Note);
                    MainPage.getInstance().showOverlayPlain(settingsPage);
                } else {
                    TeamInfoPage infoPage = new TeamInfoPage(getContext());
                    infoPage.setNotes(m_Note);
                    MainPage.getInstance().showOverlayPlain(infoPage);
                }
                m_BottomMenu.setVisibility(GONE);
            } else if (view == m_SetTeamBtn) {
                // The loading view stays up until shareNoteToTeam runs the callback, and only that
                // callback hides it.
                m_LoadingView.setVisibility(VISIBLE);
                m_LoadingView.setText("正在处理...");
                MainPage.getInstance().shareNoteToTeam(m_Note, new Runnable() {
                    @Override
                    public void run()
                    {
                        m_LoadingView.setVisibility(GONE);
                    }
                });
                m_BottomMenu.setVisibility(GONE);
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // 拖动效果view
    private class DragIndicator extends View {

        private Bitmap dragBmp; //拖动view显示成bitmap
        /**
         * In overlay coordinates, and -1 when the finger is over no item.
         */
        private int insertY = -1;   //插入线的Y坐标
        private int left, top, width, height;   //拖动view的位置和宽高
        /**
         * Vertical finger travel since the first move event of the drag. The snapshot is drawn at
         * top + offsetY.
         */
        private float offsetY;  //Y轴偏移位置
        private float startX, startY;   //拖动起始位置

        public DragIndicator(@NonNull Context context) {
            super(context);
        }

        /**
         * Scrolls once by scrollStep. Each move event in an edge zone posts it again, so scrolling
         * continues only while move events keep arriving.
         */
        private Runnable scrollRunnable = new Runnable() {
            @Override
            public void run()
            {
                m_Scroller.scrollBy(0, scrollStep);
            }
        };

        private int scrollStep;
        /**
         * Upward steps are skipped when the list is already at the top. A positive step is always
         * posted and left to the scroller to clamp at the bottom.
         */
        private void autoScroll(int step) {
            scrollStep = step;
            if (step < 0 && m_Scroller.getScrollY() == 0)
                return;
            postDelayed(scrollRunnable, 100);
        }

        /**
         * Removes every pending scroll post. It runs when the dragged row is back inside the
         * overlay's bounds.
         */
        private void stopAutoScroll() {
            removeCallbacks(scrollRunnable);
        }

        /**
         * The long-pressed view is nested inside its row, the list and the scroller. The method
         * sums each parent's left and top offsets and stops at the overlay's own parent, which
         * gives a position in the shared container.
         */
        public void startDrag(View view) {
            //View由于Scroller滚动的位置偏差，需要再次计算得到
            int x = view.getLeft();
            int y = view.getTop();
            ViewParent parent = view.getParent();
            while (parent != null) {
                ViewGroup vg = (ViewGroup) parent;
                x += vg.getLeft();
                y += vg.getTop();

                parent = parent.getParent();
                if (parent == this.getParent()) {
                    break;
                }
            }

            // Parent offsets give content positions inside the scroller, so the scroll amount is
            // subtracted to get the on-screen position. For example, a content top of 300 with a
            // scroll of 120 gives an overlay top of 180.
            y -= m_Scroller.getScrollY();

            startX = startY = 0;
            offsetY = 0;
            left = x;
            top = y;
            width = view.getWidth();
            height = view.getHeight();

            // findDropIndex works in list-content coordinates, so the row's vertical centre is
            // converted by adding scrollY, and the returned gap is converted back by subtracting
            // it.
            insertY = findDropIndex(top + m_Scroller.getScrollY() + height / 2);
            if (insertY != -1) insertY = insertY - m_Scroller.getScrollY();

            // 把view用bitmap显示进行拖动效果显示
            dragBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dragBmp);
            view.draw(canvas);

            invalidate();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev)
        {
            // The first move only records the start point, and both coordinates at 0 mark "not
            // recorded yet". Later moves compute offsetY, auto-scroll when the dragged row's top
            // goes above 0 or its bottom goes past the overlay height, and recompute the insert
            // line. For example, top 500, height 200, overlay height 800 and a move of +150 gives
            // a bottom of 850, which scrolls down by 20.
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_MOVE) {
                float x = ev.getX();
                float y = ev.getY();
                if (startX == 0 && startY == 0) {
                    startX = x;
                    startY = y;
                } else {
                    offsetY = y - startY;
                    final int topMax = 0;

                    if (top + offsetY < topMax) {
                        autoScroll(-20);
                    } else if (top + offsetY + height > getHeight()) {
                        autoScroll(20);
                    } else {
                        stopAutoScroll();
                    }

                    insertY = findDropIndex(top + offsetY + m_Scroller.getScrollY() + height / 2);
                    if (insertY != -1) insertY = insertY - m_Scroller.getScrollY();
                    invalidate();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // 松手时有拖动view且放置位置不为空才进行view位置交换
                if (dragToIndex != -1 && dragFromIndex != -1) {
                    reorderItem(dragFromIndex, dragToIndex);
                }
                this.setVisibility(GONE);
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            if (dragBmp != null) {
                Paint paint = new Paint();
                if (insertY != -1) {
                    paint.setColor(0xffffd05e);
                    RectF rf = new RectF();
                    rf.left = left;
                    rf.right = left + width;
                    rf.top = insertY - AppUtils.toPixel(2);
                    rf.bottom = insertY + AppUtils.toPixel(2);
                    canvas.drawRect(rf, paint);
                }
                canvas.drawBitmap(dragBmp, left, top + offsetY, paint);
            }
            super.onDraw(canvas);
        }
    }

    // 返回插入线的位置，并记录放置到的索引
    private int dragToIndex = -1;
    /**
     * Takes a y in list-content coordinates and returns the content y of the matching gap. The
     * upper half of a row means the gap before it, and the lower half means the gap after it. For
     * example, a row at top 200 with height 100 gives gap i and y 200 for 230, and gap i+1 and y
     * 300 for 270. A point outside every row returns -1 and clears dragToIndex.
     */
    private int findDropIndex(float topPos) {
        int childCount = m_ItemMain.getChildCount();
        for (int i = 0; i < childCount; i++) {
            NoteItemView itemView = (NoteItemView) m_ItemMain.getChildAt(i);
            if (topPos > itemView.getTop() && topPos < itemView.getTop() + itemView.getHeight() / 2) {
                dragToIndex = i;
                return itemView.getTop();
            } else if (topPos > itemView.getTop() + itemView.getHeight() / 2 && topPos < itemView.getTop() + itemView.getHeight()){
                dragToIndex = i + 1;
                return itemView.getTop() + itemView.getHeight();
            }
        }
        dragToIndex = -1;
        return -1;
    }

    /**
     * Row index of the item being dragged. It is set by the long-press handler right after
     * startDrag.
     */
    private int dragFromIndex = -1;
    /**
     * Removes the item at fromIndex and reinserts it at toIndex, or at the end when toIndex is -1.
     * An out-of-range fromIndex changes nothing.
     */
    private void swapItems(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return;
        }
        NormalItem fromItem = null;
        if (fromIndex >= 0 && fromIndex < m_ItemList.size()) {
            fromItem = m_ItemList.get(fromIndex);
            m_ItemList.remove(fromIndex);
        }

        if (fromItem != null) {
            if (toIndex != -1) {
                m_ItemList.add(toIndex, fromItem);
            } else {
                m_ItemList.add(fromItem);
            }
        }
    }

    /**
     * i is a row index and j is a gap index, where gap j lies before row j. Gap i and gap i+1 both
     * sit next to the row already, so nothing changes. Moving down shifts later items up by one,
     * hence the insert at j-1. For example, with five items, i=1 and j=4 removes index 1 and
     * inserts at 3, between the original rows 3 and 4.
     */
    private void reorderItem(int i, int j)
    {
        if (i == j)
            return;
        if (i < j && i == (j - 1))
            return;

        NoteItemView view = (NoteItemView) m_ItemMain.getChildAt(i);
        NormalItem fromItem = view.getItem();
        NoteItemView toView = null;
        if (j < m_ItemMain.getChildCount())
            toView = (NoteItemView) m_ItemMain.getChildAt(j);

        if (i < j) {
            m_ItemList.remove(i);
            m_ItemList.add(j - 1, fromItem);
        } else {
            m_ItemList.remove(i);
            m_ItemList.add(j, fromItem);
        }
        rebuildItemViews();
        saveIfChanged();
    }

    /**
     * Removes the first entry equal to item, using ArrayList's equals lookup, then rebuilds and
     * saves.
     */
    private void removeItem(NormalItem item)
    {
        m_ItemList.remove(item);
        rebuildItemViews();
        saveIfChanged();
    }

    /**
     * Matches by identity. Breaking right after the change is required, because continuing the
     * for-each over a list just modified would throw ConcurrentModificationException. The scroll
     * resets to the top so the moved item is in view. An item not in the list changes nothing.
     */
    private void moveItemToTop(NormalItem item)
    {
        if (item == null)
            return;
        for (NormalItem e : m_ItemList) {
            if (e != item) continue;
            m_ItemList.remove(item);
            m_ItemList.add(0, item);
            rebuildItemViews();
            m_Scroller.setScrollY(0);
            saveIfChanged();
            break;
        }
    }

    /**
     * Positions past the end are clamped to an append. The views are not refreshed here, so
     * callers rebuild afterwards.
     */
    public void insertItem(NormalItem item, int pos)
    {
        if (pos > m_ItemList.size())
            pos = m_ItemList.size();
        m_ItemList.add(pos, item);
    }

    /**
     * One list row. A horizontal scroller holds a screen-wide content panel followed by a
     * More/Delete action bar. Swiping left reveals the actions, and m_SettleRun snaps the row
     * fully open or closed.
     */
    private class NoteItemView extends RelativeLayout
    {
        private NormalItem m_Item;
        private TextView m_TypeText;
        private TextView m_ContText;
        private TextView m_TimeText;
        private TextView m_MoreBtn;
        private TextView m_DeleteBtn;
        private View m_Line;
        private HorizontalScrollView m_ItemScroller;
        private LinearLayout m_ActionBar;
        private LinearLayout m_ItemBar;
        private ImageView m_AlertIcon;
        private LinearLayout m_TimeBar;
        /**
         * Whether the action bar is fully revealed. It decides which threshold m_SettleRun
         * applies.
         */
        private boolean m_SlideOpen;

        public NormalItem getItem()
        {
            return m_Item;
        }

        /**
         * Both action buttons close the row afterwards. In read-only mode the handler returns
         * after the toast, before that close step.
         */
        private OnClickListener m_ActionClick = new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (view == m_DeleteBtn) {
                    if (m_ReadOnly) {
                        Toast.makeText(getContext(), "当前为只读模式", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog dlg = new AlertDialog(getContext());
                    dlg.setTextPairSeq("确定要删除此提醒吗？", "");
                    dlg.setNegativeTextColor(0xffffd05e);
                    // The destructive choice is on the negative button, which removes the item
                    // through the page. The positive button only dismisses.
                    dlg.setNegativeButton("删除", new OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            getOuter().removeItem(m_Item);
                        }
                    });
                    dlg.setPositiveButton("取消", null);
                    dlg.show();
                } else if (view == m_MoreBtn) {
                    if (m_ReadOnly) {
                        Toast.makeText(getContext(), "当前为只读模式", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ChoicePage choicePage = new ChoicePage(getContext());
                    choicePage.setTitle("更多操作");
                    // Choice 0 moves the item to the top. Choice 1 opens the reminder-time page,
                    // whose result comes back through m_EditListener. The choice page is dismissed
                    // in both cases.
                    choicePage.setSingleChoiceItems(new String[]{"移动到顶部", "提醒时间设置"}, -1, new ChoicePage.ChoiceItemListener() {
                        @Override
                        public void onItemSelected(View v, int which)
                        {
                            if (which == 0) {
                                getOuter().moveItemToTop(m_Item);
                            } else if (which == 1) {
                                RemindTimePage timePage = new RemindTimePage(getContext());
                                timePage.setItemInfo(m_Item);
                                timePage.setOnEditListener(m_EditListener);
                                MainPage.getInstance().showOverlayPlain(timePage);
                            }
                            MainPage.getInstance().dismissOverlay(choicePage);
                        }
                    });
                    MainPage.getInstance().showOverlayFlag(choicePage, false);
                }
                m_ItemScroller.scrollTo(0, 0);
                m_SlideOpen = false;
            }
        };

        /**
         * Snaps by how far the row is scrolled. A closed row opens once a quarter of the action
         * bar is revealed, and an open row stays open until less than three quarters remain. For
         * example, with a 240 px bar, a closed row opens at 60 px and an open row closes below 180
         * px.
         */
        private Runnable m_SettleRun = new Runnable() {
            public void run() {
                if (m_ItemScroller.getScrollX() < (m_SlideOpen ? m_ActionBar.getWidth() * 3 : m_ActionBar.getWidth()) / 4) {
                    m_ItemScroller.smoothScrollTo(0, 0);
                    m_SlideOpen = false;
                } else {
                    m_ItemScroller.smoothScrollTo(m_ActionBar.getWidth(), 0);
                    m_SlideOpen = true;
                }
            }
        };

        /**
         * Returning false in read-only mode leaves the long press unconsumed. Otherwise the
         * overlay is shown before startDrag so it takes the rest of the gesture. The row index
         * equals the list index because rows are built in list order.
         */
        public View.OnLongClickListener longClick = new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                if (m_ReadOnly) {
                    Toast.makeText(getContext(), "当前为只读模式", Toast.LENGTH_SHORT).show();
                    return false;
                }
                m_DragIndicator.setVisibility(VISIBLE);
                m_DragIndicator.startDrag(view);
                dragFromIndex = m_ItemMain.indexOfChild(NoteItemView.this);
                return true;
            }
        };

        /**
         * Opens the item editor on the existing item. refreshItem finds the row by object
         * identity, so only a result that is the same instance gets rebound.
         */
        private View.OnClickListener bodyClick = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (m_ReadOnly) {
                    Toast.makeText(getContext(), "当前为只读模式", Toast.LENGTH_SHORT).show();
                    return;
                }
                RemindEditPage edit = new RemindEditPage(getContext());
                edit.setItemInfo(m_Item);
                edit.setOnEditListener(new ResultCallback() {
                    @Override
                    public void onResult(NormalItem item)
                    {
                        refreshItem(item);
                        saveIfChanged();
                    }
                });
                MainPage.getInstance().showOverlayPlain(edit);
            }
        };

        /**
         * Sets a top margin of 20 scaled units on the row, or 0 when reset is true.
         */
        public void setTopSpacing(boolean reset)
        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_ItemScroller.getLayoutParams();
            if (!reset)
                layoutParams.topMargin = AppUtils.toPixel(20);
            else
                layoutParams.topMargin = 0;
            m_ItemScroller.setLayoutParams(layoutParams);
        }

        /**
         * Result handler for the reminder-time page. It rebinds this row only, without a full
         * rebuild, then saves.
         */
        private ResultCallback
                m_EditListener = new ResultCallback() {
            @Override
            public void onResult(NormalItem item)
            {
                if (m_ReadOnly) return;
                refreshItem(item);
                saveIfChanged();
            }
        };

        /**
         * Passing the same instance again skips the rebind.
         */
        public void setItem(NormalItem item) {
            if (item == m_Item)
                return;
            m_Item = item;
            bindItem();
        }

        /**
         * The content panel is exactly screen-wide, so the action bar starts off-screen to the
         * right. The scroller's ACTION_UP posts the snap after 100 ms.
         */
        public void initViews(Context context) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            m_ItemScroller = new HorizontalScrollView(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev)
                {
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        postDelayed(m_SettleRun, 100);
                    }
                    return super.dispatchTouchEvent(ev);
                }
            };
            addView(m_ItemScroller, layoutParams);
            m_ItemScroller.setBackgroundColor(0xffffffff);

            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixel(2));
            layoutParams.leftMargin = AppUtils.toPixel(10);
            layoutParams.rightMargin = AppUtils.toPixel(10);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            m_Line = new View(context);
            m_Line.setBackgroundColor(0xdddddddd);
            addView(m_Line, layoutParams);

            layoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout sliderLayout = new LinearLayout(context);
            m_ItemScroller.addView(sliderLayout, layoutParams);

            m_ItemScroller.setHorizontalScrollBarEnabled(false);
            sliderLayout.setBackgroundColor(0xffffffff);
            // The screen width, rather than MATCH_PARENT, is what pushes the action bar past the
            // right edge until the row is swiped.
            LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(AppUtils.getScreenWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
            llLayoutParams.bottomMargin = AppUtils.toPixel(10);
            m_ItemBar = new LinearLayout(context);
            m_ItemBar.setOrientation(LinearLayout.VERTICAL);
            sliderLayout.addView(m_ItemBar, llLayoutParams);

            llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            m_ItemBar.addView(row, llLayoutParams);

            //content text
            LinearLayout.LayoutParams rlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlLayoutParams.topMargin = AppUtils.toPixel(25);
            rlLayoutParams.bottomMargin = AppUtils.toPixel(15);
            rlLayoutParams.leftMargin = AppUtils.toPixel(30);
            rlLayoutParams.rightMargin = AppUtils.toPixel(15);
            m_ContText = new TextView(context);
            m_ContText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            m_ContText.setMaxLines(3);
            m_ContText.setGravity(Gravity.CENTER_VERTICAL);
            m_ContText.setTextColor(Color.BLACK);
            m_ContText.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(m_ContText, rlLayoutParams);

            //type and time layout
            rlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlLayoutParams.leftMargin = AppUtils.toPixel(30);
            m_TimeBar = new LinearLayout(context);
            m_TimeBar.setOrientation(LinearLayout.HORIZONTAL);
            m_ItemBar.addView(m_TimeBar, rlLayoutParams);
            // Hidden until bindItem fills in the label and time.
            m_TimeBar.setVisibility(GONE);

            //item type text
            rlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            m_TypeText = new TextView(context);
            m_TypeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            m_TypeText.setTextColor(0xff999999);
            m_TimeBar.addView(m_TypeText, rlLayoutParams);

            //item alert icon
            rlLayoutParams = new LinearLayout.LayoutParams(AppUtils.toIconPixel(35), AppUtils.toIconPixel(35));
            rlLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            rlLayoutParams.leftMargin = AppUtils.toPixel(5);
            m_AlertIcon = new ImageView(context);
            m_AlertIcon.setImageResource(R.drawable.icon_alert);
            m_TimeBar.addView(m_AlertIcon, rlLayoutParams);

            //time text
            rlLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            rlLayoutParams.leftMargin = AppUtils.toPixel(15);
            m_TimeText = new TextView(context);
            m_TimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            m_TimeText.setTextColor(0xff999999);
            m_TimeBar.addView(m_TimeText, rlLayoutParams);

            //action button
            llLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            m_ActionBar = new LinearLayout(context);
            sliderLayout.addView(m_ActionBar, llLayoutParams);
            m_ActionBar.setBackgroundColor(0xffff0000);

            // Each action button is 120 icon-scaled units wide, and together they set the action
            // bar's width used by the snap thresholds.
            llLayoutParams = new LinearLayout.LayoutParams(AppUtils.toIconPixel(120), LayoutParams.MATCH_PARENT);
            m_MoreBtn = new TextView(getContext());
            m_MoreBtn.setText("更多");
            m_MoreBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            m_MoreBtn.setTextColor(0xffffffff);
            m_MoreBtn.setOnClickListener(m_ActionClick);
            m_MoreBtn.setBackgroundColor(0xffaaaaaa);
            m_MoreBtn.setGravity(Gravity.CENTER);
            m_ActionBar.addView(m_MoreBtn, llLayoutParams);

            llLayoutParams = new LinearLayout.LayoutParams(AppUtils.toIconPixel(120), LayoutParams.MATCH_PARENT);
            m_DeleteBtn = new TextView(getContext());
            m_DeleteBtn.setText("删除");
            m_DeleteBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            m_DeleteBtn.setTextColor(0xffffffff);
            m_DeleteBtn.setOnClickListener(m_ActionClick);
            m_DeleteBtn.setBackgroundColor(0xffee7070);
            m_DeleteBtn.setGravity(Gravity.CENTER);
            m_ActionBar.addView(m_DeleteBtn, llLayoutParams);

            m_ItemBar.setOnClickListener(bodyClick);
            m_ItemBar.setOnLongClickListener(longClick);
        }

        /**
         * The title is parsed from HTML into spans at a 1.2 scale, and a null title leaves the
         * text empty. Reminder type 7 uses the special date formatter. expired is computed against
         * now and stored on the item, which is also where the image export reads it. remindTime is
         * in seconds, hence the multiplication by 1000L, and the HH:mm suffix is zero-padded, for
         * example 9:05 becomes 09:05.
         */
        private void bindItem()
        {
            long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

            SpannableString text = null;
            if (m_Item.title != null) {
                HtmlSpanParser parser = new HtmlSpanParser();
                parser.parse(m_Item.title);
                text = parser.buildSpannable(1.2f);
            }
            m_TypeText.setVisibility(View.VISIBLE);
            m_TypeText.setText(AppUtils.getLabelName(m_Item.remindType));
            ArrayList<Integer> divYearList = new ArrayList<>();
            String timeText = null;
            if (m_Item.remindType == 7)
                timeText = AppUtils.formatRemindDateSpecial(m_Item.remindTime, divYearList);
            else
                timeText = AppUtils.formatRemindDate(m_Item.remindTime, divYearList);
            m_Item.expired = (m_Item.remindTime < currentTime);
            if (m_Item.expired)
                m_TimeText.setTextColor(0xffc80202);
            else
                m_TimeText.setTextColor(0xff999999);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(m_Item.remindTime * 1000L);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            timeText += " " + String.format("%02d:%02d", hour, minute);

            m_TimeText.setText(timeText);
            m_AlertIcon.setVisibility(View.VISIBLE);
            m_TimeBar.setVisibility(View.VISIBLE);
            m_ContText.setText(text);
        }

        public NoteItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initViews(context);
        }

        public NoteItemView(Context context) {
            super(context);
            initViews(context);
        }

        public NoteItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initViews(context);
        }

        /**
         * Gives the nested listeners a handle to the page for removeItem and moveItemToTop.
         */
        final NoteEditPage2 getOuter() {
            return NoteEditPage2.this;
        }
    }

    /**
     * Rebinds the one row whose item is the same instance. This keeps the other rows and the
     * scroll position untouched, unlike a full rebuild.
     */
    private void refreshItem(NormalItem item)
    {
        int count = m_ItemMain.getChildCount();
        for (int i = 0; i < count; i++) {
            NoteItemView itemView = (NoteItemView) m_ItemMain.getChildAt(i);
            if (itemView.getItem() == item) {
                itemView.bindItem();
                break;
            }
        }
    }

    /**
     * Discards every row and recreates them in list order. This resets each row's slide state and
     * restores the invariant that child index equals list index.
     */
    private void rebuildItemViews()
    {
        m_ItemMain.removeAllViews();
        if (m_ItemList.size() > 0) {
            m_EmTip.setVisibility(GONE);
        } else
            m_EmTip.setVisibility(VISIBLE);
        for (NormalItem item : m_ItemList) {
            LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            NoteItemView itemView = new NoteItemView(getContext());
            itemView.setItem(item);
            m_ItemMain.addView(itemView, llLayoutParams);
        }
    }

    /**
     * Serialized form of m_ItemList. saveIfChanged compares this string, so equal strings count as
     * no change.
     */
    private String getNoteText()
    {
        return AppUtils.serializeNormalItems(m_ItemList);
    }

    /**
     * Does nothing without a note or in read-only mode. Only a serialization different from
     * m_LastNoteText is written. note.text and m_LastNoteText are updated together, so the sync
     * listener sees them equal and does not reload this page's own save.
     */
    private void saveIfChanged()
    {
        if (m_Note == null || m_ReadOnly) return;

        String text = getNoteText();
        final Note note = m_Note;
        if (!text.equals(m_LastNoteText)) {
            note.text = text;
            m_LastNoteText = text;
            MainPage.getInstance().markNoteUpdated(note);
        }
    }

    /**
     * Guards against starting a second export while one is running. It is reset on the worker
     * thread when rendering ends.
     */
    private boolean m_bExporting;
    private ArrayList<NormalItem> m_ExportItems = new ArrayList<>();
    /**
     * The list is copied so the worker thread iterates a fixed set of item references while the UI
     * list can still change. The bitmap is rendered and saved off the UI thread, and sharing and
     * toasts are posted back to it. A failure toast appears when saving gives no path or sharing
     * returns false. A null bitmap skips this, because renderBitmap already reported it.
     */
    private void shareAsImage()
    {
        if (m_bExporting) return;

        m_bExporting = true;
        m_ExportItems = new ArrayList<>(m_ItemList);
        m_LoadingView.setVisibility(VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                Bitmap bitmap = renderBitmap();
                if (bitmap != null) {
                    final String path = AppUtils.saveBitmapToFile(getContext(), bitmap);
                    post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (path != null ? !AppUtils.shareImageFile(getContext(), path) : true) {
                                ToastView toast = ToastView.makeText(getContext(), "发送失败！", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                }
                m_bExporting = false;
                post(new Runnable() {
                    @Override
                    public void run()
                    {
                        m_LoadingView.setVisibility(GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Works in two passes. The first measures each item's rich text at 2.2 zoom and adds 56 pixels
     * of spacing per item. The second draws title, items and footer into a 600 px wide image. The
     * height is at least 600, and above 10000 the export is refused. For example, three items 200
     * px tall give 80 + 3×256 = 848.
     */
    private Bitmap renderBitmap()
    {
        int textHeight = 80;
        for (NormalItem item : m_ExportItems) {
            // Each item keeps its RichTextView in item.richText, and the drawing pass reuses that
            // view.
            item.richText = new RichTextView(getContext());
            item.richText.setZoom(2.2f);
            item.richText.setBounds(new Rect(30, 0, 595, 600));
            item.richText.setText(item.title);
            textHeight += item.richText.getContentHeight() + 56;
        }

        final int imgWidth = 600;
        final int imgHeight = (textHeight > 600 ? textHeight : 600);
        if (imgHeight > 10000) { //too long
            post(new Runnable() {
                @Override
                public void run()
                {
                    ToastView toast = ToastView.makeText(getContext(), "生成图片失败，内容过长", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            return null;
        }
        Bitmap warnImg = BitmapFactory.decodeResource(getResources(), R.drawable.icon_alert);
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        PaintFlagsDrawFilter filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(filter);
        canvas.drawColor(Color.WHITE);

        Paint fgPaint = new Paint();
        fgPaint.setAntiAlias(true);
        fgPaint.setTextSize(20);
        fgPaint.setColor(0xff999999);
        fgPaint.setStrokeWidth(3);
        int currentY = 44;
        if (m_Note.extraInfo != null && m_Note.extraInfo.length() > 0) {
            fgPaint.setTextSize(32);
            Rect rc = new Rect();
            fgPaint.getTextBounds(m_Note.extraInfo, 0, m_Note.extraInfo.length(), rc);
            // The title is centred using its measured text width at size 32, with the baseline at
            // y 44.
            canvas.drawText(m_Note.extraInfo, (imgWidth - rc.width()) / 2, currentY, fgPaint);
        }

        currentY = 80;
        fgPaint.setTextSize(20);
        Paint.FontMetrics fm = fgPaint.getFontMetrics();
        Rect textRect = new Rect(30, 0, imgWidth - 5, imgHeight);
        for (NormalItem item : m_ExportItems) {
            // Each item's text view is scrolled and drawn with the current y as its offset in the
            // full-height bounds.
            item.richText.setScrollOffset(currentY);
            item.richText.setBounds(textRect);
            item.richText.draw(canvas);

            currentY += item.richText.getContentHeight() + 6;
            //draw metatext
            fgPaint.setColor(0xff999999);
            String text = AppUtils.getLabelName(item.remindType);
            // fm.top is negative, so subtracting it puts the baseline one ascent below currentY,
            // plus 2.
            canvas.drawText(text, 30, currentY - fm.top + 2, fgPaint);

            // The icon's x assumes about 20 px per label character at text size 20, plus a 10 px
            // gap after the 30 px margin.
            int posX = 30 + 10 + text.length() * 20;
            canvas.drawBitmap(warnImg, null, new Rect(posX, currentY + 3, posX + 26, currentY + 29), fgPaint);
            text = (item.remindType == 7 ? AppUtils.formatRemindDateSpecial(item.remindTime, null) : AppUtils.formatRemindDate(item.remindTime, null));
            if (item.expired)
                fgPaint.setColor(0xffc80202);
            else
                fgPaint.setColor(0xff999999);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(item.remindTime * 1000L);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            text += " " + String.format("%02d:%02d", hour, minute);

            posX = posX + 26 + 10;
            canvas.drawText(text, posX, currentY - fm.top + 2, fgPaint);

            // Per item the pass advances content height + 6 + 50, which equals the 56 px the
            // measuring pass reserved, so the total stays within imgHeight.
            currentY += 30 + 20;
        }

        // The footer dot and label are drawn at fixed offsets from the bottom edge, with x 500 for
        // the dot and 510 for the text.
        currentY = imgHeight - 24;
        fgPaint.setColor(0xffffdb4d);
        canvas.drawCircle(500, currentY, 3, fgPaint);
        currentY = imgHeight - 18;
        fgPaint.setColor(0xffdddddd);
        fgPaint.setTextSize(18);
        canvas.drawText("云小记", 500 + 10, currentY, fgPaint);

        return bitmap;
    }

    /**
     * Unregisters the listener added during view setup, so sync events stop reaching a destroyed
     * page.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.removeListener(m_EventListener);
    }
}
