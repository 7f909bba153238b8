package c.h.a.b.e.f;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvoro.sodex.gms.common.internal.a0;
import com.norvoro.sodex.gms.common.internal.safeparcel.a_2;
import com.norvoro.sodex.gms.common.internal.safeparcel.c_2;

/**
 * Parcelable record whose field ids 2 to 18 must match the cases read in t.
 */
public final class s extends a_2 {
    public static final Parcelable.Creator<s> CREATOR = new t();

    public final String K;

    // Nullable.
    public final String L;

    public final String M;
    public final long T;
    public final String N;
    public final long O;
    public final long P;
    public final String Q;
    public final boolean R;
    public final boolean S;
    public final String U;
    public final long V;
    public final long W;
    public final int X;
    public final boolean Y;
    public final boolean Z;
    public final boolean a0_2;

    /**
     * Requires a non-empty packageName. An empty gmpAppId is stored as null, so L is never the
     * empty string.
     */
    s(String packageName,
      String gmpAppId,
      String appInstanceId,
      long firstOpenTimestamp,
      String appVersion,
      long lastOpenTimestamp,
      long resetTimestamp,
      String firebaseInstanceId,
      boolean collectionEnabled,
      boolean measurementEnabled,
      String sessionId,
      long trialStartTimestamp,
      long trialEndTimestamp,
      int minimumSessionDuration,
      boolean adStorageEnabled,
      boolean analyticsStorageEnabled,
      boolean consentGranted) {
        a0.f(packageName);
        this.K = packageName;
        this.L = TextUtils.isEmpty(gmpAppId) ? null : gmpAppId;
        this.M = appInstanceId;
        this.T = firstOpenTimestamp;
        this.N = appVersion;
        this.O = lastOpenTimestamp;
        this.P = resetTimestamp;
        this.Q = firebaseInstanceId;
        this.R = collectionEnabled;
        this.S = measurementEnabled;
        this.U = sessionId;
        this.V = trialStartTimestamp;
        this.W = trialEndTimestamp;
        this.X = minimumSessionDuration;
        this.Y = adStorageEnabled;
        this.Z = analyticsStorageEnabled;
        this.a0_2 = consentGranted;
    }

    /**
     * Stores every argument as given, without the other constructor's check or empty-to-null step.
     * t builds instances through this constructor.
     */
    s(String packageName, String gmpAppId, String appInstanceId, String appVersion, long lastOpenTimestamp, long resetTimestamp, String firebaseInstanceId, boolean collectionEnabled, boolean measurementEnabled, long firstOpenTimestamp, String sessionId, long trialStartTimestamp, long trialEndTimestamp, int minimumSessionDuration, boolean adStorageEnabled, boolean analyticsStorageEnabled, boolean consentGranted) {
        this.K = packageName;
        this.L = gmpAppId;
        this.M = appInstanceId;
        this.T = firstOpenTimestamp;
        this.N = appVersion;
        this.O = lastOpenTimestamp;
        this.P = resetTimestamp;
        this.Q = firebaseInstanceId;
        this.R = collectionEnabled;
        this.S = measurementEnabled;
        this.U = sessionId;
        this.V = trialStartTimestamp;
        this.W = trialEndTimestamp;
        this.X = minimumSessionDuration;
        this.Y = adStorageEnabled;
        this.Z = analyticsStorageEnabled;
        this.a0_2 = consentGranted;
    }

    /**
     * Field ids are fixed and no field uses id 1. T is written as id 11 although it is declared
     * after M, so ids follow the wire format, not the declaration order.
     */
    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The size header opened here is closed by c_2.b with start once all fields are written.
        int start = c_2.a(out);
        c_2.n(out, 2, this.K, false);
        c_2.n(out, 3, this.L, false);
        c_2.n(out, 4, this.M, false);
        c_2.n(out, 5, this.N, false);
        c_2.k(out, 6, this.O);
        c_2.k(out, 7, this.P);
        c_2.n(out, 8, this.Q, false);
        c_2.c(out, 9, this.R);
        c_2.c(out, 10, this.S);
        c_2.k(out, 11, this.T);
        c_2.n(out, 12, this.U, false);
        c_2.k(out, 13, this.V);
        c_2.k(out, 14, this.W);
        c_2.i(out, 15, this.X);
        c_2.c(out, 16, this.Y);
        c_2.c(out, 17, this.Z);
        c_2.c(out, 18, this.a0_2);
        c_2.b(out, start);
    }
}
