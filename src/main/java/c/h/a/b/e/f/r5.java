/*
 * Immutable record of a name, origin, key, timestamp and value. The constructor checks name and
 * key with checkNotEmpty and value with checkNotNull, and leaves origin unchecked.
 */
package c.h.a.b.e.f;

import com.norvoro.sodex.gms.common.internal.Preconditions;

final class r5 {

    final String a;
    final String b;
    final String c;
    final long d;
    final Object e;

    r5(String name, String origin, String key, long timestamp, Object value) {
        Preconditions.checkNotEmpty(name);
        Preconditions.checkNotEmpty(key);
        Preconditions.checkNotNull(value);
        this.a = name;
        this.b = origin;
        this.c = key;
        this.d = timestamp;
        this.e = value;
    }
}
