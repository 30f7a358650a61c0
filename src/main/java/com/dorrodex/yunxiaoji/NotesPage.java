/*
 * Builds the notes home screen in code: a title bar, a collapsible row of group chips, a search
 * box and a list of swipeable note rows, with status, advert, popup and processing layers on top.
 * Choosing a chip sets selectedGroupId, and loadNotes turns that id into a NoteManager query that
 * fills allNotes. filterNotes then narrows allNotes by the search text into filteredNotes, which
 * NotesAdapter shows. Creating notes and row actions change notes through NoteManager and queue
 * changes with SyncManager. EventBus events and sync callbacks reload the list and the chip
 * counts, and locked notes pass through checkLockThen before anything opens.
 */
package com.dorrodex.yunxiaoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dorrodex.ctrls.AdvBar;
import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.LoadingView;
import com.dorrodex.ctrls.PopupMenuView;
import com.dorrodex.ctrls.StatusBar;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.framework.Page;
import com.dorrodex.framework.PageLayout;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.netapi.NetConfig;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NoteTextSpan;
import com.dorrodex.notes.PasswordDialog;
import com.dorrodex.notes.SetPasswordPage;
import com.dorrodex.notes.TeamInfoPage;
import com.dorrodex.notes.TeamSettingsPage;
import com.dorrodex.notes.VoidCallback;
import com.dorrodex.login.BindAccountPage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.widget.NotesWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.text.TextUtils;

/**
 * A page that owns its whole view tree and all list state. initViews builds everything from each
 * constructor, and onDestroy unregisters the EventBus and SyncManager listeners that construction
 * added.
 */
public class NotesPage extends BasePage {
    /**
     * Group selector ids. Zero is the default group and the negative values name built-in filters.
     * loadNotes sends ALL, TEAM and non-negative ids to getNotesInGroup and maps NORMAL through
     * QUADRANT to a type code, so the numeric order matters: the test groupId >= FILTER_TEAM
     * splits those two paths.
     */
    private static final int DEFAULT_GROUP = 0;
    private static final int FILTER_ALL = -1;
    private static final int FILTER_TEAM = -2;
    private static final int FILTER_NORMAL = -3;
    private static final int FILTER_TODO = -4;
    private static final int FILTER_REMINDER = -5;
    private static final int FILTER_TIMELINE = -6;
    private static final int FILTER_QUADRANT = -7;

    private RelativeLayout contentLayout;
    private RelativeLayout titleBar;
    private ImageButton menuButton;
    private TextView groupTitle;
    private ImageView groupArrow;
    private LinearLayout groupToggle;
    private ImageButton addButton;
    private ImageButton refreshButton;
    private HorizontalScrollView groupScroll;
    private LinearLayout groupContainer;
    private RelativeLayout searchBox;
    private EditText searchEdit;
    private ImageButton clearSearchButton;
    private ListView notesList;
    private NotesAdapter adapter;
    private PopupMenuView popupMenu;
    private View normalItem;
    private View todoItem;
    private View timelineItem;
    private View advancedTodoItem;
    private View reminderItem;
    private View quadrantItem;
    private StatusBar statusBar;
    private AdvBar advBar;
    private StatusTips statusTips;

    private RelativeLayout processingOverlay;

    /**
     * allNotes holds every note of the selected group in display order. filteredNotes is the
     * subset that matches the search text and is what NotesAdapter reads. loadNotes rebuilds both,
     * and filterNotes rebuilds filteredNotes from allNotes.
     */
    private ArrayList<NoteItem> allNotes = new ArrayList<NoteItem>();
    private ArrayList<NoteItem> filteredNotes = new ArrayList<NoteItem>();
    /**
     * Kept index-aligned with groupContainer's children. refreshGroups adds to and removes from
     * both lists together, and refreshGroupCounts and updateGroupHighlight reach each chip's
     * NoteTextSpan tag through this list.
     */
    private ArrayList<TextView> groupViews = new ArrayList<TextView>();
    /**
     * Starts as FILTER_ALL (-1). The group chips, addNote and the DELGROUP event change it;
     * loadNotes and the chip highlighting read it.
     */
    private int selectedGroupId = -1;

    /**
     * Debounces taps on note rows. A row tap sets it, and it is cleared one second later or when
     * the page starts again, so a second tap on any row within that window opens nothing.
     */
    private boolean clickLocked = false;

    private ExecutorService executor = null;

    /**
     * Wraps a Note so that lists and rows compare by wrapper identity. moveItem removes by this
     * object, and NoteItemView.setNote skips rebinding when it is handed the same wrapper.
     * loadNotes creates fresh wrappers on every reload, so after a reload each row goes through
     * setNote's full path again.
     */
    private static class NoteItem {
        public Note note;
    }

    public NotesPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public NotesPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NotesPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Runs action at once unless the note is locked, which here means notifyPending is set and
     * ConfigStore holds a non-empty shortPass. For a locked note, a PasswordDialog opens that a
     * tap outside can't dismiss. The action runs only from that dialog's onComplete callback.
     * bindView uses the same two conditions to decide whether to show the lock icon.
     */
    private void checkLockThen(Note note, final Runnable action) {
        if (note.notifyPending && !TextUtils.isEmpty(ConfigStore.getInstance().shortPass)) {
            PasswordDialog dialog = new PasswordDialog(getContext());
            dialog.setPasswordListener(new VoidCallback() {
                @Override
                public void onComplete() {
                    action.run();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            action.run();
        }
    }

    /**
     * Builds the page from top to bottom: the title bar, then a vertical column with the chips,
     * the search box and the list, then the overlays. A RelativeLayout draws later children over
     * earlier ones, so the status bar, advert bar, tips, popup and processing overlay come after
     * the column to sit on top of it. The closing calls load the first list and start syncing, so
     * they depend on every view above already existing.
     */
    private void initViews(Context context) {
        // The pool is created here and is shut down in onDestroy, which also resets the field to
        // null.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        setBackgroundResource(R.drawable.framework_menu_bg);

        RelativeLayout.LayoutParams size = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(0xfff0f0f0);
        addView(contentLayout, size);

        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                AppUtils.scaleSize(90));
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // The generated id is needed because the content column, status bar, advert bar and popup
        // all place themselves with RelativeLayout.BELOW against the title bar.
        titleBar.setId(AppUtils.generateViewId());
        titleBar.setBackgroundColor(0xffffd05e);
        contentLayout.addView(titleBar, titleParams);

        RelativeLayout.LayoutParams groupParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        groupParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        groupToggle = new LinearLayout(context);
        titleBar.addView(groupToggle, groupParams);
        // All title-bar buttons share clickListener, which tells them apart by comparing the
        // clicked view with these fields.
        groupToggle.setOnClickListener(clickListener);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        groupTitle = new TextView(context);
        groupTitle.setSingleLine();
        groupTitle.setTextColor(0xff000000);
        groupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        groupTitle.setText("我的便签");
        groupTitle.setGravity(Gravity.CENTER);
        groupToggle.addView(groupTitle, textParams);

        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        arrowParams.gravity = Gravity.CENTER_VERTICAL;
        arrowParams.leftMargin = AppUtils.scalePx(5);
        arrowParams.topMargin = AppUtils.scalePx(3);
        groupArrow = new ImageView(context);
        groupArrow.setImageResource(R.drawable.framework_drop_arrow);
        groupToggle.addView(groupArrow, arrowParams);

        RelativeLayout.LayoutParams btnParams1 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        btnParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        btnParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnParams1.rightMargin = AppUtils.scalePx(20);
        addButton = new ImageButton(context);
        titleBar.addView(addButton, btnParams1);
        addButton.setBitmapResources(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
        addButton.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams btnParams2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        btnParams2.addRule(RelativeLayout.CENTER_VERTICAL);
        btnParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Both buttons align to the right edge of the parent, so the larger right margin places
        // refresh to the left of the add button.
        btnParams2.rightMargin = AppUtils.scalePx(120);
        refreshButton = new ImageButton(context);
        titleBar.addView(refreshButton, btnParams2);
        refreshButton.setBitmapResources(R.drawable.framework_refresh_btn_normal, R.drawable.framework_refresh_btn_press);
        refreshButton.setOnClickListener(clickListener);

        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        menuParams.addRule(RelativeLayout.CENTER_VERTICAL);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        menuParams.leftMargin = AppUtils.scalePx(20);
        menuButton = new ImageButton(context);
        menuButton.setId(AppUtils.generateViewId());
        titleBar.addView(menuButton, menuParams);
        menuButton.setBitmapResources(R.drawable.framework_menubtn_normal, R.drawable.framework_menubtn_press);
        menuButton.setOnClickListener(clickListener);

        // Keep the initial focus on the title bar instead of the search box
        titleBar.setFocusableInTouchMode(true);
        titleBar.requestFocus();

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        LinearLayout verticalLayout = new LinearLayout(getContext());
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(verticalLayout, contentParams);

        LinearLayout.LayoutParams groupScrollParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        groupScrollParams.topMargin = AppUtils.scalePx(20);
        groupScroll = new HorizontalScrollView(context);
        groupScroll.setHorizontalScrollBarEnabled(false);
        verticalLayout.addView(groupScroll, groupScrollParams);
        // The chip row starts hidden and opens when the title is tapped. refreshGroups builds its
        // chips at the end of construction and again each time the row opens.
        groupScroll.setVisibility(GONE);
        groupContainer = new LinearLayout(context);
        groupScroll.addView(groupContainer);

        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
                AppUtils.scalePx(600),
                AppUtils.scalePx(46));
        searchParams.topMargin = AppUtils.scalePx(20);
        searchParams.gravity = Gravity.CENTER_HORIZONTAL;
        searchBox = new RelativeLayout(context);
        verticalLayout.addView(searchBox, searchParams);
        GradientDrawable searchBg = new GradientDrawable();
        searchBg.setColor(0xffffffff);
        // A corner radius equal to the box height of 46 gives fully rounded ends.
        searchBg.setCornerRadius(AppUtils.scalePx(46));
        searchBg.setStroke(1, 0xffdddddd);
        searchBox.setBackground(searchBg);
        searchBox.setOnClickListener(clickListener);
        searchBox.setId(AppUtils.generateViewId());

        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        editParams.addRule(RelativeLayout.CENTER_VERTICAL);
        searchEdit = new EditText(context);
        searchEdit.setHint("请输入搜索关键字");
        searchEdit.setHintTextColor(0xffCCCCCC);
        searchEdit.setTextColor(0xff000000);
        searchEdit.setSingleLine();
        // The search action only changes the keyboard's action key. Filtering runs on every text
        // change through searchWatcher, not on submit.
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setPadding(AppUtils.scalePx(10), 0, AppUtils.scalePx(14), 0);
        searchEdit.setGravity(Gravity.CENTER_VERTICAL);
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        searchEdit.setBackground(null);
        searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.framework_searchbar_icon, 0, 0, 0);
        searchBox.addView(searchEdit, editParams);
        searchEdit.setOnClickListener(clickListener);
        searchEdit.addTextChangedListener(searchWatcher);

        RelativeLayout.LayoutParams clearSearchParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        clearSearchParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        clearSearchParams.addRule(RelativeLayout.CENTER_VERTICAL);
        clearSearchButton = new ImageButton(context);
        clearSearchButton.setPadding(AppUtils.scalePx(15), AppUtils.scalePx(5), AppUtils.scalePx(10), AppUtils.scalePx(5));
        clearSearchButton.setBitmapResources(R.drawable.framework_searchbar_clear_normal,
                R.drawable.framework_searchbar_clear_press);
        searchBox.addView(clearSearchButton, clearSearchParams);
        clearSearchButton.setOnClickListener(clickListener);
        // Hidden while the search text is empty, and searchWatcher shows it once there is text.
        // Tapping it sets empty text, which fires the watcher, restores the full list and hides
        // the button again.
        clearSearchButton.setVisibility(GONE);

        adapter = new NotesAdapter();
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        listParams.topMargin = AppUtils.scalePx(20);
        notesList = new ListView(context);
        verticalLayout.addView(notesList, listParams);
        notesList.setAdapter(adapter);
        notesList.setFadingEdgeLength(0);
        ColorDrawable sage = new ColorDrawable();
        sage.setAlpha(0);
        notesList.setDividerHeight(0);
        notesList.setCacheColorHint(0);
        // Row taps are handled by the content listener inside each NoteItemView, so the list-level
        // listener does nothing.
        notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No action
            }
        });

        RelativeLayout.LayoutParams statusBarParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                AppUtils.scaleSize(80));
        statusBarParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        // The status bar and the advert bar share the slot just below the title bar and overlap it
        // slightly through the negative top margin. Both start hidden.
        statusBarParams.topMargin = -AppUtils.scaleSize(5);
        statusBar = new StatusBar(context);
        contentLayout.addView(statusBar, statusBarParams);
        statusBar.setVisibility(GONE);
        // A retry passes true to startSync, the same value the refresh button uses, while
        // construction passes false.
        statusBar.setOnRetryListener(new StatusBar.OnRetryListener() {
            @Override
            public void onRetry() {
                SyncManager.startSync(true);
            }
        });

        RelativeLayout.LayoutParams advBarParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                AppUtils.scaleSize(80));
        advBarParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        advBarParams.topMargin = -AppUtils.scaleSize(5);
        advBar = new AdvBar(context);
        contentLayout.addView(advBar, advBarParams);
        advBar.setVisibility(GONE);

        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        contentLayout.addView(statusTips, statusParams);
        statusTips.setVisibility(GONE);
        // The empty-state tips and the list swap visibility through this callback, so the list is
        // hidden while the tips are shown.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                notesList.setVisibility(visible ? GONE : VISIBLE);
            }
        });
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                SyncManager.startSync(true);
            }
        });

        RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        popupParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        popupMenu = new PopupMenuView(context);
        contentLayout.addView(popupMenu, popupParams);
        popupMenu.setVisibility(GONE);

        RelativeLayout.LayoutParams processingParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Added to the page itself rather than to contentLayout, so it also covers the title bar.
        // Because it is clickable, it takes taps meant for the views beneath it while a team share
        // runs. showMoreMenu shows it and hides it again around shareNoteToTeam.
        processingOverlay = new RelativeLayout(context);
        processingOverlay.setClickable(true);
        addView(processingOverlay, processingParams);
        processingOverlay.setVisibility(GONE);
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                AppUtils.scalePx(180),
                AppUtils.scalePx(160));
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        LoadingView loadingView = new LoadingView(context);
        loadingView.setText("处理中...");
        processingOverlay.addView(loadingView, loadingParams);

        // Loads the FILTER_ALL list before any sync. syncListener is registered before startSync
        // so that this page receives onSyncStart and onSyncFinished. refreshGroups runs last; with
        // FILTER_ALL selected, it highlights the All chip and copies that chip's label into the
        // title.
        loadNotes(selectedGroupId);
        SyncManager.addListener(syncListener);
        SyncManager.startSync(false);
        EventBus.addListener(eventListener);
        refreshGroups();
    }

    /**
     * Moves one wrapper within filteredNotes only. allNotes keeps its old order until the next
     * loadNotes. moveToTop calls this with index 0.
     */
    private void moveItem(NoteItem note, int index) {
        filteredNotes.remove(note);
        filteredNotes.add(index, note);
        adapter.notifyDataSetChanged();
    }

    /**
     * One listener serves the title-bar buttons, the search views and the popup items. The add
     * button rebuilds the menu each time it opens and reassigns the item fields, so the
     * comparisons below match the items from the latest build. Before the first build those fields
     * are null and match no clicked view.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == menuButton) {
                SideMenuPage menu = new SideMenuPage(
                        getContext());
                MainPage.getInstance().showOverlayAnimated(menu, PageLayout.ANIM_LEFT);
            } else if (v == refreshButton) {
                if (ConfigStore.getInstance().hasAccount()) {
                    SyncManager.startSync(true);
                } else {
                    MainPage.getInstance().showLoginPage();
                }
            } else if (v == clearSearchButton) {
                searchEdit.setText("");
            } else if (v == groupToggle) {
                // Toggles the chip row, then reads the new visibility to set the arrow: 0 degrees
                // when the row is hidden, 180 when it is shown.
                groupScroll.setVisibility(groupScroll.getVisibility() != GONE ? GONE : VISIBLE);
                groupArrow.setRotation(groupScroll.getVisibility() == GONE ? 0 : 180);
                if (groupScroll.getVisibility() == VISIBLE) {
                    refreshGroups();
                }
            } else if (v == addButton) {
                popupMenu.clearItems();
                normalItem = popupMenu.addItem("普通便签", Color.BLACK, clickListener, false);
                todoItem = popupMenu.addItem("普通待办", Color.BLACK, clickListener, false);
                advancedTodoItem = popupMenu.addItem("高级待办", Color.BLACK, clickListener, false);
                reminderItem = popupMenu.addItem("提醒便签", Color.BLACK, clickListener, false);
                timelineItem = popupMenu.addItem("时间轴", Color.BLACK, clickListener, false);
                quadrantItem = popupMenu.addItem("四象限", Color.BLACK, clickListener, false);
                popupMenu.toggle();
            } else if (v == normalItem) {
                popupMenu.hide();
                addNote(1);
            } else if (v == todoItem) {
                popupMenu.hide();
                addNote(4);
            } else if (v == timelineItem) {
                popupMenu.hide();
                addNote(2);
            } else if (v == advancedTodoItem) {
                popupMenu.hide();
                addNote(8);
            } else if (v == reminderItem) {
                popupMenu.hide();
                addNote(16);
            } else if (v == quadrantItem) {
                popupMenu.hide();
                addNote(32);
            }
        }
    };

    private long lastAddTime;

    /**
     * Creates a note of the given type and opens it for editing. The checks run in this order:
     * login for types other than 1 and 4, the 400-note cap, a two-second throttle, then a help
     * dialog shown once. lastAddTime is set only after a note is created, so a rejected attempt
     * doesn't start the throttle.
     */
    private void addNote(int type) {
        // Types 1 and 4 skip the membership check. Every other type returns early unless
        // ensureLoggedIn passes.
        if (type == 1 || type == 4) {
            // no action
        } else if (!MainPage.getInstance().ensureLoggedIn()) {
            return;
        }
        // 检查便签总数
        int maxCount = 400;
        // The cap counts every note NoteManager holds, not just those in the selected group. With
        // 400 notes stored, every type is refused with a centered toast.
        if (NoteManager.getNoteCount() >= maxCount) {
            ToastView toast = ToastView.makeText(getContext(), "便签总数不可超过" + maxCount + "条", 0);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // Ignores an add that comes less than 2000 ms after the last successful one, for example a
        // tap 1500 ms after the previous note opened.
        if (System.currentTimeMillis() - lastAddTime < 2000) {
            return;
        }
        // The help flag is recorded before the dialog shows, so the tip appears once even if the
        // dialog is dismissed. Creation continues beneath the dialog.
        if (ConfigStore.getInstance().shouldShowHelp("notes_addnote_helptips")) {
            ConfigStore.getInstance().addHelpFlag("notes_addnote_helptips");
            AlertDialog alert = new AlertDialog(getContext());
            alert.setTextPairSeq("", "新建的便签默认为隐藏状态，如需显示在PC桌面，请长按便签，弹出菜单后选择“显示到PC桌面”");
            alert.setNegativeButton("OK，已了解", null);
            alert.show();
        }
        if (selectedGroupId < FILTER_ALL) {
            if (selectedGroupId == FILTER_TEAM) {
                selectedGroupId = FILTER_ALL;
            } else {
                int target = FILTER_ALL;
                switch (type) {
                case 2:
                    target = FILTER_TIMELINE;
                    break;
                case 4:
                    target = FILTER_TODO;
                    break;
                case 8:
                    target = FILTER_TODO;
                    break;
                case 32:
                    target = FILTER_QUADRANT;
                    break;
                case 16:
                    target = FILTER_REMINDER;
                    break;
                }
                if (target != selectedGroupId) {
                    selectedGroupId = target;
                }
            }
        }
        // selectedGroupId, which the block above may have just changed, is passed as the note's
        // group, so a note created while a tag is selected starts in that tag. The chips aren't
        // touched here; the NEWNOTE event dispatched next reloads the list and refreshes the
        // groups.
        Note note = NoteManager.createTypedNote(selectedGroupId, type);
        MainPage.getInstance().openNoteForEdit(note);
        EventBus.dispatch(EventType.NEWNOTE);
        lastAddTime = System.currentTimeMillis();
    }

    /**
     * Each edit refilters at once; the before and after hooks are unused.
     */
    final private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            filterNotes(text);
            if (text.length() > 0) {
                clearSearchButton.setVisibility(VISIBLE);
            } else {
                clearSearchButton.setVisibility(GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No action
        }

        @Override
        public void afterTextChanged(Editable s) {
            // No action
        }
    };

    /**
     * Rebuilds filteredNotes from allNotes. A null or empty query copies everything. Otherwise a
     * note matches when its preview or its extraInfo contains the query in lower case; for
     * example, the query "Buy" matches a preview of "buy milk". The else-if adds each note at most
     * once. An empty result doesn't show the tips here; loadNotes does that.
     */
    private void filterNotes(String query) {
        filteredNotes.clear();
        if (query == null || query.length() == 0) {
            filteredNotes.addAll(allNotes);
        } else {
            // Both sides are lower-cased, which makes matching case-insensitive under the default
            // locale's rules.
            String lower = query.toLowerCase();
            int count = allNotes.size();
            for (int i = 0; i < count; i++) {
                NoteItem item = allNotes.get(i);
                if (item.note.preview != null && item.note.preview.toString().toLowerCase().contains(lower)) {
                    filteredNotes.add(item);
                } else if (item.note.extraInfo != null && item.note.extraInfo.toLowerCase().contains(lower)) {
                    filteredNotes.add(item);
                }
            }
        }
        // The tips are hidden once something matches, and the tips visibility callback then brings
        // the list back.
        if (filteredNotes.size() > 0) {
            statusTips.hideTips();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Each chip carries a NoteTextSpan tag in which start is the group or filter id, content is
     * the label and end is the count. A tap selects that id, recolors the chips and reloads. The
     * search text stays and loadNotes reapplies it.
     */
    private View.OnClickListener groupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView btn = (TextView) v;
            NoteTextSpan group = (NoteTextSpan) v.getTag();
            if (group != null) {
                selectedGroupId = group.start;
                updateGroupHighlight();
                loadNotes(selectedGroupId);
            }
        }
    };

    private void refreshGroups() {
        ArrayList<NoteTextSpan> groups = new ArrayList<NoteTextSpan>();
        int total = NoteManager.getNoteCount();
        NoteTextSpan allGroup = new NoteTextSpan();
        allGroup.start = FILTER_ALL;
        allGroup.content = "全部";
        allGroup.end = total;
        groups.add(allGroup);
        // countSelected feeds the team chip, the same source refreshGroupCounts uses. Notes whose
        // selected flag is set also show the group icon in bindView.
        total = NoteManager.countSelected();
        if (total > 0) {
            NoteTextSpan teamGroup = new NoteTextSpan();
            teamGroup.start = FILTER_TEAM;
            teamGroup.content = "团签";
            teamGroup.end = total;
            groups.add(teamGroup);
        }
        total = NoteManager.countByType(1);
        if (total > 0) {
            NoteTextSpan normalGroup = new NoteTextSpan();
            normalGroup.start = FILTER_NORMAL;
            normalGroup.content = "普通";
            normalGroup.end = total;
            groups.add(normalGroup);
        }
        total = NoteManager.countByType(12);
        if (total > 0) {
            NoteTextSpan todoGroup = new NoteTextSpan();
            todoGroup.start = FILTER_TODO;
            todoGroup.content = "待办";
            todoGroup.end = total;
            groups.add(todoGroup);
        }
        total = NoteManager.countByType(16);
        if (total > 0) {
            NoteTextSpan reminderGroup = new NoteTextSpan();
            reminderGroup.start = FILTER_REMINDER;
            reminderGroup.content = "提醒";
            reminderGroup.end = total;
            groups.add(reminderGroup);
        }
        total = NoteManager.countByType(2);
        if (total > 0) {
            NoteTextSpan timelineGroup = new NoteTextSpan();
            timelineGroup.start = FILTER_TIMELINE;
            timelineGroup.content = "时间轴";
            timelineGroup.end = total;
            groups.add(timelineGroup);
        }
        total = NoteManager.countByType(32);
        if (total > 0) {
            NoteTextSpan quadrantGroup = new NoteTextSpan();
            quadrantGroup.start = FILTER_QUADRANT;
            quadrantGroup.content = "四象限";
            quadrantGroup.end = total;
            groups.add(quadrantGroup);
        }
        total = NoteManager.countInGroup(0);
        if (total > 0) {
            NoteTextSpan defaultGroup = new NoteTextSpan();
            defaultGroup.start = DEFAULT_GROUP;
            defaultGroup.content = "默认分组";
            defaultGroup.end = total;
            groups.add(defaultGroup);
        }
        // A copy is made so that writing the count into end, here and in refreshGroupCounts,
        // changes the chip's span and not the tag object NoteManager returned.
        for (NoteTextSpan group : NoteManager.getTags()) {
            total = NoteManager.countInGroup(group.start);
            if (total > 0) {
                NoteTextSpan copy = new NoteTextSpan();
                copy.content = group.content;
                copy.start = group.start;
                copy.end = total;
                groups.add(copy);
            }
        }
        // Drops surplus chip views from the front until the counts match. Example: with 5 views
        // and 3 groups, the view at index 0 is removed twice, and groupViews stays aligned with
        // the container.
        int size = groups.size();
        int count = groupContainer.getChildCount();
        for (int i = 0; i < count - size; i++) {
            groupContainer.removeView(groupContainer.getChildAt(0));
            groupViews.remove(0);
        }
        // Appends views when there are more groups than views. After this, both lists hold exactly
        // one view per group, and the loop below rewrites every label, color and tag.
        count = size - groupContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    AppUtils.scalePx(60));
            params.leftMargin = AppUtils.scalePx(30);
            TextView groupBtn = new TextView(getContext());
            groupBtn.setGravity(Gravity.CENTER_VERTICAL);
            groupBtn.setPadding(AppUtils.scalePx(30), 0, AppUtils.scalePx(30), 0);
            groupBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            groupContainer.addView(groupBtn, params);
            groupViews.add(groupBtn);
            groupBtn.setOnClickListener(groupClickListener);
        }
        for (int i = 0; i < groups.size(); i++) {
            NoteTextSpan group = groups.get(i);
            GradientDrawable bg = new GradientDrawable();
            if (selectedGroupId == group.start) {
                bg.setColor(0xffffd05e);
            } else {
                bg.setColor(0xffdddddd);
            }
            bg.setCornerRadius(AppUtils.scalePx(60));
            TextView btn = groupViews.get(i);
            if (selectedGroupId == group.start) {
                btn.setTextColor(0xffffffff);
                groupTitle.setText(group.content);
            } else {
                btn.setTextColor(0xff000000);
            }
            btn.setBackground(bg);
            btn.setTag(group);
            btn.setText(group.content + "(" + group.end + ")");
        }
    }

    /**
     * Updates only the numbers on existing chips, taking each count from the same source per id as
     * refreshGroups. It doesn't add or remove chips, so a chip whose count falls to zero stays
     * until refreshGroups runs.
     */
    private void refreshGroupCounts() {
        for (int i = 0; i < groupViews.size(); i++) {
            TextView btn = groupViews.get(i);
            NoteTextSpan group = (NoteTextSpan) btn.getTag();
            switch (group.start) {
            case FILTER_ALL:
                group.end = NoteManager.getNoteCount();
                break;
            case FILTER_TEAM:
                group.end = NoteManager.countSelected();
                break;
            case FILTER_NORMAL:
                group.end = NoteManager.countByType(1);
                break;
            case FILTER_TODO:
                group.end = NoteManager.countByType(12);
                break;
            case FILTER_REMINDER:
                group.end = NoteManager.countByType(16);
                break;
            case FILTER_TIMELINE:
                group.end = NoteManager.countByType(2);
                break;
            case FILTER_QUADRANT:
                group.end = NoteManager.countByType(32);
                break;
            case DEFAULT_GROUP:
                group.end = NoteManager.countInGroup(0);
                break;
            default:
                group.end = NoteManager.countInGroup(group.start);
                break;
            }
            btn.setText(group.content + "(" + group.end + ")");
        }
    }

    /**
     * Recolors the chips for the current selectedGroupId and sets the title from the selected
     * chip's label. It relies on every chip already carrying the NoteTextSpan tag that
     * refreshGroups sets.
     */
    private void updateGroupHighlight() {
        for (int i = 0; i < groupViews.size(); i++) {
            TextView btn = groupViews.get(i);
            NoteTextSpan group = (NoteTextSpan) btn.getTag();
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(AppUtils.scalePx(60));
            if (selectedGroupId == group.start) {
                bg.setColor(0xffffd05e);
                groupTitle.setText(group.content);
            } else {
                bg.setColor(0xffdddddd);
            }
            if (selectedGroupId == group.start) {
                btn.setTextColor(0xffffffff);
            } else {
                btn.setTextColor(0xff000000);
            }
            btn.setBackground(bg);
        }
    }

    /**
     * Reloads allNotes for groupId, reapplies the current search text, toggles the empty-state
     * tips and refreshes the list.
     */
    private void loadNotes(int groupId) {
        allNotes.clear();
        ArrayList<Note> notes = null;
        // FILTER_TEAM, FILTER_ALL, the default group and tag ids all go to getNotesInGroup with
        // the id itself. Lower ids are filters mapped to a type code; an id below -2 that isn't
        // listed leaves the type at 0.
        if (groupId >= FILTER_TEAM) {
            notes = NoteManager.getNotesInGroup(groupId);
        } else {
            int type = 0;
            switch (groupId) {
            case FILTER_TODO:
                type = 12;
                break;
            case FILTER_NORMAL:
                type = 1;
                break;
            case FILTER_REMINDER:
                type = 16;
                break;
            case FILTER_TIMELINE:
                type = 2;
                break;
            case FILTER_QUADRANT:
                type = 32;
                break;
            }
            notes = NoteManager.getNotesByType(type);
        }
        if (notes != null) {
            // Walks from the end, so the last note NoteManager returns is shown first.
            for (int i = notes.size() - 1; i >= 0; i--) {
                Note note = notes.get(i);
                NoteItem item = new NoteItem();
                item.note = note;
                allNotes.add(item);
            }
        }
        filteredNotes.clear();
        filteredNotes.addAll(allNotes);
        // When there is search text, the plain copy above is replaced by the filtered set, so
        // switching groups keeps the search.
        if (searchEdit.getText().length() > 0) {
            filterNotes(searchEdit.getText().toString());
        }
        // The tips show whenever the result is empty, including when the search matches nothing.
        if (filteredNotes.size() == 0) {
            statusTips.showTips("未添加便签", "点击右上角按钮添加便签");
        } else {
            statusTips.hideTips();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the row-tap lock in case the page stopped before the one-second reset ran.
     */
    @Override
    public void onStart() {
        clickLocked = false;
        super.onStart();
    }

    /**
     * Shuts down the pool and removes both listeners, so events and sync callbacks stop reaching
     * the views of a destroyed page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
            executor = null;
        }
        EventBus.removeListener(eventListener);
        SyncManager.removeListener(syncListener);
    }

    /**
     * Closes the soft keyboard before the page stops; the cast expects MainPage's context to be an
     * Activity.
     */
    @Override
    public void onStop() {
        AppUtils.hideSoftInput((Activity) MainPage.getInstance().getContext());
        super.onStop();
    }

    /**
     * One list row. A horizontal scroll view holds the note content at about screen width,
     * followed by More and Delete buttons. A swipe reveals the buttons, and scrollSettler snaps
     * the row open or closed. setNote and bindView rebind the row, and its menus change the bound
     * note directly.
     */
    private class NoteItemView extends RelativeLayout {
        private NoteItem note;
        private RelativeLayout itemContent;
        private TextView titleText;
        private TextView timeText;
        private LinearLayout lockedLayout;
        private HorizontalScrollView scrollView;
        private LinearLayout actionLayout;
        private TextView deleteButton;
        private TextView moreButton;
        /**
         * The scroll position seen by the previous scrollSettler run. The row snaps only after two
         * reads taken 100 ms apart agree.
         */
        private int scrollOffset = 0;
        private ImageView groupIcon;
        private ImageView pcDeskIcon;

        public NoteItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initLayout(context);
        }

        public NoteItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initLayout(context);
        }

        public NoteItemView(Context context) {
            super(context);
            initLayout(context);
        }

        /**
         * After either action the row scrolls back closed, so a recycled view doesn't show the
         * buttons for its next note.
         */
        private View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == deleteButton) {
                    MainPage.getInstance().confirmDeleteNote(note.note.id, null);
                } else if (view == moreButton) {
                    showMoreMenu();
                }
                scrollView.scrollTo(0, 0);
            }
        };

        // Once scrolling stops, snap the row either closed or fully open
        private Runnable scrollSettler = new Runnable() {
            @Override
            public void run() {
                int offset = scrollView.getScrollX();
                // Once two reads match, the row snaps by comparing the offset with half the action
                // area. Example: with a 240-pixel action area, stopping at 100 snaps closed and
                // stopping at 150 snaps fully open. While the offset keeps changing, it is stored
                // and checked again in 100 ms.
                if (scrollOffset == offset) {
                    Log.d("dev", "" + offset);
                    if (offset < actionLayout.getWidth() / 2) {
                        scrollView.smoothScrollTo(0, 0);
                    } else {
                        scrollView.smoothScrollTo(actionLayout.getWidth(), 0);
                    }
                } else {
                    scrollOffset = offset;
                    postDelayed(scrollSettler, 100);
                }
            }
        };

        private void moveToTop() {
            // NoteManager, the stored order and the on-screen list are updated, then the change is
            // submitted with code 4.
            NoteManager.bringNoteToFront(note.note.id);
            // NoteManager is reordered first, so encodeIds captures the new order before
            // ConfigStore saves it. moveItem then shows the change without a full reload.
            ConfigStore.getInstance().orderIds = NoteManager.encodeIds();
            ConfigStore.getInstance().save();
            moveItem(note, 0);
            SyncManager.addSyncInfo(note.note.id, SyncManager.SyncInfo.TYPE_ORDER, false);
        }

        /**
         * Offers the default group, every tag except the note's current one, and a last entry that
         * creates a group. Picking a group writes it into the note, saves it, refreshes the chips
         * and the list, and queues a sync. The last entry hands over to showCreateGroupDialog.
         */
        private void showGroupPicker(final NoteItem note) {
            final ChoicePage page = new ChoicePage(getContext());
            final ArrayList<NoteTextSpan> groups = new ArrayList<NoteTextSpan>(NoteManager.getTags());
            if (groups.size() > 0) {
                for (NoteTextSpan group : groups) {
                    // Only the first tag that matches the current group is removed, and breaking
                    // out right after the removal stops the loop before its iterator moves past
                    // the changed list.
                    if (group.start == note.note.group) {
                        groups.remove(group);
                        break;
                    }
                }
            }
            // Two extra slots hold the default entry at index 0 and the create entry at the end.
            // Example: with 2 tags left, items has length 4; which 1 and 2 pick a tag, and which 3
            // creates a group.
            String[] items = new String[groups.size() + 2];
            items[0] = "默认分组";
            for (int i = 0; i < groups.size(); i++) {
                items[i + 1] = groups.get(i).content;
            }
            items[items.length - 1] = "新建分组";
            page.setTitle("请选择分组");
            page.setSingleChoiceItems(items, -1, new ChoicePage.ChoiceItemListener() {
                @Override
                public void onItemSelected(View view, int which) {
                    // Indices 0 through groups.size() are existing targets; any larger index is
                    // the create entry.
                    if (which < groups.size() + 1) {
                        if (which == 0) {
                            note.note.group = 0;
                        } else {
                            NoteTextSpan group = groups.get(which - 1);
                            note.note.group = group.start;
                        }
                        // refreshGroups runs before loadNotes so the counts and the title reflect
                        // the move. If the note leaves the selected group, the reload drops it
                        // from the list.
                        NoteManager.refreshNote(note.note.id);
                        refreshGroups();
                        loadNotes(selectedGroupId);
                        SyncManager.addSyncInfo(note.note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                    } else {
                        showCreateGroupDialog(note);
                    }
                    // The picker is dismissed whatever was chosen, including when the create
                    // dialog has just opened on top of it.
                    MainPage.getInstance().dismissOverlay(page);
                }
            });
            MainPage.getInstance().showOverlayPlain(page);
        }

        /**
         * Asks for a group name. Confirming with a new, non-empty name creates the tag and moves
         * the note into it, as showGroupPicker does. An empty name shows a toast, and a name that
         * already exists or a null result from addTag changes nothing. The page is dismissed in
         * every case.
         */
        private void showCreateGroupDialog(final NoteItem note) {
            InputPage page = new InputPage(getContext());
            page.setTitle("新建分组");
            page.setItemsBasic(new String[]{""}, new String[]{ "请输入分组名称" }, new String[]{""});
            // The button set through setCancelButton carries the confirm label and logic, and
            // setConfirmButton below carries the cancel label. The clicked view is cast to the
            // InputPage to read the entered text.
            page.setCancelButton("确定", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputPage page = (InputPage) view;
                    String text = page.getItemText(0);
                    if (text != null && text.length() > 0) {
                        if (!NoteManager.hasTagNamed(text)) {
                            NoteTextSpan group = NoteManager.addTag(text);
                            if (group != null) {
                                note.note.group = group.start;
                                NoteManager.refreshNote(note.note.id);
                                refreshGroups();
                                loadNotes(selectedGroupId);
                                SyncManager.addSyncInfo(note.note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                            }
                        }
                    } else {
                        ToastView.makeText(getContext(), "请输入分组名", Toast.LENGTH_SHORT).show();
                    }
                    MainPage.getInstance().dismissOverlay(page);
                }
            });
            page.setConfirmButton("取消", new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainPage.getInstance().dismissOverlay((Page) view);
                }
            });
            MainPage.getInstance().showOverlayPlain(page);
        }

        /**
         * Builds a bottom sheet of actions for this row's note. The entries and labels depend on
         * the note's current flags: the private entry flips with notifyPending, the team entries
         * depend on selected and on whether uid equals videoPath, and the desktop entry flips with
         * archived. Every entry dismisses the sheet after starting its action.
         */
        private void showMoreMenu() {
            final BottomSheetDialog sheet = new BottomSheetDialog(getContext());
            MenuSheet menu = new MenuSheet(getContext());
            menu.setTitle("便签操作");
            menu.addMenuItem(R.drawable.menu_move_to, "移动到", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showGroupPicker(note);
                            sheet.dismiss();
                        }
                    });
            menu.addMenuItem(R.drawable.menu_move_to_top, "移至顶部", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            moveToTop();
                            sheet.dismiss();
                        }
                    });
            menu.addMenuItem(R.drawable.menu_lock,
                    note.note.notifyPending ? "解除私密" : "设为私密",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (note.note.notifyPending) {
                                removePrivate();
                            } else {
                                applyPrivate();
                            }
                            sheet.dismiss();
                        }
                    });
            if (note.note.selected) {
                // 判断当前用户是不是该团签的创建者
                if (ConfigStore.getInstance().uid.equals(note.note.videoPath)) {
                    // When the current user's uid equals the note's videoPath, the team settings
                    // page is offered; otherwise only the info page is.
                    menu.addMenuItem(R.drawable.menu_team, "团签设置",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Team pages open only after the lock check. The sheet closes
                                    // right away, while the password dialog may still be showing.
                                    checkLockThen(note.note, new Runnable() {
                                        @Override
                                        public void run() {
                                            TeamSettingsPage teamPage = new TeamSettingsPage(getContext());
                                            teamPage.setNotes(note.note);
                                            MainPage.getInstance().showOverlayPlain(teamPage);
                                        }
                                    });
                                    sheet.dismiss();
                                }
                            });
                } else {
                    menu.addMenuItem(R.drawable.menu_team, "查看团签信息", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkLockThen(note.note, new Runnable() {
                                        @Override
                                        public void run() {
                                            TeamInfoPage infoPage = new TeamInfoPage(getContext());
                                            infoPage.setNotes(note.note);
                                            MainPage.getInstance().showOverlayPlain(infoPage);
                                        }
                                    });
                                    sheet.dismiss();
                                }
                            });
                }
            } else {
                menu.addMenuItem(R.drawable.menu_team, "设为团队便签",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        checkLockThen(note.note, new Runnable() {
                                            @Override
                                            public void run() {
                                                // The overlay blocks the page until shareNoteToTeam
                                                // runs the completion Runnable, which hides the
                                                // overlay again.
                                                processingOverlay.setVisibility(View.VISIBLE);
                                                MainPage.getInstance().shareNoteToTeam(note.note, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        processingOverlay.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        });
                                        sheet.dismiss();
                                    }
                                });
            }
            // The icon and the label describe what a tap will do, based on the current value of
            // archived.
            menu.addMenuItem(note.note.archived ?
                            R.drawable.menu_pcdesk_remove : R.drawable.menu_pcdesk,
                    note.note.archived ? "设为电脑桌面不可见" : "设为电脑桌面可见",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkLockThen(note.note, new Runnable() {
                                @Override
                                public void run() {
                                    // Flipping archived needs a login. The flag also drives
                                    // pcDeskIcon in bindView, which redraws the row.
                                    if (!ConfigStore.getInstance().hasAccount()) {
                                        showLoginRequired();
                                        sheet.dismiss();
                                    } else {
                                        // Toggles the flag, saves it through NoteManager, queues a
                                        // note sync and redraws this row so that pcDeskIcon
                                        // follows archived.
                                        note.note.archived = !note.note.archived;
                                        NoteManager.refreshNote(note.note.id);
                                        SyncManager.addSyncInfo(note.note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                                        bindView();
                                    }
                                }
                            });
                            sheet.dismiss();
                        }
                    });
            menu.addMenuItem(R.drawable.menu_delete, "删除便签",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MainPage.getInstance().confirmDeleteNote(note.note.id, null);
                            sheet.dismiss();
                        }
                    });
            sheet.setContentView(menu);
            sheet.show();
        }

        /**
         * Explains that the feature needs an account; the dialog's button opens the login page.
         */
        private void showLoginRequired() {
            AlertDialog dialog = new AlertDialog(getContext());
            dialog.setTextPairSeq("", "需登录账号才能使用此功能，请先登录或注册账号");
            dialog.setNegativeButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainPage.getInstance().showLoginPage();
                }
            });
            dialog.show();
        }

        /**
         * Makes the note private. Without an account, the login prompt shows. With a short
         * password set, the flag is set, saved and synced, and the row redraws with the lock icon.
         * Without a short password, the user is sent to set one. Accounts whose accountType is
         * "wx" and that have neither an email nor a mobile must bind one first; other accounts go
         * to SetPasswordPage. Those paths leave the note unchanged, so the action has to be chosen
         * again.
         */
        private void applyPrivate() {
            if (!ConfigStore.getInstance().hasAccount()) {
                showLoginRequired();
            } else {
                if (!TextUtils.isEmpty(ConfigStore.getInstance().shortPass)) {
                    note.note.notifyPending = true;
                    NoteManager.refreshNote(note.note.id);
                    SyncManager.addSyncInfo(note.note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                    bindView();
                } else {
                    String loginType = ConfigStore.getInstance().accountType;
                    String contact = ConfigStore.getInstance().email;
                    // Email is checked first and mobile is the fallback; only whether either one
                    // exists matters below.
                    if (TextUtils.isEmpty(contact)) contact = ConfigStore.getInstance().mobile;
                    if ("wx".equals(loginType) && TextUtils.isEmpty(contact)) {
                        AlertDialog dlg = new AlertDialog(getContext());
                        dlg.setTextPairSeq("", "当前账号为微信登录账号，且未绑定邮箱或手机，需要绑定邮箱或手机后才可使用私密功能");
                        dlg.setNegativeButton("确定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BindAccountPage bind = new BindAccountPage(getContext());
                                MainPage.getInstance().showOverlayPlain(bind);
                            }
                        });
                        dlg.show();
                    } else {
                        AlertDialog alert = new AlertDialog(getContext());
                        alert.setTextPairSeq("", "未设置副密码，需要先设置副密码");
                        alert.setNegativeButton("确定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetPasswordPage set = new SetPasswordPage(getContext());
                                MainPage.getInstance().showOverlayPlain(set);
                            }
                        });
                        alert.show();
                    }
                }
            }
        }

        /**
         * Lays out the row. The content area's width comes from the screen width so it fills the
         * visible row, which leaves actionLayout past the right edge until the row is swiped.
         */
        public void initLayout(Context context) {
            RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    AppUtils.scaleSize(165));
            scrollParams.leftMargin = AppUtils.scalePx(20);
            scrollParams.rightMargin = AppUtils.scalePx(20);
            scrollParams.topMargin = AppUtils.scalePx(20);
            // Touch events pass through unchanged. When the finger lifts, the settler is
            // scheduled, and it keeps polling until scrolling stops, including after a fling.
            scrollView = new HorizontalScrollView(context) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;

                    case MotionEvent.ACTION_UP:
                        postDelayed(scrollSettler, 100);
                        break;
                    }
                    return super.dispatchTouchEvent(event);
                }
            };

            addView(scrollView, scrollParams);
            scrollView.setBackgroundColor(0xffffffff);

            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            LinearLayout horizontalLayout = new LinearLayout(context);
            scrollView.addView(horizontalLayout, contentParams);
            scrollView.setHorizontalScrollBarEnabled(false);
            horizontalLayout.setBackgroundColor(0xffffffff);

            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    AppUtils.getScreenWidth() - AppUtils.scaleSize(40),
                    LayoutParams.MATCH_PARENT);
            itemContent = new RelativeLayout(context);
            horizontalLayout.addView(itemContent, itemParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    AppUtils.scaleSize(115));
            titleParams.topMargin = AppUtils.scalePx(10);
            titleParams.leftMargin = AppUtils.scalePx(15);
            titleParams.rightMargin = AppUtils.scalePx(15);
            titleText = new TextView(context);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleText.setMaxLines(3);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            titleText.setTextColor(0xff444444);
            titleText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            itemContent.addView(titleText, titleParams);

            RelativeLayout.LayoutParams timeAreaParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            timeAreaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            timeAreaParams.leftMargin = AppUtils.scalePx(15);
            timeAreaParams.bottomMargin = AppUtils.scalePx(5);
            LinearLayout timeRow = new LinearLayout(getContext());
            itemContent.addView(timeRow, timeAreaParams);

            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            timeParams.gravity = Gravity.CENTER_VERTICAL;
            timeText = new TextView(context);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            timeText.setTextColor(0xff999999);
            timeRow.addView(timeText, timeParams);

            LinearLayout.LayoutParams groupIconParams = new LinearLayout.LayoutParams(
                    AppUtils.scalePx(22),
                    AppUtils.scalePx(22));
            groupIconParams.gravity = Gravity.CENTER_VERTICAL;
            groupIconParams.leftMargin = AppUtils.scalePx(20);
            groupIcon = new ImageView(context);
            groupIcon.setImageResource(R.drawable.icon_group);
            groupIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            timeRow.addView(groupIcon, groupIconParams);
            groupIcon.setVisibility(GONE);

            RelativeLayout.LayoutParams lockedParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            // The lock icon sits centered over the content and replaces the title text when
            // bindView finds the note locked.
            lockedParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            lockedLayout = new LinearLayout(context);
            lockedLayout.setOrientation(LinearLayout.VERTICAL);
            lockedLayout.setVisibility(GONE);
            itemContent.addView(lockedLayout, lockedParams);

            LinearLayout.LayoutParams lockIconParams = new LinearLayout.LayoutParams(
                    AppUtils.scalePx(60),
                    AppUtils.scalePx(60));
            lockIconParams.gravity = Gravity.CENTER_HORIZONTAL;
            ImageView lockIcon = new ImageView(context);
            lockIcon.setImageResource(R.drawable.locked);
            lockIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            lockedLayout.addView(lockIcon, lockIconParams);

            RelativeLayout.LayoutParams pcIconParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            pcIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            pcIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pcIconParams.rightMargin = AppUtils.scalePx(19);
            pcIconParams.bottomMargin = AppUtils.scalePx(8);
            pcDeskIcon = new ImageView(context);
            pcDeskIcon.setImageResource(R.drawable.notes_visible_icon);
            itemContent.addView(pcDeskIcon, pcIconParams);
            pcDeskIcon.setVisibility(GONE);

            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            // Its width comes from its two 120-unit buttons, and that width is the snap threshold
            // scrollSettler halves.
            actionLayout = new LinearLayout(context);
            horizontalLayout.addView(actionLayout, actionParams);
            actionLayout.setBackgroundColor(0xffff0000);

            LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                    AppUtils.scaleSize(120),
                    LayoutParams.MATCH_PARENT);
            moreButton = new TextView(getContext());
            moreButton.setText("更多");
            moreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            moreButton.setTextColor(0xffffffff);
            moreButton.setOnClickListener(actionClickListener);
            moreButton.setBackgroundColor(0xffaaaaaa);
            moreButton.setGravity(Gravity.CENTER);
            actionLayout.addView(moreButton, moreParams);

            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    AppUtils.scaleSize(120),
                    LayoutParams.MATCH_PARENT);
            deleteButton = new TextView(getContext());
            deleteButton.setText("删除");
            deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            deleteButton.setTextColor(0xffffffff);
            deleteButton.setOnClickListener(actionClickListener);
            deleteButton.setBackgroundColor(0xffee7070);
            deleteButton.setGravity(Gravity.CENTER);
            actionLayout.addView(deleteButton, deleteParams);

            // Tap and long press are attached to the content area rather than the whole row, so
            // the action buttons keep their own handlers.
            itemContent.setOnClickListener(itemClickListener);
            itemContent.setOnLongClickListener(longClickListener);
        }

        /**
         * The list already has a top margin, so the first row drops its own 20-pixel gap while the
         * other rows keep theirs. getView calls this on every bind because views are recycled into
         * different positions.
         */
        public void setFirstItemMargin(boolean first) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView
                    .getLayoutParams();
            if (!first) {
                params.topMargin = AppUtils.scalePx(20);
            } else {
                params.topMargin = 0;
            }
            scrollView.setLayoutParams(params);
        }

        /**
         * A long press opens the same sheet as the More button. Returning true marks the long
         * press as consumed.
         */
        public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMoreMenu();
                return true;
            }
        };

        /**
         * Opens the note for viewing after the lock check. The shared clickLocked flag blocks
         * every row for one second after a tap, so a double tap opens a single note.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clickLocked) {
                    clickLocked = true;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickLocked = false;
                        }
                    }, 1000);
                    getNotesPage().checkLockThen(note.note, new Runnable() {
                        @Override
                        public void run() {
                            MainPage.getInstance().openNoteForView(note.note);
                        }
                    });
                }
            }

        };

        /**
         * Unlike applyPrivate, clearing the flag first requires passing the lock check, so the
         * short password must be entered before a note stops being private.
         */
        private void removePrivate() {
            NotesPage.this.checkLockThen(note.note, new Runnable() {
                @Override
                public void run() {
                    note.note.notifyPending = false;
                    NoteManager.refreshNote(note.note.id);
                    SyncManager.addSyncInfo(note.note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                    bindView();
                }
            });
        }

        /**
         * Fills the row from the bound note: the title or a notice for an unsupported type, a date
         * line from alarmTime, the desktop icon from archived, the lock overlay, and the group
         * icon from selected. setNote, the menu actions and refreshItemContent all call it.
         */
        private void bindView() {
            if (!AppUtils.isSupportedNoteType(note.note.type)) {
                titleText.setTextColor(0xff999999);
                titleText.setText("不支持的便签类型，请升级APP到最新版本");
            } else {
                titleText.setTextColor(0xff000000);
                titleText.setText(note.note.preview);
            }
            // The default format, used for dates in other years: the full date with an AM/PM
            // marker and 12-hour time, in the Chinese locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 a hh:mm", Locale.CHINA);
            Calendar to = Calendar.getInstance();
            Calendar from = Calendar.getInstance();
            // alarmTime is multiplied by 1000, so it is read as seconds. Because 1000L is a long,
            // the product is computed as a long.
            from.setTimeInMillis(note.note.alarmTime * 1000L);
            int ti = to.get(Calendar.DAY_OF_MONTH);
            int fi = from.get(Calendar.DAY_OF_MONTH);
            // The same year, month and day give "today" with 24-hour time. The same year and month
            // with a day number one lower give "yesterday". Any other date in the current year
            // shows month and day. Example: on the 15th, a note from the 14th shows yesterday, and
            // one from the 3rd shows month and day.
            if (to.get(Calendar.YEAR) == from.get(Calendar.YEAR)
                    && to.get(Calendar.MONTH) == from.get(Calendar.MONTH)
                    && ti == fi) {
                simpleDateFormat = new SimpleDateFormat("今天 HH:mm", Locale.CHINA);
            } else if (to.get(Calendar.YEAR) == from.get(Calendar.YEAR)
                    && to.get(Calendar.MONTH) == from.get(Calendar.MONTH)
                    && ti - 1 == fi) {
                simpleDateFormat = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
            } else if (to.get(Calendar.YEAR) == from.get(Calendar.YEAR)) {
                simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
            }
            if (note.note.archived) {
                pcDeskIcon.setVisibility(VISIBLE);
            } else {
                pcDeskIcon.setVisibility(GONE);
            }
            timeText.setText(simpleDateFormat.format(from.getTime()));
            // This is the same lock rule as in checkLockThen. The text is hidden only while a
            // short password exists, so once shortPass is empty a note with notifyPending shows
            // its text again.
            if (note.note.notifyPending
                    && !TextUtils.isEmpty(ConfigStore.getInstance().shortPass)) {
                lockedLayout.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
            } else {
                lockedLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
            }
            groupIcon.setVisibility(note.note.selected ? VISIBLE : GONE);
        }

        /**
         * Does nothing when handed the same wrapper. Otherwise, if the note's content differs from
         * its text, content is replaced by text and the id is queued with NoteLoader, with no bind
         * now. The CONTENT_LOADED handler in this class later rebinds the visible row with that
         * id. Until then, a recycled view keeps showing its previous note.
         */
        public void setNote(NoteItem note) {
            if (note == this.note) {
                return;
            }
            this.note = note;
            if (!note.note.content.equals(note.note.text)) {
                note.note.content = note.note.text;
                NoteLoader.getInstance().enqueue(note.note.id);
            } else {
                bindView();
            }
        }

        public NoteItem getNote() {
            return note;
        }

        /**
         * Gives the anonymous listeners in this row a named way to reach the outer page.
         */
        final private NotesPage getNotesPage() {
            return NotesPage.this;
        }

    }

    /**
     * The vertical content of the bottom sheet: a title header above a list of icon rows, each
     * with a divider along its bottom edge.
     */
    private class MenuSheet extends LinearLayout {
        private TextView titleView;
        private LinearLayout itemContainer;

        public MenuSheet(Context context) {
            super(context);
            LinearLayout.LayoutParams sizeParams = null;
            setOrientation(LinearLayout.VERTICAL);
            sizeParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    AppUtils.scalePx(90));
            RelativeLayout header = new RelativeLayout(context);
            header.setBackgroundResource(R.drawable.framework_dialog_titlebg);
            addView(header, sizeParams);

            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleView.setTextColor(0xff000000);
            header.addView(titleView, titleParams);

            sizeParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            sizeParams.leftMargin = AppUtils.scalePx(60);
            sizeParams.rightMargin = AppUtils.scalePx(30);
            itemContainer = new LinearLayout(context);
            itemContainer.setOrientation(LinearLayout.VERTICAL);
            addView(itemContainer, sizeParams);
        }

        /**
         * Appends one fixed-height row with an icon and a label, attaches action to the whole row
         * and returns the row view.
         */
        public View addMenuItem(int icon, String title, View.OnClickListener action) {
            LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    AppUtils.scalePx(90));
            RelativeLayout item = new RelativeLayout(getContext());
            itemContainer.addView(item, sizeParams);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            LinearLayout content = new LinearLayout(getContext());
            item.addView(content, layoutParams);

            sizeParams = new LinearLayout.LayoutParams(
                    AppUtils.scalePx(60),
                    AppUtils.scalePx(60));
            sizeParams.gravity = Gravity.CENTER_VERTICAL;
            ImageView iconView = new ImageView(getContext());
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setImageResource(icon);
            content.addView(iconView, sizeParams);

            sizeParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            sizeParams.gravity = Gravity.CENTER_VERTICAL;
            sizeParams.leftMargin = AppUtils.scalePx(5);
            TextView titleView = new TextView(getContext());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleView.setTextColor(0xff000000);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(titleView, sizeParams);

            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    AppUtils.scalePx(1));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            View divider = new View(getContext());
            divider.setBackgroundColor(0xffe0e0e0);
            item.addView(divider, layoutParams);

            item.setOnClickListener(action);

            return item;
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }

    /**
     * Reacts to app-wide events by reloading the list, rebuilding or recounting the chips,
     * rebinding a row, or updating the status and advert bars.
     */
    private EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(EventType event, Object[] args) {
            if (event == EventType.LOGOUT) {
                loadNotes(selectedGroupId);
            } else if (event == EventType.DELNOTE) {
                loadNotes(selectedGroupId);
                // DELNOTE carries the deleted id as a Long in args[0]. A widget that shows that
                // note is rebound to -1, saved and redrawn; a widget id of -1 from
                // findWidgetIdByNote is treated as no widget.
                long id = (Long) args[0];
                int widgetId = ConfigStore.getInstance().findWidgetIdByNote(id);
                if (widgetId != -1) {
                    ConfigStore.getInstance().bindWidget(widgetId, -1L);
                    ConfigStore.getInstance().save();
                    NotesWidget.updateWidget(getContext(), widgetId);
                }
                // Only the counts change here, so the chips are relabeled without a rebuild, and a
                // chip that drops to zero stays until the next refreshGroups.
                refreshGroupCounts();
            } else if (event == EventType.LOGIN) {
                refreshButton.setVisibility(VISIBLE);
            } else if (event == EventType.NEWGROUP) {
                refreshGroups();
            } else if (event == EventType.CLEAR_ALLNOTES) {
                loadNotes(selectedGroupId);
                refreshGroups();
            } else if (event == EventType.NEWNOTE) {
                // Reloads for the new note; updateGroupHighlight and then refreshGroups pick up
                // any selection change addNote made before it dispatched this event.
                loadNotes(selectedGroupId);
                updateGroupHighlight();
                refreshGroups();
            } else if (event == EventType.RENAMEGROUP) {
                refreshGroups();
            } else if (event == EventType.DELGROUP) {
                // If the selected group no longer exists, the view falls back to all notes.
                // DEFAULT_GROUP and the filters are exempt. Groups are refreshed before loading so
                // the title and highlight match the new selection.
                if (selectedGroupId > DEFAULT_GROUP && !NoteManager.hasTag(selectedGroupId)) {
                    selectedGroupId = FILTER_ALL;
                }
                refreshGroups();
                loadNotes(selectedGroupId);
            } else if (event == EventType.RENEWAL) {
                // A renewal hides the status bar only while its pay button is visible, leaving
                // other messages in place.
                if (statusBar.isPayButtonVisible()) {
                    statusBar.setVisibility(GONE);
                }
            } else if (event == EventType.NETCONFIG_UPDATE) {
                // Advert content from NetConfig is applied only when an account exists; showing
                // the bar is left to AdvBar.
                if (ConfigStore.getInstance().hasAccount()) {
                    advBar.setAdvert(NetConfig.current.advTitle,
                            NetConfig.current.advContent,
                            NetConfig.current.advIcon,
                            NetConfig.current.advUrl);
                }
            } else if (event == EventType.CONTENT_LOADED) {
                // Rebinds the visible row for the loaded note, which completes the bind that
                // setNote deferred.
                long id = (Long) args[0];
                refreshItemContent(id);
            }
        }
    };

    /**
     * Exposes filteredNotes to the ListView. Rows are NoteItemView instances that are recycled
     * through convertView.
     */
    class NotesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return filteredNotes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoteItemView view;
            // Any convertView that isn't a NoteItemView is ignored, and a new row is built
            // instead.
            if (convertView == null || !(convertView instanceof NoteItemView)) {
                view = new NoteItemView(getContext());
            } else {
                view = (NoteItemView) convertView;
            }
            NoteItem note = filteredNotes.get(position);
            view.setNote(note);
            view.setFirstItemMargin(position == 0);
            return view;
        }
    }

    /**
     * Searches only the rows currently attached to the list and stops at the first match. A note
     * scrolled out of view isn't rebound here; it goes through setNote when its row is next
     * created or recycled.
     */
    private void refreshItemContent(long noteId) {
        int childCount = notesList.getChildCount();
        for (int i = 0; i < childCount; i++) {
            NoteItemView noteView = (NoteItemView) notesList.getChildAt(i);
            if (noteView != null && noteView.getNote().note.id == noteId) {
                noteView.bindView();
                break;
            }
        }
    }

    /**
     * Shows progress in the status bar while a sync runs and reports the outcome in the status bar
     * and a toast.
     */
    private SyncManager.SyncListener syncListener = new SyncManager.SyncListener() {
        @Override
        public void onSyncStart() {
            statusBar.showCloseMessage("同步中...");
        }

        @Override
        public void onSyncFinished(ApiResponse response) {
            String msg = null;
            // Each known failure code picks a message and a status-bar style: 1004, 1003 and 1008
            // show a closable message, 1013 shows the pay prompt, and 1 or any other code shows a
            // retry message. For 1003, the message depends on whether accountType is "wx".
            if (response == null || response.code != 0) {
                if (response.code == 1004) {
                    msg = "同步失败，该账号不存在";
                    statusBar.showCloseMessage(msg);
                } else if (response.code == 1003) {
                    if ("wx".equals(ConfigStore.getInstance().accountType)) {
                        msg = "同步失败，登录状态已过期，请重新登录";
                        statusBar.showCloseMessage(msg);
                    } else {
                        msg = "同步失败，密码错误";
                        statusBar.showCloseMessage(msg);
                    }
                } else if (response.code == 1008) {
                    msg = "同步失败，该账号还未激活，请先激活账号";
                    statusBar.showCloseMessage(msg);
                } else if (response.code == 1013) {
                    msg = "同步失败，账号已过期，请先续费";
                    statusBar.showPayPrompt(msg);
                } else if (response.code == 1) {
                    msg = "同步失败，请检查网络后重试";
                    statusBar.showRetryMessage(msg);
                } else {
                    msg = "同步失败， 请重试";
                    statusBar.showRetryMessage(msg);
                }
                ToastView.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            } else {
                // On success the bar hides and the list reloads. The tips check that follows
                // repeats what loadNotes already did.
                statusBar.setVisibility(GONE);
                loadNotes(selectedGroupId);
                if (filteredNotes.size() == 0) {
                    statusTips.showTips("未添加便签", "点击右上角按钮添加便签");
                }
            }
            // A non-empty server message is shown as an extra toast after both success and
            // failure.
            if (response != null && response.message != null && response.message.length() > 0) {
                ToastView.makeText(getContext(), response.message, Toast.LENGTH_LONG).show();
            }
        }
    };
}
