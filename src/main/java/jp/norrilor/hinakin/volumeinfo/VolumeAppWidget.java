/*
 * Draws the home-screen widget that shows eleven stream volumes, and routes the widget's events.
 * updateAppWidget reads each stream's level from AudioManager, colours every value with the
 * per-widget text or silent colour loaded from VolumeAppWidgetConfigureActivity, sizes each
 * number, sets the background and a tap intent, then shows as many enabled columns as the widget's
 * width fits. onUpdate, onAppWidgetOptionsChanged and the EXTRA_VOLCHANGE broadcast all redraw
 * through it. A tap sends CLICK_STARTSERVICE back to this provider, which starts
 * VolumeListenerService and opens the configure activity for that widget; onDeleted clears
 * settings and stops the service once no widget remains.
 */
package jp.norrilor.hinakin.volumeinfo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public class VolumeAppWidget extends AppWidgetProvider {

    /**
     * Action of the per-widget tap broadcast built in updateAppWidget and handled in onReceive.
     */
    public static final String CLICK_STARTSERVICE = "CLICK_STARTSERVICE";
    /**
     * A broadcast with this action makes onReceive redraw every widget of this provider.
     */
    public static final String EXTRA_VOLCHANGE = "jp.norrilor.hinakin.volumeinfo.EXTRA_VOLCHANGE";

    /**
     * Builds a complete RemoteViews from scratch on each call and pushes it, so every colour,
     * text, size, visibility and click target has to be set here every time.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] info;
            info = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo audioDeviceInfo : info) {
                audioDeviceInfo.getType();
                audioDeviceInfo.isSink();
            }
        }

        // Fresh views each call; nothing from an earlier draw carries over.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.volume_app_widget);

        /* セーブされた文字色を読み込み */
        int textColor = VolumeAppWidgetConfigureActivity.loadTextColorPref(context, appWidgetId);
        int silentColor = VolumeAppWidgetConfigureActivity.loadSilentColorPref(context, appWidgetId);
        int backgroundColor = VolumeAppWidgetConfigureActivity.loadBgColorPref(context, appWidgetId);
        /* 音量情報を読み込み */
        int ringvol = am.getStreamVolume(AudioManager.STREAM_RING);
        int musicvol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int alarmvol = am.getStreamVolume(AudioManager.STREAM_ALARM);
        int notificationvol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        int voicecallvol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int systemvol = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
        /* 7 = STREAM_SYSTEM_ENFORCED (非公開API) */
        int enforcevol = am.getStreamVolume(7);
        int dtmfvol = am.getStreamVolume(AudioManager.STREAM_DTMF);
        /* 6 = STREAM_BLUETOOTH_SCO (非公開API) */
        int btvol = am.getStreamVolume(6);
        /* 9 = STREAM_TTS (非公開API) */
        int ttsvol = am.getStreamVolume(9);
        // Before Android O there is no accessibility stream, so that column shows the music level
        // instead.
        int accessibilityvol;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            accessibilityvol = am.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY);
        } else {
            accessibilityvol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        /* 0の時に文字色を変更するよ */
        if (voicecallvol == 0) {
            views.setTextColor(R.id.phone_value, silentColor);
        } else {
            views.setTextColor(R.id.phone_value, textColor);
        }
        if (ttsvol == 0) {
            views.setTextColor(R.id.speech_value, silentColor);
        } else {
            views.setTextColor(R.id.speech_value, textColor);
        }
        if (btvol == 0) {
            views.setTextColor(R.id.bt_value, silentColor);
        } else {
            views.setTextColor(R.id.bt_value, textColor);
        }
        if (enforcevol == 0) {
            views.setTextColor(R.id.enforce_value, silentColor);
        } else {
            views.setTextColor(R.id.enforce_value, textColor);
        }
        if (notificationvol == 0) {
            views.setTextColor(R.id.notificatin_value, silentColor);
        } else {
            views.setTextColor(R.id.notificatin_value, textColor);
        }
        if (alarmvol == 0) {
            views.setTextColor(R.id.alarm_value, silentColor);
        } else {
            views.setTextColor(R.id.alarm_value, textColor);
        }
        if (musicvol == 0) {
            views.setTextColor(R.id.audio_value, silentColor);
        } else {
            views.setTextColor(R.id.audio_value, textColor);
        }
        if (ringvol == 0) {
            views.setTextColor(R.id.ring_value, silentColor);
        } else {
            views.setTextColor(R.id.ring_value, textColor);
        }
        if (systemvol == 0) {
            views.setTextColor(R.id.system_value, silentColor);
        } else {
            views.setTextColor(R.id.system_value, textColor);
        }
        if (dtmfvol == 0) {
            views.setTextColor(R.id.dial_value, silentColor);
        } else {
            views.setTextColor(R.id.dial_value, textColor);
        }
        if (accessibilityvol == 0) {
            views.setTextColor(R.id.access_value, silentColor);
        } else {
            views.setTextColor(R.id.access_value, textColor);
        }

        /* テキスト色を反映 */
        views.setTextColor(R.id.phone_text, textColor);
        views.setTextColor(R.id.speech_text, textColor);
        views.setTextColor(R.id.bt_text, textColor);
        views.setTextColor(R.id.enforce_text, textColor);
        views.setTextColor(R.id.notification_text, textColor);
        views.setTextColor(R.id.alarm_text, textColor);
        views.setTextColor(R.id.audio_text, textColor);
        views.setTextColor(R.id.ring_text, textColor);
        views.setTextColor(R.id.system_text, textColor);
        views.setTextColor(R.id.dial_text, textColor);
        views.setTextColor(R.id.access_text, textColor);

        /* 数値部分をセット */
        views.setTextViewText(R.id.ring_value, Integer.toString(ringvol));
        // Levels of 100 or more (three digits) get 14dip, smaller ones 21dip; e.g. 15 is drawn at
        // 21dip and 100 at 14dip. The same rule repeats for each stream below.
        if (ringvol >= 100) {
            views.setTextViewTextSize(R.id.ring_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.ring_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.audio_value, Integer.toString(musicvol));
        if (musicvol >= 100) {
            views.setTextViewTextSize(R.id.audio_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.audio_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.alarm_value, Integer.toString(alarmvol));
        if (alarmvol >= 100) {
            views.setTextViewTextSize(R.id.alarm_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.alarm_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.notificatin_value, Integer.toString(notificationvol));
        if (notificationvol >= 100) {
            views.setTextViewTextSize(R.id.notificatin_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.notificatin_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.phone_value, Integer.toString(voicecallvol));
        if (voicecallvol >= 100) {
            views.setTextViewTextSize(R.id.phone_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.phone_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.system_value, Integer.toString(systemvol));
        if (systemvol >= 100) {
            views.setTextViewTextSize(R.id.system_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.system_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.enforce_value, Integer.toString(enforcevol));
        if (enforcevol >= 100) {
            views.setTextViewTextSize(R.id.enforce_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.enforce_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.dial_value, Integer.toString(dtmfvol));
        if (dtmfvol >= 100) {
            views.setTextViewTextSize(R.id.dial_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.dial_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.bt_value, Integer.toString(btvol));
        if (btvol >= 100) {
            views.setTextViewTextSize(R.id.bt_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.bt_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.speech_value, Integer.toString(ttsvol));
        if (ttsvol >= 100) {
            views.setTextViewTextSize(R.id.speech_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.speech_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        views.setTextViewText(R.id.access_value, Integer.toString(accessibilityvol));
        if (accessibilityvol >= 100) {
            views.setTextViewTextSize(R.id.access_value, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            views.setTextViewTextSize(R.id.access_value, TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        /* 背景色をセット */
        views.setInt(R.id.base, "setBackgroundColor", backgroundColor);

        // Targets this provider with CLICK_STARTSERVICE and the widget ID, which onReceive reads
        // back to open the configure screen for the tapped widget.
        Intent intent = new Intent(context, VolumeAppWidget.class);
        intent.setAction(CLICK_STARTSERVICE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        /* ウィジェットごとに別のPendingIntentになるようIDをリクエストコードに使う */
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_MUTABLE);
            views.setOnClickPendingIntent(R.id.base, pendingIntent);
        } else {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.base, pendingIntent);
        }

        // The minimum width option is in dp and decides how many columns fit.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int numCell;
        // Widths up to 30 give one column, wider ones width / 27 by integer division; e.g. 110
        // gives 4 columns, 300 gives 11, and 31 still gives 1.
        if (width <= 30) {
            numCell = 1;
        } else {
            numCell = width / 27;
        }

        // Column order is ring, audio, alarm, notification, voice, system, dial, tts, bt, enforce,
        // accessibility; enableVolume uses the same indexes, so the two arrays must stay aligned.
        // Every flag starts at 1, meaning shown.
        int[] voltypeId = new int[]{R.id.col_ring, R.id.col_audio, R.id.col_alarm, R.id.col_notifi, R.id.col_voice, R.id.col_system, R.id.col_dial, R.id.col_tts, R.id.col_bt, R.id.col_force, R.id.col_access};
        int[] enableVolume = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        /* SharedPreferencesから表示設定を読み込み */
        SharedPreferences pref = context.getSharedPreferences(VolumeAppWidgetConfigureActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // Each key is PREF_PREFIX_ENVOLUME_KEY plus a stream name plus the widget ID, and an unset
        // key reads as 1. The lines are not in column order, so the array index, not the line
        // order, ties a key to its column.
        enableVolume[10] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "accessibility" + appWidgetId, 1);
        enableVolume[8] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "bt" + appWidgetId, 1);
        enableVolume[2] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "alarm" + appWidgetId, 1);
        enableVolume[6] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "dtmf" + appWidgetId, 1);
        enableVolume[1] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "music" + appWidgetId, 1);
        enableVolume[9] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "enforce" + appWidgetId, 1);
        enableVolume[3] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "notification" + appWidgetId, 1);
        enableVolume[0] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "ring" + appWidgetId, 1);
        enableVolume[5] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "system" + appWidgetId, 1);
        enableVolume[7] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "tts" + appWidgetId, 1);
        enableVolume[4] = pref.getInt(VolumeAppWidgetConfigureActivity.PREF_PREFIX_ENVOLUME_KEY + "voicecall" + appWidgetId, 1);
        // Count of columns made visible so far, capped at numCell by the loop.
        int numEnable = 0;

        // Walks the columns in order and shows enabled ones until numCell are visible; every later
        // or disabled column is hidden. E.g. numCell 3 with audio disabled shows ring, alarm and
        // notification, and hides the other eight.
        for (int i = 0; i < 11; i++) {
            if ((numEnable < numCell) && (enableVolume[i] == 1)) {
                views.setViewVisibility(voltypeId[i], View.VISIBLE);
                numEnable++;
            } else {
                views.setViewVisibility(voltypeId[i], View.GONE);
            }
        }

        /* ウィジェットの更新 */
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is drawn here and then again through onAppWidgetOptionsChanged, which pushes
        // a blank layout before redrawing, so one update draws each widget twice.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    /**
     * Removes the stored settings for each deleted ID, then stops the listener service when no
     * widget of this provider is left.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // Removes each deleted widget's stored settings before the remaining-widget check
            // below.
            VolumeAppWidgetConfigureActivity.deletePref(context, appWidgetId);
        }
        // By this point the host no longer lists the deleted IDs, so an empty list means the last
        // widget is gone.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, VolumeAppWidget.class)).length == 0) {
            context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), VolumeListenerService.class));
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling the base class first lets the standard widget actions still reach onUpdate,
        // onDeleted and the other callbacks.
        super.onReceive(context, intent);

        // Redraws every widget of this provider once, without the blank-layout step of
        // onAppWidgetOptionsChanged.
        if (EXTRA_VOLCHANGE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, VolumeAppWidget.class));
            // Perform this loop procedure for each App Widget that belongs to this provider
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
        // Each tap starts the listener service; if it is already running, no second instance is
        // created.
        if (CLICK_STARTSERVICE.equals(intent.getAction())) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getApplicationContext().startForegroundService(new Intent(context.getApplicationContext(), VolumeListenerService.class));
            } else {
                context.getApplicationContext().startService(new Intent(context.getApplicationContext(), VolumeListenerService.class));
            }

            /* コンフィグレーションアクティビティを立ち上げる */
            Bundle extras = intent.getExtras();
            // Without extras no configure screen opens, though the service was still started;
            // extras lacking the ID pass INVALID_APPWIDGET_ID on to the activity.
            if (extras != null) {
                int appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);

                Intent cfgIntent = new Intent(context, VolumeAppWidgetConfigureActivity.class);
                cfgIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Needed because a receiver's context is not an activity, so starting one requires
                // a new task.
                cfgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(cfgIntent);
            }
        }
    }

    /**
     * Pushes a blank layout, then the full redraw, so the column count follows the new size. The
     * width is read inside updateAppWidget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.volume_app_widget);
        appWidgetManager.updateAppWidget(widgetId, views);
        updateAppWidget(context, appWidgetManager, widgetId);
    }

    /**
     * Public action strings of platform broadcasts about ringer mode, stream volume, wired
     * headset, Bluetooth SCO audio, HDMI audio and Bluetooth ACL connection changes.
     */
    public static final String RINGER_MODE_CHANGED = "android.media.RINGER_MODE_CHANGED";
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    public static final String ACTION_HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    public static final String ACTION_SCO_AUDIO_STATE_UPDATED = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
    public static final String ACTION_HDMI_AUDIO_PLUG = "android.media.action.HDMI_AUDIO_PLUG";
    public static final String ACTION_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
    public static final String ACTION_ACL_DISCONNECTED = "android.bluetooth.device.action.ACL_DISCONNECTED";
}
