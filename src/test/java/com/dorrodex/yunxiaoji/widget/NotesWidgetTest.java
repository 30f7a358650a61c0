package com.dorrodex.yunxiaoji.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteEntry;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.NormalItem;
import com.dorrodex.notes.Quadrant;
import com.dorrodex.notes.TaskItem;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.MainPage;
import com.dorrodex.yunxiaoji.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotesWidgetTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private final Context context = RuntimeEnvironment.getApplication();

    static Note note(int type, String title, String text) {
        Note note = NoteManager.createNote(0, type, text);
        note.extraInfo = title;
        NoteManager.saveNote(note);
        return note;
    }

    static ArrayList<TaskItem> tasks(String... titles) {
        ArrayList<TaskItem> tasks = new ArrayList<>();
        for (String title : titles) {
            TaskItem task = new TaskItem();
            task.title = title;
            task.repeatType = tasks.size();
            tasks.add(task);
        }
        return tasks;
    }

    void broadcast(String action, String extra, Object ids) {
        Intent intent = new Intent(action).setComponent(new ComponentName(context, NotesWidget.class));
        if (ids instanceof int[]) {
            intent.putExtra(extra, (int[]) ids);
        } else if (ids != null) {
            intent.putExtra(extra, (Integer) ids);
        }
        context.sendBroadcast(intent);
        AppDriver.idle();
    }

    @Test
    public void aWidgetShowsItsBoundNoteByTypeInTheWidgetFontSize() throws Exception {
        app.start();
        long now = System.currentTimeMillis() / 1000;
        NormalItem reminder = new NormalItem();
        reminder.title = "体检";
        ArrayList<NormalItem> reminders = new ArrayList<>();
        reminders.add(reminder);
        ArrayList<NoteEntry> entries = new ArrayList<>();
        for (String title : new String[]{"立项", "上线"}) {
            NoteEntry entry = new NoteEntry();
            entry.title = title;
            entry.type = entries.isEmpty() ? 2 : 0;
            entry.remindTime = now + entries.size() * 86400;
            entries.add(entry);
        }
        Note quadrants = NoteManager.createTypedNote(0, 32);
        ArrayList<Quadrant> quads = AppUtils.parseQuadrants(quadrants.text);
        quads.get(1).title = AppUtils.serializeTasks(tasks("修复崩溃"));
        quadrants.text = AppUtils.serializeQuadrants(quads);
        quadrants.extraInfo = "四象限";
        NoteManager.saveNote(quadrants);
        Note[] notes = {note(1, "购物", "买牛奶"), note(4, "待办", "<font strikeout=\"1\">交电费</font><br>取快递"),
                note(8, "任务", AppUtils.serializeTasks(tasks("写周报", "开会"))),
                note(16, "提醒", AppUtils.serializeNormalItems(reminders)), quadrants,
                note(2, "时间轴", AppUtils.serializeEntries(entries))};

        // the widget font setting: side menu, 选项, 桌面插件字体放大倍数
        ((View) AppDriver.field(MainPage.getInstance().getTopPage(), "menuButton")).performClick();
        AppDriver.idle();
        app.click("选项");
        app.click("桌面插件字体放大倍数");
        app.click("140%");

        int unbound = WidgetHost.add();
        assertEquals("云小记", WidgetHost.title(unbound));
        assertEquals("未关联便签，请点击右上角按钮关联便签或点击此处编辑内容。长按可调整大小", WidgetHost.text(WidgetHost.row(unbound)));

        int[] ids = new int[notes.length];
        for (int i = 0; i < notes.length; i++) {
            ids[i] = WidgetHost.add();
            ConfigStore.getInstance().bindWidget(ids[i], notes[i].id);
        }
        ConfigStore.getInstance().save();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        SimpleDateFormat date = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
        String[] shown = {"买牛奶", "交电费|取快递", "写周报|开会", "体检", "重要且紧急|修复崩溃",
                "立项|" + date.format(now * 1000) + "|上线|" + date.format((now + 86400) * 1000)};
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16 * 140 / 100, context.getResources().getDisplayMetrics());
        for (int i = 0; i < notes.length; i++) {
            assertEquals(notes[i].extraInfo, WidgetHost.title(ids[i]));
            View row = WidgetHost.row(ids[i]);
            assertEquals(shown[i], WidgetHost.text(row));
            assertEquals(size, WidgetHost.texts(row).get(i == 4 ? 1 : 0).getTextSize(), 0.01f);
        }
        // a struck-through line and a done task are ticked
        View todo = WidgetHost.row(ids[1]);
        assertEquals(R.drawable.editor_checked, shadowOf(((ImageView) todo.findViewById(R.id.appwidget_task_check)).getDrawable()).getCreatedFromResId());
        View done = ((android.view.ViewGroup) WidgetHost.row(ids[2])).getChildAt(1);
        assertEquals(R.drawable.editor_checked, shadowOf(((ImageView) done.findViewById(R.id.appwidget_task_check)).getDrawable()).getCreatedFromResId());

        // a bound note deleted in the app (row menu, 删除便签): the widget is unbound, title and all
        MainPage.getInstance().confirmDeleteNote(notes[0].id, null);
        app.click("删除");
        assertEquals("云小记", WidgetHost.title(ids[0]));
    }

    @Test
    public void removingWidgetsUnbindsThemAndTheLastClearsEveryBinding() throws Exception {
        app.start();
        Note first = note(1, "一", "第一条");
        Note second = note(1, "二", "第二条");
        int a = WidgetHost.add();
        int b = WidgetHost.add();
        ConfigStore.getInstance().bindWidget(a, first.id);
        ConfigStore.getInstance().bindWidget(b, second.id);
        ConfigStore.getInstance().save();

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, AppWidgetManager.EXTRA_APPWIDGET_ID, a);
        app.kill();
        ConfigStore.getInstance().load(context);
        assertEquals(-1, ConfigStore.getInstance().getNoteIdByWidget(a));
        assertEquals(second.id, ConfigStore.getInstance().getNoteIdByWidget(b));

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, null, null);
        app.kill();
        ConfigStore.getInstance().load(context);
        assertEquals(-1, ConfigStore.getInstance().getNoteIdByWidget(b));
    }
}
