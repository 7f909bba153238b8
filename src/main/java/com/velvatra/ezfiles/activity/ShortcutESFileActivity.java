package com.velvatra.ezfiles.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.filesystem.FileIntents;

/**
 * Entry point of the home-screen shortcuts FileIntents makes: action
 * com.velvatra.ezfiles.OPEN_SHORTCUT, the item's location URI as data and IS_DIRECTORY. The URI is
 * handed to the main screen as com.velvatra.ezfiles.OPEN_FILE, which opens the folder or file.
 */
public class ShortcutESFileActivity extends AppCompatActivity {
    public static final String ACTION_OPEN_SHORTCUT = "com.velvatra.ezfiles.OPEN_SHORTCUT";
    public static final String EXTRA_IS_DIRECTORY = "IS_DIRECTORY";

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        Intent intent = getIntent();
        Uri data = intent.getData();
        // Anything else than a shortcut with its URI only closes.
        if (ACTION_OPEN_SHORTCUT.equals(intent.getAction()) && data != null) {
            Intent forwardIntent = FileIntents.createMainIntent(this, "com.velvatra.ezfiles.OPEN_FILE", data);
            forwardIntent.putExtra(EXTRA_IS_DIRECTORY, intent.getBooleanExtra(EXTRA_IS_DIRECTORY, true));
            startActivity(forwardIntent);
        }
        finish();
    }
}
