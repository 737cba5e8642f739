/*
 * Shows a disclosure screen for the widget ID passed in the launching intent and reports the
 * user's choice back to the caller. onCreate first sets a cancelled result, so leaving without
 * pressing a button reports cancel, and it calls finish when no widget ID came in. Accept, reject
 * and the home button each return RESULT_OK with "ACCEPT" or "REJECT" under DISCLOSURE_ACTION plus
 * the widget ID.
 */
package jp.norrilor.hinakin.volumeinfo;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class Disclosure extends AppCompatActivity {

    /**
     * Extra key under which the result intent carries "ACCEPT" or "REJECT".
     */
    public static final String DISCLOSURE_ACTION = "jp.norrilor.hinakin.volumeinfo.DISCLOSURE";

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent's extras hold an ID; the same value
     * is echoed in every result.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so back-press, a system finish or the early finish below all
        // report RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.disclosure);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish only schedules the close and does not return from onCreate, so the listeners
        // below are still attached.
        if (mAppWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID) finish();

        findViewById(R.id.disclosureaccept).setOnClickListener(mOnOkClickListener);
        findViewById(R.id.disclosurereject).setOnClickListener(mOnCancelClickListener);

    }

    /**
     * Accept and reject both finish with RESULT_OK, so a caller must read the DISCLOSURE_ACTION
     * extra, not the result code, to tell them apart.
     */
    View.OnClickListener mOnOkClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent resultValue = new Intent();
            resultValue.putExtra(DISCLOSURE_ACTION, "ACCEPT");
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };
    View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent resultValue = new Intent();
            resultValue.putExtra(DISCLOSURE_ACTION, "REJECT");
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home) {
            /* 戻る操作は拒否扱いとし、ウィジェットIDと一緒に呼び出し元へ返す */
            final Intent resultValue = new Intent();
            resultValue.putExtra(DISCLOSURE_ACTION, "REJECT");
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
