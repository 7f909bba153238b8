/*
 * Shows the splash layout, looked up by resource name, then hands this activity to a new Control
 * instance, which drives what happens next.
 */
package com.es.explorer;

import android.app.Activity;
import android.os.Bundle;

import com.es.explorer.setup.Control;
import com.es.explorer.utils.EsFind;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(EsFind.getIdLayout(this, "activity_splash"));
        Control process = new Control();
        process.start(SplashActivity.this);
    }
}
