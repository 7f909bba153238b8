/*
 * Binder interface of the remote service that s0 implements on the receiving side. Each method
 * carries s records, n0 events, w properties or p5 attributes, and s0 maps each transaction code
 * to one of these methods.
 */
package c.h.a.b.e.f;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface r0 extends IInterface {
    void C(final s app) throws RemoteException;

    void L0(final s app) throws RemoteException;

    void M(final w property, final s app) throws RemoteException;

    /**
     * Handled as code 7 in s0, where the boolean is read after the s argument.
     */
    List<p5> U(final s app, final boolean includeAll) throws RemoteException;

    void X0(final s app) throws RemoteException;

    void Y(final n0 event, final s app) throws RemoteException;

    List<w> Z0(final String packageName, final String origin, final String name) throws RemoteException;

    List<p5> a0(final String packageName, final String origin, final String name, final boolean includeAll) throws RemoteException;

    List<p5> a1(final String origin, final String name, final boolean includeAll, final s app) throws RemoteException;

    void c1(final n0 event, final String packageName, final String origin) throws RemoteException;

    void d1(final long timestamp, final String name, final String origin, final String packageName) throws RemoteException;

    String f0(final s app) throws RemoteException;

    void h0(final p5 userAttribute, final s app) throws RemoteException;

    List<w> n1(final String origin, final String name, final s app) throws RemoteException;

    /**
     * s0 writes this result with writeByteArray under transaction code 9.
     */
    byte[] t0(final n0 event, final String packageName) throws RemoteException;

    void v0(final w property) throws RemoteException;
}
