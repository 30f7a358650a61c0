/*
 * Shows the sync history of one note as a list and lets the user restore or open any past version
 * of it. setNotes stores the note and starts loadRecords, which shows a loading state, then
 * fetches and parses the history on a worker thread. The result is posted back to the UI thread,
 * which replaces the records list, sorts it newest first and refreshes the adapter. StatusTips and
 * the list are shown in turn, so only one of them is visible. Each row binds one record; its
 * restore button overwrites or recreates the local note and queues it for sync, and tapping the
 * rest of the row opens that version.
 */
package com.dorrodex.yunxiaoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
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

/**
 * The page's own state, the records list and the adapter, is only read or changed on the UI
 * thread. The worker thread in loadRecords builds a separate list and hands it over through post.
 */
public class SyncRecordPage extends BasePage  {

    private RelativeLayout titleBar;
    private ImageButton backButton;

    private ListView listView;
    private RecordAdapter adapter;
    private StatusTips statusTips;

    /**
     * This is the adapter's backing list. It is changed only inside the posted callback, so the
     * ListView never sees it half filled by the worker thread.
     */
    private ArrayList<SyncRecord> records;
    private SyncRecord selectedRecord;

    /**
     * This is the note whose history is listed. loadRecords reads its imagePath as the query key,
     * so setNotes must have run before any load or retry.
     */
    private Note notes;

    /**
     * The constructor only builds the views. Nothing is fetched until setNotes is called.
     */
    public SyncRecordPage(Context context) {
        super(context);

        records = new ArrayList<SyncRecord>();
        selectedRecord = null;

        initView(context);
    }

    /**
     * Builds a title bar pinned to the top, holding a centred title and a back button. Below it
     * sits a container in which StatusTips is centred over a full-size ListView.
     */
    private void initView(Context context) {
        setBackgroundColor(-986896);

        // title bar
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.getRealPixel(90));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleBar = new RelativeLayout(context);
        // The generated id is needed because the content container is placed with
        // RelativeLayout.BELOW against titleBar.getId(); without an id that rule has nothing to
        // anchor to.
        titleBar.setId(AppUtils.generateViewId());
        titleBar.setBackgroundColor(-12194);
        addView(titleBar, layoutParams);

        TextView titleText = new TextView(getContext());
        titleText.setText("同步记录");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleText.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleBar.addView(titleText, params2);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.CENTER_VERTICAL);
        params1.leftMargin = AppUtils.getRealPixel(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(backClickListener);
        titleBar.addView(backButton, params1);

        adapter = new RecordAdapter();
        RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params0.addRule(RelativeLayout.BELOW, titleBar.getId());
        params0.topMargin = AppUtils.getRealPixel(30);
        RelativeLayout rl = new RelativeLayout(getContext());
        addView(rl, params0);

        RelativeLayout.LayoutParams statusTipsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusTipsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        rl.addView(statusTips, statusTipsParams);
        // Hides the list while the tips show loading or a message, and shows it again when the
        // tips are hidden.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                listView.setVisibility(visible ? GONE : VISIBLE);
            }
        });
        // A retry reruns the whole load, including the loading state and the network call.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                loadRecords();
            }
        });

        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        listView = new ListView(getContext());
        rl.addView(listView, layoutParams1);
        listView.setVerticalScrollBarEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
        listView.setDividerHeight(0);
        // A transparent selector drawable, so a pressed row shows no highlight.
        listView.setSelector(new ColorDrawable(0));
        listView.setAdapter(adapter);
    }

    /**
     * Delegates to the hosting Activity's back handling. The page's context must be an Activity,
     * or the cast throws.
     */
    private OnClickListener backClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                ((Activity)getContext()).onBackPressed();
            }
        }
    };

    /**
     * The network request and JSON parsing run on a new thread, so the UI thread is not blocked.
     * All view and records updates happen in the Runnable given to post, which runs on the UI
     * thread. Every call starts its own thread and its own parsed list.
     */
    private void loadRecords() {
        statusTips.showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The user id and token come from the ConfigStore singleton, and the note is
                // identified by its imagePath.
                final ApiResponse response = ApiClient.teamNotesHistory(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, notes.imagePath);
                final ArrayList<SyncRecord> parsed = new ArrayList<>();
                // Parsing happens only for a non-null response with code 0. Otherwise parsed stays
                // empty and the posted callback takes its failure branch.
                if (response != null && response.code == 0) {
                    // An entry with a missing key or malformed content is skipped on its own. If none
                    // were kept, a successful response still ends in the empty message.
                    try {
                        // If data is not a JSON array, the outer catch leaves parsed empty.
                        // Because code is still 0, the user then sees the empty-history message
                        // rather than an error.
                        JSONArray jsonArray = new JSONArray(response.data);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject != null) {
                                SyncRecord o = new SyncRecord();
                                o.client = jsonObject.getString("client");
                                o.clientVer = jsonObject.getString("clientVer");
                                o.device = jsonObject.getString("device");
                                // The time is stored as received. bind treats it as seconds since
                                // the epoch, multiplying by 1000 before formatting.
                                o.time = jsonObject.getLong("time");
                                o.uname = jsonObject.getString("uname");

                                // content holds a JSON document inside a string, so it is parsed a
                                // second time. The entry is kept only when AppUtils.parseNote
                                // returns a note.
                                JSONObject jsonContent = new JSONObject(jsonObject.getString("content"));
                                Note note = AppUtils.parseNote(jsonContent);
                                if (note != null) {
                                    o.note = note;
                                    parsed.add(o);
                                }
                            }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure, records and the adapter are left untouched. The tips show
                        // the server's message, or a fixed text when the response or its message
                        // is null, and that hides the list.
                        if (response == null || response.code != 0) {
                            if (response == null || response.message == null) {
                                statusTips.showMessage("获取同步记录失败！");
                            } else {
                                statusTips.showMessage(response.message);
                            }
                        } else {
                            // Clearing first makes a repeated load replace the list instead of
                            // appending to it.
                            records.clear();

                            if (parsed.size() > 0) {
                                statusTips.hide();
                                records.addAll(parsed);
                                // Sorting relies on SyncRecord.compareTo, so the list is ordered
                                // by time in descending order.
                                Collections.sort(records);
                                adapter.notifyDataSetChanged();
                            } else {
                                statusTips.showMessage("暂无同步记录！");
                            }

                        }

                    }
                });

            }
        }).start();
    }

    /**
     * Sets the target note and starts a load at once. If it is called twice quickly, both threads
     * post results, and whichever callback runs last decides what is shown.
     */
    public void setNotes(Note notes) {
        this.notes = notes;
        loadRecords();
    }

    /**
     * Reads records directly by position. getItem returns null and getItemId returns 0, so row
     * data is reached only through getView.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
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
            // Recycled rows are reused as they are. A new RecordItemView is created only when the
            // list supplies no convertView.
            if (convertView == null) {
                convertView = new RecordItemView(getContext());
            }

            if (convertView instanceof RecordItemView) {
                SyncRecord record = records.get(position);
                ((RecordItemView)convertView).bind(record);
            }

            return convertView;
        }
    }

    /**
     * Holds the fields of one history entry together with the note version parsed from its
     * content.
     */
    private class SyncRecord implements Comparable<SyncRecord> {
        public String uname;
        public String client;
        public String clientVer;
        public long time;
        public String device;

        public Note note;

        // newest first
        @Override
        public int compareTo(SyncRecord other) {
            if (time == other.time) {
                return 0;
            }

            // Reverses the natural order: for times 200 and 100, comparing 100 with 200 returns 1,
            // so 100 sorts after 200. Equal times return 0, and the stable Collections.sort then
            // keeps them in server order.
            return time < other.time ? 1 : -1;
        }
    }

    /**
     * One list row is a white card of stacked text lines, with a restore button overlaid at its
     * top right. It remembers the bound record so its click handler can act on it.
     */
    private class RecordItemView extends RelativeLayout {
        private TextView timeText;
        private TextView contentText;
        private TextView accountText;
        private TextView clientText;
        private TextView idText;
        private ImageButton restoreButton;

        private LinearLayout contentLayout;

        private SyncRecord record;

        public RecordItemView(Context context) {
            super(context);

            setMinimumHeight(AppUtils.getRealPixel(120));

            // The card has a fixed height of 220 scaled pixels and 20/10 margins, so long content
            // cannot grow it; the summary line is cut off instead.
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.getRealPixel(220));
            layoutParams2.leftMargin = AppUtils.getRealPixel(20);
            layoutParams2.topMargin = AppUtils.getRealPixel(10);
            layoutParams2.rightMargin = AppUtils.getRealPixel(20);
            layoutParams2.bottomMargin = AppUtils.getRealPixel(10);
            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setBackgroundColor(Color.WHITE);
            addView(contentLayout, layoutParams2);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.getRealPixel(40), AppUtils.getRealPixel(40));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.topMargin = AppUtils.getRealPixel(20);
            layoutParams.rightMargin = AppUtils.getRealPixel(30);
            restoreButton = new ImageButton(context);
            restoreButton.setBitmapResources(R.drawable.synchistroy_restore_normal, R.drawable.synchistroy_restore_press);
            // The button is added to the row itself, not to the vertical card layout, so it floats
            // over the card's corner using the right and top margins.
            addView(restoreButton, layoutParams);
            restoreButton.setOnClickListener(clickListener);

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.leftMargin = AppUtils.getRealPixel(20);
            layoutParams1.rightMargin = AppUtils.getRealPixel(20);
            layoutParams1.topMargin = AppUtils.getRealPixel(20);
            timeText = new TextView(context);
            timeText.setTextColor(0xff333333);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            contentLayout.addView(timeText, layoutParams1);

            LinearLayout.LayoutParams layoutParams12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams12.leftMargin = AppUtils.getRealPixel(20);
            layoutParams12.rightMargin = AppUtils.getRealPixel(20);
            accountText = new TextView(context);
            accountText.setTextColor(0xff333333);
            accountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            contentLayout.addView(accountText, layoutParams12);

            LinearLayout.LayoutParams layoutParams2123 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2123.leftMargin = AppUtils.getRealPixel(20);
            layoutParams2123.rightMargin = AppUtils.getRealPixel(20);
            clientText = new TextView(context);
            clientText.setTextColor(0xff333333);
            clientText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            contentLayout.addView(clientText, layoutParams2123);

            LinearLayout.LayoutParams layoutParams22 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams22.leftMargin = AppUtils.getRealPixel(20);
            layoutParams22.rightMargin = AppUtils.getRealPixel(20);
            idText = new TextView(context);
            idText.setTextColor(0xff333333);
            idText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            contentLayout.addView(idText, layoutParams22);

            LinearLayout.LayoutParams layoutParams212 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams212.leftMargin = AppUtils.getRealPixel(20);
            layoutParams212.rightMargin = AppUtils.getRealPixel(20);
            layoutParams212.topMargin = AppUtils.getRealPixel(10);
            contentText = new TextView(context);
            contentText.setTextColor(0xff333333);
            // The summary is kept to one line and ends with an ellipsis, so it fits inside the
            // card's fixed height.
            contentText.setSingleLine(true);
            contentText.setEllipsize(TextUtils.TruncateAt.END);
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentLayout.addView(contentText, layoutParams212);

            // The whole row shares one listener with the restore button. The listener tells them
            // apart by comparing the clicked view with restoreButton.
            setOnClickListener(clickListener);
        }

        private OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == restoreButton) {
                    AlertDialog ad = new AlertDialog(getContext());
                    ad.setMessage("还原后现有内容将被覆盖，确定要还原吗？");
                    // The restore action is attached to the negative button, and the positive
                    // button is given no listener.
                    ad.setNegativeButton("还原", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The record's note id is looked up locally. If the note exists, only
                            // its text is replaced, its times are set to now, and it is refreshed,
                            // queued for sync and announced with UPDATENOTE. If not, the record's
                            // own note object is saved as a new note, announced with NEWNOTE and
                            // queued.
                            Note note = NoteManager.findNoteById(record.note.id);
                            if (note != null) {
                                note.text = record.note.text;
                                // The current time is stored in seconds, the same unit as the
                                // record times, and alarmTime and updatedTime are set to the same
                                // value.
                                note.alarmTime = System.currentTimeMillis() / 1000;
                                note.updatedTime = note.alarmTime;
                                NoteManager.refreshNote(note.id);
                                SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, true);
                                EventBus.dispatch(EventType.UPDATENOTE, note.id);
                            } else {
                                note = record.note;
                                NoteManager.saveNote(note);
                                EventBus.dispatch(EventType.NEWNOTE);
                                SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, true);
                            }

                        }
                    });
                    ad.setPositiveButton("取消", null);
                    ad.show();
                } else {
                    // Any tap outside the restore button opens the version stored in this record,
                    // not the current local note.
                    MainPage.getInstance().openNotePage(record.note, true, false, true);
                }
            }
        };

        /**
         * Fills every text line from the record and keeps the record for the click handler. It
         * must run before any click, because the handler reads record.note.
         */
        public void bind(SyncRecord record) {
            this.record = record;

            // The time is formatted with the device's default time zone. A new formatter is made
            // on every bind, so nothing is shared between rows.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.CHINA);
            String syncTime = sdf.format(record.time * 1000L);
            timeText.setText("同步时间：" + syncTime);

            String clientName = "";
            if ("pc".equals(record.client)) {
               clientName = "PC";
            } else if ("ios".equals(record.client)) {
               clientName = "iOS";
            } else if ("android".equals(record.client)) {
                clientName = "安卓";
            }

            // Known client codes map to a display name, and the version is added in parentheses.
            // For example, "ios" with version "5.1" gives "iOS(5.1)". An unknown code gives only
            // "(5.1)", and a null version prints as "(null)".
            clientName += "(" + record.clientVer + ")";
            clientText.setText("客户端：" + clientName);

            idText.setText("便签ID：" + record.note.id);

            accountText.setText("同步账号：" + record.uname);

            // The last line shows a summary of the record's note, built by
            // AppUtils.buildNoteSummary with the argument 100.
            SpannableString ss = AppUtils.buildNoteSummary(record.note, 100);
            contentText.setText(ss);
        }

        public SyncRecord getRecord() {
            return record;
        }
    }
}
