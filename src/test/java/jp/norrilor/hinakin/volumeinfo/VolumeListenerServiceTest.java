/*
 * Runs VolumeListenerService through a Robolectric ServiceController and counts the redraw
 * requests it sends. It checks that the service runs in the foreground, that audio broadcasts
 * reach the widgets only while it lives, and that each action it listens for asks for exactly one
 * redraw.
 */
package jp.norrilor.hinakin.volumeinfo;

import static jp.norrilor.hinakin.volumeinfo.Launcher.broadcast;
import static jp.norrilor.hinakin.volumeinfo.Launcher.context;
import static jp.norrilor.hinakin.volumeinfo.Launcher.placeWidget;
import static jp.norrilor.hinakin.volumeinfo.Launcher.widgetText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VolumeListenerServiceTest {
    /**
     * Counts every EXTRA_VOLCHANGE broadcast sent so far in the test; the count only grows, so
     * callers compare it before and after.
     */
    private static long redraws() {
        return shadowOf(context()).getBroadcastIntents().stream()
                .filter(i -> VolumeAppWidget.EXTRA_VOLCHANGE.equals(i.getAction())).count();
    }

    @Test
    public void inTheForegroundItRedrawsEveryWidgetWhenAVolumeChanges() {
        AudioManager audio = context().getSystemService(AudioManager.class);
        int first = placeWidget(110);
        int second = placeWidget(110);
        // create registers the receiver, and startCommand, with flags 0 and start id 1, puts the
        // service in the foreground.
        ServiceController<VolumeListenerService> service =
                Robolectric.buildService(VolumeListenerService.class).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Volume", notification.getChannelId());
        assertEquals(context().getString(R.string.notify),
                notification.extras.getString(Notification.EXTRA_TITLE));

        // One volume broadcast must redraw both placed widgets to the new ring volume 4.
        audio.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        broadcast(new Intent(VolumeAppWidget.VOLUME_CHANGED_ACTION));
        assertEquals("4", widgetText(first, R.id.ring_value));
        assertEquals("4", widgetText(second, R.id.ring_value));

        // After destroy the receiver is gone, so ring 5 and another broadcast leave the widget
        // showing 4.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        broadcast(new Intent(VolumeAppWidget.VOLUME_CHANGED_ACTION));
        assertEquals("4", widgetText(first, R.id.ring_value));
    }

    @Test
    public void eachAudioBroadcastAsksForARedraw() {
        Robolectric.buildService(VolumeListenerService.class).create().startCommand(0, 1);
        String[] actions = {VolumeAppWidget.RINGER_MODE_CHANGED, VolumeAppWidget.VOLUME_CHANGED_ACTION,
                VolumeAppWidget.ACTION_HEADSET_PLUG, VolumeAppWidget.ACTION_SCO_AUDIO_STATE_UPDATED,
                VolumeAppWidget.ACTION_HDMI_AUDIO_PLUG, VolumeAppWidget.ACTION_ACL_CONNECTED,
                VolumeAppWidget.ACTION_ACL_DISCONNECTED};
        // Each action must add exactly one redraw request.
        for (String action : actions) {
            long before = redraws();
            broadcast(new Intent(action));
            assertEquals(action, before + 1, redraws());
        }
    }
}
