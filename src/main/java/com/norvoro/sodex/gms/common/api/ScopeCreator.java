/*
 * Rebuilds a Scope from a SafeParcel by reading tagged fields until the object's end offset.
 */
package com.norvoro.sodex.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields Scope.writeToParcel writes: 1 version, 2 scope URI.
 */
public final class ScopeCreator implements Parcelable.Creator<Scope> {
    @Override
    public Scope createFromParcel(Parcel parcel) {
        // Reads the object header and returns the offset where this object's fields end.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        String scopeUri = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    scopeUri = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown field ids are skipped by length, so a writer with extra fields can
                    // still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading did not stop exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A field that never appeared keeps its default: version 0 or a null URI.
        return new Scope(version, scopeUri);
    }

    @Override
    public Scope[] newArray(int size) {
        return new Scope[size];
    }
}
