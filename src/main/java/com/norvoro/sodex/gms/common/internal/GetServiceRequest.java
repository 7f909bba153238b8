/*
 * Describes a request for a connection to a remote service and is sent as a safe-parcel. Callers
 * create it from a service id and fill it in through the chainable setters.
 * GetServiceRequestCreator rebuilds it on the receiving side through the package-private
 * constructor, which also handles the older layout where the binder field carried an account
 * accessor. writeToParcel and the creator share field ids 1 to 8 and 10 to 12.
 */
package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvoro.sodex.gms.common.api.Scope;
import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Collection;

public class GetServiceRequest
  extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<GetServiceRequest> CREATOR = new GetServiceRequestCreator();
  private Bundle extras;
  private Scope[] scopes;
  private int connectionFlags;
  /**
   * version and serviceId are final. connectionFlags and useAccount are set only by the
   * constructors, while the remaining fields can also be set through the setters.
   */
  private final int version;
  private final int serviceId;
  private Account account;
  private com.google.android.gms.common.Feature[] extraFeatures;
  private com.google.android.gms.common.Feature[] features;
  private boolean useAccount;
  private String packageName;
  private IBinder callback;
  
  public GetServiceRequest(int paramInt)
  {
    // New requests are always version 4, with useAccount true and connectionFlags taken from
    // GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE.
    version = 4;
    connectionFlags = com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    serviceId = paramInt;
    useAccount = true;
  }
  
  /**
   * The creator calls this with the decoded fields in field-id order: version, service id,
   * connection flags, package name, binder, scopes, extras, account, features, extra features and
   * useAccount.
   */
  GetServiceRequest(int paramInt1, int paramInt2, int paramInt3, String paramString, IBinder paramIBinder, Scope[] paramArrayOfScope, Bundle paramBundle, Account paramAccount, com.google.android.gms.common.Feature[] paramArrayOfFeature1, com.google.android.gms.common.Feature[] paramArrayOfFeature2, boolean paramBoolean)
  {
    version = paramInt1;
    serviceId = paramInt2;
    connectionFlags = paramInt3;
    // A matching name is replaced by the string literal, so the stored reference is the interned
    // constant; the value is the same either way.
    if ("com.norvoro.sodex.gms".equals(paramString)) {
      packageName = "com.norvoro.sodex.gms";
    } else {
      packageName = paramString;
    }
    // versions below 2 carry the account accessor in the binder field
    if (paramInt1 < 2)
    {
      // For these versions, callback stays null and the account from the parcel is ignored.
      // Example: version 1 with a binder takes its account from that binder, and version 1 without
      // a binder leaves account null.
      account = accountFromBinder(paramIBinder);
    }
    else
    {
      // From version 2 on, the binder is kept as the callback and the account is taken as sent in
      // field 8.
      callback = paramIBinder;
      account = paramAccount;
    }
    scopes = paramArrayOfScope;
    extras = paramBundle;
    features = paramArrayOfFeature1;
    extraFeatures = paramArrayOfFeature2;
    useAccount = paramBoolean;
  }
  
  /**
   * Returns null for a null binder. Otherwise it wraps the binder as an IAccountAccessor and asks
   * AccountAccessor for the account.
   */
  private static Account accountFromBinder(IBinder paramIBinder)
  {
    Account localAccount = null;
    if (paramIBinder != null) {
      localAccount = AccountAccessor.getAccount(IAccountAccessor.GmsCallbacksStub.asInterface(paramIBinder));
    }
    return localAccount;
  }
  
  /**
   * A null accessor leaves any existing callback binder in place rather than clearing it.
   */
  public GetServiceRequest setCallback(IAccountAccessor paramIAccountAccessor)
  {
    if (paramIAccountAccessor != null) {
      callback = paramIAccountAccessor.asBinder();
    }
    return this;
  }
  
  public GetServiceRequest setPackageName(String paramString)
  {
    packageName = paramString;
    return this;
  }

  public GetServiceRequest setExtraFeatures(com.google.android.gms.common.Feature[] paramArrayOfFeature)
  {
    extraFeatures = paramArrayOfFeature;
    return this;
  }
  
  public GetServiceRequest setAccount(Account paramAccount)
  {
    account = paramAccount;
    return this;
  }
  
  public GetServiceRequest setFeatures(com.google.android.gms.common.Feature[] paramArrayOfFeature)
  {
    features = paramArrayOfFeature;
    return this;
  }
  
  public GetServiceRequest setExtras(Bundle paramBundle)
  {
    extras = paramBundle;
    return this;
  }
  
  public GetServiceRequest setScopes(Collection<Scope> paramCollection)
  {
    // Copies the collection into a new array of its size. A null collection throws here.
    scopes = paramCollection.toArray(new Scope[paramCollection.size()]);
    return this;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int flags)
  {
    // Writes each field under the id that GetServiceRequestCreator reads; id 9 is not used.
    // Because the flags passed are false, a null string, binder, array, bundle or account is left
    // out and is read back as null.
    int header = SafeParcelWriter.beginObjectHeader(paramParcel);
    SafeParcelWriter.writeInt(paramParcel, 1, version);
    SafeParcelWriter.writeInt(paramParcel, 2, serviceId);
    SafeParcelWriter.writeInt(paramParcel, 3, connectionFlags);
    SafeParcelWriter.writeString(paramParcel, 4, packageName, false);
    SafeParcelWriter.writeBinder(paramParcel, 5, callback, false);
    SafeParcelWriter.writeParcelableArray(paramParcel, 6, scopes, flags, false);
    SafeParcelWriter.writeBundle(paramParcel, 7, extras, false);
    SafeParcelWriter.writeParcelable(paramParcel, 8, account, flags, false);
    SafeParcelWriter.writeParcelableArray(paramParcel, 10, features, flags, false);
    SafeParcelWriter.writeParcelableArray(paramParcel, 11, extraFeatures, flags, false);
    SafeParcelWriter.writeBoolean(paramParcel, 12, useAccount);
    SafeParcelWriter.finishObjectHeader(paramParcel, header);
  }
}
