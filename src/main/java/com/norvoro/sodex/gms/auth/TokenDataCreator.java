/*
 * Rebuilds a TokenData from a safe parcel written by TokenData.writeToParcel. It reads field
 * headers until it reaches the object's end position and stores each known field by its id. It
 * then passes them all to the TokenData constructor.
 */
package com.norvoro.sodex.gms.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class TokenDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // n is the parcel position where this object ends, and the loop stops there.
        int n = SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults of null, 0 or false. A missing token
        // later fails the constructor's null check.
        String string = null;
        Long n2 = null;
        ArrayList<String> arrayList = null;
        int n5 = 0;
        boolean b = false;
        boolean b2 = false;
        while (parcel.dataPosition() < n) {
            int n3 = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(n3)) {
                case 1: {
                    n5 = SafeParcelReader.readInt(parcel, n3);
                    break;
                }
                case 2:{
                    string = SafeParcelReader.createString(parcel, n3);
                    break;
                }
                case 3:{
                    n2 = SafeParcelReader.readLongObject(parcel, n3);
                    break;
                }
                case 4: {
                    b = SafeParcelReader.readBoolean(parcel, n3);
                    break;
                }
                case 5: {
                    b2 = SafeParcelReader.readBoolean(parcel, n3);
                    break;
                }
                case 6: {
                    arrayList = SafeParcelReader.createStringList(parcel, n3);
                    break;
                }
                default: {
                    // Unknown ids are skipped, so parcels that carry extra fields still parse.
                    SafeParcelReader.skipUnknownField(parcel, n3);
                    break;
                }
            }
        }
        // Checks that reading stopped exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, n);
        return new TokenData(n5, string, n2, b, b2, arrayList);
    }

    @Override
    public final Object[] newArray(int n) {
        // Creates a TokenData array of size n for reading arrays of this Parcelable.
        return new TokenData[n];
    }
}
