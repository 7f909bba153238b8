/*
 * Empty package-private class with no fields and only a no-argument constructor.
 */
package c.h.a.b.e.f;

final class r1 {
    r1() {
    }
}
