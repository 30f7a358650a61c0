/*
 * Shows a list of notes to pick from, narrowed by group and by a search keyword. A tapped note is
 * reported to a NoteSelectListener, and the page then closes itself through the activity's back
 * handling. The constructors build the view tree in initViews, which then loads notes, registers
 * with SyncManager and EventBus, and starts a sync; onDestroy removes both registrations.
 * refreshNotes fills allItems from NoteManager for the selected group, filter derives filtered
 * from it, and NoteAdapter draws filtered through recycled NoteItemView rows. A row whose note
 * text changed queues a load with NoteLoader and is redrawn when a CONTENT_LOADED event carries
 * its note id.
 */
package com.dorrodex.yunxiaoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.StatusBar;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.framework.Page;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NoteTextSpan;
import com.dorrodex.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.text.TextUtils;

/**
 * The rows and the page share some state: clickLocked debounces selection across every row,
 * noteListener receives the result, and selectedGroupId is -1 for all notes, 0 for the default
 * group, or a tag's start value.
 */
public class NotesSelPage extends BasePage {
    /**
     * Receives the page's outcome: onNoteSelected comes from a tap on a row whose note is not
     * pending, and onCancel comes from the back button or from onBack.
     */
    public interface NoteSelectListener {
        /**
         * id is the Note.id of the tapped row; the page calls activity.onBackPressed right after
         * this returns.
         */
        void onNoteSelected(long id);

        /**
         * 取消选择
         */
        void onCancel();
    }

    /**
     * Row model that refreshNotes builds fresh for each note. cachedText holds the note text last
     * handed to NoteLoader, so rebinding a row only queues a load when the text has changed since
     * then.
     */
    private static class NoteItem {
        public Note note;
        public String cachedText = "";
    }

    /**
     * Adapter over filtered, so every change to that list must be followed by
     * notifyDataSetChanged, which moveItem, filter and refreshNotes each do. getItem and getItemId
     * return null and 0; nothing in this page reads them, because each row carries its NoteItem
     * directly.
     */
    class NoteAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return filtered.size();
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
            NoteItemView itemView = null;
            // Reuses convertView only when it is a NoteItemView; otherwise it builds a new row,
            // which runs the full initViews layout.
            if (convertView == null || !(convertView instanceof NoteItemView)) {
                itemView = new NoteItemView(NotesSelPage.this.getContext());
            } else {
                itemView = (NoteItemView) convertView;
            }
            itemView.bind(filtered.get(position));
            // Only the top row drops its card's top margin to 0, and every other row keeps 20 dp.
            // Both branches are needed because a recycled view may have been at position 0 before.
            if (position == 0)
                itemView.setFirst(true);
            else
                itemView.setFirst(false);
            return itemView;
        }
    }

    /**
     * One list row: a white card with a preview of up to four lines and a timestamp, plus a
     * centered lock icon that replaces the preview for locked notes. Taps are handled by a
     * listener on the row itself, not by the ListView item click.
     */
    private class NoteItemView extends RelativeLayout {
        private NoteItem item;
        private RelativeLayout contentLayout;
        private TextView titleView;
        private TextView timeView;
        private LinearLayout lockedLayout;

        /**
         * Builds a card 150 dp tall with 20 dp side and top margins. Inside it sit a 100 dp
         * preview area and a time label aligned to the card bottom. The lock overlay stays hidden
         * until updateViews decides otherwise.
         */
        public void initViews(Context context){
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpHeight(150));
            lp.leftMargin = AppUtils.dpWidth(20);
            lp.rightMargin = AppUtils.dpWidth(20);
            lp.topMargin = AppUtils.dpWidth(20);
            contentLayout = new RelativeLayout(context);
            NoteItemView.this.addView(contentLayout, lp);
            contentLayout.setBackgroundColor(0xFFFFFFFF);

            lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpHeight(100));
            lp.topMargin = AppUtils.dpWidth(10);
            lp.leftMargin = AppUtils.dpWidth(15);
            lp.rightMargin = AppUtils.dpWidth(15);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            titleView.setMaxLines(4);
            titleView.setTextColor(0xff444444);
            titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
            contentLayout.addView(titleView, lp);

            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.leftMargin = AppUtils.dpWidth(15);
            lp.bottomMargin = AppUtils.dpWidth(5);
            timeView = new TextView(context);
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            timeView.setTextColor(0xFFCCCCCC);
            contentLayout.addView(timeView, lp);

            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            lockedLayout = new LinearLayout(context);
            lockedLayout.setOrientation(LinearLayout.VERTICAL);
            lockedLayout.setVisibility(View.GONE);
            // The lock layout is added to the row rather than the card, so CENTER_IN_PARENT
            // centers it over the whole row.
            NoteItemView.this.addView(lockedLayout, lp);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    AppUtils.dpWidth(60), AppUtils.dpWidth(60));
            llp.gravity = Gravity.CENTER_HORIZONTAL;

            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.locked);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            lockedLayout.addView(iv, llp);

            setOnClickListener(clickListener);
        }

        public void setFirst(boolean isFirst) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout
                    .getLayoutParams();
            if (isFirst == false)
                lp.topMargin = AppUtils.dpWidth(20);
            else
                lp.topMargin = 0;
            // Edits the existing LayoutParams and applies them again so the next layout pass uses
            // the new margin.
            contentLayout.setLayoutParams(lp);
        }

        /**
         * Does nothing when the same NoteItem is bound again, so redrawing a row that already
         * holds this item costs nothing.
         */
        public void bind(NoteItem item) {
            if (item == this.item)
                return;
            this.item = item;
            // When the note text differs from what was last queued, records it and asks NoteLoader
            // to load the note. The row is not redrawn here and keeps its previous contents until
            // a CONTENT_LOADED event reaches highlightNote. Otherwise the content is drawn
            // directly.
            if (item.cachedText.equals(item.note.text) == false) {
                item.cachedText = item.note.text;
                NoteLoader.getInstance().enqueue(item.note.id);
            } else {
                updateViews();
            }
        }

        /**
         * Used by highlightNote to match visible rows against a loaded note id; it returns null
         * until bind has run.
         */
        public NoteItem getItem(){
            return item;
        }
        /**
         * Every constructor finishes with initViews, so a row is fully built before the adapter
         * binds it.
         */
        public NoteItemView(Context context) {
            super(context);
            initViews(context);
        }

        public NoteItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initViews(context);
        }

        public NoteItemView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initViews(context);
        }

        /**
         * Redraws the row from the bound note: the preview text, a timestamp whose format depends
         * on how close alarmTime is to now, and the lock state.
         */
        private void updateViews() {
            titleView.setText(item.note.preview);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日 a hh:mm", Locale.CHINA);
            Calendar cal = Calendar.getInstance();
            Calendar noteCal = Calendar.getInstance();
            // Multiplying by 1000L turns the seconds value into milliseconds using long
            // arithmetic.
            noteCal.setTimeInMillis(item.note.alarmTime * 1000L);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int noteDay = noteCal.get(Calendar.DAY_OF_MONTH);

            // Picks a format by closeness to now. The same calendar day shows today; the previous
            // day within the same month shows yesterday; any other date this year drops the year;
            // older dates keep the full 12-hour form with the year. For example, on the 15th a
            // note from the 14th of the same month shows yesterday.
            if (cal.get(Calendar.YEAR) == noteCal.get(Calendar.YEAR) &&
                    cal.get(Calendar.MONTH) == noteCal.get(Calendar.MONTH) &&
                    day == noteDay) {
                fmt = new SimpleDateFormat("今天 HH:mm", Locale.CHINA);
            }
            else if (cal.get(Calendar.YEAR) == noteCal.get(Calendar.YEAR) &&
                    cal.get(Calendar.MONTH) == noteCal.get(Calendar.MONTH) &&
                    day - 1 == noteDay) {
                fmt = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
            }
            else if (cal.get(Calendar.YEAR) == noteCal.get(Calendar.YEAR)) {
                fmt = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
            }

            timeView.setText(fmt.format(noteCal.getTime()));

            // The lock overlay appears only when the note is pending and ConfigStore holds a
            // non-empty short password. In that case the preview is hidden, so the note's text is
            // not displayed.
            if (item.note.notifyPending == true && TextUtils.isEmpty(ConfigStore.getInstance().shortPass) == false) {
                lockedLayout.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
            } else {
                lockedLayout.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Selection goes through the page-wide clickLocked flag, so for one second after a
         * selection no row on this page accepts another tap. onStart clears the flag when the page
         * is shown again.
         */
        private View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked == false) {
                    // Pending notes cannot be picked; they get a toast instead and do not set the
                    // lock.
                    if (item.note.notifyPending == false) {
                        if (noteListener != null) {
                            noteListener.onNoteSelected(item.note.id);
                        }
                        // The listener is called before the back navigation, so the host has the
                        // id by the time the page closes.
                        Activity activity = (Activity) NoteItemView.this.getContext();
                        activity.onBackPressed();
                        // 一秒内屏蔽重复点击
                        clickLocked = true;
                        NoteItemView.this.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickLocked = false;
                            }
                        }, 1000);
                    } else {
                        Toast.makeText(NoteItemView.this.getContext(), "不能选择私密便签！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }
    /**
     * Fixed pool of three threads, created in initViews and shut down in onDestroy.
     */
    private ExecutorService executor = null;

    private SidebarMenuView sidebar;
    private RelativeLayout contentLayer;
    private RelativeLayout headerLayout;

    private NoteAdapter adapter;

    /**
     * allItems holds every note of the selected group in display order. filtered is the subset
     * that matches the search text, and it is what the adapter shows. Both lists hold the same
     * NoteItem objects, so cachedText survives filtering but not refreshNotes.
     */
    private ArrayList<NoteItem> allItems = new ArrayList<NotesSelPage.NoteItem>();
    private ArrayList<NoteItem> filtered = new ArrayList<NotesSelPage.NoteItem>();

    /**
     * -1 means all notes, 0 the default group, and any other value a tag's start field, as set by
     * the group chooser.
     */
    private int selectedGroupId = -1;

    private LinearLayout groupSelector;
    private TextView titleView;
    private ImageView arrowView;
    private ImageButton backButton;
    private RelativeLayout searchBox;
    private EditText searchEdit;
    private ImageButton clearButton;
    private ListView listView;
    private StatusTips statusTips;
    private boolean clickLocked = false;
    private NoteSelectListener noteListener;
    private StatusBar statusBar;

    /**
     * 初始化界面
     */
    private void initViews(Context context) {
        // Creates the executor only once per instance; onDestroy sets it back to null after
        // shutdown.
        if(executor == null)
            executor = Executors.newFixedThreadPool(3);
        setBackgroundResource(R.drawable.framework_menu_bg);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Everything visible lives in contentLayer, which is handed to the sidebar as its content.
        sidebar = new SidebarMenuView(context);
        this.addView(sidebar, lp);
        contentLayer = new RelativeLayout(context);
        sidebar.setContent(contentLayer);
        contentLayer.setBackgroundColor(0xFFF0F0F0);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpHeight(90));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerLayout = new RelativeLayout(context);
        // Generated ids are needed because the search box, status bar and list are placed with
        // BELOW rules that refer to these views by id.
        headerLayout.setId(AppUtils.generateId());
        headerLayout.setBackgroundColor(0xFFFFD05E);
        contentLayer.addView(headerLayout, lp);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        groupSelector = new LinearLayout(context);
        headerLayout.addView(groupSelector, lp);
        groupSelector.setOnClickListener(clickListener);

        LinearLayout.LayoutParams llp =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setTextColor(0xFF000000);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setText("选择便签");
        titleView.setGravity(Gravity.CENTER);
        groupSelector.addView(titleView, llp);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.leftMargin = AppUtils.dpWidth(5);
        llp.topMargin = AppUtils.dpWidth(3);
        arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.framework_drop_arrow);
        groupSelector.addView(arrowView, llp);
        arrowView.setVisibility(View.GONE);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = AppUtils.dpWidth(20);
        backButton = new ImageButton(context);
        headerLayout.addView(backButton, lp);
        backButton.setBitmapResources(R.drawable.framework_back_normal,
                R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        // Making the header focusable and requesting focus puts the initial focus on the header
        // rather than on the search field.
        headerLayout.setFocusableInTouchMode(true);
        headerLayout.requestFocus();

        lp = new RelativeLayout.LayoutParams(AppUtils.dpWidth(600), AppUtils.dpWidth(46));
        lp.topMargin = AppUtils.dpWidth(20);
        lp.addRule(RelativeLayout.BELOW, headerLayout.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        searchBox = new RelativeLayout(context);
        contentLayer.addView(searchBox, lp);
        GradientDrawable boxBgDrawable = new GradientDrawable();
        boxBgDrawable.setColor(0xFFFFFFFF);
        // A corner radius equal to the 46 dp box height rounds both ends fully into a pill shape.
        boxBgDrawable.setCornerRadius(AppUtils.dpWidth(46));
        boxBgDrawable.setStroke(1, 0xFFDDDDDD);
        searchBox.setBackground(boxBgDrawable);
        searchBox.setOnClickListener(clickListener);



        searchBox.setId(AppUtils.generateId());

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        searchEdit = new EditText(context);
        searchEdit.setHint("请输入搜索关键字");
        searchEdit.setHintTextColor(0xFFCCCCCC);
        searchEdit.setTextColor(0xFF000000);
        searchEdit.setSingleLine();
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.setPadding(AppUtils.dpWidth(10), 0, AppUtils.dpWidth(14), 0);
        searchEdit.setGravity(Gravity.CENTER_VERTICAL);
        searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        searchEdit.setBackground(null);
        searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.framework_searchbar_icon, 0, 0,
                0);
        searchBox.addView(searchEdit, lp);
        searchEdit.setOnClickListener(clickListener);
        // Every edit refilters through searchWatcher, including the reset done by the clear
        // button.
        searchEdit.addTextChangedListener(searchWatcher);
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        clearButton = new ImageButton(context);
        clearButton.setPadding(AppUtils.dpWidth(15), AppUtils.dpWidth(5), AppUtils.dpWidth(10),
                AppUtils.dpWidth(5));
        clearButton.setBitmapResources(R.drawable.framework_searchbar_clear_normal,
                R.drawable.framework_searchbar_clear_press);
        searchBox.addView(clearButton, lp);
        clearButton.setOnClickListener(clickListener);
        clearButton.setVisibility(View.GONE);
        adapter = new NoteAdapter();
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, searchBox.getId());
        lp.topMargin = AppUtils.dpWidth(20);
        listView = new ListView(context);
        contentLayer.addView(listView, lp);
        listView.setAdapter(adapter);
        listView.setFadingEdgeLength(0);
        ColorDrawable color = new ColorDrawable();
        color.setAlpha(0);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        // Row taps are handled by each NoteItemView's own click listener, so this item click
        // handler does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpHeight(80));
        lp.addRule(RelativeLayout.BELOW, headerLayout.getId());
        // The status bar sits just under the header, overlapping it by 5 dp. It lies above the
        // search box and the list because it is added after them.
        lp.topMargin = -AppUtils.dpHeight(5);
        statusBar = new StatusBar(context);
        contentLayer.addView(statusBar, lp);
        statusBar.setVisibility(View.GONE);
        statusBar.setOnRetryListener(new StatusBar.OnRetryListener() {
            @Override
            public void onRetry() {
                SyncManager.startSync(true);
            }
        });
        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        contentLayer.addView(statusTips, lp);
        statusTips.setVisibility(View.GONE);
        // Keeps the list and the status tips mutually exclusive: showing a tip hides the list, and
        // hiding the tip shows the list again.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                listView.setVisibility(visible == false ? View.VISIBLE : View.GONE);
            }
        });
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                SyncManager.startSync(true);
            }
        });
        // The first refresh must come after every view exists, because refreshNotes reads
        // searchEdit and drives statusTips and the adapter. The sync listener is registered before
        // startSync(false), so the start and finish callbacks of that sync reach this page.
        refreshGroupArrow();
        updateTitle();
        refreshNotes(selectedGroupId);
        SyncManager.addListener(syncListener);
        SyncManager.startSync(false);
        EventBus.addListener(eventListener);
    }

    /**
     * Reports sync progress in the status bar; it is registered in initViews and removed in
     * onDestroy.
     */
    private SyncManager.SyncListener syncListener = new SyncManager.SyncListener() {
        @Override
        public void onSyncStart() {
            statusBar.showCloseMessage("同步中...");
        }

        @Override
        public void onSyncFinished(ApiResponse response) {
            // Nonzero codes map to specific messages: 1004, 1003 and 1008 show closable messages,
            // and 1013 shows the renewal prompt. Code 1 and any other code show a retry message,
            // whose retry action restarts the sync with startSync(true).
            if (response == null || response.code != 0) {
                if (response.code == 1004) {
                    statusBar.showCloseMessage("同步失败，该账号不存在");
                } else if (response.code == 1003) {
                    statusBar.showCloseMessage("同步失败，密码错误");
                } else if (response.code == 1008) {
                    statusBar.showCloseMessage("同步失败，该账号还未激活，请先激活账号");
                } else if (response.code == 1013) {
                    statusBar.showPayPrompt("同步失败，账号已过期，请先续费");
                } else if (response.code == 1) {
                    statusBar.showRetryMessage("同步失败，请检查网络后重试");
                } else {
                    statusBar.showRetryMessage("同步失败， 请重试");
                }
            } else {
                // On success the list is rebuilt from NoteManager, so it reflects the synced
                // notes, and the empty tip is shown when nothing is left.
                statusBar.setVisibility(View.GONE);
                refreshNotes(selectedGroupId);
                if(filtered.size() == 0){
                    statusTips.showEmptyTip("未添加便签", "点击右上角按钮添加便签");
                }
            }

            // Any non-empty server message is shown as a long toast, after both success and
            // failure.
            if (response != null && response.message != null && response.message.length() > 0) {
                ToastView.makeText(getContext(), response.message, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Refilters on every change of the search text and shows the clear button only while there is
     * text.
     */
    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String text = s.toString();
            filter(text);
            if (text.length() > 0)
                clearButton.setVisibility(View.VISIBLE);
            else
                clearButton.setVisibility(View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Keeps the page in step with app-wide events. Login and logout refresh the title and sidebar,
     * note and group changes reload or relabel the list, and CONTENT_LOADED redraws the row of the
     * loaded note.
     */
    private EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(EventType type, Object[] args) {
            if (type == EventType.LOGOUT) {
                updateTitle();
                sidebar.updateStatus();
            } else if (type == EventType.DELNOTE) {
                refreshNotes(selectedGroupId);
            } else if (type == EventType.LOGIN) {
                updateTitle();
                sidebar.updateStatus();
            } else if (type == EventType.NEWGROUP) {
                refreshGroupArrow();
            } else if (type == EventType.NEWNOTE) {
                refreshNotes(selectedGroupId);
            } else if (type == EventType.RENAMEGROUP) {
                updateTitle();
            } else if (type == EventType.DELGROUP) {
                // If the selected tag no longer exists, falls back to all notes. The default group
                // 0 is kept because it is not a tag.
                if (selectedGroupId != 0 && NoteManager.hasTag(selectedGroupId) == false) {
                    selectedGroupId = -1;
                }
                refreshGroupArrow();
                updateTitle();
                refreshNotes(selectedGroupId);
            } else if (type == EventType.RENEWAL) {
                // After a renewal, hides the status bar only when it shows the pay prompt, so
                // other messages stay visible.
                if (statusBar.isPayButtonVisible()) {
                    statusBar.setVisibility(View.GONE);
                }
            } else if (type == EventType.CONTENT_LOADED) {
                // args[0] carries the loaded note's id as a boxed Long.
                long noteId = (Long) args[0];
                highlightNote(noteId);
            }
        }
    };

    /**
     * Handles taps in the header and the search box. Taps on the search box or the search field
     * match no branch and do nothing here.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (noteListener != null)
                    noteListener.onCancel();
                // Tells the listener first, then leaves through the activity's back handling.
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            } else if (v == clearButton) {
                searchEdit.setText("");
            } else if (v == groupSelector) {
                // Groups with no notes are left out of the chooser. Decrementing i after a removal
                // keeps the loop from skipping the element that shifted into slot i.
                final ArrayList<NoteTextSpan> tags = NoteManager.getTags();
                for (int i = 0; i < tags.size(); i++) {
                    if (NoteManager.countInGroup(tags.get(i).start) == 0) {
                        tags.remove(i);
                        i--;
                    }
                }
                // The chooser lists two fixed entries before the tags, so any position p above 1
                // maps to tags[p - 2]. For example, with tags A and B, position 3 selects B's
                // start value. Position 0 selects all notes (-1) and position 1 the default group
                // (0).
                String items[] = new String[tags.size() + 2];
                items[0] = "全部便签";
                items[1] = "默认便签";
                for (int i = 0; i < tags.size(); i++) {
                    items[i + 2] = tags.get(i).content;
                }
                ChoicePage cp = new ChoicePage(getContext());
                cp.setTitle("请选择便签分组");
                cp.setItems(items, new ChoicePage.ChoiceItemListener() {
                    @Override
                    public void onItemSelected(View myself, int position) {
                        if (position > 1) {
                            selectedGroupId = tags.get(position - 2).start;
                        } else if (position == 0) {
                            selectedGroupId = -1;
                        } else {
                            selectedGroupId = 0;
                        }
                        refreshNotes(selectedGroupId);
                        updateTitle();
                        // Once the choice is applied, the chooser is removed through MainPage.
                        MainPage.getInstance().dismissOverlay((Page) myself);
                    }
                });
                MainPage.getInstance().showOverlayPlain(cp);
            }
        }
    };

    /**
     * Moves an existing item to a new index in filtered and redraws the list. allItems keeps its
     * order, so the next filter or refresh restores the original position.
     */
    private void moveItem(NoteItem item, int position) {
        filtered.remove(item);
        filtered.add(position, item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds filtered from allItems. A null or empty keyword keeps everything. Otherwise an item
     * stays when its preview or its extraInfo contains the keyword, both lowercased, so typing
     * "Abc" matches a preview of "xABCy".
     */
    private void filter(String filter) {
        filtered.clear();
        if (filter == null || filter.length() == 0) {
            filtered.addAll(allItems);
        } else {
            String keyword = filter.toLowerCase();
            int size = allItems.size();
            for (int i = 0; i < size; i++) {
                NoteItem item = allItems.get(i);
                if (item.note.preview == null
                        || item.note.preview.toString().toLowerCase().contains(keyword) == false) {
                    if (item.note.extraInfo == null || item.note.extraInfo.toLowerCase().contains(keyword) == false)
                        continue;
                }
                filtered.add(item);
            }
        }
        // Only hides the tips; an empty result leaves whatever tip was already shown, because the
        // empty tip is shown by refreshNotes and by the sync callback.
        if (filtered.size() > 0)
            statusTips.hide();
        adapter.notifyDataSetChanged();
    }

    /**
     * The drop arrow appears only when NoteManager reports more than one tag; a null list, or zero
     * or one tag, hides it.
     */
    private void refreshGroupArrow() {
        ArrayList<NoteTextSpan> tags = NoteManager.getTags();
        if (tags != null && tags.size() > 1) {
            arrowView.setVisibility(View.VISIBLE);
        } else
            arrowView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds both lists for the given group with new NoteItem objects, so cachedText starts over
     * for each note and the next bind compares the text afresh.
     */
    private void refreshNotes(int group) {
        filtered.clear();
        ArrayList<Note> notes = NoteManager.getNotesInGroup(group);
        if (notes != null) {
            // Walks the manager's list backwards, so its last note is shown first.
            for (int i = notes.size() - 1; i >= 0; i--) {
                Note note = notes.get(i);
                NoteItem item = new NoteItem();
                item.note = note;
                filtered.add(item);
            }
        }
        allItems.clear();
        allItems.addAll(filtered);
        // Applies the current search text again so that a refresh keeps an active search; filter
        // then replaces filtered.
        if (searchEdit.getText().length() > 0)
            filter(searchEdit.getText().toString());
        if (filtered.size() == 0) {
            statusTips.showEmptyTip("未添加便签", "点击右上角按钮添加便签");
        } else
            statusTips.hide();
        adapter.notifyDataSetChanged();
    }

    /**
     * 便签内容加载完成后刷新对应的列表项
     *
     * @param id 便签id
     */
    private void highlightNote(long id) {
        // Only rows currently attached to the list are checked. A row that is off screen redraws
        // on its next bind, because its cachedText already matches the note text.
        int childCount = listView.getChildCount();

        for (int i = 0; i < childCount; i++) {
            NoteItemView v = (NoteItemView) listView.getChildAt(i);
            // Each attached child is cast to NoteItemView, and the loop stops at the first row
            // whose note id matches.
            if (v != null && v.getItem().note.id == id) {
                v.updateViews();
                break;
            }
        }
    }

    /**
     * A tag found for the selected id wins. Otherwise 0 gives the default-group title, and any
     * other id, including -1, gives the all-notes title.
     */
    private void updateTitle() {
        NoteTextSpan tag = NoteManager.findTagById(selectedGroupId);
        String text = "全部便签";
        if (selectedGroupId == 0) {
            text = "默认分组";
        }
        if (tag != null) {
            text = tag.content;
        }
        titleView.setText(text);
    }

    /**
     * The lock is cleared before super.onStart, so rows accept taps again when the page returns
     * after a selection.
     */
    @Override
    public void onStart() {
        clickLocked = false;// 重置点击锁
        super.onStart();
    }

    /**
     * 关闭时操作
     */
    @Override
    public void onStop() {
        // Hides the keyboard through MainPage's activity so the search field's keyboard does not
        // stay up after the page stops.
        AppUtils.hideKeyboard((Activity) MainPage.getInstance().getContext());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the executor and removes both listeners; without the removals, SyncManager and
        // EventBus would keep calling into this destroyed page.
        super.onDestroy();
        if(executor != null){
            executor.shutdown();
            executor.shutdownNow();
            executor = null;
        }
        SyncManager.removeListener(syncListener);
        EventBus.removeListener(eventListener);
    }

    /**
     * With a listener set, back reports a cancel and returns true, consuming the event; without
     * one, the base page handles it.
     */
    @Override
    public boolean onBack() {
        if (noteListener != null) {
            noteListener.onCancel();
            return true;
        }
        return super.onBack();
    }

    /**
     * 构造函数
     */
    public NotesSelPage(Context context) {
        // Every constructor builds the full page through initViews, which also starts a sync.
        super(context);
        initViews(context);
    }

    /**
     * 构造函数
     */
    public NotesSelPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * 构造函数
     */
    public NotesSelPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Only one listener is kept, and a later call replaces the earlier one. Passing null turns off
     * both callbacks and makes onBack fall through to the base page.
     */
    public void setOnNoteSelectedListener(NoteSelectListener listener) {
        noteListener = listener;
    }

}
