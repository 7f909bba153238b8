/*
 * Holds an auth token with an optional expiry, two flags and a scope list, and moves it between
 * processes as a safe parcel. writeToParcel writes the fields under ids 1 to 6. TokenDataCreator
 * reads them back by the same ids and passes them to the package-private constructor, and
 * fromBundle takes an instance out of a nested Bundle.
 */
package com.norvoro.sodex.gms.auth;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norvoro.sodex.gms.common.internal.ReflectedParcelable;
import com.norvoro.sodex.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.Objects;
import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public class TokenData extends AbstractSafeParcelable implements ReflectedParcelable {
    private final int versionCode;
    private final String token;
    private final Long expirationTimeSecs;
    private final boolean notifiable;
    private final boolean webOnly;
    private final List<String> scopes;

    /**
     * Android uses this to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<TokenData> CREATOR = new TokenDataCreator();

    TokenData(int Version, String Token, Long expirationTime, boolean ApiUiceOnly, boolean ExtractIdentity, List<String> Scopes) {
        this.versionCode = Version;
        // A null token is rejected here, including a token missing from an incoming parcel.
        Preconditions.checkNotNull(Token);
        this.token = Token;
        this.expirationTimeSecs = expirationTime;
        this.notifiable = ApiUiceOnly;
        this.webOnly = ExtractIdentity;
        this.scopes = Scopes;
    }

    public static TokenData fromBundle(Bundle dataBundle, String key) {
        // The class loader is set before getBundle so that the nested bundle and the TokenData
        // inside it can be unmarshalled.
        dataBundle.setClassLoader(TokenData.class.getClassLoader());
        Bundle tokenDataBundle = dataBundle.getBundle(key);
        // A missing entry under key gives null rather than an exception.
        if (tokenDataBundle == null) return null;
        tokenDataBundle.setClassLoader(TokenData.class.getClassLoader());
        // The parcelable is expected under the fixed key "TokenData" inside the nested bundle.
        return tokenDataBundle.getParcelable("TokenData");
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof TokenData)) {
            return false;
        }
        TokenData data = (TokenData)object;
        // versionCode is left out, so two instances that differ only in version compare equal.
        // Null tokens, expiries and scope lists are compared null-safely.
        return TextUtils.equals(this.token, data.token) && Objects.equal(this.expirationTimeSecs, data.expirationTimeSecs) && this.notifiable == data.notifiable && this.webOnly == data.webOnly && Objects.equal(this.scopes, data.scopes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.token, this.expirationTimeSecs, this.notifiable, this.webOnly, this.scopes);
    }

    public final String getToken() {
        return this.token;
    }

    @Override
    public void writeToParcel(Parcel parcel, int n) {
        // n2 marks where the header starts, which finishObjectHeader needs in order to close the
        // object.
        int n2 = SafeParcelWriter.beginObjectHeader(parcel);
        // These field ids must stay in step with the cases in TokenDataCreator.
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeString(parcel, 2, this.token, false);
        SafeParcelWriter.writeLongObject(parcel, 3, this.expirationTimeSecs, false);
        SafeParcelWriter.writeBoolean(parcel, 4, this.notifiable);
        SafeParcelWriter.writeBoolean(parcel, 5, this.webOnly);
        SafeParcelWriter.writeStringList(parcel, 6, this.scopes, false);
        SafeParcelWriter.finishObjectHeader(parcel, n2);
    }
}
