/*
 * Drives the widget configure screen as a launcher would. Each test places a widget through
 * Launcher, opens the screen with the intent that the widget info names, acts on its views and
 * runs the main looper. It then checks the saved preferences, the redrawn widget views, the stream
 * volumes and the result that the screen set. The Disclosure screen is built by hand from the
 * intent that the configure screen started for a result, and answer passes its result back.
 */
package jp.norrilor.hinakin.volumeinfo;

import static jp.norrilor.hinakin.volumeinfo.Launcher.configureIntent;
import static jp.norrilor.hinakin.volumeinfo.Launcher.context;
import static jp.norrilor.hinakin.volumeinfo.Launcher.idle;
import static jp.norrilor.hinakin.volumeinfo.Launcher.placeWidget;
import static jp.norrilor.hinakin.volumeinfo.Launcher.widgetText;
import static jp.norrilor.hinakin.volumeinfo.Launcher.widgetView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VolumeAppWidgetConfigureActivityTest {
    /**
     * Background the test expects on the baselinear panel in the cases where it is not white, as
     * thePanelTurnsGreyBehindTransparentOrTranslucentGrey traces.
     */
    private static final int PANEL_GREY = 0xffcccccc;

    private SharedPreferences prefs;
    private AudioManager audio;

    /**
     * Marks the disclosure as accepted and grants BLUETOOTH_CONNECT, so by default opening the
     * screen neither starts Disclosure nor asks for the permission; tests that need either undo
     * one of these first.
     */
    @Before
    public void setUp() {
        prefs = context().getSharedPreferences(VolumeAppWidgetConfigureActivity.PREFS_NAME, 0);
        prefs.edit().putString("disclosure", "accepted").apply();
        audio = (AudioManager) context().getSystemService(AudioManager.class);
        shadowOf(context()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * setup() takes the activity through create, start and resume, so anything it starts, shows or
     * requests on opening is already recorded when this returns.
     */
    private static VolumeAppWidgetConfigureActivity open(int widgetId) throws Exception {
        return Robolectric.buildActivity(VolumeAppWidgetConfigureActivity.class,
                configureIntent(widgetId)).setup().get();
    }

    /**
     * Runs the main looper after the click, so work the click posted, such as a redraw of the
     * widget, is done before the asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the four background spinners in alpha, red, green, blue order; position 15 is full
     * intensity, so 15, 0, 15, 0 gives opaque green, as the confirm test checks.
     */
    private static void select(VolumeAppWidgetConfigureActivity screen, int a, int r, int g, int b) {
        screen.spinner_bga.setSelection(a);
        screen.spinner_bgr.setSelection(r);
        screen.spinner_bgg.setSelection(g);
        screen.spinner_bgb.setSelection(b);
        idle();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Lets the Disclosure screen finish and hands its result to the configure screen. */
    private static void answer(VolumeAppWidgetConfigureActivity configure, Intent request, Activity disclosure) {
        // The answer button must already have finished Disclosure; its result code and intent then
        // go to the configure screen, as the system would deliver a result.
        assertTrue(disclosure.isFinishing());
        shadowOf(configure).receiveResult(request,
                shadowOf(disclosure).getResultCode(), shadowOf(disclosure).getResultIntent());
    }

    @Test
    public void placingAWidgetShowsTheDisclosureUntilItIsAccepted() throws Exception {
        // With the acceptance removed, opening the configure screen must start Disclosure for a
        // result.
        prefs.edit().remove("disclosure").apply();
        int id = placeWidget(110);
        VolumeAppWidgetConfigureActivity configure = open(id);

        Intent request = shadowOf(configure).getNextStartedActivityForResult().intent;
        assertEquals(Disclosure.class.getName(), request.getComponent().getClassName());
        Disclosure disclosure = Robolectric.buildActivity(Disclosure.class, request).setup().get();
        click(disclosure, R.id.disclosureaccept);
        // After an accept the choice is stored, the configure screen stays open, and a later open
        // for the same widget starts nothing.
        answer(configure, request, disclosure);

        assertEquals("accepted", prefs.getString("disclosure", null));
        assertFalse(configure.isFinishing());
        assertNull(shadowOf(open(id)).getNextStartedActivityForResult());
    }

    @Test
    public void refusingTheDisclosureInAnyWayCancelsTheConfigureScreen() throws Exception {
        prefs.edit().remove("disclosure").apply();
        int id = placeWidget(110);
        // Each pass reopens the screen for the same widget: way 0 presses reject, way 1 uses the
        // up arrow, way 2 returns RESULT_OK without the accept extra.
        for (int way = 0; way < 3; way++) {
            VolumeAppWidgetConfigureActivity configure = open(id);
            Intent request = shadowOf(configure).getNextStartedActivityForResult().intent;
            Disclosure disclosure = Robolectric.buildActivity(Disclosure.class, request).setup().get();
            if (way == 0) {
                click(disclosure, R.id.disclosurereject);
                answer(configure, request, disclosure);
            } else if (way == 1) {
                // The up arrow must be shown in the action bar before its home item is clicked.
                ActionBar bar = disclosure.getSupportActionBar();
                assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
                shadowOf(disclosure).clickMenuItem(android.R.id.home);
                answer(configure, request, disclosure);
            } else {
                // RESULT_OK without "ACCEPT" counts as a refusal too.
                shadowOf(configure).receiveResult(request, Activity.RESULT_OK, new Intent());
            }
            // Every way of refusing must finish the configure screen with RESULT_CANCELED.
            assertTrue("way " + way, configure.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        }
        // No refusal stores anything, which is why each pass of the loop was asked again.
        assertNull(prefs.getString("disclosure", null));
    }

    @Test
    public void withoutAWidgetIdBothScreensFinishCancelled() {
        // A plain intent carries no EXTRA_APPWIDGET_ID, so both screens must finish at once,
        // cancelled and with no result intent.
        Activity configure = Robolectric.buildActivity(
                VolumeAppWidgetConfigureActivity.class, new Intent()).setup().get();
        Activity disclosure = Robolectric.buildActivity(Disclosure.class, new Intent()).setup().get();
        for (Activity screen : new Activity[]{configure, disclosure}) {
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
            assertNull(shadowOf(screen).getResultIntent());
        }
    }

    @Test
    public void confirmSavesTheChosenColoursAndRedrawsTheWidget() throws Exception {
        int id = placeWidget(110);
        // Stored text colour positions 1, 2, 3 must come back as the red, green and blue spinner
        // positions when the screen opens.
        VolumeAppWidgetConfigureActivity.saveTextColorPref(context(), id, 1, 2, 3);
        VolumeAppWidgetConfigureActivity screen = open(id);
        assertEquals(1, screen.spinner_r.getSelectedItemPosition());
        assertEquals(3, screen.spinner_b.getSelectedItemPosition());

        // Text 15, 0, 0 and background 15, 0, 15, 0 must show at once on the sample views as red
        // text on green, before anything is saved.
        screen.spinner_r.setSelection(15);
        screen.spinner_g.setSelection(0);
        screen.spinner_b.setSelection(0);
        select(screen, 15, 0, 15, 0);
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.sample)).getCurrentTextColor());
        assertEquals(Color.GREEN, background(screen.findViewById(R.id.sampleslt)));
        // Confirm saves red position 15 under textcolor_R plus the widget id and redraws the
        // widget in the same colours. It returns RESULT_OK with the id, starts
        // VolumeListenerService and finishes.
        click(screen, R.id.settingok_button);

        assertEquals(15, prefs.getInt("textcolor_R" + id, -1));
        assertEquals(Color.RED, ((TextView) widgetView(id, R.id.ring_text)).getCurrentTextColor());
        assertEquals(Color.GREEN, background(widgetView(id, R.id.base)));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(VolumeListenerService.class.getName(),
                shadowOf(context()).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aColourIsSavedOnlyWhenAllItsSpinnersHaveAPosition() throws Exception {
        int id = placeWidget(110);
        VolumeAppWidgetConfigureActivity.saveTextColorPref(context(), id, 1, 2, 3);
        VolumeAppWidgetConfigureActivity screen = open(id);
        // An empty adapter leaves the green text spinner with no selected position. So the text
        // colour keeps its stored red 1 although red moved to 9, while the silent colour, whose
        // spinners all have positions, is saved with red 7.
        screen.spinner_g.setAdapter(new ArrayAdapter<>(screen, R.layout.spinner_item, new String[0]));
        screen.spinner_r.setSelection(9);
        screen.spinner_sr.setSelection(7);
        idle();
        click(screen, R.id.settingok_button);

        assertEquals(1, prefs.getInt("textcolor_R" + id, -1));
        assertEquals(7, prefs.getInt("silentcolor_R" + id, -1));
    }

    @Test
    public void thePanelTurnsGreyBehindTransparentOrTranslucentGrey() throws Exception {
        // The panel opens grey. At alpha 8, equal channels 15, 15, 15 give grey and unequal
        // channels 15, 0, 15 give white; opaque 15, 15, 15 gives white; alpha 0 gives grey
        // whatever the channels.
        VolumeAppWidgetConfigureActivity screen = open(placeWidget(110));
        View panel = screen.findViewById(R.id.baselinear);
        assertEquals(PANEL_GREY, background(panel));
        select(screen, 8, 15, 15, 15);
        assertEquals(PANEL_GREY, background(panel));
        select(screen, 15, 15, 15, 15);
        assertEquals(Color.WHITE, background(panel));
        select(screen, 8, 15, 0, 15);
        assertEquals(Color.WHITE, background(panel));
        select(screen, 0, 15, 0, 15);
        assertEquals(PANEL_GREY, background(panel));
    }

    @Test
    public void confirmSavesTheCheckedColumns() throws Exception {
        // Width 300 fits all columns, so only the checkboxes decide which stay; ring was disabled
        // beforehand and so opens unchecked.
        int id = placeWidget(300);
        prefs.edit().putInt("envolume_ring" + id, 0).apply();
        VolumeAppWidgetConfigureActivity screen = open(id);
        CheckBox music = screen.findViewById(R.id.checkBoxMusic);
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxRing)).isChecked());
        assertTrue(music.isChecked());

        // Unchecking music saves envolume_music 0; the music stream is the audio column, so it and
        // the ring column are gone while alarm stays.
        click(screen, R.id.checkBoxMusic);
        click(screen, R.id.settingok_button);

        assertEquals(0, prefs.getInt("envolume_music" + id, 1));
        assertEquals(View.GONE, widgetView(id, R.id.col_ring).getVisibility());
        assertEquals(View.GONE, widgetView(id, R.id.col_audio).getVisibility());
        assertEquals(View.VISIBLE, widgetView(id, R.id.col_alarm).getVisibility());
    }

    @Test
    public void editedVolumesAreSetLiveAndCancelPutsThemBack() throws Exception {
        // Starting volumes that cancel must restore: ring 3 and music 5.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int id = placeWidget(110);
        VolumeAppWidgetConfigureActivity screen = open(id);
        SeekBar music = screen.findViewById(R.id.seekbar_music);
        SeekBar ring = screen.findViewById(R.id.seekbar_ring);
        // The seek bars open disabled and show the current volume; the edit button enables them.
        assertFalse(music.isEnabled());
        assertEquals(5, music.getProgress());
        assertEquals("5", text(screen, R.id.music_val));

        click(screen, R.id.editvolume_button);
        assertTrue(music.isEnabled());
        // A ring change made outside the screen must show on the ring bar and label, while moving
        // the music bar to 2 sets the stream volume at once.
        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        music.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("2", text(screen, R.id.music_val));
        assertEquals(6, ring.getProgress());
        assertEquals("6", text(screen, R.id.ring_val));

        // Cancel puts back the volumes from when the screen opened, 5 and 3, the outside ring
        // change included. It redraws the widget and still returns the widget id with
        // RESULT_CANCELED.
        click(screen, R.id.settingcancel_button);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("5", widgetText(id, R.id.audio_value));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void editIsRefusedInSilentMode() throws Exception {
        // In silent ringer mode the edit button shows the volumenotchange toast and keeps the seek
        // bars disabled, so moving one changes no volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        VolumeAppWidgetConfigureActivity screen = open(placeWidget(110));
        SeekBar music = screen.findViewById(R.id.seekbar_music);

        click(screen, R.id.editvolume_button);
        music.setProgress(2);

        assertEquals(context().getString(R.string.volumenotchange), ShadowToast.getTextOfLatestToast());
        assertFalse(music.isEnabled());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theBluetoothRationaleAsksForThePermissionFromItsOkButton() throws Exception {
        // Denied with a rationale due, opening must show the bluetoothrequired dialog and request
        // nothing until its positive button is pressed.
        shadowOf(context()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.BLUETOOTH_CONNECT, true);
        VolumeAppWidgetConfigureActivity screen = open(placeWidget(110));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.bluetoothrequired),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(screen).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void bluetoothIsRequestedAtOnceWithoutRationaleAndNotWhenGranted() throws Exception {
        // Granted in setUp, so nothing is requested; once denied without a rationale, the request
        // goes out at once with no dialog.
        int id = placeWidget(110);
        assertNull(shadowOf(open(id)).getLastRequestedPermission());

        shadowOf(context()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        VolumeAppWidgetConfigureActivity screen = open(id);
        assertNull(ShadowDialog.getLatestDialog());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
    }
}
