package com.dorrodex.yunxiaoji.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the home screen that hosts the app's widgets: it finds the provider the manifest declares,
 * adds widgets with its initial layout, gets the list row from the service the manifest declares
 * (as a launcher's list adapter does) and taps the widget, returning the intent that starts the app.
 */
public class WidgetHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager manager() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The provider as a launcher finds it: a receiver of APPWIDGET_UPDATE with its provider file. */
    static ActivityInfo provider() {
        List<ResolveInfo> found = app().getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app().getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        return found.get(0).activityInfo;
    }

    public static int add() throws Exception {
        ActivityInfo provider = provider();
        assertEquals(NotesWidget.class.getName(), provider.name);
        XmlResourceParser xml = provider.loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        xml.next();
        xml.next();
        assertEquals("appwidget-provider", xml.getName());
        int layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        int id = manager().createWidget(NotesWidget.class, layout);
        AppDriver.idle();
        return id;
    }

    public static View view(int widgetId) {
        return manager().getViewFor(widgetId);
    }

    public static String title(int widgetId) {
        return ((TextView) view(widgetId).findViewById(R.id.appwidget_title)).getText().toString();
    }

    /** The widget's list row as the host gets it from NotesWidgetService's factory. */
    public static View row(int widgetId) {
        Intent intent = new Intent(app(), NotesWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ResolveInfo service = app().getPackageManager().resolveService(intent, 0);
        assertEquals(Manifest.permission.BIND_REMOTEVIEWS, service.serviceInfo.permission);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(NotesWidgetService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        RemoteViews views = factory.getViewAt(0);
        // what the host's list adapter marks on every row it gets from a factory
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return views.apply(app(), (ViewGroup) view(widgetId).findViewById(R.id.appwidget_listview));
    }

    /** The TextViews of a rendered view, in order. */
    public static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        for (TextView t : texts(view)) {
            text.append(text.length() > 0 ? "|" : "").append(t.getText());
        }
        return text.toString();
    }

    /** Taps the widget's "change note" button. */
    public static Intent tapChangeNote(int widgetId) {
        shadowOf(app()).clearNextStartedActivities();
        view(widgetId).findViewById(R.id.appwidget_change_note).performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Taps the row in the widget's list. */
    public static Intent tapList(int widgetId) {
        final View row = row(widgetId);
        ListView list = view(widgetId).findViewById(R.id.appwidget_listview);
        list.setAdapter(new ArrayAdapter<String>(app(), 0, new String[]{""}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return row;
            }
        });
        // laid out, so the row sits in the list as on a home screen
        list.measure(0, 0);
        list.layout(0, 0, 720, 400);
        shadowOf(app()).clearNextStartedActivities();
        list.performItemClick(row, 0, 0);
        list.setAdapter(null);
        return shadowOf(app()).getNextStartedActivity();
    }
}
