/*
 * Starts VolumeListenerService after the device finishes booting unless the activity manager
 * already lists it as running. From Android O it uses startForegroundService, otherwise
 * startService; broadcasts with any other action are ignored.
 */
package jp.norrilor.hinakin.volumeinfo;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public class MyBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) ){
            if(isntMyServiceRunning(context)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.getApplicationContext().startForegroundService(new Intent(context.getApplicationContext(), VolumeListenerService.class));
                } else {
                    context.getApplicationContext().startService(new Intent(context.getApplicationContext(), VolumeListenerService.class));
                }
            }
        }
    }
    /**
     * Returns false as soon as any listed running service has VolumeListenerService's class name,
     * true if none does; Integer.MAX_VALUE asks for the whole list instead of a capped count.
     */
    boolean isntMyServiceRunning(final Context context) {
        final ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        assert manager != null;
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VolumeListenerService.class.getName().equals(service.service.getClassName()))
                return false;
        }
        return true;
    }
}
