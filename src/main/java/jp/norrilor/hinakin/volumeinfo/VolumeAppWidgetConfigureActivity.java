/*
 * Runs the setup screen for one placed volume widget. The user picks text, silent-mode text and
 * background colors from spinners, ticks which audio streams count, and may adjust the device's
 * stream volumes live. onCreate reads the widget id, shows the disclosure screen until it has been
 * accepted once, restores saved choices, snapshots the current stream volumes to preferences and
 * wires every control; the volume bars stay disabled until the edit button is pressed. The OK
 * button saves colors and stream flags, refreshes the widget, returns RESULT_OK and starts
 * VolumeListenerService if it is not running. Cancel first writes the snapshot back to the streams
 * when editing was enabled, then returns RESULT_CANCELED. Volumes and flags live in static fields
 * shared with the static preference helpers, and every per-widget key is a prefix plus a name plus
 * the widget id in one preferences file.
 */
package jp.norrilor.hinakin.volumeinfo;

import android.Manifest;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The configuration screen for the {@link VolumeAppWidget VolumeAppWidget} AppWidget.
 */
public class VolumeAppWidgetConfigureActivity extends AppCompatActivity {

    /**
     * One SharedPreferences file holds the settings of every widget instance; keys are kept apart
     * by appending the widget id. Package visibility lets other classes in this package open the
     * same file by name.
     */
    static final String PREFS_NAME = "jp.norrilor.hinakin.volumeinfo.VolumeAppWidget";
    /**
     * Unlike the other keys this one gets no widget id suffix, so a single acceptance covers every
     * widget. onCreate treats a missing key as "reject" and stores "accepted" once the disclosure
     * screen reports ACCEPT.
     */
    public static final String PREF_PREFIX_DISCLOSURE_KEY = "disclosure";
    /**
     * Each color key is prefix + channel letter + widget id, for example "bgcolor_" + "A" + 12
     * gives "bgcolor_A12". The stored value is a spinner position, not a 0..255 component; the
     * load helpers scale it.
     */
    private static final String PREF_PREFIX_BG_KEY = "bgcolor_";
    private static final String PREF_PREFIX_TEXT_KEY = "textcolor_";
    private static final String PREF_PREFIX_SILENT_KEY = "silentcolor_";
    /**
     * Volume keys are prefix + stream name + widget id, such as "volume_ring3". They hold the
     * snapshot taken in onCreate, which the cancel button reads back to restore the streams.
     */
    private static final String PREF_PREFIX_VOLUME_KEY = "volume_";
    /**
     * Package-visible so code outside this class can build the same keys; the stored values are 1
     * for a ticked stream checkbox and 0 for an unticked one.
     */
    static final String PREF_PREFIX_ENVOLUME_KEY = "envolume_";

    /**
     * Fetched from the application context in onCreate and used by every seek bar listener, the
     * edit button check and the cancel restore, so onCreate must set it before any of those can
     * run.
     */
    AudioManager audioManager;

    /**
     * One bar per stream. Each range comes from the AudioManager stream limits, and all start
     * disabled so a stray touch cannot change a volume before the edit button is used.
     */
    SeekBar seekBar_ring, seekBar_music, seekBar_alarm, seekBar_notification, seekBar_system,
            seekBar_dial, seekBar_tts, seekBar_voice, seekBar_bt, seekBar_enforce,
            seekBar_accessibility;

    /**
     * Each box mirrors one en_ flag: its initial state comes from loadEnVolumePref and its
     * listener writes 1 or 0 back into the flag.
     */
    CheckBox checkboxRing, checkboxMusic, checkboxAlarm, checkboxNotification, checkboxSystem,
            checkboxDtmf, checkboxTTS, checkboxVoicecall, checkboxBT, checkboxEnforce,
            checkboxAccessibility;

    /**
     * Static, so it outlives a single activity instance; onCreate resets it to false. The edit
     * button sets it to true, after which bar moves reach the streams, and the cancel button uses
     * it to decide whether a restore is needed.
     */
    static boolean editenable;

    /**
     * Static so the static save and load helpers can read and write them without an instance.
     * getCurrentVolumes fills them from the system, the bar listeners overwrite single entries,
     * and loadOrgVolumePref replaces them all with the snapshot.
     */
    static int vol_accessibility, vol_bt, vol_alarm, vol_dtmf, vol_music, vol_enforce,
            vol_notification, vol_ring, vol_system, vol_tts, vol_voicecall;

    /**
     * Stream flags as 1 or 0, changed only in memory by the checkboxes and written to preferences
     * by saveEnVolumePref when OK is pressed.
     */
    static int en_accessibility, en_bt, en_alarm, en_dtmf, en_music, en_enforce, en_notification,
            en_ring, en_system, en_tts, en_voicecall;

    /**
     * Text color uses r/g/b, silent-mode text uses sr/sg/sb, and the background uses
     * bga/bgr/bgg/bgb with alpha first, matching the argument order of Color.argb.
     */
    Spinner spinner_r, spinner_g, spinner_b, spinner_sr, spinner_sg, spinner_sb, spinner_bga,
            spinner_bgr, spinner_bgg, spinner_bgb;

    /**
     * Selected spinner positions copied out by updateColors and the OK listener.
     * getSelectedItemPosition gives -1 when nothing is selected, which is why every use first
     * checks for -1.
     */
    int text_r, text_g, text_b, slt_r, slt_g, slt_b, bg_a, bg_r, bg_g, bg_b;

    /**
     * Tags the BLUETOOTH_CONNECT permission request made at the end of onCreate so the request can
     * be told apart from others.
     */
    private final int REQUEST_CODE_BLUETOOTH_CONNECT_PERMISSION = 2;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id, in which case
     * onCreate finishes the screen at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * OK handler: stores the colors and stream flags, redraws the widget and closes the screen.
     * Stream volumes are not saved here because the bar listeners already applied them to the
     * system while the user moved them.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = VolumeAppWidgetConfigureActivity.this;

            text_r = spinner_r.getSelectedItemPosition();
            text_g = spinner_g.getSelectedItemPosition();
            text_b = spinner_b.getSelectedItemPosition();
            // A color group is saved only when all of its spinners report a real position, so a
            // partial group never overwrites the keys already stored.
            if (!(text_r == -1 || text_g == -1 || text_b == -1)) {
                saveTextColorPref(context, mAppWidgetId, text_r, text_g, text_b); }

            slt_r = spinner_sr.getSelectedItemPosition();
            slt_g = spinner_sg.getSelectedItemPosition();
            slt_b = spinner_sb.getSelectedItemPosition();
            if (!(slt_r == -1 || slt_g == -1 || slt_b == -1)) {
                saveSilentColorPref(context, mAppWidgetId, slt_r, slt_g, slt_b);
            }
            bg_a = spinner_bga.getSelectedItemPosition();
            bg_r = spinner_bgr.getSelectedItemPosition();
            bg_g = spinner_bgg.getSelectedItemPosition();
            bg_b = spinner_bgb.getSelectedItemPosition();
            // The background group has four channels, so all four must be valid before any of them
            // is written.
            if (!(bg_a == -1 || bg_r == -1 || bg_g == -1 || bg_b == -1)) {
                saveBgColorPref(context, mAppWidgetId, bg_a, bg_r, bg_g, bg_b);
            }

            // Writes the en_ flags exactly as the checkbox listeners last set them; unticking a
            // box has no lasting effect until this call.
            saveEnVolumePref(context,mAppWidgetId);

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The saves above use apply(), which updates the in-memory preferences at once, so any
            // preference read made during this refresh already sees the new values even if the
            // disk write is still pending.
            VolumeAppWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // RESULT_OK with the same widget id tells the widget host to keep the widget it is
            // placing; onCreate had preset RESULT_CANCELED.
            setResult(RESULT_OK, resultValue);

            // The listener service is started only when isntMyServiceRunning finds no running
            // instance. From API 26 a service started this way must be launched with
            // startForegroundService; older versions use plain startService. The application
            // context keeps the start independent of this activity's lifetime.
            if (isntMyServiceRunning(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplicationContext()
                            .startForegroundService(new Intent(context.getApplicationContext(),
                                    VolumeListenerService.class));
                } else {
                    context.getApplicationContext()
                            .startService(new Intent(context.getApplicationContext(),
                                    VolumeListenerService.class));
                }
            }

            // Finishes the activity and also removes its task from the recent-tasks list.
            finishAndRemoveTask();
        }
    };

    /**
     * Cancel handler: undoes any live volume edits, still refreshes the widget and starts the
     * listener service, and returns RESULT_CANCELED.
     */
    View.OnClickListener mOnCancelListener = new View.OnClickListener() {
        public void onClick(View v) {

            final Context context = VolumeAppWidgetConfigureActivity.this;
            // Without editing enabled the bar listeners never wrote a volume, so there is nothing
            // to restore and the snapshot is not read.
            if (editenable) {
                // Replaces every static vol_ field with the snapshot saved in onCreate; a key that
                // is missing reads as 0.
                loadOrgVolumePref(context,mAppWidgetId);
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    // Each stream is written back with flag 0, which sets the level without
                    // showing the system volume panel or playing a sound. If the ringer has been
                    // switched to silent since editing began, the whole restore is skipped.
                    audioManager.setStreamVolume(7 /* STREAM_SYSTEM_ENFORCED */,
                            vol_enforce, 0);
                    audioManager.setStreamVolume(9 /* STREAM_TTS */,
                            vol_tts, 0);
                    audioManager.setStreamVolume(6 /* STREAM_BLUETOOTH_SCO */,
                            vol_bt, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            vol_music, 0);
                    // STREAM_ACCESSIBILITY exists only from API 26, so below that the
                    // accessibility value is left unrestored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        audioManager.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY,
                           vol_accessibility, 0);
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_DTMF,
                            vol_dtmf, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                            vol_system, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                            vol_notification, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,
                            vol_ring, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                            vol_voicecall, 0);
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                            vol_alarm, 0);
                }
            }

            // Push widget update to surface
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The widget is redrawn even on cancel, so it reflects whatever volumes the streams
            // now hold.
            VolumeAppWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // RESULT_CANCELED still carries the widget id; when this screen was opened to place a
            // new widget, the host drops that widget.
            setResult(RESULT_CANCELED, resultValue);

            // Same start logic as the OK handler, so the listener service is running whichever
            // button closes the screen.
            if (isntMyServiceRunning(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.getApplicationContext()
                            .startForegroundService(new Intent(context.getApplicationContext(),
                                    VolumeListenerService.class));
                } else {
                    context.getApplicationContext()
                            .startService(new Intent(context.getApplicationContext(),
                                    VolumeListenerService.class));
                }
            }

            // Closes the screen and takes its task out of the recent-tasks list, as the OK handler
            // does.
            finishAndRemoveTask();
        }
    };

    /**
     * Edit button handler: unlocks all eleven volume bars and turns on editenable, unless the
     * ringer is in silent mode.
     */
    View.OnClickListener mOnEnableEditListener = new View.OnClickListener() {
        public void onClick(View v) {

            final Context context = VolumeAppWidgetConfigureActivity.this;

            // 消音モードではボリュームを変更させない
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                Toast.makeText(context,
                        getResources().getString(R.string.volumenotchange), Toast.LENGTH_LONG).show();
            } else {
                seekBar_accessibility.setEnabled(true);
                seekBar_alarm.setEnabled(true);
                seekBar_bt.setEnabled(true);
                seekBar_dial.setEnabled(true);
                seekBar_enforce.setEnabled(true);
                seekBar_music.setEnabled(true);
                seekBar_notification.setEnabled(true);
                seekBar_ring.setEnabled(true);
                seekBar_system.setEnabled(true);
                seekBar_tts.setEnabled(true);
                seekBar_voice.setEnabled(true);
                // Set after the bars are enabled; from here on each bar move calls setStreamVolume
                // and the cancel button restores the snapshot.
                editenable = true;
            }
        }
    };
    /**
     * Plain no-argument constructor; the activity is created by the framework.
     */
    public VolumeAppWidgetConfigureActivity() {
        super();
    }


    /**
     * Builds the whole screen: result and buttons first, then the widget id check, the one-time
     * disclosure, the color spinners, the volume snapshot, the checkboxes, the volume bars, and
     * last the Bluetooth permission request.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // The layout must be set before any findViewById call below; the three buttons are bound
        // before the widget id check, but an invalid id finishes the screen right away.
        setContentView(R.layout.volume_app_widget_configure);
        findViewById(R.id.settingok_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.settingcancel_button).setOnClickListener(mOnCancelListener);
        findViewById(R.id.editvolume_button).setOnClickListener(mOnEnableEditListener);
        // editenable is static and may still be true from an earlier instance, so it is cleared
        // before any bar listener can run.
        editenable = false;

        // Must be set before getCurrentVolumes and the bar setup below, which all call it.
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // getExtras can return null when the intent has no extras; the id then stays invalid.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing EXTRA_APPWIDGET_ID also yields INVALID_APPWIDGET_ID through the default
            // argument.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The result is still the RESULT_CANCELED set at the start, so the host sees a
            // cancelled setup.
            finish();
            // Returning here skips everything below, so no spinners or bars are bound and no
            // volumes are read.
            return;
        }

        // 利用規約確認画面起動(プリファレンス機能を流用)
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as "reject", so the very first launch always shows the disclosure
        // screen.
        String disclosureflag = prefs.getString(PREF_PREFIX_DISCLOSURE_KEY, "reject");
        // Only the exact value "reject" opens the disclosure; once "accepted" is stored the screen
        // is skipped on later launches.
        if (disclosureflag.equals("reject")) { // 一度受け入れたらもう表示しない(アンインストールされるまで)
            final Context context = this;
            // The Activity Result API requires registration before the activity reaches the
            // STARTED state, which is why the launcher is created inside onCreate rather than
            // later.
            ActivityResultLauncher<Intent> activityResultLauncher = this.registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Starts false so any path short of an explicit ACCEPT, such as back
                            // navigation, a non-OK result, or missing data or extras, ends in
                            // finish below.
                            boolean isaccept = false;
                            if (result.getResultCode() == RESULT_OK) {
                                Intent resultData = result.getData();
                                // Handle the Intent
                                if (resultData != null) {
                                    Bundle bundle = resultData.getExtras();
                                    if (bundle != null) {
                                        String resultString =
                                                bundle.getString(Disclosure.DISCLOSURE_ACTION, "REJECT");
                                        if (resultString.equals("ACCEPT")) {
                                            isaccept = true;
                                            SharedPreferences.Editor prefs =
                                                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                                            // Written to the shared, non-widget key so no later
                                            // launch for any widget asks again.
                                            prefs.putString(PREF_PREFIX_DISCLOSURE_KEY, "accepted");
                                            prefs.apply();
                                        }
                                    }
                                }
                            }
                            // 同意しない場合は画面を終了する
                            if (!isaccept) {
                                // The activity result is still RESULT_CANCELED from the start of
                                // onCreate, so refusing the disclosure also cancels widget
                                // placement.
                                VolumeAppWidgetConfigureActivity.this.finish();
                            }
                        }
                    });
            // launch returns at once, so the rest of onCreate keeps running and builds the screen
            // behind the disclosure screen; the volume snapshot below is taken whether or not the
            // user later accepts.
            Intent i = new Intent(this, Disclosure.class);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            activityResultLauncher.launch(i);
        }

        // Spinners are looked up before their adapters are attached; all ten share the same
        // color_array entries.
        spinner_r = findViewById(R.id.color_spinnerr);
        spinner_g = findViewById(R.id.color_spinnerg);
        spinner_b = findViewById(R.id.color_spinnerb);
        spinner_sr = findViewById(R.id.color_spinnersr);
        spinner_sg = findViewById(R.id.color_spinnersg);
        spinner_sb = findViewById(R.id.color_spinnersb);
        spinner_bga = findViewById(R.id.color_spinnerbga);
        spinner_bgr = findViewById(R.id.color_spinnerbgr);
        spinner_bgg = findViewById(R.id.color_spinnerbgg);
        spinner_bgb = findViewById(R.id.color_spinnerbgb);


        //Creating an adapter for the R spinner with the string array values of the string value list.
        ArrayAdapter<String> adapterr  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adapterr.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_r.setAdapter(adapterr );
        // Every spinner calls the same updateColors, which reads all ten selections, so one
        // handler serves all of them. The listener may also fire when a selection is first laid
        // out or set by setSelection below.
        spinner_r.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            // Nothing is done when the selection clears; the previews keep their last colors.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the G spinner with the string array values of the string value list.
        ArrayAdapter<String> adapterg  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adapterg.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_g.setAdapter(adapterg );
        // Green channel of the normal text preview.
        spinner_g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the B spinner with the string array values of the string value list.
        ArrayAdapter<String> adapterb = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adapterb.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_b.setAdapter(adapterb );
        // Blue channel of the normal text preview.
        spinner_b.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the sR spinner with the string array values of the string value list.
        ArrayAdapter<String> adaptersr  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adaptersr.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_sr.setAdapter(adaptersr );
        // The three s-spinners drive only the silent-mode preview text in sampleslt.
        spinner_sr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the sG spinner with the string array values of the string value list.
        ArrayAdapter<String> adaptersg  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adaptersg.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_sg.setAdapter(adaptersg );
        spinner_sg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the sB spinner with the string array values of the string value list.
        ArrayAdapter<String> adaptersb  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adaptersb.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_sb.setAdapter(adaptersb );
        spinner_sb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the bgA spinner with the string array values of the string value list.
        ArrayAdapter<String> adapterbga  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adapterbga.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_bga.setAdapter(adapterbga );
        // Alpha of the background. Besides tinting both previews, updateColors uses it to pick the
        // light gray or white backdrop.
        spinner_bga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the bgR spinner with the string array values of the string value list.
        ArrayAdapter<String> adapterbgr  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adapterbgr.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_bgr.setAdapter(adapterbgr );
        // Red channel of the background shared by both previews.
        spinner_bgr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the bgG spinner with the string array values of the string value list.
        ArrayAdapter<String> adapterbgg  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adapterbgg.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_bgg.setAdapter(adapterbgg );
        spinner_bgg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Creating an adapter for the bgB spinner with the string array values of the string value list.
        ArrayAdapter<String> adapterbgb  = new ArrayAdapter<>(this,
                R.layout.spinner_item,
                getResources().getStringArray(R.array.color_array));

        //Set the default spinner dropdown layout
        adapterbgb.setDropDownViewResource(R.layout.spinner_dropdown);

        //Sets the adapter to the spinner
        spinner_bgb.setAdapter(adapterbgb );
        spinner_bgb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateColors();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The two labels preview normal and silent-mode text over the chosen background.
        TextView label = findViewById(R.id.sample);
        TextView label_s = findViewById(R.id.sampleslt);
        // These loaders scale stored positions to color values. With no saved keys the background
        // loader gives all zeros, fully transparent, while the background spinners below fall back
        // to A 0 and R/G/B 15; both come out transparent because alpha is 0.
        label.setTextColor(loadTextColorPref(this, mAppWidgetId));
        label.setBackgroundColor(loadBgColorPref(this, mAppWidgetId));
        label_s.setTextColor(loadSilentColorPref(this, mAppWidgetId));
        label_s.setBackgroundColor(loadBgColorPref(this, mAppWidgetId));
        // Spinner defaults match the loader defaults: text 15 gives 15*255/15 = 255 per channel
        // (white) and silent 3 gives 3*255/15 = 51 per channel (dark gray).
        spinner_r.setSelection(prefs.getInt(PREF_PREFIX_TEXT_KEY+"R" + mAppWidgetId, 15));
        spinner_g.setSelection(prefs.getInt(PREF_PREFIX_TEXT_KEY+"G" + mAppWidgetId, 15));
        spinner_b.setSelection(prefs.getInt(PREF_PREFIX_TEXT_KEY+"B" + mAppWidgetId, 15));
        spinner_sr.setSelection(prefs.getInt(PREF_PREFIX_SILENT_KEY+"R" + mAppWidgetId, 3));
        spinner_sg.setSelection(prefs.getInt(PREF_PREFIX_SILENT_KEY+"G" + mAppWidgetId, 3));
        spinner_sb.setSelection(prefs.getInt(PREF_PREFIX_SILENT_KEY+"B" + mAppWidgetId, 3));
        spinner_bga.setSelection(prefs.getInt(PREF_PREFIX_BG_KEY+"A" + mAppWidgetId, 0));
        spinner_bgr.setSelection(prefs.getInt(PREF_PREFIX_BG_KEY+"R" + mAppWidgetId, 15));
        spinner_bgg.setSelection(prefs.getInt(PREF_PREFIX_BG_KEY+"G" + mAppWidgetId, 15));
        spinner_bgb.setSelection(prefs.getInt(PREF_PREFIX_BG_KEY+"B" + mAppWidgetId, 15));

        // Positions are read back after setSelection so the backdrop decision below uses what the
        // spinners actually show; an empty spinner would give -1.
        bg_a = spinner_bga.getSelectedItemPosition();
        bg_r = spinner_bgr.getSelectedItemPosition();
        bg_g = spinner_bgg.getSelectedItemPosition();
        bg_b = spinner_bgb.getSelectedItemPosition();
        // 背景色を描画する場所
        if (bg_a <= 0 || (bg_b == bg_g && bg_b == bg_r && bg_a < 15)) { // 透明または半透明のグレー系なら灰色で塗る
            // Examples: A 0 gives light gray; A 8 with R=G=B=8 gives light gray, since it is a
            // translucent gray; A 15 with R=G=B=15 and A 8 with R 15, G 0, B 0 both give white.
            findViewById(R.id.baselinear).setBackgroundColor(Color.LTGRAY);
        } else {
            findViewById(R.id.baselinear).setBackgroundColor(Color.WHITE);
        }


        // The real volumes are read into the static fields and then snapshotted before any bar can
        // change them, so Cancel has the pre-edit levels. The bar setup below also takes its
        // starting positions from these same fields.
        getCurrentVolumes();
        saveOrgVolumePref(VolumeAppWidgetConfigureActivity.this,
                    mAppWidgetId);

        // Bars are looked up here but configured only after the checkboxes.
        seekBar_ring = this.findViewById(R.id.seekbar_ring);
        seekBar_music = this.findViewById(R.id.seekbar_music);
        seekBar_alarm = this.findViewById(R.id.seekbar_alarm);
        seekBar_notification = this.findViewById(R.id.seekbar_notification);
        seekBar_system = this.findViewById(R.id.seekbar_system);
        seekBar_dial = this.findViewById(R.id.seekbar_dial);
        seekBar_tts = this.findViewById(R.id.seekbar_tts);
        seekBar_voice = this.findViewById(R.id.seekbar_voice);
        seekBar_bt = this.findViewById(R.id.seekbar_bt);
        seekBar_enforce = this.findViewById(R.id.seekbar_enforce);
        seekBar_accessibility = this.findViewById(R.id.seekbar_accessibility);

        // Loaded before the checkboxes so each box can start from its saved flag; a widget with
        // nothing saved gets 1, so every box starts ticked.
        loadEnVolumePref(VolumeAppWidgetConfigureActivity.this, mAppWidgetId);

        checkboxRing = this.findViewById(R.id.checkBoxRing);
        // setChecked runs before the listener is attached, so setting the initial state does not
        // pass through the listener.
        checkboxRing.setChecked(en_ring == 1);
        // Each checkbox changes only its static flag; nothing reaches preferences until OK calls
        // saveEnVolumePref, and Cancel writes nothing.
        checkboxRing.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_ring = 1;
                } else {
                    en_ring = 0;
                }
            }
        });
        // Accessibility flag; it is kept on every API level even though that stream exists only
        // from API 26.
        checkboxAccessibility = this.findViewById(R.id.checkBoxAccess);
        checkboxAccessibility.setChecked(en_accessibility == 1);
        checkboxAccessibility.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_accessibility = 1;
                } else {
                    en_accessibility = 0;
                }
            }
        });
        checkboxAlarm = this.findViewById(R.id.checkBoxAlarm);
        checkboxAlarm.setChecked(en_alarm == 1);
        checkboxAlarm.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_alarm = 1;
                } else {
                    en_alarm = 0;
                }
            }
        });
        // Bluetooth SCO flag, kept like the others as 1 or 0.
        checkboxBT = this.findViewById(R.id.checkBoxBT);
        checkboxBT.setChecked(en_bt == 1);
        checkboxBT.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_bt = 1;
                } else {
                    en_bt = 0;
                }
            }
        });
        // The dial checkbox drives the DTMF flag en_dtmf.
        checkboxDtmf = this.findViewById(R.id.checkBoxDial);
        checkboxDtmf.setChecked(en_dtmf == 1);
        checkboxDtmf.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_dtmf = 1;
                } else {
                    en_dtmf = 0;
                }
            }
        });
        checkboxTTS = this.findViewById(R.id.checkBoxTTS);
        checkboxTTS.setChecked(en_tts == 1);
        checkboxTTS.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_tts = 1;
                } else {
                    en_tts = 0;
                }
            }
        });
        checkboxEnforce = this.findViewById(R.id.checkBoxEnforce);
        checkboxEnforce.setChecked(en_enforce == 1);
        checkboxEnforce.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_enforce = 1;
                } else {
                    en_enforce = 0;
                }
            }
        });

        checkboxMusic = this.findViewById(R.id.checkBoxMusic);
        checkboxMusic.setChecked(en_music == 1);
        checkboxMusic.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_music = 1;
                } else {
                    en_music = 0;
                }
            }
        });

        checkboxNotification = this.findViewById(R.id.checkBoxNotification);
        checkboxNotification.setChecked(en_notification == 1);
        checkboxNotification.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_notification = 1;
                } else {
                    en_notification = 0;
                }
            }
        });

        checkboxSystem = this.findViewById(R.id.checkBoxSystem);
        checkboxSystem.setChecked(en_system == 1);
        checkboxSystem.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_system = 1;
                } else {
                    en_system = 0;
                }
            }
        });

        // The phone checkbox drives the voice call flag.
        checkboxVoicecall = this.findViewById(R.id.checkBoxPhone);
        checkboxVoicecall.setChecked(en_voicecall == 1);
        checkboxVoicecall.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    en_voicecall = 1;
                } else {
                    en_voicecall = 0;
                }
            }
        });

        // SeekBar.setMin and getStreamMinVolume both need API 28; on older versions the bar
        // minimum stays 0.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_ring.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_RING));
        }
        // The bar range follows the stream's own maximum, so one bar step is one volume step.
        seekBar_ring.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
        // Ring bar: clamps the value to 0..max and shows it, then, only while editing and not in
        // silent mode, stores and applies it. updateCurrentVolumes then re-reads every stream so
        // all bars show the levels the system now holds rather than only the requested one.
        seekBar_ring.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.ring_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_ring = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,
                            vol_ring, 0);
                    // The re-read calls setProgress on every bar; a bar whose value changes calls
                    // its own listener, which writes that value back and re-reads again, so the
                    // chain settles once the values stop changing.
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Runs the listener once with editenable false, so only the number label is set and no
        // volume is written. It must come after setMax, or a value above the default maximum would
        // be cut.
        seekBar_ring.setProgress(vol_ring);
        ((TextView)findViewById(R.id.ring_val)).setText(Integer.toString(vol_ring));
        // Disabled until the edit button enables it.
        seekBar_ring.setEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_music.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC));
        }
        seekBar_music.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Music bar; same clamp, label and guarded write as the ring bar.
        seekBar_music.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.music_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                     && editenable) {
                    // Writes the static field before the system so updateCurrentVolumes and a
                    // later Cancel both work from current state.
                    vol_music = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                           vol_music, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar_music.setProgress(vol_music);
        ((TextView)findViewById(R.id.music_val)).setText(Integer.toString(vol_music));
        seekBar_music.setEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
           seekBar_alarm.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM));
        }
        seekBar_alarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        // Alarm bar. Unlike the other bars it clamps to the stream's real minimum on API 28 and
        // up, for example raising a value of 0 to a minimum of 1.
        seekBar_alarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int minval = 0;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    minval = audioManager.getStreamMinVolume(AudioManager.STREAM_ALARM);
                }
                int newprogval = progressValue;
                if (newprogval < minval) {
                    newprogval = minval;
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.alarm_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_alarm = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                            vol_alarm, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Sets the starting position and label from the snapshot values read a moment earlier,
        // before the bar is disabled.
        seekBar_alarm.setProgress(vol_alarm);
        ((TextView)findViewById(R.id.alarm_val)).setText(Integer.toString(vol_alarm));
        seekBar_alarm.setEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_notification.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_NOTIFICATION));
        }
        seekBar_notification.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        // Notification bar; clamped to 0..max and written only while editing outside silent mode.
        seekBar_notification.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.notification_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        &&editenable) {
                    vol_notification = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                            vol_notification, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar_notification.setProgress(vol_notification);
        ((TextView)findViewById(R.id.notification_val)).setText(Integer.toString(vol_notification));
        seekBar_notification.setEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_system.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_SYSTEM));
        }
        seekBar_system.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
        // System sounds bar; same pattern with STREAM_SYSTEM.
        seekBar_system.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.system_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_system = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                            vol_system, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar_system.setProgress(vol_system);
        ((TextView)findViewById(R.id.system_val)).setText(Integer.toString(vol_system));
        seekBar_system.setEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_dial.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_DTMF));
        }
        seekBar_dial.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF));
        // Dial tone bar, backed by STREAM_DTMF and the vol_dtmf field.
        seekBar_dial.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.dial_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_dtmf = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_DTMF,
                            vol_dtmf, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar_dial.setProgress(vol_dtmf);
        ((TextView)findViewById(R.id.dial_val)).setText(Integer.toString(vol_dtmf));
        seekBar_dial.setEnabled(false);

        // TTSのストリーム(9)は公開定数がないため数値で指定
        seekBar_tts.setMax(audioManager.getStreamMaxVolume(9 /* STREAM_TTS */));
        // TTS bar. No setMin call is made for stream 9, so its minimum stays 0 on every API level.
        seekBar_tts.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(9 /* STREAM_TTS */)) {
                    newprogval = audioManager.getStreamMaxVolume(9 /* STREAM_TTS */);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.tts_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_tts = newprogval;
                    audioManager.setStreamVolume(9 /* STREAM_TTS */,
                            vol_tts, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar_tts.setProgress(vol_tts);
        ((TextView)findViewById(R.id.tts_val)).setText(Integer.toString(vol_tts));
        seekBar_tts.setEnabled(false);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_voice.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL));
        }
        seekBar_voice.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        // Voice call bar; the value is clamped with STREAM_VOICE_CALL's maximum each time it
        // changes.
        seekBar_voice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.voice_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_voicecall = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        vol_voicecall, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar_voice.setProgress(vol_voicecall);
        ((TextView)findViewById(R.id.voice_val)).setText(Integer.toString(vol_voicecall));
        seekBar_voice.setEnabled(false);

        // BLUETOOTH_SCOのストリーム(6)は公開定数がないため数値で指定
        seekBar_bt.setMax(audioManager.getStreamMaxVolume(6 /* STREAM_BLUETOOTH_SCO */));
        // Bluetooth SCO bar on stream 6; like TTS it gets only a maximum, no minimum.
        seekBar_bt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(6 /* STREAM_BLUETOOTH_SCO */)) {
                    newprogval = audioManager.getStreamMaxVolume(6 /* STREAM_BLUETOOTH_SCO */);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.bt_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_bt = newprogval;
                    audioManager.setStreamVolume(6 /* STREAM_BLUETOOTH_SCO */,
                        vol_bt, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Starting value and label come from the volume read in getCurrentVolumes; the bar is then
        // disabled.
        seekBar_bt.setProgress(vol_bt);
        ((TextView)findViewById(R.id.bt_val)).setText(Integer.toString(vol_bt));
        seekBar_bt.setEnabled(false);

        // SYSTEM_ENFORCEDのストリーム(7)は公開定数がないため数値で指定
        seekBar_enforce.setMax(audioManager.getStreamMaxVolume(7 /* STREAM_SYSTEM_ENFORCED */));
        // System enforced bar on stream 7; same clamp, label and guarded write as the others.
        seekBar_enforce.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (newprogval > audioManager.getStreamMaxVolume(7 /* STREAM_SYSTEM_ENFORCED */)) {
                    newprogval = audioManager.getStreamMaxVolume(7 /* STREAM_SYSTEM_ENFORCED */);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.enforce_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable) {
                    vol_enforce = newprogval;
                    audioManager.setStreamVolume(7 /* STREAM_SYSTEM_ENFORCED */,
                            vol_enforce, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar_enforce.setProgress(vol_enforce);
        ((TextView)findViewById(R.id.enforce_val)).setText(Integer.toString(vol_enforce));
        seekBar_enforce.setEnabled(false);



        // On API 28 and up the minimum comes from STREAM_ACCESSIBILITY, which also exists there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            seekBar_accessibility.setMin(audioManager.getStreamMinVolume(AudioManager.STREAM_ACCESSIBILITY));
        }
        // API26以降のみなのでバージョン確認必要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 the bar is sized by STREAM_MUSIC, matching getCurrentVolumes, which
            // reads the music level into vol_accessibility on those versions.
            seekBar_accessibility.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ACCESSIBILITY));
        } else {
            seekBar_accessibility.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
        // Accessibility bar. The upper clamp uses the music maximum below API 26 and the
        // accessibility maximum above it, so the label never shows a value beyond the bar's own
        // range.
        seekBar_accessibility.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progressValue, boolean fromTouch) {
                int newprogval = progressValue;
                if (newprogval < 0) {
                    newprogval = 0;
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                        newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    }
                } else if (newprogval > audioManager.getStreamMaxVolume(AudioManager.STREAM_ACCESSIBILITY)) {
                    newprogval = audioManager.getStreamMaxVolume(AudioManager.STREAM_ACCESSIBILITY);
                }
                ((TextView)VolumeAppWidgetConfigureActivity.this.findViewById(R.id.access_val)).setText(Integer.toString(newprogval));
                // 消音モードではボリューム設定を変更しない
                // API26以降のみなのでバージョン確認必要
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
                        && editenable
                        && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    // Only on API 26 and up is the value stored and applied; below that, moving
                    // this bar changes just the number label.
                    vol_accessibility = newprogval;
                    audioManager.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY,
                            vol_accessibility, 0);
                    updateCurrentVolumes();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The initial value is the accessibility level, or the music level below API 26, as read
        // by getCurrentVolumes.
        seekBar_accessibility.setProgress(vol_accessibility);
        ((TextView)findViewById(R.id.access_val)).setText(Integer.toString(vol_accessibility));
        seekBar_accessibility.setEnabled(false);

        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions skip the
        // request entirely. The request goes out on every launch while the permission is not
        // granted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 権限が許可されているかどうかの確認
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // 許可されていない場合は権限の意味を説明
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_CONNECT)) {
                    // AlertDialog表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.bluetoothconnect));
                    builder.setMessage(getString(R.string.bluetoothrequired));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(VolumeAppWidgetConfigureActivity.this,
                                new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                                REQUEST_CODE_BLUETOOTH_CONNECT_PERMISSION);
                        }
                    });
                    // Created and shown right away; the OK button issues the same request as the
                    // else branch.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    // 許可されていない場合は許可を得る
                    ActivityCompat.requestPermissions(VolumeAppWidgetConfigureActivity.this,
                         new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                         REQUEST_CODE_BLUETOOTH_CONNECT_PERMISSION);
                }
            }
        }
    }

    /**
     * Recomputes both previews from the current spinner positions. Each position p becomes
     * p*255/15 with integer division, so text positions 15, 8 and 0 give rgb(255, 136, 0).
     */
    public void updateColors() {
        text_r = spinner_r.getSelectedItemPosition();
        text_g = spinner_g.getSelectedItemPosition();
        text_b = spinner_b.getSelectedItemPosition();
        slt_r = spinner_sr.getSelectedItemPosition();
        slt_g = spinner_sg.getSelectedItemPosition();
        slt_b = spinner_sb.getSelectedItemPosition();
        bg_a = spinner_bga.getSelectedItemPosition();
        bg_r = spinner_bgr.getSelectedItemPosition();
        bg_g = spinner_bgg.getSelectedItemPosition();
        bg_b = spinner_bgb.getSelectedItemPosition();

        // Each group is applied only when all its spinners have a position, so a spinner with no
        // adapter or no selection leaves that preview as it was.
        if (!(text_r == -1 || text_g == -1 || text_b == -1)) {
            ((TextView)findViewById(R.id.sample)).setTextColor(Color.rgb((text_r * 255) / 15, (text_g * 255) / 15, (text_b * 255) / 15));
        }
        if (!(slt_r == -1 || slt_g == -1 || slt_b == -1)) {
            ((TextView)findViewById(R.id.sampleslt)).setTextColor(Color.rgb((slt_r * 255) / 15, (slt_g * 255) / 15, (slt_b * 255) / 15));
        }

        // Both previews get the same background; alpha 8 becomes 8*255/15 = 136.
        if (!(bg_a == -1 || bg_r == -1 || bg_g == -1 || bg_b == -1)) {
            findViewById(R.id.sample).setBackgroundColor(Color.argb((bg_a * 255) / 15, (bg_r * 255) / 15, (bg_g * 255) / 15, (bg_b * 255) / 15));
            findViewById(R.id.sampleslt).setBackgroundColor(Color.argb((bg_a * 255) / 15, (bg_r * 255) / 15, (bg_g * 255) / 15, (bg_b * 255) / 15));
        }

        // 背景色を描画する場所
        if (bg_a <= 0 || (bg_b == bg_g && bg_b == bg_r && bg_a < 15)) { // 透明または半透明のグレー系なら灰色で塗る
            // Same backdrop rule as in onCreate, evaluated again so the backdrop follows each
            // spinner change.
            findViewById(R.id.baselinear).setBackgroundColor(Color.LTGRAY);
        } else {
            findViewById(R.id.baselinear).setBackgroundColor(Color.WHITE);
        }

    }

    /**
     * Reads all volumes again and pushes them into the bars and their labels. It is called from
     * the bar listeners after every applied change.
     */
    public void updateCurrentVolumes() {
        // 実際のボリュームを読み直してバーと表示に反映する
        getCurrentVolumes();

        // setProgress here can call the listeners of other bars; because their values come
        // straight from the system, any write they make repeats a level the system already has.
        seekBar_ring.setProgress(vol_ring);
        ((TextView)findViewById(R.id.ring_val)).setText(Integer.toString(vol_ring));
        seekBar_enforce.setProgress(vol_enforce);
        ((TextView)findViewById(R.id.enforce_val)).setText(Integer.toString(vol_enforce));
        seekBar_bt.setProgress(vol_bt);

        seekBar_voice.setProgress(vol_voicecall);
        ((TextView)findViewById(R.id.voice_val)).setText(Integer.toString(vol_voicecall));
        seekBar_tts.setProgress(vol_tts);
        ((TextView)findViewById(R.id.tts_val)).setText(Integer.toString(vol_tts));
        seekBar_dial.setProgress(vol_dtmf);
        ((TextView)findViewById(R.id.dial_val)).setText(Integer.toString(vol_dtmf));
        seekBar_system.setProgress(vol_system);
        ((TextView)findViewById(R.id.system_val)).setText(Integer.toString(vol_system));
        seekBar_notification.setProgress(vol_notification);
        ((TextView)findViewById(R.id.notification_val)).setText(Integer.toString(vol_notification));
        seekBar_alarm.setProgress(vol_alarm);
        ((TextView)findViewById(R.id.alarm_val)).setText(Integer.toString(vol_alarm));
        seekBar_music.setProgress(vol_music);
        ((TextView)findViewById(R.id.music_val)).setText(Integer.toString(vol_music));
        seekBar_accessibility.setProgress(vol_accessibility);
        ((TextView)findViewById(R.id.access_val)).setText(Integer.toString(vol_accessibility));

    }

    /**
     * Fills all eleven static vol_ fields from the system. Called in onCreate before the snapshot
     * and by updateCurrentVolumes after each edit.
     */
    public void getCurrentVolumes() {
        // 現在の各ストリームのボリュームを取得
        vol_alarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        vol_dtmf = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
        vol_music = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        vol_notification = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        vol_ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        vol_system = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        vol_voicecall = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        vol_tts = audioManager.getStreamVolume(9 /* STREAM_TTS */);
        vol_bt = audioManager.getStreamVolume(6 /* STREAM_BLUETOOTH_SCO */);
        vol_enforce = audioManager.getStreamVolume(7 /* STREAM_SYSTEM_ENFORCED */);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 the music level is stored in the accessibility field, matching the
            // range the accessibility bar is given there.
            vol_accessibility = audioManager.getStreamVolume(AudioManager.STREAM_ACCESSIBILITY); // 8.0以上
        } else {
            vol_accessibility = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }
    /**
     * Returns true when no running service's class name equals VolumeListenerService, and false as
     * soon as one matches. From API 26 getRunningServices still reports the caller's own services,
     * which is all this check looks for.
     */
    boolean isntMyServiceRunning( Context context ) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VolumeListenerService.class.getName().equals(service.service.getClassName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the current static vol_ values under the volume_ keys of this widget; apply() updates
     * memory at once and saves to disk in the background.
     */
    static void saveOrgVolumePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"accessibility" + appWidgetId, vol_accessibility);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"bt" + appWidgetId, vol_bt);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"alarm" + appWidgetId, vol_alarm);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"dtmf" + appWidgetId, vol_dtmf);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"music" + appWidgetId, vol_music);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"enforce" + appWidgetId, vol_enforce);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"notification" + appWidgetId, vol_notification);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"ring" + appWidgetId, vol_ring);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"system" + appWidgetId, vol_system);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"tts" + appWidgetId, vol_tts);
        prefs.putInt(PREF_PREFIX_VOLUME_KEY+"voicecall" + appWidgetId, vol_voicecall);
        prefs.apply();
    }

    /**
     * Reads the snapshot back into the static vol_ fields without touching the streams; the cancel
     * handler then applies them. Missing keys read as 0.
     */
    static void loadOrgVolumePref(Context context, int appWidgetId) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        vol_accessibility = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"accessibility" + appWidgetId, 0);
        vol_bt = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"bt" + appWidgetId, 0);
        vol_alarm = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"alarm" + appWidgetId, 0);
        vol_dtmf = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"dtmf" + appWidgetId, 0);
        vol_music = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"music" + appWidgetId, 0);
        vol_enforce = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"enforce" + appWidgetId, 0);
        vol_notification = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"notification" + appWidgetId, 0);
        vol_ring = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"ring" + appWidgetId, 0);
        vol_system = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"system" + appWidgetId, 0);
        vol_tts = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"tts" + appWidgetId, 0);
        vol_voicecall = prefs.getInt(PREF_PREFIX_VOLUME_KEY+"voicecall" + appWidgetId, 0);
    }

    /**
     * Persists the eleven stream flags for this widget under envolume_ keys.
     */
    static void saveEnVolumePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"accessibility" + appWidgetId, en_accessibility);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"bt" + appWidgetId, en_bt);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"alarm" + appWidgetId, en_alarm);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"dtmf" + appWidgetId, en_dtmf);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"music" + appWidgetId, en_music);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"enforce" + appWidgetId, en_enforce);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"notification" + appWidgetId, en_notification);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"ring" + appWidgetId, en_ring);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"system" + appWidgetId, en_system);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"tts" + appWidgetId, en_tts);
        prefs.putInt(PREF_PREFIX_ENVOLUME_KEY+"voicecall" + appWidgetId, en_voicecall);
        prefs.apply();
    }

    /**
     * Fills the static en_ flags for this widget; a key never saved reads as 1, so a new widget
     * has every stream enabled.
     */
    static void loadEnVolumePref(Context context, int appWidgetId) {
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        en_accessibility = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"accessibility" + appWidgetId, 1);
        en_bt = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"bt" + appWidgetId, 1);
        en_alarm = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"alarm" + appWidgetId, 1);
        en_dtmf = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"dtmf" + appWidgetId, 1);
        en_music = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"music" + appWidgetId, 1);
        en_enforce = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"enforce" + appWidgetId, 1);
        en_notification = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"notification" + appWidgetId, 1);
        en_ring = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"ring" + appWidgetId, 1);
        en_system = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"system" + appWidgetId, 1);
        en_tts = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"tts" + appWidgetId, 1);
        en_voicecall = prefs.getInt(PREF_PREFIX_ENVOLUME_KEY+"voicecall" + appWidgetId, 1);
    }

    /**
     * Stores spinner positions, not scaled colors, so the stored value can be fed straight back
     * into setSelection.
     */
    static void saveTextColorPref(Context context, int appWidgetId, int text_r, int text_g, int text_b) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_TEXT_KEY+"R" + appWidgetId, text_r);
        prefs.putInt(PREF_PREFIX_TEXT_KEY+"G" + appWidgetId, text_g);
        prefs.putInt(PREF_PREFIX_TEXT_KEY+"B" + appWidgetId, text_b);
        prefs.apply();
    }

    /**
     * Same layout as the text color keys but under the silentcolor_ prefix.
     */
    static void saveSilentColorPref(Context context, int appWidgetId, int slt_r, int slt_g, int slt_b) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_SILENT_KEY+"R" + appWidgetId, slt_r);
        prefs.putInt(PREF_PREFIX_SILENT_KEY+"G" + appWidgetId, slt_g);
        prefs.putInt(PREF_PREFIX_SILENT_KEY+"B" + appWidgetId, slt_b);
        prefs.apply();
    }

    /**
     * Four keys with alpha first; each value is a spinner position that loadBgColorPref scales.
     */
    static void saveBgColorPref(Context context, int appWidgetId, int bg_a, int bg_r, int bg_g, int bg_b) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_BG_KEY+"A" + appWidgetId, bg_a);
        prefs.putInt(PREF_PREFIX_BG_KEY+"R" + appWidgetId, bg_r);
        prefs.putInt(PREF_PREFIX_BG_KEY+"G" + appWidgetId, bg_g);
        prefs.putInt(PREF_PREFIX_BG_KEY+"B" + appWidgetId, bg_b);
        prefs.apply();
    }

    // Read the text color from the SharedPreferences object for this widget.
    static int loadTextColorPref(Context context, int appWidgetId) {
        // With nothing saved each channel defaults to 15, which scales to 255, so the result is
        // opaque white.
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int text_r = prefs.getInt(PREF_PREFIX_TEXT_KEY+"R" + appWidgetId, 15);
        int text_g = prefs.getInt(PREF_PREFIX_TEXT_KEY+"G" + appWidgetId, 15);
        int text_b = prefs.getInt(PREF_PREFIX_TEXT_KEY+"B" + appWidgetId, 15);
        return Color.rgb((text_r * 255) / 15, (text_g * 255) / 15, (text_b * 255) / 15);
    }

    // Read the silent-mode text color from the SharedPreferences object for this widget.
    static int loadSilentColorPref(Context context, int appWidgetId) {
        // Defaults of 3 scale to 3*255/15 = 51 per channel, an opaque dark gray.
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int slt_r = prefs.getInt(PREF_PREFIX_SILENT_KEY+"R" + appWidgetId, 3);
        int slt_g = prefs.getInt(PREF_PREFIX_SILENT_KEY+"G" + appWidgetId, 3);
        int slt_b = prefs.getInt(PREF_PREFIX_SILENT_KEY+"B" + appWidgetId, 3);
        return Color.rgb((slt_r * 255) / 15, (slt_g * 255) / 15, (slt_b * 255) / 15);
    }

    // Read the background color from the SharedPreferences object for this widget.
    static int loadBgColorPref(Context context, int appWidgetId) {
        // Every channel defaults to 0, so a widget with no saved background gets argb(0, 0, 0, 0),
        // fully transparent.
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int bg_a = prefs.getInt(PREF_PREFIX_BG_KEY+"A" + appWidgetId, 0);
        int bg_r = prefs.getInt(PREF_PREFIX_BG_KEY+"R" + appWidgetId, 0);
        int bg_g = prefs.getInt(PREF_PREFIX_BG_KEY+"G" + appWidgetId, 0);
        int bg_b = prefs.getInt(PREF_PREFIX_BG_KEY+"B" + appWidgetId, 0);
        // Alpha is scaled like the color channels; Color.argb takes alpha first.
        return Color.argb((bg_a * 255) / 15,(bg_r * 255) / 15, (bg_g * 255) / 15, (bg_b * 255) / 15);
    }

    /**
     * Removes only the ten color keys of this widget; its volume_ snapshot, envolume_ flags and
     * the shared disclosure key are left in the file.
     */
    static void deletePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_TEXT_KEY+"R" + appWidgetId);
        prefs.remove(PREF_PREFIX_TEXT_KEY+"G" + appWidgetId);
        prefs.remove(PREF_PREFIX_TEXT_KEY+"B" + appWidgetId);
        prefs.remove(PREF_PREFIX_SILENT_KEY+"R" + appWidgetId);
        prefs.remove(PREF_PREFIX_SILENT_KEY+"G" + appWidgetId);
        prefs.remove(PREF_PREFIX_SILENT_KEY+"B" + appWidgetId);
        prefs.remove(PREF_PREFIX_BG_KEY+"A" + appWidgetId);
        prefs.remove(PREF_PREFIX_BG_KEY+"R" + appWidgetId);
        prefs.remove(PREF_PREFIX_BG_KEY+"G" + appWidgetId);
        prefs.remove(PREF_PREFIX_BG_KEY+"B" + appWidgetId);
        prefs.apply();
    }

}
