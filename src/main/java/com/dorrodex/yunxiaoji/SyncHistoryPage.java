/*
 * Fetches the user's sync history from the server on a background thread and turns each history
 * entry's list of changes into SyncItem rows. The rows are sorted newest first and shown as
 * ItemView cards in a ListView. The results and any error are passed back to the UI thread through
 * post, which is the only place the shared items list and the adapter are updated. A StatusTips
 * view shares the list area with the list, hides the list while it shows loading or a message, and
 * its retry runs the load again. Tapping a card opens its note for viewing, while its restore
 * button asks for confirmation and then writes the historical note into local storage and queues
 * it for sync.
 */
package com.dorrodex.yunxiaoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// 同步记录 
public class SyncHistoryPage extends BasePage {

    private RelativeLayout titleBar;
    private ImageButton backButton;
    private HistoryAdapter adapter;
    private ListView listView;
    private StatusTips statusTips;

    /**
     * Backing list read directly by HistoryAdapter; it is replaced only inside the posted
     * UI-thread runnable, followed by notifyDataSetChanged.
     */
    private ArrayList<SyncItem> items = new ArrayList<SyncItem>();
    private SyncItem current = null;

    public SyncHistoryPage(Context context) {
        super(context);
        // Building the views also starts the first load, so the page begins fetching as soon as it
        // is constructed.
        initViews(context);
    }

    private void initViews(Context context) {
        setBackgroundColor(0xFFF0F0F0);

        RelativeLayout.LayoutParams params = null;
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(90));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // The generated id lets the list area be placed BELOW this bar further down.
        titleBar.setId(AppUtils.generateViewId());
        titleBar.setBackgroundColor(0xFFFFD05E);
        addView(titleBar, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView label = new TextView(getContext());
        label.setText("同步记录");
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        label.setTextColor(Color.BLACK);
        titleBar.addView(label, params);

        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = AppUtils.dp(13);
        
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(backClickListener);
        titleBar.addView(backButton, params);

        adapter = new HistoryAdapter();
        
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, titleBar.getId());
        // The list area sits 30dp under the title bar and holds both the status tips and the list
        // stacked in the same space, so only their visibility decides which one the user sees.
        params.topMargin = AppUtils.dp(30);
        RelativeLayout listAreaView = new RelativeLayout(getContext());
        addView(listAreaView, params);
        
        // 状态提示
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        listAreaView.addView(statusTips, params);
        
        // This callback uses listView, which is assigned further down, so it must not fire before
        // the list is created; loading starts only after that assignment.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            
            @Override
            public void onVisibleChanged(boolean isVisible) {
                // The list is hidden whenever a loading or message tip is showing.
                listView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            }
        });
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            
            @Override
            public void onRetry() {
                // Retry reruns the whole load, including the loading tip, and a successful result
                // replaces the list rather than appending to it.
                loadSyncRecords();
            }
        });
        
        // 数据列表 
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listView = new ListView(getContext());
        listAreaView.addView(listView, params);
        
        listView.setVerticalScrollBarEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setDividerHeight(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setAdapter(adapter);
        
        // Called last so that listView and adapter already exist when the tips and the result
        // callback touch them.
        loadSyncRecords();
    }
    
    /**
     * Shows the loading tip, then fetches and parses on a new thread and hands the result to the
     * UI thread. Each call starts its own thread, and each one that succeeds clears and refills
     * items.
     */
    private void loadSyncRecords() {
        statusTips.showLoading();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // getHistory returns the response directly instead of through a callback, so it is
                // called here off the UI thread, using the uid and token held by the ConfigStore
                // singleton.
                final ApiResponse response = ApiClient.getHistory(ConfigStore.getInstance().uid
                        , ConfigStore.getInstance().token);
                
                // Built only on this worker thread and handed to the UI thread through the final
                // capture, so items itself is never touched off the UI thread.
                final ArrayList<SyncItem> parsed = new ArrayList<SyncItem>();
                // With a null response or a non-zero code nothing is parsed; the posted step below
                // turns that case into an error message.
                if(response != null && response.code == 0) {
                    // A malformed history entry is skipped on its own. Entries before and after it
                    // are still parsed and shown.
                    try {
                        // If data is not a JSON array the outer catch leaves parsed empty. With
                        // code 0 this then shows the empty-records message instead of an error.
                        JSONArray histories = new JSONArray(response.data);
                        for(int i = 0; i < histories.length(); i ++) {
                            try {
                            JSONObject history = histories.getJSONObject(i);
                            
                            // The entry's "item" value is itself JSON text and is parsed a second
                            // time below. A missing key throws, and the inner catch drops only
                            // this entry.
                            String strItem = history.getString("item");
                            if(strItem != null) {
                                // 客户端
                                // 客户端版本号
                                // 设备信息
                                // 同步时间
                                JSONObject obj = new JSONObject(strItem);
                                // These four values describe the whole entry; if any one is
                                // missing the entry is dropped. time is in seconds, which bind
                                // converts to milliseconds.
                                String client = obj.getString("client");
                                String clientVersion = obj.getString("clientVer");
                                String device = obj.getString("device");
                                long time = obj.getLong("time");
                                
                                // One entry can hold several note changes, and each becomes its
                                // own row with copies of the entry's client, device, time and
                                // version. For example, an entry with 3 changes yields 3 rows
                                // sharing one time. If change j throws, rows already added for
                                // earlier changes stay in parsed.
                                JSONArray items = obj.getJSONArray("items");
                                for(int j = 0; j < items.length(); j ++) {
                                    SyncItem item = new SyncItem();
                                    JSONObject info = items.getJSONObject(j);
                                    item.op = info.getString("op");
                                    // 同步便签内容 
                                    item.note = AppUtils.noteFromJson(new JSONObject(info.getString("content")));
                                    item.client = client;
                                    item.device = device;
                                    item.time = time;
                                    item.clientVersion = clientVersion;
                                    
                                    // Rows without a note are dropped because bind reads
                                    // item.note.id.
                                    if(item.note != null)
                                        parsed.add(item);
                                }
                            }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // post runs this on the UI thread, where statusTips, items and the adapter may be
                // changed safely.
                post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The error branch returns before items is cleared, so rows from an
                        // earlier successful load stay in the list. The server's message is shown
                        // when present, and a generic failure text otherwise.
                        if(response == null || response.code != 0) {
                            if(response == null || response.message == null) 
                                statusTips.showMessage("获取同步记录失败！");
                            else 
                                statusTips.showMessage(response.message);
                            return;
                        }
                        
                        // Clearing first keeps a retry or reload from adding the same rows twice.
                        items.clear();
                        if(parsed.size() > 0) {
                            statusTips.showContent();
                            items.addAll(parsed);
                            // Uses SyncItem.compareTo, so the newest sync time comes first.
                            Collections.sort(items);
                            adapter.notifyDataSetChanged();
                        }else {
                            // With no rows the message tip is shown, which also hides the list
                            // through the visibility listener.
                            if(response.message == null)
                                statusTips.showMessage("暂无同步记录！");
                            else 
                                statusTips.showMessage(response.message);
                        }
                    }
                });
                
            }
        }).start();
    }
    
    private OnClickListener backClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The cast needs this page's context to be an Activity.
            if(v == backButton)
                ((Activity)getContext()).onBackPressed();
        }
    };
    
    /**
     * Reads the outer items list directly. getItem and getItemId return placeholders, so the row
     * data reaches a row only through ItemView.bind.
     */
    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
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
            View view = convertView;
            
            if(view == null) {
                // A new card is made only when there is no recycled view; recycled cards are
                // refilled by bind.
                view = new ItemView(getContext());
            }
            
            if(view instanceof ItemView) 
                ((ItemView)view).bind(items.get(position));
            
            return view;
        }
        
    }
    
    /**
     * A card made of a white container with five text lines and a restore button laid over its
     * top-right corner. bind stores the row in item, and the click listener reads it from there.
     */
    private class ItemView extends RelativeLayout {

        private LinearLayout textContainer;
        private ImageButton restoreButton;
        private TextView operationText;
        private TextView timeText;
        private TextView clientText;
        private TextView idText;
        private TextView contentText;
        
        private SyncItem item;
        
        public ItemView(Context context) {
            super(context);

            // The container below is a fixed 220dp tall with 10dp top and bottom margins, so each
            // card takes about 240dp, more than this minimum.
            setMinimumHeight(AppUtils.dp(120));
            
            RelativeLayout.LayoutParams params = null;
            LinearLayout.LayoutParams lParams = null;
            
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dp(220));
            params.leftMargin = AppUtils.dp(20);
            params.topMargin = AppUtils.dp(10);
            params.rightMargin = AppUtils.dp(20);
            params.bottomMargin = AppUtils.dp(10);
            textContainer = new LinearLayout(context);
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setBackgroundColor(Color.WHITE);
            addView(textContainer, params);
            
            // The container is inset 20dp from the right and the button 30dp, so the button sits
            // 10dp inside the card's right edge and 10dp below the card's top.
            params = new RelativeLayout.LayoutParams(AppUtils.dp(40), AppUtils.dp(40));
            params.addRule(ALIGN_PARENT_RIGHT);
            params.topMargin = AppUtils.dp(20);
            params.rightMargin = AppUtils.dp(30);
            restoreButton = new ImageButton(context);
            restoreButton.setBitmapResources(R.drawable.synchistroy_restore_normal, R.drawable.synchistroy_restore_press);
            addView(restoreButton, params);
            // This same listener is also set on the whole card further down; onClick tells the two
            // apart by comparing v with restoreButton.
            restoreButton.setOnClickListener(restoreClickListener);
            
            lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = AppUtils.dp(20);
            lParams.rightMargin = AppUtils.dp(20);
            lParams.topMargin = AppUtils.dp(20);
            operationText = new TextView(context);
            operationText.setTextColor(0xFF333333);
            operationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textContainer.addView(operationText, lParams);
            
            lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = AppUtils.dp(20);
            lParams.rightMargin = AppUtils.dp(20);
            timeText = new TextView(context);
            timeText.setTextColor(0xFF333333);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textContainer.addView(timeText, lParams);
            
            lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = AppUtils.dp(20);
            lParams.rightMargin = AppUtils.dp(20);
            clientText = new TextView(context);
            clientText.setTextColor(0xFF333333);
            clientText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textContainer.addView(clientText, lParams);
            
            lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = AppUtils.dp(20);
            lParams.rightMargin = AppUtils.dp(20);
            idText = new TextView(context);
            idText.setTextColor(0xFF333333);
            idText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            textContainer.addView(idText, lParams);
            
            lParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.leftMargin = AppUtils.dp(20);
            lParams.rightMargin = AppUtils.dp(20);
            lParams.topMargin = AppUtils.dp(10);
            contentText = new TextView(context);
            contentText.setTextColor(0xFF333333);
            // Only one line of the note text is shown, cut off with an ellipsis.
            contentText.setSingleLine(true);
            contentText.setEllipsize(TextUtils.TruncateAt.END);
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textContainer.addView(contentText, lParams);
            
            setOnClickListener(restoreClickListener);
        }
        
        
        /**
         * Fills every text line from the given row and keeps it for the click handlers.
         */
        public void bind(SyncItem item) {
            this.item = item;
            
            // Each label is the 3-character prefix "操作：" followed by a 2-character word, so span 3
            // to 5 colours only that word. For example, "操作：修改" has length 5 and indices 3 and 4
            // are blue. An op outside add, mod and del leaves operationText as it was.
            if("mod".equals(item.op)) {
                SpannableString strOp = new SpannableString("操作：修改");
                strOp.setSpan(new ForegroundColorSpan(0xFF2092D4), 3, 5
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                operationText.setText(strOp);
            }else if("add".equals(item.op)) {
                SpannableString strOp = new SpannableString("操作：新增");
                strOp.setSpan(new ForegroundColorSpan(0xFFFF9900), 3, 5
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                operationText.setText(strOp);
            }else if("del".equals(item.op)) {
                SpannableString strOp = new SpannableString("操作：删除");
                strOp.setSpan(new ForegroundColorSpan(0xFFFF3300), 3, 5
                        , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                operationText.setText(strOp);
            }

            // The format uses the device's default time zone, and the stored seconds are
            // multiplied by 1000 because format expects milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            timeText.setText("同步时间：" + sdf.format(item.time * 1000));

            // Only pc, ios and android get a name; any other client shows just the version in
            // parentheses.
            String client = "";
            if("pc".equals(item.client))
                client = "PC";
            else if("ios".equals(item.client)) 
                client = "iOS";
            else if("android".equals(item.client)) 
                client = "安卓";
            
            client += "(" + item.clientVersion + ")";
            
            clientText.setText("客户端：" + client);
            
            idText.setText("便签ID：" + item.note.id);

            SpannableString noteText = AppUtils.buildContentSpan(item.note, 100);

            contentText.setText(noteText);
        }
        
        public SyncItem getItem2() {
            return item;
        }
        
        private OnClickListener restoreClickListener = new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The restore button asks for confirmation, while a tap anywhere else on the card
                // opens the note.
                if(v == restoreButton) {
                    
                    AlertDialog dialog = new AlertDialog(getContext());

                    // The overwrite warning is left out for a deleted note.
                    if(!"del".equals(item.op))
                        dialog.setMessage("还原后现有内容将被覆盖，确定要还原吗？");
                    else 
                        dialog.setMessage("确定要还原吗？");
                    
                    // The restore action is placed on the dialog's negative button and cancel on
                    // the positive one, whose null listener adds no action of its own.
                    dialog.setNegativeButton("还原"
                            , new OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                	// If a local note with the same id exists, only its text is
                                	// replaced and it is updated in place. Otherwise the
                                	// historical Note object held by this row is saved as a new
                                	// note.
                                	Note db = NoteManager.findNoteById(item.note.id);
                                	if(db != null) {
                                		db.text = item.note.text;
                                		// The chained assignment sets both fields to the current
                                		// time in seconds.
                                		db.alarmTime = db.updatedTime =  System.currentTimeMillis() / 1000;
                                		// After the local change the note is queued for sync and
                                		// an event is dispatched, so other screens and the server
                                		// pick up the restored text.
                                		NoteManager.refreshNote(db.id);
                                		
                                		SyncManager.addSyncInfo(db.id, SyncManager.SyncInfo.TYPE_NOTE, true);
                                		
                                		EventBus.dispatch(EventType.UPDATENOTE, db.id);
                                	}else {
                                		Note newone = item.note;
                                		
                                		// The same Note instance stays referenced by this row, so
                                		// restoring the same card again will find it locally and
                                		// take the update path.
                                		NoteManager.saveNote(newone);
                                		
                                		EventBus.dispatch(EventType.NEWNOTE);
                                		
                                		SyncManager.addSyncInfo(newone.id, SyncManager.SyncInfo.TYPE_NOTE, true);
                                	}
                                }
                            });
                    dialog.setPositiveButton("取消", null);
                    dialog.show();
                    
                }else {
                    // 打开便签编辑页面进行查看
                    MainPage.getInstance().openNotePage(item.note, true, false, true);
                }
            }
        };
        
    }
    
    /**
     * One change to one note taken from a history entry. Rows from the same entry share time,
     * client, clientVersion and device.
     */
    private class SyncItem implements Comparable<SyncItem> {
        
        public String op; // 变更内容（add新增 mod修改 del删除 ）
        public long time; // 同步时间
        public String client; // 同步的客户端类型
        public String clientVersion; // 同步的客户端版本 
        public String device; // 历史同步的设备的信息
        public Note note; // 新的便签内容

        @Override
        public int compareTo(SyncItem another) {
            // Orders by descending time: for times 100 and 200, the 200 row comes first. Equal
            // times return 0, and because Collections.sort is stable, rows from the same entry
            // keep their parse order.
            if(time == another.time) return 0;
            else return time < another.time ? 1 : -1;
        }
        
    }
}
