package jp.norrilor.hinakin.volumeinfo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * What a home screen does with this app, for the tests and HomeScreen: it places widgets through
 * Robolectric's AppWidgetManager, sizes them, and opens the configure activity that the widget
 * info names.
 */
final class Launcher {
    private Launcher() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(context());
    }

    /** Places a widget and reports the given width to it, as a host does after placing it. */
    static int placeWidget(int minWidthDp) {
        int id = shadowOf(widgets()).createWidget(VolumeAppWidget.class, R.layout.volume_app_widget);
        resize(id, minWidthDp);
        return id;
    }

    static void resize(int widgetId, int minWidthDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        widgets().updateAppWidgetOptions(widgetId, options);
    }

    /** The intent that starts the configure activity named by the widget info, for one widget. */
    static Intent configureIntent(int widgetId) throws Exception {
        PackageManager pm = context().getPackageManager();
        ActivityInfo provider = pm.getReceiverInfo(
                new ComponentName(context(), VolumeAppWidget.class), PackageManager.GET_META_DATA);
        XmlResourceParser info = provider.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.next() != XmlPullParser.START_TAG) {
        }
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        return new Intent().setClassName(context(), configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    static View widgetView(int widgetId, int viewId) {
        return shadowOf(widgets()).getViewFor(widgetId).findViewById(viewId);
    }

    static String widgetText(int widgetId, int viewId) {
        return ((TextView) widgetView(widgetId, viewId)).getText().toString();
    }

    /** Sends a broadcast and runs the main looper until every receiver has had it. */
    static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
