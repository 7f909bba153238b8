package com.norvoro.sodex.gms.common.internal;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.util.Log;

/**
 * A dialog button action that starts the resolving activity and then closes the dialog.
 */
abstract class PendingTask implements DialogInterface.OnClickListener {

    public abstract void startForResult();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            startForResult();
        } catch (ActivityNotFoundException e) {
            Log.e("DialogRedirect", "Failed to start resolution intent", e);
        } finally {
            dialog.dismiss();
        }
    }
}
