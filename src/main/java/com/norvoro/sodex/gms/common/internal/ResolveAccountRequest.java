/*
 * Holds an account, a session id and a sign-in account and writes them as a versioned safe-parcel
 * object; ResolveAccountRequestCreator reads the same field ids back.
 */
package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

public class ResolveAccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolveAccountRequest> CREATOR = new ResolveAccountRequestCreator();
    /**
     * Format version, written as field 1; instances made with the public constructor get 2.
     */
    private final int version;
    private final Account account;
    private final int sessionId;
    private final GoogleSignInAccount signInAccount;

    /**
     * Package-private so the creator can rebuild an instance with whatever version it read from
     * the parcel.
     */
    ResolveAccountRequest(int version, Account account, int sessionId, GoogleSignInAccount signInAccount) {
        this.version = version;
        this.account = account;
        this.sessionId = sessionId;
        this.signInAccount = signInAccount;
    }

    public ResolveAccountRequest(Account account, int sessionId, GoogleSignInAccount signInAccount) {
        this(2, account, sessionId, signInAccount);
    }

    public Account getAccount() {
        return account;
    }

    public int getSessionId() {
        return sessionId;
    }

    public GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1 to 4 here must match the ids the creator switches on, or values land in the
        // wrong fields or are skipped.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, version);
        SafeParcelWriter.writeParcelable(parcel, 2, getAccount(), flags, false);
        SafeParcelWriter.writeInt(parcel, 3, getSessionId());
        SafeParcelWriter.writeParcelable(parcel, 4, getSignInAccount(), flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
