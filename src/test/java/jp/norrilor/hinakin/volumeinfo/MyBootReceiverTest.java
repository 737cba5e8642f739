/*
 * Checks on Robolectric when a boot broadcast starts VolumeListenerService. Each test sends
 * broadcasts through Launcher, then reads the next started service that the shadow application
 * recorded, which is null when nothing was started.
 */
package jp.norrilor.hinakin.volumeinfo;

import static jp.norrilor.hinakin.volumeinfo.Launcher.broadcast;
import static jp.norrilor.hinakin.volumeinfo.Launcher.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBootReceiverTest {
    /**
     * Compared with the component of the started intent, and also registered as the running
     * service in the second test.
     */
    private static final ComponentName SERVICE =
            new ComponentName("jp.norrilor.hinakin.volumeinfo", VolumeListenerService.class.getName());

    @Test
    public void bootStartsTheListenerService() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(SERVICE, shadowOf(context()).getNextStartedService().getComponent());
    }

    @Test
    public void otherActionsAndARunningServiceStartNothing() {
        // Addressed to MyBootReceiver by component, so that receiver gets it; an action other than
        // boot must start nothing.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setComponent(new ComponentName(context(), MyBootReceiver.class)));
        assertNull(shadowOf(context()).getNextStartedService());

        // Once the ActivityManager shadow lists the service as running, a boot broadcast must not
        // start it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = SERVICE;
        shadowOf(context().getSystemService(ActivityManager.class))
                .setServices(Collections.singletonList(running));
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(context()).getNextStartedService());
    }
}
