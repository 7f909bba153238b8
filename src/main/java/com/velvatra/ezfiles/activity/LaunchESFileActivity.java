/*
 * Acts as a trampoline. For a fixed custom action or ACTION_VIEW, it builds the main intent
 * through FileIntents with the same action and data, copies all extras over, and starts it. Any
 * other action is dropped, and the activity finishes in every case without showing UI.
 */
package com.velvatra.ezfiles.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.filesystem.FileIntents;

/**
 * Entry point for launching a file explorer.
 */
public class LaunchESFileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        final Intent intent = getIntent();
        final String action = intent.getAction();

        if ("com.zendanex.flaform.mp3player.open_ui".equals(action) || Intent.ACTION_VIEW.equals(action)) {
            Intent forwardIntent = FileIntents.createMainIntent(this, action, intent.getData());
            forwardIntent.putExtras(intent);
            startActivity(forwardIntent);
        }


        // Always finish, whether or not the intent was forwarded.
        finish();
    }
}
