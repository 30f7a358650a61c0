/*
 * Acts as the app's root page layout: it runs startup and also hosts app-wide actions that other
 * pages reach through the static instance. Startup passes through the terms screen and the
 * permission request, then setupLayers. setupLayers initializes push, config, sync info and notes
 * once per process, handles the launch intent, subscribes to EventBus, starts sync or an account
 * check, and shows the notes list with a one-second reminder monitor. The shared actions include
 * opening a note page by note type, login results, team sharing, deletion and URL opening. Static
 * flags outlive the page within the process; firstSyncPending and the handler belong to each
 * instance. Back presses go to the modal, then the top page, then navigation, and end in a
 * double-press exit.
 */
package com.dorrodex.yunxiaoji;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.AlertPage;
import com.dorrodex.ctrls.ToastView;
import com.dorrodex.framework.Page;
import com.dorrodex.framework.PageLayout;
import com.dorrodex.login.LoginPage;
import com.dorrodex.login.RegisterPage;
import com.dorrodex.netapi.ApiClient;
import com.dorrodex.netapi.ApiResponse;
import com.dorrodex.netapi.LoginResult;
import com.dorrodex.notes.NormalItem;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteBase;
import com.dorrodex.notes.NoteDetailPage;
import com.dorrodex.notes.NoteEditPage;
import com.dorrodex.notes.NoteEditPage2;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NotesEditPage;
import com.dorrodex.notes.Quadrant;
import com.dorrodex.notes.TeamSettingsPage;
import com.dorrodex.notes.NoteEntry;
import com.dorrodex.notes.TimelinePage;
import com.dorrodex.notes.TaskItem;
import com.dorrodex.permissions.PermissionRequest;
import com.dorrodex.share.WeChatSharer;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.utils.HtmlSpanParser;
import com.dorrodex.webpage.WebViewPage;
import com.dorrodex.yunxiaoji.widget.NotesWidget;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainPage extends PageLayout
{
    /**
     * Passed to PermissionRequest in requestPermissions; setupLayers runs whether or not these are
     * granted, so none of them is strictly required for startup.
     */
    private String[] permissions = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE
    };


    /**
     * Set by the first back press and cleared 3 seconds later by clearBackRunnable; confirmExit
     * exits only while it is true.
     */
    private boolean backPressed = false;


    /**
     * Posted 3000 ms after the first back press, so a second press after that window shows the
     * hint again instead of exiting.
     */
    private Runnable clearBackRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            backPressed = false;
        }
    };


    /**
     * Kills the process only if exitRequested is still true when it runs; setupLayers resets that
     * static flag, so a relaunch that reaches setupLayers within the delay keeps the process
     * alive.
     */
    private Runnable killRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(exitRequested) {
                Log.d("app-debug", "kill process");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };

    /**
     * Removing the pending copy first leaves one kill at most, due 60 000 ms after the latest call
     * rather than after the first.
     */
    private void scheduleProcessKill()
    {
        handler.removeCallbacks(killRunnable);
        handler.postDelayed(killRunnable, 60 * 1000);
    }

    /**
     * Returns true only from the widget note-selection branch with a valid widget id; setupLayers
     * then skips the notes list and the reminder monitor. The share, widget-edit and view-note
     * branches open or create notes but still return false, so the caller goes on to show the list
     * and start the monitor.
     */
    private boolean handleLaunchIntent(Intent intent)
    {
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        // Shared text becomes a new note through createNote with the extra text, and NEWNOTE tells
        // listeners a note was added.
        if (action != null && action.equals(Intent.ACTION_SEND)) {
            NoteManager.createNote(0, 1, intent.getStringExtra(Intent.EXTRA_TEXT));
            EventBus.dispatch(EventType.NEWNOTE);
        } else if (action != null && action.equals("com.dorrodex.yunxiaoji.WIDGET_CHANGE_NOTE")) {
            // -1 is the value used when the intent has no "wid" extra; in that case nothing is
            // opened and the method falls through to return false.
            final int widgetId = intent.getIntExtra("wid", -1);
            if (widgetId != -1) {
                NotesSelPage page = new NotesSelPage(getContext());
                // Both outcomes end in exitApp, so this launch finishes the activity as soon as
                // the user picks a note or cancels. On a pick the binding is stored and saved
                // before the widget is redrawn.
                page.setOnNoteSelectedListener(new NotesSelPage.NoteSelectListener() {
                    @Override
                    public void onNoteSelected(long noteId) {
                        ConfigStore.getInstance().bindWidget(widgetId, noteId);
                        ConfigStore.getInstance().save();
                        NotesWidget.updateWidget(getContext(), widgetId);

                        exitApp();
                    }

                    @Override
                    public void onCancel() {
                        exitApp();
                    }
                });
                showOverlayFlag(page, false);
                return true;
            }
        }  else if (action != null && action.equals("com.dorrodex.yunxiaoji.WIDGET_EDITCONTENT")) {
            int widgetId = intent.getIntExtra("wid", -1);
            if (widgetId != -1) {
                // -1 means the widget has no bound note; that case creates an empty note and binds
                // it instead of opening an existing one.
                long noteId = ConfigStore.getInstance().getNoteIdByWidget(widgetId);
                if (noteId != -1) {
                    Note note = NoteManager.findNoteById(noteId);
                    // A bound id with no matching note does nothing.
                    if (note != null) {
                        // 编辑现有便签
                        openNotePage(note, false, false, false);
                    }
                } else {
                    // 创建新便签并绑定到此 Widget
                    Note note = NoteManager.createNote(0, 1, "");
                    if (note != null) {
                        // The new empty note is opened in edit mode before the binding is saved
                        // and the widget refreshed.
                        NotesEditPage page = new NotesEditPage(getContext());
                        page.setEditMode(true);
                        page.setNotes(note);
                        showOverlayFlag(page, false);

                        ConfigStore.getInstance().bindWidget(widgetId, note.id);
                        ConfigStore.getInstance().save();
                        NotesWidget.updateWidget(getContext(), widgetId);
                    }
                }
            }
        } else if (action != null && action.equals("com.dorrodex.yunxiaoji.VIEWNOTE")) {
            // getIntExtra reads an int and widens it to long; when "nid" is absent, the id is
            // looked up in the push payload instead.
            long noteId = intent.getIntExtra("nid", -1);
            if (noteId == -1) {
                // 从推送附加数据中读取便签 id
                String strExtras = intent.getStringExtra("JMessageExtra");
                if (strExtras != null) {
                    try {
                        // The payload is parsed twice: the outer object's "n_extras" holds a JSON
                        // string, which is parsed again for "nid". For example
                        // {"n_extras":"{\"nid\":42}"} gives noteId 42. Any parse error is
                        // swallowed and leaves -1.
                        JSONObject extras = new JSONObject(strExtras);
                        if (extras.has("n_extras")) {
                            extras = new JSONObject(extras.getString("n_extras"));
                            if (extras.has("nid")) {
                                noteId = extras.getInt("nid");
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // The note opens without animation and in read-only mode; an unknown id opens nothing.
            if (noteId != -1) {
                Note note = NoteManager.findNoteById(noteId);
                if (note != null) {
                    // 以只读方式打开便签
                    openNotePage(note, false, false, true);
                }
            }
        }

        return false;
    }


    /**
     * The first call shows the hint and arms backPressed for 3 seconds; a second call inside that
     * window calls exitApp.
     */
    public void confirmExit()
    {
        if(!backPressed) {
            ToastView.makeText(getContext(), "再按一次返回键将退出应用", Toast.LENGTH_SHORT).show();
            backPressed = true;
            new Handler().postDelayed(clearBackRunnable, 3000);
        } else {
            exitApp();
        }
    }


    /**
     * Checks one alarm note (type 16) whose items are NormalItems with remindTime in epoch
     * seconds. It stops at the first item already past its time, clears its reminder through
     * updateReminderState, and re-serializes the note. The item's plain title is returned only if
     * it is less than 60 s overdue; otherwise null is returned but the note is still updated. Each
     * call handles one overdue item, so several overdue items are worked through over later
     * monitor ticks.
     */
    private String handleAlarmNote(Note note)
    {
        boolean fired = false;
        String readText = null;

        // Seconds, to match remindTime; the millisecond clock divided by 1000.
        long timeNow = System.currentTimeMillis() / 1000;
        for(NoteBase noteBase : note.items) {
            NormalItem noteItem = (NormalItem)noteBase;
            if (noteItem.remindTime <= 0) {
                continue;
            }

            // Items with remindTime 0 or less were skipped above, so only real reminders reach
            // this check.
            long deltSeconds = timeNow - noteItem.remindTime;
            if (deltSeconds > 0) {
                AppUtils.updateReminderState(noteItem, false);

                // With remindTime = now − 30 the delta is 30 and the title is read out; with now −
                // 120 the reminder is still cleared but null is returned.
                if (deltSeconds < 60) {
                    HtmlSpanParser spanParser = new HtmlSpanParser();
                    spanParser.parse(noteItem.title);
                    readText = spanParser.getPlainText();
                }

                fired = true;
                break;
            }
        }

        // The whole item list is written back into note.text so the cleared reminder is kept, then
        // refreshNote is called with the note's id.
        if (fired) {
            ArrayList <NormalItem>arrNewNotes = new ArrayList<NormalItem>();
            for(NoteBase noteBase : note.items) {
                arrNewNotes.add((NormalItem)noteBase);
            }
            note.text = AppUtils.serializeNormalItems(arrNewNotes);
            NoteManager.refreshNote(note.id);
        }

        return readText;
    }

    /**
     * Queues every root note's id on NoteLoader; an empty list queues nothing.
     */
    private void preloadNoteContents()
    {
        ArrayList<Note> rootNotes = NoteManager.getNotes();
        for(Note note : rootNotes) {
            NoteLoader.getInstance().enqueue(note.id);
        }
    }

    /**
     * Runs once permissions are settled, on every MainPage instance. Process-wide work is guarded
     * by static flags, and the order matters: config and notes load before the launch intent is
     * handled. The EventBus listener is added before checkLoginSync so a login answer is not
     * missed.
     */
    private void setupLayers(Context context)
    {
        ToastView.attach(this, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // pushReady is static, so the push SDK is initialized only once per process even when
        // MainPage is recreated.
        if(!pushReady) {
            pushReady = true;

            // 初始化推送服务
            JPushInterface.setDebugMode(false);
            JPushInterface.init(getContext());

            String registrationID = JPushInterface.getRegistrationID(getContext());
            // The push registration id is stored in ConfigStore.lastError; fetchAccountStatus
            // later sends that field to appLogin.
            ConfigStore.getInstance().lastError = registrationID;
        }

        // Runs on every setup, unlike the guarded block above, so each start clears the badge and
        // all shown notifications.
        JPushInterface.setBadgeNumber(context, 0);
        JPushInterface.clearAllNotifications(context);

        // dbReady is static, so config, sync info and notes load once per process. A failed config
        // load only shows a toast; startup continues.
        if(!dbReady) {
            // 加载配置信息，只能加载一次
            if (!ConfigStore.getInstance().load(context)) {
                ToastView.makeText(context, "读取配置文件失败！", Toast.LENGTH_LONG).show();
            }

            try {
                // A failure here is printed and swallowed, so notes still load without sync info.
                SyncManager.loadSyncInfos();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 加载便签，只能加载一次
            NoteManager.loadNotes();
            dbReady = true;
        }

        // Clearing firstRun and saving it means the constructor skips the terms page on later
        // launches.
        if (ConfigStore.getInstance().firstRun) {
            ConfigStore.getInstance().firstRun = false;
            ConfigStore.getInstance().save();
        }

        // Clearing this static flag stops a kill scheduled by an earlier onDestroy from ending the
        // relaunched app.
        exitRequested = false;
        // 启用硬件加速
        Activity activity = (Activity)context;
        try {
            // Hardware acceleration is enabled by reflection: the flag value and Window.setFlags
            // are looked up at runtime, and any failure is ignored, leaving the window as it was.
            Field fieldHA  = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
            if (fieldHA != null) {
                int flag = fieldHA.getInt(null);
                Method m = Window.class.getMethod("setFlags", int.class, int.class);
                if (m != null) {
                    m.invoke(activity.getWindow(), flag, flag);
                }
            }

        } catch (Exception e) {
        }

        WeChatSharer.getInstance(context).release();

        // True only when the intent opened the widget note picker; see handleLaunchIntent.
        boolean bLaunchedByIntent = handleLaunchIntent(activity.getIntent());

        // Subscribe to app events before the log-in below starts, so its answer is not dropped
        EventBus.addListener(eventListener);

        // With an account this starts a full sync; without one it asks the server for account
        // status in the background.
        checkLoginSync();

        preloadNoteContents();

        // When the picker is shown, neither the notes list nor the reminder monitor starts for
        // this launch.
        if (!bLaunchedByIntent) {
            showNotesList();

            // 开始检测便签提醒
            startNoteMonitor();
        }

        // 2秒后删除缓存目录
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // Both deletes share one try, so a failure in the first skips the second. The
                // block runs 2000 ms after setup.
                try {
                    AppUtils.deleteDir(context.getDir("cache", Context.MODE_PRIVATE).getAbsolutePath());
                    AppUtils.deleteDir(context.getCacheDir().getAbsolutePath());
                } catch (Exception e) {
                }
            }
        }, 2000);
    }


    /**
     * Both the granted and denied paths call setupLayers, so startup never stops on a denial; a
     * denial only adds an explanatory alert first.
     */
    private void requestPermissions()
    {
        new PermissionRequest(
                (Activity) getContext(),
                permissions,
                new PermissionRequest.ResultCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (granted) {
                            setupLayers(getContext());
                        } else {
                            AlertDialog dialog = new AlertDialog(getContext());
                            dialog.setTextPairSeq("权限申请", "未获取到部分权限，APP部分功能可能无法正常运行");
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setNegativeButton("确定", null);
                            dialog.show();

                            setupLayers(getContext());
                        }
                    }
                }).requestPermissions();
    }

    /**
     * Setting the static exitRequested flag lets the kill scheduled in onDestroy take effect.
     * Config is saved before the activity is finished.
     */
    public void exitApp()
    {
        exitRequested = true;
        ConfigStore.getInstance().save();

        Activity activity = (Activity) getContext();
        activity.finish();
    }


    /**
     * Used only for the delayed process kill; the reminder monitor is scheduled with the view's
     * own postDelayed instead.
     */
    private Handler handler = new Handler();

    /**
     * Scans all root notes about once a second on the UI thread and fires due reminders. Types 8
     * and 32 go to fireTaskAlarm, 16 to handleAlarmNote and 2 to fireReminderNote; other types are
     * skipped. Each note's items stay locked while its handler runs. The scan ends at the first
     * note whose handler returns text, and the monitor always reschedules itself.
     */
    private Runnable noteMonitor = new Runnable()
    {
        @Override
        public void run()
        {
            ArrayList<Note> rootNotes = NoteManager.getNotes();
            scan:
            for(final Note note : rootNotes) {
                switch(note.type)
                {
                    // The outer switch only selects the four reminder-capable types; the inner
                    // switch below picks the handler.
                    case 8:
                    case 32:
                    case 16:
                    case 2: {
                        synchronized (note.items) {
                            // Empty notes are skipped; continue inside the synchronized block
                            // releases the lock and moves to the next note.
                            if (note.items.size() <= 0) {
                                continue;
                            }

                            String message = null;
                            switch(note.type)
                            {
                                case 8:
                                case 32:
                                    message = fireTaskAlarm(note);
                                    break;

                                case 16:
                                    message = handleAlarmNote(note);
                                    break;

                                case 2:
                                    // 记录型便签，要发送提醒
                                    message = fireReminderNote(note);
                                    break;
                            }

                            // The returned text is not used here beyond ending the scan, so at
                            // most one note produces a fresh reminder per tick.
                            if (message != null){
                                break scan;
                            }
                        }
                    }

                    break;
                }
            }

            // Rescheduling happens after every scan, including one ended by break scan, so the
            // loop runs until the view's callbacks are dropped.
            postDelayed(noteMonitor, 1000);
        }
    };


    /**
     * Handles three app events: account data after an app login, renewal notices and note updates.
     * It is registered in setupLayers and removed in onDestroy.
     */
    private EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(EventType eventType, Object[] args) {
            if (eventType == EventType.NETCONFIG_UPDATE) {
                // The login answer is read from the shared LoginResult.instance, not from args, so
                // this branch relies on it being filled before NETCONFIG_UPDATE is dispatched.
                LoginResult loginResult = LoginResult.instance;
                if (loginResult.code == 0) {
                    // 更新本地账号信息
                    ConfigStore config = ConfigStore.getInstance();
                    config.needSync = loginResult.showVipImport;

                    // Codes 0 and 1013 both update the stored account and connect MQTT; 1013 is
                    // also the code that selects the expired-account wording below.
                    if (loginResult.accountInfo.code == 0 || loginResult.accountInfo.code == 1013) {
                        config.netResUrl = loginResult.accountInfo.netResUrl;
                        config.expiresDate = loginResult.accountInfo.expiresDate;
                        config.nickname = loginResult.accountInfo.nickname;
                        config.email = loginResult.accountInfo.email;
                        config.mobile = loginResult.accountInfo.mobile;
                        config.msgAmount = loginResult.accountInfo.msgAmount;
                        config.shortPass = loginResult.accountInfo.shortPass;

                        // The topic is set to the stored uid before connecting.
                        MqttConnection.getInstance().setTopic(config.uid);
                        MqttConnection.getInstance().connect(
                                getContext(),
                                loginResult.accountInfo.mqUrl,
                                loginResult.accountInfo.mqClientId,
                                loginResult.accountInfo.mqUsername,
                                loginResult.accountInfo.mqPassword);

                        // 本地验证账号过期时间，提示预警
                        final long daysLeft = (loginResult.accountInfo.expiresDate -  System.currentTimeMillis() / 1000) / 60 / 60 / 24;
                        // daysLeft is seconds to expiry divided down to days with integer
                        // division, which truncates toward zero. For example, 1.5 days left gives
                        // 1, 12 hours left gives 0, and a past date gives a negative number.
                        // Warnings start below 14 days.
                        if (daysLeft < 14) {
                            final AlertPage alert = new AlertPage(getContext());

                            // Positive values show a countdown; 0 or less shows the expired or
                            // due-soon text, chosen by the account code.
                            if (daysLeft > 0) {
                                alert.setMessageText("", "账号将于" + daysLeft + "天后到期");
                                alert.setPositiveButton("下次提醒", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        MainPage.getInstance().dismissOverlay((Page)view);
                                    }
                                });
                            } else {
                                if (loginResult.accountInfo.code == 1013) {
                                    alert.setMessageText("", "账号已过期，账号过期后数据将不再上传到服务器，为避免因意外情况导致便签丢失，建议及时续费");
                                } else {
                                    alert.setMessageText("", "账号即将到期，请续费");
                                }
                                alert.setPositiveButton("继续使用", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        MainPage.getInstance().dismissOverlay((Page)view);
                                    }
                                });
                            }
                            // Both variants share this renew button, which opens the renew page
                            // with the stored username and uid.
                            alert.setNegativeButton("立即续费", new View.OnClickListener() {
                                @Override
                                public void onClick(View view)
                                {
                                    MainPage.getInstance().dismissOverlay((Page)view);
                                    MainPage.getInstance().showRenewPage(config.username, config.uid);
                                }
                            });
                            MainPage.getInstance().showOverlayPlain(alert);
                        }

                    }
                    // Saved whenever the outer login code is 0, even if the account code was
                    // neither 0 nor 1013.
                    config.save();
                }

                // firstSyncPending belongs to this instance, so the update check and the config
                // notice run at most once per MainPage, on its first NETCONFIG_UPDATE, whatever
                // the login code.
                if (firstSyncPending) {
                    if (loginResult.version != null && loginResult.updateUrl != null) {
                        UpdateManager.getInstance(getContext()).checkUpdate(
                                loginResult.updateType,
                                loginResult.updateUrl,
                                loginResult.updateMsg,
                                loginResult.version);
                    }

                    if (loginResult.configMessage != null && !loginResult.configMessage.isEmpty()) {
                        AppUtils.showNotice(getContext(), loginResult.configMessage);
                    }

                    firstSyncPending = false;
                }
            } else if (eventType == EventType.RENEWAL) {
                // args[0] is expected to be the renewed account's uid; only a match with the
                // stored uid refreshes account status.
                String uid = (String)args[0];
                if (uid != null && uid.equals(ConfigStore.getInstance().uid)) {
                    // 续费成功通知，账号服务已经完成续费，更新账号过期时间
                    if(ConfigStore.getInstance().hasAccount()) {
                        MainPage.getInstance().fetchAccountStatus();
                    }
                }
            } else if(eventType == EventType.UPDATENOTE) {
                // args[0] is a boxed Long; markNoteUpdated dispatches note.id this way. A known
                // note is queued on NoteLoader again.
                final long noteId = (Long)args[0];
                Note note = NoteManager.findNoteById(noteId);
                if (note != null) {
                    NoteLoader.getInstance().enqueue(note.id);
                }
            }
        }
    };


    /**
     * Chooses between a full sync for a stored account and an account-status request.
     */
    private void checkLoginSync()
    {
        if (ConfigStore.getInstance().hasAccount()) {   // 已登录，需进行同步操作
            SyncManager.startSync(true);
        } else {
            fetchAccountStatus();   // 未登录，需联网更新账号状态
        }
    }


    /**
     * Fires due task reminders for task notes (type 8) and quadrant notes (type 32); quadrant
     * items are flattened into one task list first. A task qualifies when pinned, done, repeatType
     * 0 and syncTime is a past epoch second. Each qualifying task is cleared with updateTaskState
     * and the whole note is re-serialized. Tasks more than 60 s late are cleared silently; the
     * loop stops at the first task late by less than 60 s and returns its plain title.
     */
    private String fireTaskAlarm(Note note)
    {
        String message = null;

        long timeNow = System.currentTimeMillis() / 1000;
        // For type 8 this is note.items itself; type 32 replaces it with a new list built from
        // each quadrant's notes.
        ArrayList<? extends NoteBase> origNoteEntries = note.items;
        if (note.type == 32) {
            ArrayList<TaskItem> taskItems = new ArrayList<TaskItem>();
            for(NoteBase childBase : note.items) {
                Quadrant quadrant = (Quadrant)childBase;
                // Quadrants with null notes add nothing to the flattened list.
                if (quadrant.notes != null) {
                    taskItems.addAll(quadrant.notes);
                }
            }
            origNoteEntries = taskItems;
        }

        for(NoteBase childBase : origNoteEntries) {
            TaskItem taskItem = (TaskItem)childBase;
            if (taskItem.pinned && taskItem.done && taskItem.repeatType == 0) {
                // syncTime 0 or less means no reminder time, so such tasks are skipped even when
                // they meet the flag checks.
                if (taskItem.syncTime <= 0) {
                    continue;
                }

                // For example, syncTime = now − 45 gives 45: the task is cleared and its title
                // returned. now − 300 clears it and saves the note but yields no message.
                long remindTime = timeNow - taskItem.syncTime;
                if (remindTime > 0) {
                    AppUtils.updateTaskState(taskItem, false);

                    if (remindTime < 60) {
                        // 只提示1分钟之内的
                        HtmlSpanParser spanParser = new HtmlSpanParser();
                        spanParser.parse(taskItem.title);
                        message = spanParser.getPlainText();
                    }

                    // 需要更新note
                    if (note.type == 8) {
                        // The items are copied under the list's lock before serializing them back
                        // into note.text.
                        ArrayList<TaskItem> arrayList = new ArrayList<TaskItem>();
                        synchronized (note.items) {
                            for(NoteBase childNote : note.items) {
                                arrayList.add((TaskItem) childNote);
                            }
                        }
                        note.text = AppUtils.serializeTasks(arrayList);
                    } else if (note.type == 32) {
                        ArrayList<Quadrant> arrQuadrants = new ArrayList<Quadrant>();
                        synchronized (note.items) {
                            for(NoteBase childNote : note.items) {
                                Quadrant quadrant = (Quadrant)childNote;
                                if (quadrant.notes != null) {
                                    // Each quadrant's title field is overwritten with its
                                    // serialized tasks before the quadrant list is serialized into
                                    // note.text.
                                    quadrant.title = AppUtils.serializeTasks(quadrant.notes);
                                }
                                arrQuadrants.add(quadrant);
                            }
                        }
                        note.text = AppUtils.serializeQuadrants(arrQuadrants);
                    }

                    NoteManager.refreshNote(note.id);

                    // Only a message ends the loop; silently cleared tasks let the scan continue
                    // to further due tasks in the same call.
                    if (message != null) {
                        break;
                    }
                }
            }
        }

        return message;
    }


    /**
     * Handles timeline notes (type 2), whose NoteEntry.createTime is read here as the reminder
     * time in epoch seconds. The first entry that is past due, checked and not of entry type 2
     * fires: its plain title is returned with no 60 s limit. Its createTime is set to 0 so it
     * cannot fire again, and the note is re-serialized. Past entries that fail the checks are left
     * as they are and seen again on each tick.
     */
    private String fireReminderNote(Note note)
    {
        String message = null;

        long timeNow = System.currentTimeMillis() / 1000;
        for(NoteBase childNote : note.items) {
            NoteEntry noteEntry = (NoteEntry) childNote;
            if (noteEntry.createTime <= 0) {
                continue;
            }

            long remindTime = timeNow - noteEntry.createTime;
            if (remindTime > 0) {
                if (noteEntry.checked && noteEntry.type != 2) {
                    // 提取记录型便签的文本
                    HtmlSpanParser spanParser = new HtmlSpanParser();
                    spanParser.parse(noteEntry.title);
                    message = spanParser.getPlainText();

                    // Zeroing createTime is what keeps this entry from firing on later ticks,
                    // because entries with createTime 0 or less are skipped above.
                    noteEntry.createTime = 0;

                    ArrayList<NoteEntry> arrayList = new ArrayList<NoteEntry>();
                    synchronized (note.items) {
                        for(NoteBase noteBase : note.items) {
                            arrayList.add((NoteEntry)noteBase);
                        }
                    }
                    note.text = AppUtils.serializeEntries(arrayList);
                    NoteManager.refreshNote(note.id);

                    break;
                }
            }
        }

        return message;
    }


    /**
     * Uploads every local note: the sync table is cleared, each note is stamped with the current
     * epoch second in updatedTime and alarmTime and queued as TYPE_NOTE, then a full sync starts.
     * An empty note list just starts the sync.
     */
    private void forceUploadLocal()
    {
        // 找到所有便签，强制上传，清除同步表中的所有信息，确保所有便签都上传
        SyncManager.clearSyncInfos();

        // 把所有便签都发出去
        ArrayList<Note> notes = NoteManager.getNotes();
        for(Note childNote : notes) {
            // 更新时间
            childNote.updatedTime = childNote.alarmTime = System.currentTimeMillis() / 1000;
            SyncManager.addSyncInfo(childNote.id, SyncManager.SyncInfo.TYPE_NOTE, true);
        }

        // 启动同步
        SyncManager.startSync(true);
    }


    /**
     * Marks a note as locally changed: it stamps both times in seconds, refreshes the note and
     * redraws its bound widget (-1 means none). It then queues the note, starts a sync and
     * dispatches UPDATENOTE, which the listener above answers by queueing the note on NoteLoader.
     * A null note is ignored.
     */
    public void markNoteUpdated(Note note)
    {
        if (note != null) {
            // 更新本地修改时间，准备同步到服务器
            note.updatedTime = note.alarmTime = Calendar.getInstance().getTimeInMillis() / 1000;

            NoteManager.refreshNote(note.id);

            // 更新小部件
            int appWidgetId = ConfigStore.getInstance().findWidgetIdByNote(note.id);
            if (appWidgetId != -1) {
                NotesWidget.updateWidget(getContext(), appWidgetId);
            }

            SyncManager.addSyncInfo(note.id, SyncManager.SyncInfo.TYPE_NOTE, true);
            SyncManager.startSync(false);

            // 事件通知，告诉监听者便签已更新
            EventBus.dispatch(EventType.UPDATENOTE, note.id);
        }
    }


    /**
     * Creates a team note on the server from this note. Without a valid login it runs callback and
     * stops; an empty or null payload returns without calling callback. The request runs on a new
     * thread and its answer is handled on the UI thread through post. On code 0 or 1016 the local
     * note receives team fields, is queued for sync and the team settings page opens.
     */
    public void shareNoteToTeam(final Note note, final Runnable callback)
    {
        if (!getInstance().ensureLoggedIn()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }

        final String payload = AppUtils.buildTeamCreatePayload(note);
        if (payload == null || payload.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResponse resp = ApiClient.teamNotesCreate(ConfigStore.getInstance().uid, ConfigStore.getInstance().token, payload);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Any code other than 0 or 1016 shows the server message and goes straight
                        // to the callback.
                        if (resp.code != 0 && resp.code != 1016) {
                            Toast.makeText(getContext(), resp.message, Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                JSONObject data = new JSONObject(resp.data);
                                // notesId arrives as a string and is parsed to a long before the
                                // local lookup; a missing note skips the update but still shows
                                // the success toast.
                                long id = Long.parseLong(data.getString("notesId"));
                                Note notes = NoteManager.findNoteById(id);
                                if (notes != null) {
                                    // The server copy (code 1016) comes first, so the team fields
                                    // set below are kept.
                                    if (resp.code == 1016) {
                                        String strNote = data.getString("notes");
                                        if (strNote != null && !strNote.isEmpty()) {
                                            JSONObject jsonNote = new JSONObject(strNote);
                                            Note origNote = AppUtils.parseNote(jsonNote);
                                            if (origNote != null) {
                                                origNote.copyFrom(notes);
                                            }
                                        }
                                    }

                                    notes.selected = true;
                                    // The share key, team id and member list are stored in the
                                    // note's audioPath, imagePath and attachments fields; any
                                    // missing key throws and ends the update.
                                    notes.audioPath = data.getString("sharekey");
                                    notes.imagePath = data.getString("teamid");
                                    String mbrsStr = data.getString("member");

                                    // "member" is itself a JSON string holding an array. Each
                                    // element's uid goes to summary and username to title; for
                                    // example [{"uid":"7","username":"a"}] yields one InfoHolder.
                                    JSONArray members = new JSONArray(mbrsStr);
                                    notes.attachments = new ArrayList<InfoHolder>();

                                    for(int i = 0 ; i < members.length(); ++i) {
                                        JSONObject member = members.getJSONObject(i);
                                        InfoHolder info = new InfoHolder();
                                        info.summary = member.getString("uid");
                                        info.title = member.getString("username");
                                        notes.attachments.add(info);
                                    }
                                    // The creator's id: the list offers the creator the team settings.
                                    notes.videoPath = ConfigStore.getInstance().uid;
                                    NoteManager.refreshNote(notes.id);

                                    // Queued with false, unlike markNoteUpdated and
                                    // forceUploadLocal, which pass true.
                                    SyncManager.addSyncInfo(notes.id, SyncManager.SyncInfo.TYPE_NOTE, false);

                                    TeamSettingsPage teamSettingsPage = new TeamSettingsPage(getContext());
                                    teamSettingsPage.setNotes(notes);
                                    getInstance().showOverlayPlain(teamSettingsPage);
                                }
                            } catch (Exception e) {}
                            
                            // Shown on any 0 or 1016 answer, even when parsing threw inside the
                            // try above or the note was not found.
                            Toast.makeText(
                                    getContext(),
                                    "创建团签成功！",
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Runs after both error and success answers, so callers see exactly one
                        // callback per server reply.
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * Shows a delete confirmation. Delete removes the note locally, queues a TYPE_DELETE sync
     * entry, closes the page and runs onConfirm if given; Cancel only closes the page, and
     * onConfirm is not run.
     */
    public void confirmDeleteNote(final long noteId, final Runnable onConfirm)
    {
        final AlertPage page = new AlertPage(getContext());
        page.setMessageText("确定要删除此条便签吗？", "");

        page.setNegativeButton("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteManager.deleteNoteById(noteId);

                SyncManager.addSyncInfo(noteId, SyncManager.SyncInfo.TYPE_DELETE, false);

                getInstance().dismissOverlay(page);
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });

        page.setPositiveButton("取消", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getInstance().dismissOverlay(page);
            }
        });

        getInstance().showOverlayFlag(page, false);
    }

    /**
     * Sends uid, token, the stored registration id held in lastError, and clientId to appLogin on
     * a new thread. It returns at once, and nothing here reads the call's result.
     */
    public void fetchAccountStatus()
    {
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                ApiClient.appLogin(
                    ConfigStore.getInstance().uid,
                    ConfigStore.getInstance().token,
                    ConfigStore.getInstance().lastError,
                    ConfigStore.getInstance().clientId);
            }
        }).start();
    }

    @Override
    public void onDestroy()
    {
        // clearListeners removes every EventBus listener, not only this page's; a new MainPage
        // adds its own again in setupLayers.
        super.onDestroy();

        // 取消订阅应用事件
        EventBus.clearListeners();

        // 1分钟后杀掉进程
        scheduleProcessKill();
    }

    public void onPageShow()
    {

    }

    /**
     * Dispatches a call by method name to this page through AppUtils.invokeMethod.
     */
    @Override
    public Object invoke(String methodName, Object... args)
    {
        return AppUtils.invokeMethod(this, methodName, args);
    }

    /**
     * Set in the constructor, so the most recently constructed MainPage answers getInstance.
     */
    private static MainPage instance;

    private static boolean exitRequested = false;
    /**
     * Static: once the terms are accepted in this process, later MainPage instances skip the terms
     * page even before firstRun is saved as false.
     */
    private static boolean termsAccepted = false;
    private static boolean dbReady = false;
    private static boolean pushReady = false;

    /**
     * Per instance; consumed by the first NETCONFIG_UPDATE event.
     */
    private boolean firstSyncPending = true;

    public static MainPage getInstance()
    {
        return instance;
    }

    /**
     * Publishes the instance before anything else, since callbacks reach the page through
     * getInstance. The app starts directly when this is not the first run or the terms were
     * already accepted; otherwise the terms page is shown. Accepting there starts the app;
     * declining opens a second dialog that either starts the app or exits.
     */
    public MainPage(Context context)
    {
        super(context);

        instance = this;

        // 是否已经显示协议并获得用户同意？
        if (!ConfigStore.getInstance().firstRun || termsAccepted) {
            startApp();
        } else {
            // 显示规则协议页面
            final ProvacyPage provacyPage = new ProvacyPage(context);
            provacyPage.setCancelButton("同意并继续", new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // 隐藏规则页面
                    termsAccepted = true;
                    // termsAccepted is set before startApp so a recreated page in this process
                    // skips the terms page.
                    dismissOverlay(provacyPage);

                    // 启动主功能页面
                    startApp();
                }
            });
            provacyPage.setConfirmButton("不同意", new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // 隐藏协议页面
                    dismissOverlay(provacyPage);

                    AlertDialog alertDialog = new AlertDialog(getContext());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTextPairSeq("", "不同意将无法使用我们的产品和服务，并会退出App");
                    alertDialog.setNegativeTextColor(0xffffd05e);
                    alertDialog.setNegativeButton("同意并使用", new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // termsAccepted stays false on this path; firstRun is still cleared
                            // once setupLayers runs.
                            startApp();
                        }
                    });
                    alertDialog.setPositiveButton("不同意并退出", new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            exitApp();
                        }
                    });

                    alertDialog.show();
                }
            });
            showOverlayPlain(provacyPage);
        }
    }


    /**
     * The first scan runs one second after this call, and noteMonitor reschedules itself after
     * every run; each call starts another chain of scans.
     */
    private void startNoteMonitor()
    {
        postDelayed(noteMonitor, 1000);
    }

    /**
     * Startup continues in the permission callback, which calls setupLayers.
     */
    private void startApp()
    {
        requestPermissions();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 14390 is handled here; an OK result shows the note-limit tip and
        // anything else a failure toast. All results are still passed to the superclass.
        if(requestCode == 14390) {
            if (resultCode == Activity.RESULT_OK) {
                showNoteLimitTip();
            } else {
                ToastView.makeText(getContext(), "印象笔记授权失败", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs out locally without waiting for the server: uid and token are cleared and saved, and
     * every note's alarmTime is reset to 0. Alarm flags and selection are cleared and LOGOUT is
     * dispatched. Finally the page stack is cleared and the notes list shown.
     */
    public void logout()
    {
        ApiClient.logoutInBackground();

        ConfigStore.getInstance().uid = "";
        ConfigStore.getInstance().token = "";
        ConfigStore.getInstance().save();

        // 重置所有便签的 alarmTime
        ArrayList<Note> allNotes = NoteManager.getNotesInGroup(-1);
        for(Note note : allNotes) {
            note.alarmTime = 0;
        }

        NoteManager.clearAlarmFlags();

        NoteManager.clearSelection();

        EventBus.dispatch(EventType.LOGOUT);

        // 弹出页面，显示便签列表
        clearPages();
        showNotesList();
    }


    /**
     * Page id 3 is the notes list; createView builds a NotesPage for it and onBack treats it as
     * the home page.
     */
    public void showNotesList()
    {
        navigateTo(3, null);
    }


    public void showRenewPage(String username, String uid)
    {
        VipRenewPage page = new VipRenewPage(getContext());
        // The account is passed to the renew page only when both username and uid are non-empty.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(uid)) {
            page.setAccount(username, uid);

        }
        showOverlayFlag(page, false);
    }


    /**
     * Acts on a login answer. A nonzero outer code shows its message. Account codes 1004, 1003 and
     * 1013 get specific messages, 1013 with a renew offer when a uid came back, and other codes
     * fall back to the server text. On account code 0 the account is stored with the given
     * username and password, and MQTT is reconnected. The page stack is cleared, LOGIN is
     * dispatched and a sync is started.
     */
    public void handleLoginResult(LoginResult loginResult, final String username, final String password)
    {
        if (loginResult.code != 0) {
            Toast.makeText(getContext(), loginResult.message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (loginResult.accountInfo.code != 0) {
            if (loginResult.accountInfo.code == 1004) {
                Toast.makeText(getContext(), "该账号不存在", Toast.LENGTH_SHORT).show();
            } else if (loginResult.accountInfo.code == 1003) {
                // For code 1003 the wording depends on accountType: "wx" accounts get a
                // session-expired message, others a wrong-password message.
                if ("wx".equals(loginResult.accountInfo.accountType)) {
                    Toast.makeText(getContext(), "登录状态已过期，请重新登录", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "密码错误", Toast.LENGTH_SHORT).show();
                }
            } else if (loginResult.accountInfo.code == 1013) {
                // Without a uid the renew page could not be opened for this account, so the login
                // fails with a server error toast.
                if (TextUtils.isEmpty(loginResult.accountInfo.uid)) {
                    Toast.makeText(getContext(), "登录失败，服务器异常！", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertPage alertPage = new AlertPage(getContext());
                alertPage.setMessageText("", "账号已过期，请先续费");
                alertPage.setNegativeButton("续费", new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        MainPage.getInstance().dismissOverlay((Page)v);
                        MainPage.getInstance().showRenewPage(username, loginResult.accountInfo.uid);
                    }
                });
                alertPage.setPositiveButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        MainPage.getInstance().dismissOverlay((Page)v);
                    }
                });

                MainPage.getInstance().showOverlayPlain(alertPage);
            } else {
                if (TextUtils.isEmpty(loginResult.accountInfo.message)) {
                    // An empty server message is replaced with a generic failure text before it is
                    // shown.
                    loginResult.accountInfo.message = "登录失败";
                }
                Toast.makeText(getContext(), loginResult.accountInfo.message, Toast.LENGTH_SHORT).show();
            }
        } else {
            // 更新本地账号信息
            ConfigStore.getInstance().netResUrl = loginResult.accountInfo.netResUrl;
            ConfigStore.getInstance().uid = loginResult.accountInfo.uid;
            ConfigStore.getInstance().username = username;
            ConfigStore.getInstance().password = password;

            ConfigStore.getInstance().mobile = loginResult.accountInfo.mobile;
            ConfigStore.getInstance().email = loginResult.accountInfo.email;
            ConfigStore.getInstance().token = loginResult.accountInfo.token;
            ConfigStore.getInstance().accountType = loginResult.accountInfo.accountType;
            ConfigStore.getInstance().nickname = loginResult.accountInfo.nickname;
            ConfigStore.getInstance().msgAmount = loginResult.accountInfo.msgAmount;
            ConfigStore.getInstance().expiresDate = loginResult.accountInfo.expiresDate;
            ConfigStore.getInstance().shortPass = loginResult.accountInfo.shortPass;
            ConfigStore.getInstance().needSync = loginResult.showVipImport;
            ConfigStore.getInstance().save();

            // The old MQTT connection is closed first so the new topic and credentials take effect
            // for the account just stored.
            MqttConnection.getInstance().disconnect();

            // 需要重新连接mqtt
            MqttConnection.getInstance().setTopic(ConfigStore.getInstance().uid);
            MqttConnection.getInstance().connect(
                    getContext(),
                    loginResult.accountInfo.mqUrl,
                    loginResult.accountInfo.mqClientId,
                    loginResult.accountInfo.mqUsername,
                    loginResult.accountInfo.mqPassword);

            // 清空所有页面栈
            MainPage.getInstance().clearPages();

            // 处理登录操作
            EventBus.dispatch(EventType.LOGIN);

            if (loginResult.accountInfo.code == 0) {
                // With modCount above 0 the user chooses between cloud sync and upload; with 0 the
                // local notes are uploaded straight away.
                if (loginResult.accountInfo.modCount > 0) {
                    // 弹出对话框，让用户选择
                    AlertDialog alertDialog = new AlertDialog(getContext());
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.setTextViewsWithGravity(
                            "恭喜你，已登录成功！", 18, Gravity.CENTER,
                            "你可以选择“上传并同步”(上传现有便签并且从云端下载本地没有的便签)或“从云端同步”(现有便签将被云端便签覆盖，可能导致现有便签丢失！)",
                            15, Gravity.LEFT);
                    alertDialog.setPositiveButton("从云端同步", new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Clearing the sync table drops queued local changes before the full
                            // sync, matching the dialog's warning that local notes may be
                            // overwritten.
                            SyncManager.clearSyncInfos();
                            SyncManager.startSync(true);
                        }
                    });
                    alertDialog.setNegativeTextColor(0xffffd05e);
                    alertDialog.setNegativeButton("上传并同步", new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // Uploads every local note and then syncs; see forceUploadLocal.
                            forceUploadLocal();
                        }
                    });

                    alertDialog.show();
                } else {
                    forceUploadLocal();
                }
            }
        }
    }


    /**
     * Opens with animation and the editor focused.
     */
    public void openNoteForEdit(Note note)
    {
        openNotePage(note, true, true, false);
    }

    /**
     * Opens with animation but without focusing the editor.
     */
    public void openNoteForView(Note note)
    {
        openNotePage(note, true, false, false);
    }

    /**
     * Picks the page by note type: 1 or 4 NotesEditPage, 8 NoteDetailPage, 16 NoteEditPage2, 32
     * NoteEditPage, 2 TimelinePage; any other type opens nothing. focusEdit is used only for types
     * 1 and 4, where readOnly overrides it. Every page opens through showOverlayFlag with the
     * given animate flag.
     */
    public void openNotePage(Note note, boolean animate, boolean focusEdit, boolean readOnly)
    {
        if(note.type == 1 || note.type == 4) {
            NotesEditPage editPage = new NotesEditPage(getContext());
            editPage.setNotes(note);
            if (readOnly) {
                editPage.setReadOnlyMode();
            } else {
                editPage.setEditMode(focusEdit);
            }

            getInstance().showOverlayFlag(editPage, animate);
        } else if (note.type == 8) {
            NoteDetailPage editPage = new NoteDetailPage(getContext());

            // 默认不是查看模式
            if (readOnly) {
                // For types 8, 16, 32 and 2 the read-only switch is set before setNotes; types 1
                // and 4 set the notes first.
                editPage.setReadOnly();
            }

            editPage.setNotes(note);
            getInstance().showOverlayFlag(editPage, animate);
        } else if (note.type == 16) {
            NoteEditPage2 editPage = new NoteEditPage2(getContext());
            if (readOnly) {
                editPage.setReadOnly();
            }
            editPage.setNotes(note);
            getInstance().showOverlayFlag(editPage, animate);
        } else if (note.type == 32) {
            NoteEditPage editPage = new NoteEditPage(getContext());
            if (readOnly) {
                editPage.lockEditing();
            }
            editPage.setNotes(note);
            getInstance().showOverlayFlag(editPage, animate);
        } else if (note.type == 2) {
            TimelinePage editPage = new TimelinePage(getContext());
            if (readOnly) {
                editPage.setReadOnly(true);
            }
            editPage.setNotes(note);
            getInstance().showOverlayFlag(editPage, animate);
        }
    }

    /**
     * Shows a centered toast when the note count has reached the fixed limit of 400: with 400
     * notes remained is 0 and the toast shows, with 399 nothing happens. It only warns and blocks
     * nothing.
     */
    public void showNoteLimitTip()
    {
        int noteCount = NoteManager.getNoteCount();
        final int noteMax = 400;

        int remained = noteMax - noteCount;
        if (remained <= 0) {
            ToastView toastView = ToastView.makeText(
                    getContext(),
                    "便签总数不可超过" + noteMax + "条，请先删除部分便签后重试",
                    Toast.LENGTH_SHORT);
            toastView.setGravity(Gravity.CENTER, 0, 0);
            toastView.show();
        }
    }

    public void showLoginPage()
    {
        LoginPage loginPage = new LoginPage(getContext());
        getInstance().showOverlayFlag(loginPage, true);
    }

    public void openUrl(String url)
    {
        if (!url.startsWith("http") && url.contains("www.")) {
            url = "http://" + url;
        }
        // 外部链接交给系统浏览器，自家站点在内置网页中打开
        Uri uri = Uri.parse(url);
        if (!isOwnSiteHost(uri.getHost())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
            }
        } else {
            WebViewPage page = new WebViewPage(getContext());
            page.loadUrl(url);
            showOverlayPlain(page);
        }
    }

    /**
     * Matches the two site domains exactly or as subdomains after lowercasing with Locale.ROOT.
     * The leading dot in the suffix check means a host such as xappsite.example does not match. A
     * null host, as from a URL without one, counts as external.
     */
    private static boolean isOwnSiteHost(String host)
    {
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("appvendor.example") || host.endsWith(".appvendor.example")
                || host.equals("appsite.example") || host.endsWith(".appsite.example");
    }

    /**
     * Opens a RegisterPage with animation.
     */
    public void showForgotPasswordPage()
    {
        RegisterPage registerPage = new RegisterPage(getContext());
        getInstance().showOverlayFlag(registerPage, true);
    }


    /**
     * Opens an SmsRechargePage; order details are passed only when both tradeId and mobile are
     * non-empty.
     */
    public void showRegisterPage(String tradeId, String mobile)
    {
        SmsRechargePage rechargePage = new SmsRechargePage(getContext());
        if (!TextUtils.isEmpty(tradeId) && !TextUtils.isEmpty(mobile)) {
            rechargePage.setOrderInfo(tradeId, mobile);
        }
        showOverlayFlag(rechargePage, false);
    }

    /**
     * Returns whether the stored token is valid. When it is not, it shows a dialog and returns
     * false at once without waiting for it: a login prompt if there is no account, a renew prompt
     * if there is one.
     */
    public boolean ensureLoggedIn()
    {
        boolean validated = true;
        if (!ConfigStore.getInstance().isTokenValid()) {
            validated = false;
            if (!ConfigStore.getInstance().hasAccount()) {
                AlertDialog dialog = new AlertDialog(getContext());
                dialog.setMessage("此功能需登录账号才能使用，请先登录账号");
                dialog.setNegativeButton("去登录", new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        showLoginPage();
                    }
                });
                dialog.show();
            } else {
                // Token过期，弹出对话框
                AlertDialog dialog = new AlertDialog(getContext());
                dialog.setMessage("账号已过期，续费后才可使用此功能");
                dialog.setNegativeButton("立即续费", new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        showRenewPage(ConfigStore.getInstance().username, ConfigStore.getInstance().uid);
                    }
                });
                dialog.setPositiveButton("取消", null);
                dialog.show();
            }
        }
        return validated;
    }

    @Override
    protected Page createPage(int id, Object[] args)
    {
        return navigateTo(id, args);
    }

    /**
     * Only page id 3 has a view here; any other id returns null.
     */
    @Override
    protected Page createView(int id)
    {
        if (id == 3) {
            return new NotesPage(getContext());
        }

        return null;
    }

    /**
     * Always returns true. An open modal gets the press first and is dismissed if it does not
     * consume it. Otherwise the top page gets it. If that page does not consume it, the notes list
     * (id 3) asks to confirm exit, other pages navigate back, and a failed goBack also asks to
     * confirm exit.
     */
    @Override
    public boolean onBack()
    {
        boolean handled = false;

        if (modalPage != null) {
            handled = modalPage.onBack();
            if (!handled) {
                dismissModal();
                handled = true;
            }
        } else {
            // A missing top page counts as not handled, so navigation or exit confirmation
            // follows.
            handled = topPage == null ? false : topPage.onBack();
            if (!handled) {
                handled = true;

                int id = getCurrentPage();
                if(id == 3) {
                    confirmExit();
                } else if(!goBack()) {
                    confirmExit();
                }
            }
        }

        return handled;
    }

    /**
     * Intents arriving while the page exists go through the same handling as the launch intent;
     * the return value is ignored, so the list and monitor are not started again.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        handleLaunchIntent(intent);
    }
}
