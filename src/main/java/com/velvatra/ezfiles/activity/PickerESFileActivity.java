/*
 * Forwards ACTION_GET_CONTENT and ACTION_OPEN_DOCUMENT to FileIntents.relaunchMain together with
 * the caller's package, then finishes. RINGTONE_PICKER and any other action just finish.
 */
package com.velvatra.ezfiles.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.filesystem.FileIntents;

public class PickerESFileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // getCallingPackage is non-null only when the activity was started for a result, so a
        // plain startActivity caller passes null to relaunchMain.
        String callingPackage = getCallingPackage();

        if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            FileIntents.relaunchMain(this, getIntent(), callingPackage);

        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            FileIntents.relaunchMain(this, getIntent(), callingPackage);

        } else if ("android.intent.action.RINGTONE_PICKER".equals(intent.getAction())) {
            // Ringtone picking is not handled here.
        }

        finish();
    }
}
