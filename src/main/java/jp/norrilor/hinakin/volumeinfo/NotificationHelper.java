/*
 * Wraps a context to build and post the app's notifications. On Android O and later the
 * constructor registers the "Volume" channel at low importance, and getNotification creates
 * builders bound to that channel; older versions use the channel-less builder. The notification
 * manager is looked up lazily and cached for both channel creation and posting.
 */
package jp.norrilor.hinakin.volumeinfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {
    // ID of the notification channel.
    private static final String CHANNEL_GENERAL_ID = "Volume";

    /**
     * Null until the first getManager call, then reused.
     */
    private NotificationManager manager;

    public NotificationHelper(Context baseContext) {
        super(baseContext);
        if (isOreoOrLater()) {
            NotificationChannel channel = NotificationApi.createChannel(CHANNEL_GENERAL_ID,
                    "Volume Notifications", NotificationManager.IMPORTANCE_LOW);
            // Registering a channel whose ID already exists does not create a duplicate, so
            // building a helper more than once is harmless.
            getManager().createNotificationChannel(channel);
        }
    }

    public Notification.Builder getNotification() {
        Notification.Builder builder;
        if (isOreoOrLater()) {
            builder = NotificationApi.newBuilder(this,CHANNEL_GENERAL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The second setContentTitle overwrites the first, so the shown title is the notify
        // string, not the app name.
        return builder.setContentTitle(getString(R.string.app_name))
                .setContentTitle(getResources().getString(R.string.notify))
                .setSmallIcon(R.drawable.ic_stat_name);
    }

    public void notify(int notificationId, Notification.Builder notification) {
        // Posting again with an ID already in use replaces that notification instead of adding
        // another.
        getManager().notify(notificationId, notification.build());
    }

    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private boolean isOreoOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
