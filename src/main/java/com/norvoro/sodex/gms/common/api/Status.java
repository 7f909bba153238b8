/*
 * Immutable result code with an optional message, an optional PendingIntent used as a resolution,
 * and a version code. The public constructors set the version to 1, while the package-private one
 * lets a parcel reader supply it. Equality and hashing use all four fields, and success means a
 * code of zero or below. writeToParcel stores the code, message and intent under ids 1 to 3 and
 * the version under id 1000.
 */
package com.norvoro.sodex.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.CommonStatusCodes;

import com.norvoro.sodex.gms.common.internal.Objects2;
import com.norvoro.sodex.gms.common.internal.ReflectedParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

final public class Status extends AbstractSafeParcelable implements Result, ReflectedParcelable {

    public static final Status SUCCESS = new Status(0);
    public static final Status INTERNAL_ERROR = new Status(8);
    public static final Status TIMEOUT = new Status(15);
    public static final Status STATUS_16 = new Status(16);

    public static final Parcelable.Creator<Status> CREATOR = new StatusCreator();

    private final int versionCode;
    private final int statusCode;
    private final String statusMessage;
    private final PendingIntent pendingIntent;

    /**
     * Builds a status with the given code and no message or resolution.
     */
    public Status(final int n) {
        this(n, null);
    }

    Status(final int versionCode, final int statusCode, final String statusMessage, final PendingIntent pendingIntent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.pendingIntent = pendingIntent;
    }

    public Status(final int n, final String s) {
        this(1, n, s, null);
    }

    public Status(final int n, final String s, final PendingIntent pendingIntent) {
        this(1, n, s, pendingIntent);
    }

    /**
     * Returns itself, so a Status serves as its own Result.
     */
    public final Status getStatus() {
        return this;
    }

    public final boolean equals(final Object o) {
        if (!(o instanceof Status)) {
            return false;
        }
        final Status status = (Status)o;
        // All four fields must match; hashCode mixes the same four, so equal statuses give equal
        // hashes.
        return this.versionCode == status.versionCode && this.statusCode == status.statusCode && Objects2.equal(this.statusMessage, status.statusMessage) && Objects2.equal(this.pendingIntent, status.pendingIntent);
    }

    public final int hashCode() {
        return Objects2.hash(this.versionCode, this.statusCode, this.statusMessage, this.pendingIntent);
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    public final String getStatusMessage() {
        return this.statusMessage;
    }

    public final boolean hasResolution() {
        return this.pendingIntent != null;
    }

    public final boolean isSuccess() {
        // Any code at or below zero counts as success, so SUCCESS (0) and any negative code pass,
        // while INTERNAL_ERROR (8) does not.
        return this.statusCode <= 0;
    }

    // Falls back to the text for the status code when no message was given
    public final String getStatusDescription() {
        return (this.statusMessage != null) ? this.statusMessage : CommonStatusCodes.getStatusCodeString(this.statusCode);
    }

    public final String toString() {
        final Objects2.ToStringHelper toStringHelper = Objects2.toStringHelper(this);
        // The statusCode label shows the description, so a status with the message "x" prints "x"
        // rather than its number.
        toStringHelper.add("statusCode", this.getStatusDescription());
        toStringHelper.add("resolution", this.pendingIntent);
        return toStringHelper.toString();
    }

    public final void writeToParcel(final Parcel parcel, final int n) {
        final int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        // Unlike in Scope, field 1 here is the status code and the version sits under id 1000, so
        // the reader must use these ids.
        SafeParcelWriter.writeInt(parcel, 1, this.getStatusCode());
        SafeParcelWriter.writeString(parcel, 2, this.getStatusMessage(), false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.pendingIntent, n, false);
        SafeParcelWriter.writeInt(parcel, 1000, this.versionCode);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

}
