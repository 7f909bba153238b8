package com.velvatra.ezfiles.activity;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.storage.DeviceQuirks;

/**
 * Entry point for USB Attach
 */
public class UsbAttESFileachActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Launch FileExplorer when a USB device is attached, unless on a quirky device
        // or within the first five minutes after boot.
        if (DeviceQuirks.isPx3Tablet() || ((SystemClock.elapsedRealtime()) < (5 * 60 * 1000))) {
            finish();
        } else {
            FileIntents.startMain(this);
            finish();
        }
    }
}
