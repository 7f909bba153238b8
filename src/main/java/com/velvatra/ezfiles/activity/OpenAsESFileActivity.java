package com.velvatra.ezfiles.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Entry point for "Open As" menu items.
 * Returns a result asking the caller to show the "Open As" dialog.
 */
public class OpenAsESFileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // The caller reads SHOW_OPEN_AS from this result. No UI is shown and the activity closes
        // at once.
        final Intent result = new Intent();
        result.putExtra("SHOW_OPEN_AS", true);
        setResult(RESULT_OK, result);

        finish();
    }
}
