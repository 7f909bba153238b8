package c.h.a.b.e.f;

import com.norvoro.sodex.gms.common.internal.a0;

final class r5 {

    final String a;
    final String b;
    final String c;
    final long d;
    final Object e;

    /**
     * name, key and value must be present. origin is stored without any check and may be null.
     */
    r5(String name, String origin, String key, long timestamp, Object value) {
        a0.f(name);
        a0.f(key);
        a0.j(value);
        this.a = name;
        this.b = origin;
        this.c = key;
        this.d = timestamp;
        this.e = value;
    }
}
