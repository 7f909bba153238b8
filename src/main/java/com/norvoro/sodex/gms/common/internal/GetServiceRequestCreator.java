/*
 * Rebuilds a GetServiceRequest from a safe-parcel. It reads each field header up to the object end
 * found from the header and keeps each known field id's value in a local variable. It then passes
 * them all to the package-private GetServiceRequest constructor, which applies its version rule to
 * the binder and account.
 */
package com.norvoro.sodex.gms.common.internal;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvoro.sodex.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class GetServiceRequestCreator
  implements Parcelable.Creator<GetServiceRequest>
{
  @Override
  public GetServiceRequest createFromParcel(Parcel paramParcel)
  {
    boolean bool = false;
    int j = SafeParcelReader.validateObjectHeader(paramParcel);
    String str = null;
    IBinder localIBinder = null;
    Scope[] arrayOfScope = null;
    Bundle localBundle = null;
    Account localAccount = null;
    com.google.android.gms.common.Feature[] arrayOfFeature1 = null;
    com.google.android.gms.common.Feature[] arrayOfFeature2 = null;
    // An absent int field stays 0 and an absent useAccount stays false. The public constructor, by
    // contrast, starts useAccount as true.
    int i = 0;
    int k = 0;
    int m = 0;
    // Reads one header per pass until the position reaches the end returned by
    // validateObjectHeader.
    while (paramParcel.dataPosition() < j)
    {
      int n = SafeParcelReader.readHeader(paramParcel);
      switch (SafeParcelReader.getFieldId(n))
      {
      // Unknown ids, including 9, are skipped so that a parcel with extra fields still reads.
      default: 
        SafeParcelReader.skipUnknownField(paramParcel, n);
        break;
      case 1: 
        i = SafeParcelReader.readInt(paramParcel, n);
        break;
      case 2: 
        k = SafeParcelReader.readInt(paramParcel, n);
        break;
      case 3: 
        m = SafeParcelReader.readInt(paramParcel, n);
        break;
      case 4: 
        str = SafeParcelReader.createString(paramParcel, n);
        break;
      case 5: 
        localIBinder = SafeParcelReader.readIBinder(paramParcel, n);
        break;
      case 6: 
        arrayOfScope = SafeParcelReader.createTypedArray(paramParcel, n, Scope.CREATOR);
        break;
      case 7: 
        localBundle = SafeParcelReader.createBundle(paramParcel, n);
        break;
      case 8: 
        localAccount = SafeParcelReader.createParcelable(paramParcel, n, Account.CREATOR);
        break;
      case 10: 
        arrayOfFeature1 = SafeParcelReader.createTypedArray(paramParcel, n, com.google.android.gms.common.Feature.CREATOR);
        break;
      case 11: 
        arrayOfFeature2 = SafeParcelReader.createTypedArray(paramParcel, n, com.google.android.gms.common.Feature.CREATOR);
        break;
      case 12: 
        bool = SafeParcelReader.readBoolean(paramParcel, n);
      }
    }
    // Checks that reading stopped exactly at the object end before the request is built.
    SafeParcelReader.ensureAtEnd(paramParcel, j);
    return new GetServiceRequest(i, k, m, str, localIBinder, arrayOfScope, localBundle, localAccount, arrayOfFeature1, arrayOfFeature2, bool);
  }
  
  @Override
  public GetServiceRequest[] newArray(int paramInt)
  {
    return new GetServiceRequest[paramInt];
  }
}
