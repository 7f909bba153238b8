package com.velvatra.ezfiles.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's own row in its "open with" list (FileListFragment starts it for a result).
 * Returns a result asking the caller to show the "Open As" dialog, to open the file in the app.
 */
public class OpenAsESFileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // FileListFragment.onResolved reads custom_internal (1: show the open-as dialog) and
        // show_chooser (false: the chosen type opens in the app's own viewer). No UI is shown and
        // the activity closes at once.
        final Intent result = new Intent();
        result.putExtra("custom_internal", 1);
        result.putExtra("show_chooser", false);
        setResult(RESULT_OK, result);

        finish();
    }
}
