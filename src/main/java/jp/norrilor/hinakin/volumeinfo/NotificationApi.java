/*
 * Thin static wrappers around the NotificationChannel and Notification.Builder constructors and a
 * service's startForeground and stopForeground calls. They do no version checks themselves, so
 * callers must guard them; NotificationHelper calls its two only on Android O or later.
 */
package jp.norrilor.hinakin.volumeinfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApi {
    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void stopForeground(VolumeListenerService volumeListenerService, int flags) {
        volumeListenerService.stopForeground(flags);
    }

    /**
     * Passes the foreground service type straight to the three-argument startForeground of the
     * given service.
     */
    public static void startForeground(VolumeListenerService volumeListenerService, int id, Notification notification, int foregroundServiceType) {
        volumeListenerService.startForeground(id, notification,foregroundServiceType);
    }
}
