/*
 * ContentObserver that sets the shared flag r6.e to true on every change notification.
 */
package c.h.a.b.e.f;

import android.database.ContentObserver;
import android.os.Handler;

final class s6 extends ContentObserver {
    s6(final Handler handler) {
        super(null);
    }

    @Override
    public final void onChange(final boolean selfChange) {
        r6.e.set(true);
    }
}
