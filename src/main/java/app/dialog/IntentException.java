/*
 * An exception that carries an Intent; getIntent returns a fresh copy built from the stored Intent
 * on each call.
 */
package app.dialog;

import android.content.Intent;

public class IntentException extends Exception {
    private final Intent intent;

    public IntentException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return new Intent(this.intent);
    }
}
