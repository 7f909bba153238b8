/*
 * A PendingTask that starts the held intent for a result from the held activity, using the stored
 * request code. It does nothing when the intent is null.
 */
package com.norvoro.sodex.gms.common.internal;

import android.app.Activity;
import android.content.Intent;

final class StartActivityForResultTask
  extends PendingTask
{
  private final Intent intent;
  private final Activity activity;
  private final int requestCode;
  
  StartActivityForResultTask(Intent intent, Activity activity, int paramInt)
  {
    this.intent = intent;
    this.activity = activity;
    this.requestCode = paramInt;
  }
  
  @Override
  public final void startForResult()
  {
    if (this.intent != null) {
      this.activity.startActivityForResult(this.intent, this.requestCode);
    }
  }
}
