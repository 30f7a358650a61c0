/*
 * Supplies list content to the widgets set up by NotesWidget. Each factory is tied to one widget
 * id. onDataSetChanged looks up the bound note and renders all of it into a single RemoteViews
 * row, nesting one child view per entry into widget_item_holder. The child builder is chosen by
 * note type; with no note, a grey hint row is shown. The items list is shared by onDataSetChanged,
 * getCount and getViewAt, and each rebuild leaves exactly one row in it. Text sizes and spacing
 * scale with ConfigStore.widgetFontZoom, read as a percentage.
 */
package com.dorrodex.yunxiaoji.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dorrodex.notes.NoteBase;
import com.dorrodex.notes.NoteEntry;
import com.dorrodex.notes.NoteDatabase;
import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.notes.Quadrant;
import com.dorrodex.notes.NormalItem;
import com.dorrodex.notes.TaskItem;
import com.dorrodex.utils.AppUtils;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NotesWidgetService extends RemoteViewsService {
    @Override
    public void onCreate() {
        // Opens the database and config once per service instance. Any exception is caught so the
        // service still starts and can hand out factories.
        try {
            NoteDatabase.init(getApplicationContext());
            ConfigStore.getInstance().load(getApplicationContext());
        }catch(Exception e){

        }
        super.onCreate();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // -1 when the extra is absent; the factory then treats the widget as unbound and shows the
        // hint.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        return new NotesViewsFactory(getApplicationContext(), intent, widgetId);
    }

    public static class NotesViewsFactory implements RemoteViewsService.RemoteViewsFactory{
        private Context context;
        private int widgetId;
        public NotesViewsFactory(Context c, Intent i, int wid){
            context = c;
            widgetId = wid;
        }
        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {
            // Rebuilds the list while holding the list's own lock. It clears the old row first, so
            // each call ends with exactly one row.
            synchronized (items) {
                items.clear();

                Note note = null;
                if(widgetId!=-1){
                    long noteId = ConfigStore.getInstance().getNoteIdByWidget(widgetId);
                    if(noteId!=-1){
                        if(NoteManager.getNoteCount()==0){
                            NoteManager.loadNotes();
                        }
                        note = NoteManager.findNoteById(noteId);
                    }
                }

                // A freshly inflated container for each rebuild. All entries of the note go inside
                // it, so the whole note scrolls as one list row.
                RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
                view.removeAllViews(R.id.appwidget_normal_text);
                view.removeAllViews(R.id.appwidget_timeline_status);
                view.removeAllViews(R.id.appwidget_timeline_text);
                view.removeAllViews(R.id.appwidget_timeline_date);
                view.removeAllViews(R.id.appwidget_task_check);
                view.removeAllViews(R.id.appwidget_task_text);
                view.removeAllViews(R.id.appwidget_fourquad_title);
                if(note!=null) {
                    // note types: 2 timeline, 8 tasks, 16 list, 32 four quadrants, 4 task lines
                    if (note.type == 2) {
                        addTimelineItems(view, note);
                    } else if(note.type == 8){
                        addTaskItems(view, note);
                    }else if(note.type == 16){
                        addNormalItems(view, note);
                    }else if(note.type == 32){
                        addFourQuadrants(view, note);
                    }else if (note.type == 4) {
                        addTaskLines(view, note);
                    }else {
                        addNormalText(view, note);
                    }
                }else{
                    RemoteViews hintView = new RemoteViews(context.getPackageName(), R.layout.widget_normal_item);
                    hintView.setTextColor(R.id.appwidget_normal_text, 0xff666666);
                    // The hint asks the user to bind a note with the top-right button or to tap
                    // here to edit, and says a long press resizes the widget.
                    hintView.setTextViewText(R.id.appwidget_normal_text, "未关联便签，请点击右上角按钮关联便签或点击此处编辑内容。长按可调整大小");
                    view.addView(R.id.widget_item_holder, hintView);
                }
                items.add(view);
            }
        }

        /**
         * Each quadrant's title field is parsed as task items. A quadrant with no tasks is skipped
         * entirely, label included. Tasks are drawn the same way as in addTaskItems.
         */
        private void addFourQuadrants(RemoteViews mainView, Note note) {
            String html = note.text;
            ArrayList<Quadrant> quandrants = AppUtils.parseQuadrants(html);
            for(Quadrant quad : quandrants){
                ArrayList<TaskItem> items = AppUtils.parseTaskItems(quad.title);
                if(items.size()>0) {
                    RemoteViews qv = new RemoteViews(context.getPackageName(), R.layout.widget_fourquad_title);
                    qv.setTextViewText(R.id.appwidget_fourquad_title, quad.label);
                    mainView.addView(R.id.widget_item_holder, qv);
                    if(items.size()>0) {
                        for(int i=0; i < items.size(); i++) {
                            TaskItem task = items.get(i);
                            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);

                            // The top gap is zoom×4/100 in whole dp, using integer division. For
                            // example, zoom 100 gives 4, 150 gives 6, and 80 gives 3 (320/100).
                            // setViewLayoutMargin exists only from Android 12 (S); the padding
                            // further down is applied on every version.
                            int vm = ConfigStore.getInstance().widgetFontZoom * 4 / 100;
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                                view.setViewLayoutMargin(R.id.appwidget_task_check, RemoteViews.MARGIN_TOP, vm, TypedValue.COMPLEX_UNIT_DIP);
                            }

                            SpannableStringBuilder ssb = AppUtils.toRichText(task.title);
                            // 0 draws an unchecked box with black text. 1 (checked) and 2
                            // (ignored) draw their icons with grey text. Any other value keeps the
                            // layout's default icon and adds no colour span.
                            if(task.repeatType == 0) {
                                view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_uncheck);
                                ForegroundColorSpan cs = new ForegroundColorSpan(0xff000000);
                                ssb.setSpan(cs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }else if(task.repeatType == 1){
                                view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_checked);
                                ForegroundColorSpan cs = new ForegroundColorSpan(0xff999999);
                                ssb.setSpan(cs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }else if(task.repeatType == 2){
                                view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_ignore);
                                ForegroundColorSpan cs = new ForegroundColorSpan(0xff999999);
                                ssb.setSpan(cs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }

                            view.setViewPadding(R.id.appwidget_task_check, 0, vm, 0, 0);
                            view.setTextViewText(R.id.appwidget_task_text, ssb);
                            // The font size is zoom×16/100 sp, again by integer division: zoom 100
                            // gives 16, 125 gives 20, and 90 gives 14 (1440/100).
                            view.setTextViewTextSize(R.id.appwidget_task_text, TypedValue.COMPLEX_UNIT_SP, ConfigStore.getInstance().widgetFontZoom *  16 / 100);
                            mainView.addView(R.id.widget_item_holder, view);

                        }
                    }
                }
            }
        }

        private void addNormalItems(RemoteViews mainView, Note note) {
            String html = note.text;
            ArrayList<NormalItem> items = AppUtils.parseNormalItems(html);
            // A null or empty parse adds no children, leaving the row blank rather than showing
            // the hint.
            if(items!=null &&items.size()>0) {
                for(int i=0; i < items.size(); i++) {
                    NoteBase task = items.get(i);
                    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_normal_item);
                    view.setTextViewText(R.id.appwidget_normal_text, AppUtils.toRichText(task.title));
                    view.setTextViewTextSize(R.id.appwidget_normal_text, TypedValue.COMPLEX_UNIT_SP, ConfigStore.getInstance().widgetFontZoom * 16 / 100);
                    mainView.addView(R.id.widget_item_holder, view);

                }
            }
        }
        private void addTaskItems(RemoteViews mainView, Note note) {
            String html = note.text;
            ArrayList<TaskItem> items = AppUtils.parseTaskItems(html);

            if(items!=null && items.size()>0) {
                for(int i=0; i < items.size(); i++) {
                    TaskItem task = items.get(i);
                    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);
                    // Same margin and padding calculation as in addFourQuadrants, so task rows
                    // line up across both note types.
                    int vm = ConfigStore.getInstance().widgetFontZoom * 4 / 100;
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                        view.setViewLayoutMargin(R.id.appwidget_task_check, RemoteViews.MARGIN_TOP, vm, TypedValue.COMPLEX_UNIT_DIP);
                    }
                    SpannableStringBuilder ssb = AppUtils.toRichText(task.title);
                    if(task.repeatType == 0) {
                        view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_uncheck);
                        ForegroundColorSpan cs = new ForegroundColorSpan(0xff000000);
                        ssb.setSpan(cs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else if(task.repeatType == 1){
                        view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_checked);
                        ForegroundColorSpan cs = new ForegroundColorSpan(0xff999999);
                        ssb.setSpan(cs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else if(task.repeatType == 2){
                        view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_ignore);
                        ForegroundColorSpan cs = new ForegroundColorSpan(0xff999999);
                        ssb.setSpan(cs, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    view.setViewPadding(R.id.appwidget_task_check, 0, vm, 0, 0);

                    view.setTextViewText(R.id.appwidget_task_text, ssb);
                    view.setTextViewTextSize(R.id.appwidget_task_text, TypedValue.COMPLEX_UNIT_SP, ConfigStore.getInstance().widgetFontZoom * 16 / 100);
                    mainView.addView(R.id.widget_item_holder, view);

                }
            }
        }


        /**
         * Splits the rich text on '\n' into two lists that run in step: lines[j] and checks[j].
         * Empty lines are dropped. For "ab\n\ncd", the lines are "ab" and "cd".
         */
        private void addTaskLines(RemoteViews mainView, Note note) {
            String html = note.text;
            ArrayList<CharSequence> lines = new ArrayList<>();
            ArrayList<Boolean> checks = new ArrayList<>();

            // a line counts as checked when one strikethrough span covers exactly the whole line
            SpannableStringBuilder ssb = AppUtils.toRichText(html);
            int start = 0;
            int i = 0;
            for(;i<ssb.length();i++){
                char c = ssb.charAt(i);
                if(c=='\n'){
                    if(i>start){
                        CharSequence l = ssb.subSequence(start, i);
                        // getSpans also returns spans that only overlap the line. So a
                        // strikethrough over just "a" of "ab", or one running into the next line,
                        // leaves the line unchecked.
                        StrikethroughSpan[] sts = ssb.getSpans(start, i, StrikethroughSpan.class);
                        boolean isCheck = false;
                        for(StrikethroughSpan st : sts){
                            int ss = ssb.getSpanStart(st);
                            int se = ssb.getSpanEnd(st);
                            if(ss==start && se==i){
                                isCheck = true;
                                break;
                            }
                        }
                        checks.add(isCheck);
                        lines.add(l);
                    }
                    start = i + 1;
                }
            }

            // Picks up the last line when the text does not end in '\n'. If it does end in '\n',
            // start equals the length and nothing more is added.
            if(start < ssb.length()){
                CharSequence l = ssb.subSequence(start, ssb.length());
                StrikethroughSpan[] sts = ssb.getSpans(start, ssb.length(), StrikethroughSpan.class);
                boolean isCheck = false;
                for(StrikethroughSpan st : sts){
                    int ss = ssb.getSpanStart(st);
                    int se = ssb.getSpanEnd(st);
                    if(ss==start && se==ssb.length()){
                        isCheck = true;
                        break;
                    }
                }
                checks.add(isCheck);
                lines.add(l);
            }


            for(int j=0; j<lines.size(); j++){
                CharSequence line = lines.get(j);
                RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_task_item);
                int vm = ConfigStore.getInstance().widgetFontZoom * 4 / 100;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
                    view.setViewLayoutMargin(R.id.appwidget_task_check, RemoteViews.MARGIN_TOP, vm, TypedValue.COMPLEX_UNIT_DIP);
                }

                // Task lines have only two states, so there is no grey text and no ignored icon
                // here, unlike repeatType tasks.
                if(!checks.get(j)) {
                    view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_uncheck);
                }else{
                    view.setImageViewResource(R.id.appwidget_task_check, R.drawable.editor_checked);
                }
                view.setViewPadding(R.id.appwidget_task_check, 0, vm, 0, 0);
                view.setTextViewText(R.id.appwidget_task_text, line);
                view.setTextViewTextSize(R.id.appwidget_task_text, TypedValue.COMPLEX_UNIT_SP, ConfigStore.getInstance().widgetFontZoom *  16 / 100);
                mainView.addView(R.id.widget_item_holder, view);

            }
        }

        /**
         * The fallback for any type not matched above. The whole text becomes one rich-text child.
         */
        private void addNormalText(RemoteViews mainView, Note note) {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_normal_item);
            view.setTextViewText(R.id.appwidget_normal_text, AppUtils.toRichText(note.text));
            view.setTextViewTextSize(R.id.appwidget_normal_text, TypedValue.COMPLEX_UNIT_SP,  ConfigStore.getInstance().widgetFontZoom *  16 / 100);
            mainView.addView(R.id.widget_item_holder, view);
        }

        private void addTimelineItems(RemoteViews mainView, Note note) {
            String html = note.text;
            ArrayList<NoteEntry> items = AppUtils.parseTimelineItems(html);
            if(items!=null && items.size()>0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
                // Both nowTime and remindTime are in seconds. The date is formatted after
                // multiplying by 1000L, so the product is computed as a long.
                long nowTime = Calendar.getInstance().getTimeInMillis()/1000;
                for(int i=0; i < items.size(); i++) {
                    NoteEntry task = items.get(i);
                    RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_timeline_item);

                    // status 1: doing, 2: finished, otherwise overdue or pending by remind time
                    if(task.type==1){
                        RemoteViews statusView = new RemoteViews(context.getPackageName(), R.layout.widget_status_doing);
                        view.addView(R.id.appwidget_timeline_status, statusView);
                    }else if(task.type==2){
                        RemoteViews statusView = new RemoteViews(context.getPackageName(), R.layout.widget_status_finish);
                        view.addView(R.id.appwidget_timeline_status, statusView);
                    }else {
                        // A pending entry whose remind time equals the current second still counts
                        // as pending; only an earlier time counts as overdue.
                        if(task.remindTime < nowTime){
                            RemoteViews statusView = new RemoteViews(context.getPackageName(), R.layout.widget_status_timeover);
                            view.addView(R.id.appwidget_timeline_status, statusView);
                        }else {
                            RemoteViews statusView = new RemoteViews(context.getPackageName(), R.layout.widget_status_normal);
                            view.addView(R.id.appwidget_timeline_status, statusView);
                        }
                    }

                    view.setTextViewText(R.id.appwidget_timeline_text, AppUtils.toRichText(task.title));
                    view.setTextViewText(R.id.appwidget_timeline_date, sdf.format(task.remindTime*1000L));
                    view.setTextViewTextSize(R.id.appwidget_timeline_text, TypedValue.COMPLEX_UNIT_SP, ConfigStore.getInstance().widgetFontZoom * 16 / 100);
					mainView.addView(R.id.widget_item_holder, view);
                }
            }
        }

        /**
         * Declared after the methods but created when the factory is built, before any of those
         * methods run.
         */
        private ArrayList<RemoteViews> items = new ArrayList<RemoteViews>();

        @Override
        public void onDestroy() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Positions outside the list return null rather than throwing.
            if(position>=0 && position<getCount()) {
                RemoteViews view = items.get(position);
                // An empty fill-in intent makes the row clickable. The host merges it with the
                // edit template set in updateWidget, so a tap opens the editor with that widget's
                // "wid".
                view.setOnClickFillInIntent(R.id.widget_item_holder, new Intent());
                return view;
            }else{
                return null;
            }
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, and hasStableIds reports true. Since there is only
            // ever one row, that id is always 0.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
