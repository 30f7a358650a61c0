/*
 * Shows one bound note in each home-screen widget, keyed by widget id through ConfigStore.
 * onUpdate opens the note database, loads the notes and the config, then calls updateWidget for
 * each id. updateWidget builds the header (title and a change-note button) and points the list at
 * NotesWidgetService, which renders the note body. Removing widgets sets their bindings to -1, and
 * removing the last widget clears all bindings; both then save.
 */
package com.dorrodex.yunxiaoji.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.dorrodex.notes.Note;
import com.dorrodex.notes.NoteDatabase;
import com.dorrodex.notes.NoteManager;
import com.dorrodex.yunxiaoji.ConfigStore;
import com.dorrodex.yunxiaoji.R;
import com.dorrodex.yunxiaoji.YunXiaoJi;

public class NotesWidget extends AppWidgetProvider {
        /**
         * Public and static, so other code can refresh one widget. It reads ConfigStore and
         * NoteManager but never loads ConfigStore; onUpdate loads it before calling this.
         */
        public static void updateWidget(Context context, int widgetId) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notes_widget);
            // Set, not left to the layout: the host reapplies these views onto the ones it shows,
            // so a deleted note's title would stay.
            views.setTextViewText(R.id.appwidget_title, context.getString(R.string.app_name));

            // -1 means no widget id or no bound note; in both cases the default layout and the
            // app's name as title stay.
            if(widgetId!=-1){
                long noteId = ConfigStore.getInstance().getNoteIdByWidget(widgetId);
                if(noteId!=-1){
                    // An empty note cache is filled before the lookup, so a widget refreshed
                    // before any notes were loaded still finds its note.
                    if(NoteManager.getNoteCount()==0){
                        NoteManager.loadNotes();
                    }
                    Note note = NoteManager.findNoteById(noteId);
                    if(note!=null) {
                        // timeline notes use their own layout
                        if(note.type==2)
                            views = new RemoteViews(context.getPackageName(), R.layout.notes_widget_timeline);
                        // This comes after the timeline layout swap, because replacing views
                        // throws away any text set on the earlier object.
                        views.setTextViewText(R.id.appwidget_title, note.extraInfo);
                    }
                }
            }

            Intent intent = new Intent(context, YunXiaoJi.class);
            intent.setAction("com.dorrodex.yunxiaoji.WIDGET_CHANGE_NOTE");
            intent.putExtra("wid", widgetId);
            // The request code is the widget id, so each widget keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the stored "wid" extra. This intent and the edit intent
            // share the request code but differ in action, so they stay separate.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.appwidget_change_note, pendingIntent);


            Intent serviceIntent = new Intent(context, NotesWidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Intent equality ignores extras. Putting the intent's own URI into its data makes
            // each widget's service intent distinct, so each widget gets its own factory with its
            // own widget id.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.appwidget_listview, serviceIntent);

            Intent pendingEditIntent = new Intent(context, YunXiaoJi.class);
            pendingEditIntent.setAction("com.dorrodex.yunxiaoji.WIDGET_EDITCONTENT");
            pendingEditIntent.putExtra("wid", widgetId);
            PendingIntent pendingEdit = PendingIntent.getActivity(context, widgetId, pendingEditIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
            // Taps on list rows merge the row's fill-in intent into this template, which opens the
            // editor for this widget.
            views.setPendingIntentTemplate(R.id.appwidget_listview, pendingEdit);

            appWidgetManager.updateAppWidget(widgetId, views);
            // This makes the factory run onDataSetChanged again, so the list shows the current
            // note and not a cached copy.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.appwidget_listview);
        }

        @Override
        public void onDeleted(Context context, int[] appWidgetIds) {
            // Loading first means save() writes the stored bindings minus the deleted widgets, not
            // only this call's changes.
            ConfigStore.getInstance().load(context);
            for(int appWidgetId : appWidgetIds) {
                // -1 is the unbound value that updateWidget and the factory check for.
                ConfigStore.getInstance().bindWidget(appWidgetId, -1);
            }
            ConfigStore.getInstance().save();
            super.onDeleted(context, appWidgetIds);
        }

        @Override
        public void onEnabled(Context context) {

        }

        @Override
        public void onDisabled(Context context) {
            ConfigStore.getInstance().clearWidgets();
            ConfigStore.getInstance().save();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
        }

        @Override
        public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            Log.d("hwq", "onUpdate");
            // onUpdate may run before the app has opened the database, so it is opened here before
            // the notes are loaded.
            NoteDatabase.init(context.getApplicationContext());
            NoteManager.loadNotes();
            ConfigStore.getInstance().load(context);
            for(int appWidgetId : appWidgetIds){
                updateWidget(context, appWidgetId);
            }
        }

        @Override
        public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        }
}
