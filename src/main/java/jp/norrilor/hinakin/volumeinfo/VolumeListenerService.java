package jp.norrilor.hinakin.volumeinfo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps every widget current. While it runs it stays in the foreground with the "Volume"
 * notification and asks VolumeAppWidget to redraw on each volume, ringer or audio route broadcast.
 */
public class VolumeListenerService extends Service {
    private static final int NOTIFICATION_ID = 1;

    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent redraw = new Intent(context, VolumeAppWidget.class);
            redraw.setAction(VolumeAppWidget.EXTRA_VOLCHANGE);
            context.sendBroadcast(redraw);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(VolumeAppWidget.RINGER_MODE_CHANGED);
        filter.addAction(VolumeAppWidget.VOLUME_CHANGED_ACTION);
        filter.addAction(VolumeAppWidget.ACTION_HEADSET_PLUG);
        filter.addAction(VolumeAppWidget.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(VolumeAppWidget.ACTION_HDMI_AUDIO_PLUG);
        filter.addAction(VolumeAppWidget.ACTION_ACL_CONNECTED);
        filter.addAction(VolumeAppWidget.ACTION_ACL_DISCONNECTED);
        // These broadcasts come from the system, so from API 33 the receiver must be exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(volumeReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(volumeReceiver, filter);
        }
    }

    /**
     * From API 26 the service was started with startForegroundService and must enter the
     * foreground. Below that it was started with startService and only posts the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper helper = new NotificationHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationApi.startForeground(this, NOTIFICATION_ID, helper.getNotification().build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, helper.getNotification().build());
        } else {
            helper.notify(NOTIFICATION_ID, helper.getNotification());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(volumeReceiver);
        // stopForeground with flags exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationApi.stopForeground(this, STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
