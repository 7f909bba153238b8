/*
 * Rebuilds a ResolveAccountRequest from a parcel by walking its safe-parcel fields up to the
 * object's end position and matching each field id to a constructor argument.
 */
package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class ResolveAccountRequestCreator implements Parcelable.Creator<ResolveAccountRequest> {
    @Override
    public ResolveAccountRequest createFromParcel(Parcel parcel) {
        // The returned position marks where this object's data ends and bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Account account = null;
        GoogleSignInAccount signInAccount = null;
        // A field missing from the parcel keeps its default: null account, null sign-in account,
        // version 0, session id 0.
        int version = 0;
        int sessionId = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            // The nested checks dispatch on id; for example id 3 falls past the id 1 and id 2
            // branches and is read as the session id.
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            // Ids other than 1 to 4 are skipped instead of failing the whole read.
                            SafeParcelReader.skipUnknownField(parcel, header);
                            continue;
                        }
                        signInAccount = SafeParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                        continue;
                    }
                    sessionId = SafeParcelReader.readInt(parcel, header);
                    continue;
                }
                account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                continue;
            }
            version = SafeParcelReader.readInt(parcel, header);
        }
        // Checks that reading stopped exactly at the end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ResolveAccountRequest(version, account, sessionId, signInAccount);
    }

    @Override
    public ResolveAccountRequest[] newArray(int size) {
        return new ResolveAccountRequest[size];
    }
}
