/*
 * Parcelable value for one scope URI plus a version. Identity, hashing and text form use only the
 * URI, while the version travels through the parcel alongside it.
 */
package com.norvoro.sodex.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvoro.sodex.gms.common.internal.Preconditions;
import com.norvoro.sodex.gms.common.internal.ReflectedParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

public final class Scope extends AbstractSafeParcelable implements ReflectedParcelable {
    private final String scopeUri;
    private final int version;

    public static final Parcelable.Creator<Scope> CREATOR = new ScopeCreator();

    /**
     * The URI is checked by Preconditions.checkNotEmpty before any field is assigned.
     */
    Scope(final int version, final String scopeUri) {
        Preconditions.checkNotEmpty(scopeUri, "scopeUri must not be null or empty");
        this.version = version;
        this.scopeUri = scopeUri;
    }


    public Scope(final String s) {
        this(1, s);
    }

    public final boolean equals(final Object o) {
        // The version is ignored, so scopes with versions 1 and 2 but the same URI are equal.
        return this == o || (o instanceof Scope && this.scopeUri.equals(((Scope)o).scopeUri));
    }

    public final int hashCode() {
        return this.scopeUri.hashCode();
    }

    public final String getScopeUri() {
        return this.scopeUri;
    }

    public final String toString() {
        return this.scopeUri;
    }

    public final void writeToParcel(final Parcel parcel, final int n) {
        final int beginObjectHeader = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 1 holds the version and field 2 the URI, and CREATOR must read the same ids.
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        SafeParcelWriter.writeString(parcel, 2, this.getScopeUri(), false);
        SafeParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }
}
