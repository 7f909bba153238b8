/*
 * Parcelable record passed with most calls on the remote interface r0. writeToParcel writes its
 * seventeen fields under numbers 2 to 18, and t reads them back through the second constructor.
 * The first constructor checks packageName and maps an empty gmpAppId to null, while the second
 * stores every argument as given.
 */
package c.h.a.b.e.f;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvoro.sodex.gms.common.internal.Preconditions;
import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

public final class s extends AbstractSafeParcelable {
    /**
     * t must read the same field numbers that writeToParcel writes.
     */
    public static final Parcelable.Creator<s> CREATOR = new t();

    public final String K;

    // Nullable.
    public final String L;

    public final String M;
    /**
     * T is written as field 11, not after M, and t falls back to -2147483648L when field 11 is
     * missing.
     */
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
     * Checks packageName with checkNotEmpty before any field is set. firstOpenTimestamp is the
     * fourth argument here but the tenth in the other constructor, so callers must not mix up the
     * two orders.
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
        Preconditions.checkNotEmpty(packageName);
        this.K = packageName;
        // TextUtils.isEmpty is true for both null and "", so either stores null; a value of " " is
        // kept as it is.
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
     * t calls this constructor with values straight from a parcel, so an empty gmpAppId read there
     * stays "" and packageName goes unchecked.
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

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The size header opened here is closed by SafeParcelWriter.finishObjectHeader with start once all fields are written.
        int start = SafeParcelWriter.beginObjectHeader(out);
        // Fields go out in number order 2 to 18, each under the number that t's switch expects;
        // changing a number breaks reading on the other side.
        SafeParcelWriter.writeString(out, 2, this.K, false);
        SafeParcelWriter.writeString(out, 3, this.L, false);
        SafeParcelWriter.writeString(out, 4, this.M, false);
        SafeParcelWriter.writeString(out, 5, this.N, false);
        SafeParcelWriter.writeLong(out, 6, this.O);
        SafeParcelWriter.writeLong(out, 7, this.P);
        SafeParcelWriter.writeString(out, 8, this.Q, false);
        SafeParcelWriter.writeBoolean(out, 9, this.R);
        SafeParcelWriter.writeBoolean(out, 10, this.S);
        SafeParcelWriter.writeLong(out, 11, this.T);
        SafeParcelWriter.writeString(out, 12, this.U, false);
        SafeParcelWriter.writeLong(out, 13, this.V);
        SafeParcelWriter.writeLong(out, 14, this.W);
        // X is the only int field and uses writeInt, which t reads back with readInt into
        // minimumSessionDuration.
        SafeParcelWriter.writeInt(out, 15, this.X);
        SafeParcelWriter.writeBoolean(out, 16, this.Y);
        SafeParcelWriter.writeBoolean(out, 17, this.Z);
        SafeParcelWriter.writeBoolean(out, 18, this.a0_2);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
