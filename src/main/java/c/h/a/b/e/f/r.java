package c.h.a.b.e.f;

import android.text.TextUtils;

import com.norvoro.sodex.gms.common.internal.a0;

final class r {
    private long A;
    private long B;
    private String c_4;
    private String d;
    private String e;
    private String f;
    private long g;
    private long h;
    private long i;
    private String j;
    private long k;
    private String l;
    private long m;
    private long n;
    private boolean o;
    private long p;
    private boolean q;
    private boolean r;
    private long s;
    private long t;
    private long u;
    private long v;
    private long w;
    private long x;
    private String y;
    // Set whenever a setter changes a value; cleared by q().
    private boolean z;
    private final d2 a;
    private final String b;

    r(d2 service, String appId) {
        a0.j(service);
        a0.f(appId);
        this.a = service;
        this.b = appId;
        service.q();
    }

    public final long A() {
        this.a.q();
        return this.A;
    }

    public final long B() {
        this.a.q();
        return this.B;
    }

    // Advances the bundle index, wrapping to 0 once it no longer fits in an int.
    public final void C() {
        this.a.q();
        long next = this.g + 1L;
        if (next > 2147483647L) {
            this.a.c().O().d("Bundle index overflow. appId", z0.J(this.b));
            next = 0L;
        }
        this.z = true;
        this.g = next;
    }

    public final long D() {
        this.a.q();
        return this.s;
    }

    public final long E() {
        this.a.q();
        return this.t;
    }

    public final long F() {
        this.a.q();
        return this.u;
    }

    public final long G() {
        this.a.q();
        return this.v;
    }

    public final long H() {
        this.a.q();
        return this.x;
    }

    public final long I() {
        this.a.q();
        return this.w;
    }

    public final String J() {
        this.a.q();
        return this.y;
    }

    // Returns the current value of y and clears it.
    public final String K() {
        this.a.q();
        final String result = this.y;
        this.n(null);
        return result;
    }

    public final long L() {
        this.a.q();
        return this.p;
    }

    public final boolean M() {
        this.a.q();
        return this.q;
    }

    public final boolean N() {
        this.a.q();
        return this.r;
    }

    public final void O(long value) {
        this.a.q();
        this.z |= (this.h != value);
        this.h = value;
    }

    public final void P(long value) {
        this.a.q();
        this.z |= (this.i != value);
        this.i = value;
    }

    public final void Q(long value) {
        this.a.q();
        this.z |= (this.k != value);
        this.k = value;
    }

    public final void R(long value) {
        this.a.q();
        this.z |= (this.m != value);
        this.m = value;
    }

    public final void S(long value) {
        this.a.q();
        this.z |= (this.n != value);
        this.n = value;
    }

    public final void T(final long value) {
        a0.a(value >= 0L);
        this.a.q();
        this.z = ((this.g != value) | this.z);
        this.g = value;
    }

    public final void U(long value) {
        this.a.q();
        this.z |= (this.A != value);
        this.A = value;
    }

    public final void V(long value) {
        this.a.q();
        this.z |= (this.B != value);
        this.B = value;
    }

    public final void W(long value) {
        this.a.q();
        this.z |= (this.s != value);
        this.s = value;
    }

    public final void X(long value) {
        this.a.q();
        this.z |= (this.t != value);
        this.t = value;
    }

    public final void Y(long value) {
        this.a.q();
        this.z |= (this.u != value);
        this.u = value;
    }

    public final void Z(long value) {
        this.a.q();
        this.z |= (this.v != value);
        this.v = value;
    }

    public final String a() {
        this.a.q();
        return this.c_4;
    }

    public final void a0(long value) {
        this.a.q();
        this.z |= (this.x != value);
        this.x = value;
    }

    public final String b() {
        this.a.q();
        return this.d;
    }

    public final void b0(long value) {
        this.a.q();
        this.z |= (this.w != value);
        this.w = value;
    }

    public final boolean c() {
        this.a.q();
        return this.o;
    }

    public final void d(String value) {
        this.a.q();
        this.z |= !s5.D0(this.j, value);
        this.j = value;
    }

    public final void e(final boolean value) {
        this.a.q();
        this.z |= (this.o != value);
        this.o = value;
    }

    public final void f(long value) {
        this.a.q();
        this.z |= (this.p != value);
        this.p = value;
    }

    public final String g() {
        this.a.q();
        return this.j;
    }

    public final String h() {
        this.a.q();
        return this.b;
    }

    public final void i(String value) {
        this.a.q();
        this.z |= !s5.D0(this.c_4, value);
        this.c_4 = value;
    }

    public final void j(String value) {
        this.a.q();
        value = TextUtils.isEmpty(value) ? null : value;
        this.z |= !s5.D0(this.d, value);
        this.d = value;
    }

    public final void k(String value) {
        this.a.q();
        this.z |= !s5.D0(this.e, value);
        this.e = value;
    }

    public final void l(String value) {
        this.a.q();
        this.z |= !s5.D0(this.f, value);
        this.f = value;
    }

    public final void m(String value) {
        this.a.q();
        this.z |= !s5.D0(this.l, value);
        this.l = value;
    }

    public final void n(String value) {
        this.a.q();
        this.z |= !s5.D0(this.y, value);
        this.y = value;
    }

    public final void o(final boolean value) {
        this.a.q();
        this.z |= (this.q != value);
        this.q = value;
    }

    public final void p(final boolean value) {
        this.a.q();
        this.z |= (this.r != value);
        this.r = value;
    }

    public final void q() {
        this.a.q();
        this.z = false;
    }

    public final String r() {
        this.a.q();
        return this.e;
    }

    public final String s() {
        this.a.q();
        return this.f;
    }

    public final long t() {
        this.a.q();
        return this.h;
    }

    public final long u() {
        this.a.q();
        return this.i;
    }

    public final long v() {
        this.a.q();
        return this.k;
    }

    public final String w() {
        this.a.q();
        return this.l;
    }

    public final long x() {
        this.a.q();
        return this.m;
    }

    public final long y() {
        this.a.q();
        return this.n;
    }

    public final long z() {
        this.a.q();
        return this.g;
    }
}
