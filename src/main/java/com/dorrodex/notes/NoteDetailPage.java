/*
 * Shows one note as an editable task list under a header bar with back, title, add and more
 * controls, and writes edits back into the note. setNotes fills the title and parses note.text
 * into the list. Every edit from the list or from the add page then goes through saveContent,
 * which stores the list text in the note and hands it to MainPage when it differs from lastText. A
 * sync listener registered at construction reloads the note when a sync update arrives for it, and
 * onDestroy removes that listener. setReadOnly sets locked, which stops saves, title edits and
 * sync reloads.
 */
package com.dorrodex.notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.EventBus;
import com.dorrodex.yunxiaoji.EventType;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.SyncManager;

import java.util.ArrayList;

public class NoteDetailPage extends BasePage {

    private RelativeLayout headerBar;

    private com.dorrodex.ctrls.IconTextView titleView;

    private ImageButton backButton;

    private ImageButton addButton;

    private ImageButton moreButton;

    private LinearLayout actionButtons;

    private com.dorrodex.ctrls.PopupMenuView actionMenu;

    /**
     * The four menu option views are rebuilt on every more-button tap, and clickListener matches a
     * click against them by identity, so only the entries added last can match.
     */
    private View setTeamOption;

    private View sendOption;

    private View clearDoneOption;

    private View teamSettingsOption;

    /**
     * Null until setNotes runs; the title, more-menu and sync handlers all read it, so setNotes
     * must be called before any of them fire.
     */
    private Note note;

    /**
     * Text last loaded or saved. saveContent compares against it to skip unchanged saves, and the
     * sync listener compares it with note.text to detect a change made outside this page.
     */
    private String lastText;

    /**
     * Set only by setReadOnly and never cleared here; while true, saveContent, title editing and
     * sync reloads all return early.
     */
    private boolean locked;

    private TaskListView itemsView;

    private com.dorrodex.ctrls.LoadingView processingView;

    /**
     * Stops sendAsImage from starting a second render thread while one is still running.
     */
    private boolean sending;

    public NoteDetailPage(Context context) {
        super(context);
        buildLayout(context);
    }

    /**
     * Builds the view tree. The header bar gets a generated id so the list and the popup menu can
     * be placed BELOW it. The method also registers syncListener and starts a sync, so each
     * constructed page stays subscribed until onDestroy.
     */
    private void buildLayout(Context context) {
        setBackgroundColor(0xffffffff);

        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.toPixels(90));
        lp1.addRule(ALIGN_PARENT_TOP);
        headerBar = new RelativeLayout(context);
        headerBar.setId(AppUtils.generateViewId());
        headerBar.setBackgroundColor(0xffffd05e);
        addView(headerBar, lp1);

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(ALIGN_PARENT_LEFT);
        lp2.addRule(CENTER_VERTICAL);
        lp2.leftMargin = AppUtils.toPixels(13);
        backButton = new ImageButton(getContext());
        backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
        backButton.setOnClickListener(clickListener);
        headerBar.addView(backButton, lp2);

        LayoutParams lpTitle = new LayoutParams(AppUtils.toPixels(350), LayoutParams.WRAP_CONTENT);
        lpTitle.addRule(CENTER_IN_PARENT);
        titleView = new com.dorrodex.ctrls.IconTextView(context);
        titleView.setText("");
        titleView.setOnClickListener(clickListener);
        headerBar.addView(titleView, lpTitle);

        LayoutParams lpActions = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpActions.addRule(ALIGN_PARENT_RIGHT);
        lpActions.addRule(CENTER_VERTICAL);
        actionButtons = new LinearLayout(context);
        headerBar.addView(actionButtons, lpActions);

        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp4.rightMargin = AppUtils.toPixels(20);
        addButton = new ImageButton(context);
        addButton.setBitmapResources(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
        addButton.setOnClickListener(clickListener);
        actionButtons.addView(addButton, lp4);
        addButton.setId(AppUtils.generateViewId());

        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp5.rightMargin = AppUtils.toPixels(20);
        moreButton = new ImageButton(context);
        moreButton.setBitmapResources(R.drawable.editor_more_normal, R.drawable.editor_more_press);
        moreButton.setOnClickListener(clickListener);
        actionButtons.addView(moreButton, lp5);
        moreButton.setId(AppUtils.generateViewId());

        LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp3.addRule(BELOW, headerBar.getId());
        itemsView = new TaskListView(getContext());
        // Every edit reported by the list is saved at once through saveContent.
        itemsView.setOnEditListener(new ValueCallback<TaskListView>() {

            @Override
            public void onValue(TaskListView value) {
                saveContent();
            }
        });
        addView(itemsView, lp3);

        LayoutParams lpl = new LayoutParams(AppUtils.toPixels(200), AppUtils.toPixels(160));
        lpl.addRule(CENTER_IN_PARENT);
        processingView = new com.dorrodex.ctrls.LoadingView(context);
        // Added after itemsView so that, in RelativeLayout drawing order, the indicator appears
        // above the list; actionMenu is added later still and covers both.
        addView(processingView, lpl);
        processingView.setText("处理中...");
        processingView.setVisibility(GONE);

        LayoutParams lp6 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp6.addRule(BELOW, headerBar.getId());
        actionMenu = new com.dorrodex.ctrls.PopupMenuView(context, AppUtils.toPixels(280));
        addView(actionMenu, lp6);
        actionMenu.setVisibility(GONE);

        EventBus.addListener(syncListener);
        // Runs after the listener is registered, so this page can receive any note update that
        // this sync produces.
        SyncManager.startSync(true);
    }

    // Reloads the note when a sync delivers content that differs from what is shown
    private EventBus.EventListener syncListener = new EventBus.EventListener() {
        @Override
        public void onEvent(EventType type, Object[] info) {
            if (locked) {
                return;
            }
            if (type == EventType.SYNC_UPDATENOTE) {
                // Expects the first event argument to be the note id boxed as a Long; any other
                // type would fail this cast.
                long id = (Long) info[0];
                if (id == note.id) {
                    // Reloads only when note.text no longer matches lastText. For example,
                    // lastText "a" and note.text "b" lead setNotes to re-parse "b" and set
                    // lastText to "b"; with equal text the list is left untouched.
                    if (lastText != null && !lastText.equals(note.text)) {
                        setNotes(note);
                    }
                }
            }
        }
    };

    /**
     * Gets the list text from itemsView.getText and stores it only when it differs from lastText,
     * so edit callbacks that change nothing do not mark the note updated. It does nothing before
     * setNotes and after setReadOnly.
     */
    private void saveContent() {
        if (note == null || locked) {
            return;
        }
		final Note n = note;
		String text = itemsView.getText();
        if (!text.equals(lastText)) {
            n.text = text;
            lastText = text;
            MainPage.getInstance().markNoteUpdated(n);
        }
	}
	
	/**
	 * A single listener serves the header buttons and the popup menu entries. It dispatches by
	 * comparing the clicked view with the stored fields.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (backButton == v) {
                ((Activity) getContext()).onBackPressed();
            }
            else if (v == addButton) {
                // The new item gets a fresh uid and item id, creation and update times in seconds,
                // and a reminderTime of 0. It is added to the list only if the edit page calls
                // back.
                TaskItemEditPage itemPage = new TaskItemEditPage(getContext());
                TaskItem newItem = new TaskItem();
                newItem.uid = AppUtils.createUid();
                newItem.updateTime = AppUtils.newItemId();
                // Dividing milliseconds by 1000 gives seconds; for example, 1,700,000,000,500 ms
                // becomes 1,700,000,000 s.
                newItem.updatedTime = newItem.createdTime = System.currentTimeMillis() / 1000;
                newItem.reminderTime = 0;
                itemPage.setEditMode(false);
                itemPage.setItemInfo(newItem);
                itemPage.setOnEditListener(new ItemCallback() {

                    @Override
                    public void onItem(TaskItem value) {
                        // Inserting at index 0 puts the new item first, and the following save
                        // stores the changed text.
                        itemsView.insertItem(value, 0);
                        saveContent();
                    }
                });
                MainPage.getInstance().showOverlayPlain(itemPage);
            }
            else if (v == titleView) {
                if (locked) {
                    return;
                }

                final InputPage inputPage = new InputPage(getContext());
                inputPage.setTitle("编辑标题");
                // The single input field starts with the current title, which is kept in
                // note.extraInfo.
                String[] texts = {note.extraInfo};
                String[] hints = {"请输入标题"};
                String[] units = {""};
                inputPage.setItemsBasic(texts, hints, units);
                inputPage.setCancelButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = inputPage.getItemText(0);
                        // Trimming turns a title of only spaces into an empty one, which then
                        // shows the 无标题 label.
                        text = text.trim();
                        note.extraInfo = text;
                        if (note.extraInfo == null || note.extraInfo.length() == 0) {
                            titleView.setText("无标题");
                        }
                        else {
                            titleView.setText(note.extraInfo);
                        }
                        // After the title changes, the note is refreshed in NoteManager and a
                        // TYPE_NOTE sync is queued for its id.
                        NoteManager.refreshNote(note.id);
                        SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, false);
                        MainPage.getInstance().dismissOverlay(inputPage);
                    }
                });
                inputPage.setConfirmButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainPage.getInstance().dismissOverlay(inputPage);
                    }
                });
                MainPage.getInstance().showOverlayPlain(inputPage);
            }
            else if (v == moreButton) {
                // Rebuilding on every tap lets the last entry follow the current note.selected
                // flag and the current uid.
                actionMenu.clearItems();
                sendOption = actionMenu.addItem("发送", 0xff000000, clickListener, false);
                clearDoneOption = actionMenu.addItem("清空已完成待办", 0xff000000, clickListener, false);
                // When note.selected is set, the last entry opens team settings if the config uid
                // equals note.videoPath, and team info otherwise. When it is clear, the entry
                // offers to make this a team note.
                if (note.selected) {
                    if (ConfigStore.getInstance().uid.equals(note.videoPath)) {
                        teamSettingsOption = actionMenu.addItem("团签设置", 0xff000000, clickListener, true);
                    }
                    else {
                        teamSettingsOption = actionMenu.addItem("查看团签信息", 0xff000000, clickListener, true);
                    }
                }
                else {
                    setTeamOption = actionMenu.addItem("设为团队便签", 0xff000000, clickListener, true);
                }
                actionMenu.toggle();
            }
            else if (v == sendOption) {
                sendAsImage();
                actionMenu.hide();
            }
            else if (v == clearDoneOption) {
                itemsView.removeFinishedItems();
                actionMenu.hide();
            }
            else if (v == teamSettingsOption) {
                // Repeats the uid check made when the menu was built, so the page that opens
                // matches the label that was shown.
                if (ConfigStore.getInstance().uid.equals(note.videoPath)) {
                    TeamSettingsPage teamSettingsPage = new TeamSettingsPage(getContext());
                    teamSettingsPage.setNotes(note);
                    MainPage.getInstance().showOverlayPlain(teamSettingsPage);
                }
                else {
                    TeamInfoPage teamInfoPage = new TeamInfoPage(getContext());
                    teamInfoPage.setNotes(note);
                    MainPage.getInstance().showOverlayPlain(teamInfoPage);
                }
                actionMenu.setVisibility(GONE);
            }
            else if (v == setTeamOption) {
                // The indicator stays visible until MainPage runs the Runnable passed to
                // shareNoteToTeam.
                processingView.setVisibility(VISIBLE);
                processingView.setText("正在处理...");
                MainPage.getInstance().shareNoteToTeam(note, new Runnable() {
                    @Override
                    public void run() {
                        processingView.setVisibility(GONE);
                    }
                });
                actionMenu.setVisibility(GONE);
            }
        }
    };

    /**
     * Renders the list, titled with note.extraInfo, to a bitmap on a worker thread and saves it
     * there. It then posts the send to the UI thread. A separate hide post is queued after the
     * send post, so the indicator goes away only after the send attempt. A null bitmap skips
     * sending and shows no toast.
     */
    private void sendAsImage() {
        if (sending) {
            return;
        }
        sending = true;
        processingView.setVisibility(VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = itemsView.renderToBitmap(note.extraInfo);
                if (bitmap != null) {
                    final String path = AppUtils.saveBitmap(getContext(), bitmap);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A null path means saving failed, and that counts as a failed send.
                            boolean succ = path == null ? false : AppUtils.sendImage(getContext(), path);
                            if (!succ) {
                                ToastView.makeText(getContext(), "发送失败！", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                // Cleared once rendering and saving are done, which lets the next tap start a new
                // send.
                sending = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        processingView.setVisibility(GONE);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the listener added in buildLayout, so the event bus stops calling into this
        // page.
        EventBus.removeListener(syncListener);
    }

    /**
     * Hides the add and more buttons and their container, and makes the list read-only. Nothing in
     * this class turns it back.
     */
    public void setReadOnly() {
        locked = true;
        moreButton.setVisibility(GONE);
        addButton.setVisibility(GONE);
        actionButtons.setVisibility(GONE);
        itemsView.setReadOnly();
    }

    /**
     * Shows 无标题 when extraInfo is null or empty, and shows the title icon only when note.selected
     * is set. lastText is set before parsing, so the loaded text counts as already saved and the
     * next saveContent writes only on a real change.
     */
    public void setNotes(Note note) {
        if (note.extraInfo == null || note.extraInfo.length() == 0) {
            titleView.setText("无标题");
        }
        else {
            titleView.setText(note.extraInfo);
        }
        titleView.setIconVisible(note.selected);
		this.note = note;
		lastText = note.text;
        ArrayList<TaskItem> items = AppUtils.parseTaskItems(lastText);
        itemsView.setItems(items);
	}
}
