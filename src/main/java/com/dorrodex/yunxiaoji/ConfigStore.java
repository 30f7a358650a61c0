/*
 * Holds the account, settings, note groups and widget-to-note bindings as one shared object, and
 * persists them as a single JSON file in the app's private "config" directory. load must run
 * before save can write anything, because load stores the Context that save reads back through a
 * weak reference. Each save rewrites the whole file from the current fields. load only overwrites
 * fields whose keys are present, so constructor defaults survive for keys an older file lacks.
 * bindWidget keeps widget bindings as widget id to note id and unbinds other widgets showing the
 * same note.
 */
package com.dorrodex.yunxiaoji;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.text.TextUtils;

import com.dorrodex.notes.NoteTextSpan;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.widget.NotesWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigStore {
    /**
     * Shared object returned by getInstance; hasMobileOrEmail reads this one rather than the
     * object it is called on.
     */
    private static ConfigStore instance;
    public String mobile;
    public String email;
    public String username;
    public String uid;
    public String token;
    public String password;
    public String shortPass;
    public String accountType;
    public String nickname;
    public String headImg;
    /**
     * Colon-terminated list of recorded help keys, such as "intro:tasks:"; see addHelpFlag and
     * shouldShowHelp.
     */
    public String helpFlags;
    public String netResUrl;
    public String clientId;
    public String orderIds;
    public long modifyTime;
    /**
     * Expiry in seconds since the epoch, compared with the clock in isTokenValid.
     */
    public long expiresDate;
    public int msgAmount;
    public boolean taskCanFinishInAdvance;//完成任务时， 用户不是想做计划任务，而是想提前完成任务
    /**
     * Each group sits in a NoteTextSpan whose start holds the group id and whose content holds the
     * name, matching the "id"/"name" pairs in the JSON.
     */
    public ArrayList<NoteTextSpan> groups;
    /**
     * -1 until a stored value is loaded.
     */
    public int defaultGroup;
    /**
     * Percentage, 100 by default.
     */
    public int widgetFontZoom;
    public boolean firstRun;
    public boolean autoIndex;
    public boolean autoSortTask;
    public boolean needSync;
    public String lastError;
    /**
     * Weak so this long-lived object does not hold the Context; save does nothing before load sets
     * it or after it is collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Widget id to note id; both lookups return -1 when no entry matches.
     */
    public HashMap<Integer, Long> widgetNotes;

    public ConfigStore() {
        mobile = "";
        email = "";
        username = "";
        uid = "";
        token = "";
        password = "";
        shortPass = "";
        accountType = "";
        nickname = "";
        headImg = "";
        helpFlags = "";
        netResUrl = "";
        clientId = "";
        orderIds = "";
        groups = new ArrayList<NoteTextSpan>();
        defaultGroup = -1;
        widgetFontZoom = 100;
        firstRun = true;
        autoIndex = true;
        autoSortTask = true;
        needSync = false;
        widgetNotes = new HashMap<Integer, Long>();
    }

    /**
     * Appends "flag:" only when that text is not already in the list, so repeated calls keep one
     * copy; adding "tips" to "" gives "tips:".
     */
    public void addHelpFlag(String helpFlag) {
        if (helpFlags.indexOf(helpFlag + ":") == -1) {
            this.helpFlags += helpFlag + ":";
        }
    }

    /**
     * Scans in hash order and returns the key of the first entry holding this note, or -1.
     */
    public int findWidgetIdByNote(long noteId) {
        for (Map.Entry<Integer, Long> entry : widgetNotes.entrySet()) {
            if (entry.getValue() == noteId) {
                return entry.getKey();
            }
        }

        return -1;
    }

    /**
     * The containsKey guard avoids unboxing a null Long; an unknown widget gives -1.
     */
    public long getNoteIdByWidget(int widgetId) {
        if (widgetNotes.containsKey(widgetId)) {
            return widgetNotes.get(widgetId);
        }

        return -1;
    }

    /**
     * Needs both uid and token non-empty; expiry is checked separately in isTokenValid.
     */
    public boolean hasAccount() {
        return uid != null && uid.length() > 0 && token != null && token.length() > 0;
    }

    public static ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    /**
     * Returns true only when the file existed and parsed fully; on a missing or unreadable file it
     * makes sure a client id exists, writes the file, and returns false.
     */
    public boolean load(Context context) {
        // Stored first so the save calls in the fallback branches below can find a Context.
        contextRef = new WeakReference<Context>(context);

        //读取当前session
        File dir = context.getDir("config", Context.MODE_PRIVATE);
        try {
            File file = new File(dir.getAbsolutePath() + "/config.json");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                // Buffer sized from the file length so one read takes the whole file.
                byte[] blockBuffer = new byte[(int) file.length()];
                try {
                    fis.read(blockBuffer);
                } finally {
                    fis.close();
                }

                // Decoded with the platform default charset, the same one save encodes with.
                String s = new String(blockBuffer);
                // A malformed file throws here or in any getter below and falls to the catch;
                // fields already assigned before the failure keep their new values.
                JSONObject info = new JSONObject(s);
                if (info.has("mobile")) {
                    mobile = info.getString("mobile");
                }
                if (info.has("email")) {
                    email = info.getString("email");
                }
                if (info.has("username")) {
                    username = info.getString("username");
                }
                if (info.has("uid")) {
                    uid = info.getString("uid");
                }
                if (info.has("token")) {
                    token = info.getString("token");
                }
                if (info.has("password")) {
                    password = info.getString("password");
                }
                if (info.has("shortpass")) {
                    shortPass = info.getString("shortpass");
                }
                if (info.has("acctype")) {
                    accountType = info.getString("acctype");
                }
                if (info.has("msgAmount")) {
                    msgAmount = info.getInt("msgAmount");
                }
                if (info.has("nickname")) {
                    nickname = info.getString("nickname");
                }
                if (info.has("headimg")) {
                    headImg = info.getString("headimg");
                }
                if (info.has("helpFlags")) {
                    helpFlags = info.getString("helpFlags");
                }
                if (info.has("netResUrl")) {
                    netResUrl = info.getString("netResUrl");
                }
                if (info.has("clientId")) {
                    clientId = info.getString("clientId");
                }
                if (info.has("orderIds")) {
                    orderIds = info.getString("orderIds");
                }

                if (info.has("defaultGroup")) {
                    defaultGroup = info.getInt("defaultGroup");
                }
                if (info.has("widgetFontZoom")) {
                    widgetFontZoom = info.getInt("widgetFontZoom");
                }
                if (info.has("modifyTime")) {
                    modifyTime = info.getLong("modifyTime");
                }
                if (info.has("expiresDate")) {
                    expiresDate = info.getLong("expiresDate");
                }
                if (info.has("firstRun")) {
                    firstRun = info.getBoolean("firstRun");
                }
                if (info.has("autoIndex")) {
                    autoIndex = info.getBoolean("autoIndex");
                }
                if (info.has("taskCanFinishInAdvance")) {
                    taskCanFinishInAdvance = info.getBoolean("taskCanFinishInAdvance");
                }
                if (info.has("autoSortTask")) {
                    autoSortTask = info.getBoolean("autoSortTask");
                }

                // Entries are added to the existing map rather than replacing it, so a later load
                // merges; a stored pair for a widget already present overwrites its note id.
                if (info.has("widgets")) {
                    JSONArray widgetDatas = info.getJSONArray("widgets");
                    if (widgetDatas.length() > 0) {
                        for (int i = 0, count = widgetDatas.length(); i < count; i++) {
                            JSONObject widgetData = widgetDatas.getJSONObject(i);
                            int wid = widgetData.getInt("wid");
                            long nid = widgetData.getLong("nid");
                            widgetNotes.put(wid, nid);
                        }
                    }
                }

                // Unlike widgets, groups are cleared first so the stored list replaces the current
                // one.
                if (info.has("groups")) {
                    groups.clear();
                    JSONArray groupDatas = info.getJSONArray("groups");
                    if (groupDatas.length() > 0) {
                        for (int i = 0, count = groupDatas.length(); i < count; i++) {
                            NoteTextSpan textSpan = new NoteTextSpan();
                            JSONObject groupData = groupDatas.getJSONObject(i);
                            textSpan.start = groupData.getInt("id");
                            textSpan.content = groupData.getString("name");
                            groups.add(textSpan);
                        }
                    }
                }
            } else {
                // With no file yet, a client id of "ANDROID" plus a new unique id is created and
                // saved so the same id is read back on the next load.
                if (TextUtils.isEmpty(clientId)) {
                    clientId = "ANDROID" + AppUtils.newUniqueId();
                    save();
                }
                return false;
            }
        } catch (Exception e) {
            // Same fallback as a missing file, so an unreadable file still ends with a client id;
            // the save here rewrites config.json from the current fields.
            if (TextUtils.isEmpty(clientId)) {
                clientId = "ANDROID" + AppUtils.newUniqueId();
                save();
            }
            return false;
        }

        return true;
    }

    /**
     * Serializes every field plus the widget and group arrays and overwrites config.json; any
     * exception is swallowed and nothing is reported.
     */
    public void save() {
        // Without a prior load there is no Context, so nothing is written.
        if (contextRef == null) {
            return;
        }
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        //保存当前session
        File dir = context.getDir("config", Context.MODE_PRIVATE);
        try {
            JSONObject info = new JSONObject();
            info.put("mobile", mobile);
            info.put("email", email);
            info.put("username", username);
            info.put("uid", uid);
            info.put("token", token);
            info.put("password", password);
            info.put("shortpass", shortPass);
            info.put("acctype", accountType);
            info.put("nickname", nickname);
            info.put("headimg", headImg);
            info.put("helpFlags", helpFlags);
            info.put("netResUrl", netResUrl);
            info.put("clientId", clientId);
            info.put("orderIds", orderIds);
            info.put("defaultGroup", defaultGroup);
            info.put("widgetFontZoom", widgetFontZoom);
            info.put("modifyTime", modifyTime);
            info.put("expiresDate", expiresDate);
            info.put("firstRun", firstRun);
            info.put("autoIndex", autoIndex);
            info.put("msgAmount", msgAmount);
            info.put("taskCanFinishInAdvance", taskCanFinishInAdvance);
            info.put("autoSortTask", autoSortTask);


            JSONArray jsonArray = new JSONArray();
            // Each binding becomes {"wid":…, "nid":…}, the shape load reads back.
            for (Map.Entry<Integer, Long> entry: widgetNotes.entrySet()) {
                JSONObject jsonObject = new JSONObject()
                        .put("wid", entry.getKey())
                        .put("nid", entry.getValue())
                        ;
                jsonArray.put(jsonObject);
            }
            info.put("widgets", jsonArray);


            jsonArray = new JSONArray();
            // Group id and name go out as "id" and "name", which load puts back into start and
            // content.
            for (NoteTextSpan group : groups) {
                JSONObject jsonObject = new JSONObject()
                        .put("id", group.start)
                        .put("name", group.content)
                        ;
                jsonArray.put(jsonObject);
            }
            info.put("groups", jsonArray);

            String s = info.toString();
            String filePath = dir.getAbsolutePath() + "/config.json";
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                // Encoded with the default charset that load decodes with.
                fos.write(s.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Binds a widget to a note and unbinds other widgets showing the same note, redrawing each one
     * it unbinds; a note id of -1 removes the widget's binding instead.
     */
    public void bindWidget(int widgetId, long noteId) {
        if (noteId == -1) {
            //删除widget
            widgetNotes.remove(Integer.valueOf(widgetId));
            return;
        }
        boolean canContinue = true;
        int n = 0;
        // The Context comes from the main page, not from contextRef; when it is null the bindings
        // still change but no widget is redrawn.
        Context context = MainPage.getInstance().getContext();
        AppWidgetManager appWidgetManager = null;
        if (context != null) {
            appWidgetManager = AppWidgetManager.getInstance(context);
        }

        // Up to three passes; each removes at most one other widget bound to this note and then
        // breaks, because removing from a HashMap while iterating its entry set breaks the
        // iterator. A pass that removes nothing leaves canContinue false and the next turn exits.
        // Example: widgets 5 and 8 show note 42 and widget 9 is bound to it; pass one removes one
        // of them, pass two the other, pass three finds none.
        while (n < 3) {
            if (canContinue) {
                canContinue = false;
                for (Map.Entry<Integer, Long> entry : widgetNotes.entrySet()) {
                    int wid = entry.getKey();
                    if (entry.getValue() == noteId) {
                        if (wid == widgetId) {
                            // The widget being bound is skipped; its entry is overwritten below.
                            continue;
                        }

                        widgetNotes.remove(wid);
                        if (context != null) {
                            NotesWidget.updateWidget(context,wid);
                        }
                        canContinue = true;
                        break;
                    }
                }
            } else {
                break;
            }

            n++;
        }

        // Put last, so it replaces any earlier note for this widget.
        widgetNotes.put(widgetId, noteId);
    }

    /**
     * Redraws every bound widget using the main page's Context.
     */
    public void refreshWidgets() {
        for (Map.Entry<Integer, Long> entry : widgetNotes.entrySet()) {
            NotesWidget.updateWidget(MainPage.getInstance().getContext(), entry.getKey());
        }
    }

    public void clearWidgets() {
        widgetNotes.clear();
    }

    /**
     * Reads the shared instance, so the answer is about the singleton regardless of the receiver.
     */
    public boolean hasMobileOrEmail() {
        return !TextUtils.isEmpty(getInstance().mobile) || !TextUtils.isEmpty(getInstance().email);
    }

    /**
     * Needs an account and a strictly later expiry: with expiresDate 1000, a clock at 999 seconds
     * gives true and at 1000 gives false.
     */
    public boolean isTokenValid() {
        if (!hasAccount()){
            return false;
        }

        long now = System.currentTimeMillis() / 1000;
        return this.expiresDate > now;
    }

    /**
     * True while "flag:" is absent from the list, that is until addHelpFlag records it.
     */
    public boolean shouldShowHelp(String helpFlag) {
        return helpFlags.indexOf(helpFlag + ":") == -1;
    }
}
