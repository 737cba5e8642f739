package jp.norrilor.hinakin.volumeinfo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as a home screen does: places one widget, opens its configure
 * screen, and prints what the widget shows and which screen is in front.
 * Run with: mvn -B test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
    @Test
    public void start() throws Exception {
        int widgetId = Launcher.placeWidget(110);
        VolumeAppWidgetConfigureActivity configure = Robolectric.buildActivity(
                VolumeAppWidgetConfigureActivity.class, Launcher.configureIntent(widgetId)).setup().get();

        System.out.println("Widget " + widgetId + ":");
        ViewGroup base = (ViewGroup) Launcher.widgetView(widgetId, R.id.base);
        for (int i = 0; i < base.getChildCount(); i++) {
            ViewGroup column = (ViewGroup) base.getChildAt(i);
            System.out.println("  " + ((TextView) column.getChildAt(0)).getText() + " "
                    + ((TextView) column.getChildAt(1)).getText()
                    + (column.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        // Each screen that the configure screen opened lies over it; the one started last is in
        // front, and Robolectric hands it out first.
        String screens = "";
        for (Intent next; (next = shadowOf(configure).getNextStartedActivity()) != null; ) {
            screens = " < " + (next.getComponent() != null
                    ? next.getComponent().getShortClassName() : next.getAction()) + screens;
        }
        System.out.println("Screens, the last in front: "
                + configure.getClass().getSimpleName() + screens);
    }
}
