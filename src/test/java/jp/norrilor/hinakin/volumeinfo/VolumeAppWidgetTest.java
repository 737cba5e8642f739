/*
 * Checks how VolumeAppWidget draws and handles its widgets on Robolectric. Tests set stream
 * volumes and colour preferences, then send a widget broadcast or resize through Launcher and read
 * the drawn views back. Column visibility is checked against COLUMNS, whose order gives the column
 * index used by assertShownColumns and the width traces.
 */
package jp.norrilor.hinakin.volumeinfo;

import static jp.norrilor.hinakin.volumeinfo.Launcher.broadcast;
import static jp.norrilor.hinakin.volumeinfo.Launcher.context;
import static jp.norrilor.hinakin.volumeinfo.Launcher.placeWidget;
import static jp.norrilor.hinakin.volumeinfo.Launcher.widgetText;
import static jp.norrilor.hinakin.volumeinfo.Launcher.widgetView;
import static jp.norrilor.hinakin.volumeinfo.Launcher.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeAppWidgetTest {
    /**
     * Widget columns in index order; assertShownColumns expects exactly the listed indices to be
     * VISIBLE and every other column GONE.
     */
    private static final int[] COLUMNS = {R.id.col_ring, R.id.col_audio, R.id.col_alarm,
            R.id.col_notifi, R.id.col_voice, R.id.col_system, R.id.col_dial, R.id.col_tts,
            R.id.col_bt, R.id.col_force, R.id.col_access};
    /**
     * Value colour expected for a stream at volume 0 when no silent colour was saved.
     */
    private static final int SILENT = Color.rgb(51, 51, 51);

    private AudioManager audio;

    @Before
    public void setUp() {
        audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
    }

    private void assertShownColumns(int widgetId, int... shown) {
        for (int i = 0; i < COLUMNS.length; i++) {
            boolean expected = false;
            for (int s : shown) {
                expected |= s == i;
            }
            assertEquals("column " + i, expected ? View.VISIBLE : View.GONE,
                    widgetView(widgetId, COLUMNS[i]).getVisibility());
        }
    }

    private int color(int widgetId, int viewId) {
        return ((TextView) widgetView(widgetId, viewId)).getCurrentTextColor();
    }

    @Test
    public void updateShowsEachVolumeInTheStoredColours() {
        // Width 300 shows all 11 columns. Saved colours: text 15, 0, 0 is red, silent 0, 0, 15 is
        // blue, and background 15, 0, 15, 0 is opaque green.
        int id = placeWidget(300);
        VolumeAppWidgetConfigureActivity.saveTextColorPref(context(), id, 15, 0, 0);
        VolumeAppWidgetConfigureActivity.saveSilentColorPref(context(), id, 0, 0, 15);
        VolumeAppWidgetConfigureActivity.saveBgColorPref(context(), id, 15, 0, 15, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        audio.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, 2, 0);

        // An explicit update for this id redraws it: nonzero values take the text colour, and the
        // zero alarm value takes the silent colour while its label keeps the text colour.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context(), VolumeAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        assertEquals("3", widgetText(id, R.id.ring_value));
        assertEquals("5", widgetText(id, R.id.audio_value));
        assertEquals("0", widgetText(id, R.id.alarm_value));
        assertEquals("2", widgetText(id, R.id.access_value));
        assertEquals(Color.RED, color(id, R.id.ring_value));
        assertEquals(Color.BLUE, color(id, R.id.alarm_value));
        assertEquals(Color.RED, color(id, R.id.alarm_text));
        assertEquals(Color.GREEN,
                ((ColorDrawable) widgetView(id, R.id.base).getBackground()).getColor());
        assertShownColumns(id, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);

        // A resize redraws with the column count of the new width.
        Launcher.resize(id, 110);
        assertShownColumns(id, 0, 1, 2, 3);
    }

    @Test
    public void valueColourAndSizeFollowTheVolume() {
        // With a maximum of 150, ring 100 has three digits and is drawn at 14dp, music 99 has two
        // and is drawn at 21dp. With no colours saved, values are white, and the zero alarm value
        // is SILENT with a white label.
        shadowOf(audio).setStreamMaxVolume(150);
        audio.setStreamVolume(AudioManager.STREAM_RING, 100, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 99, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        int id = placeWidget(300);

        TextView ring = (TextView) widgetView(id, R.id.ring_value);
        float dp = context().getResources().getDisplayMetrics().density;
        assertEquals(14 * dp, ring.getTextSize(), 0.01);
        assertEquals(21 * dp, ((TextView) widgetView(id, R.id.audio_value)).getTextSize(), 0.01);
        assertEquals(Color.WHITE, ring.getCurrentTextColor());
        assertEquals(SILENT, color(id, R.id.alarm_value));
        assertEquals(Color.WHITE, color(id, R.id.alarm_text));
    }

    @Test
    public void columnCountComesFromTheWidthAndSkipsDisabledStreams() {
        // Without the width option the width reads as 0.
        int id = shadowOf(widgets()).createWidget(VolumeAppWidget.class, R.layout.volume_app_widget);
        // Traced widths: 0 and 30 show one column, 54 shows two, 110 shows four.
        assertShownColumns(id, 0);
        Launcher.resize(id, 30);
        assertShownColumns(id, 0);
        Launcher.resize(id, 54);
        assertShownColumns(id, 0, 1);

        SharedPreferences.Editor prefs = context().getSharedPreferences(
                VolumeAppWidgetConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE).edit();
        // With ring and alarm disabled, width 110 still shows four columns, taken from the next
        // enabled streams: 1, 3, 4 and 5.
        prefs.putInt("envolume_ring" + id, 0).putInt("envolume_alarm" + id, 0).apply();
        Launcher.resize(id, 110);
        assertShownColumns(id, 1, 3, 4, 5);
    }

    @Test
    public void tapStartsTheServiceAndOpensTheConfigureScreen() {
        int id = placeWidget(110);

        // Tapping the base starts VolumeListenerService and opens the configure screen with this
        // widget's id.
        widgetView(id, R.id.base).performClick();
        Launcher.idle();

        assertEquals(VolumeListenerService.class.getName(),
                shadowOf(context()).getNextStartedService().getComponent().getClassName());
        Intent configure = shadowOf(context()).getNextStartedActivity();
        assertEquals(VolumeAppWidgetConfigureActivity.class.getName(),
                configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void deletingAWidgetRemovesItsColoursAndStopsTheServiceWithTheLastOne() {
        // A host unbinds a widget before it reports the deletion, so the deleted ids are not
        // placed here. With no widget left, the service stops.
        int id = 100;
        VolumeAppWidgetConfigureActivity.saveTextColorPref(context(), id, 1, 2, 3);
        VolumeAppWidgetConfigureActivity.saveBgColorPref(context(), id, 4, 5, 6, 7);
        // Deleting removes the text and background colour keys of that id, and with no widget
        // placed the service is stopped.
        deleted(id);

        SharedPreferences prefs = context().getSharedPreferences(
                VolumeAppWidgetConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
        assertFalse(prefs.contains("textcolor_R" + id));
        assertFalse(prefs.contains("bgcolor_A" + id));
        assertEquals(VolumeListenerService.class.getName(),
                shadowOf(context()).getNextStoppedService().getComponent().getClassName());

        // While another widget stays on the home screen, its listener keeps running.
        int other = placeWidget(110);
        VolumeAppWidgetConfigureActivity.saveTextColorPref(context(), other, 1, 2, 3);
        // While another widget is placed, deleting a different id leaves that widget's colours
        // alone and stops nothing.
        deleted(id + 1);
        assertTrue(prefs.contains("textcolor_R" + other));
        assertNull(shadowOf(context()).getNextStoppedService());
    }

    /**
     * Sends the deletion for one id straight to the provider, as a host does.
     */
    private void deleted(int widgetId) {
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context(), VolumeAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }
}
