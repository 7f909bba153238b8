/*
 * Rebuilds a ResolveAccountResponse from a safe-parcel. It reads an int, a binder, a
 * ConnectionResult and two booleans under field ids 1 to 5, and skips any other ids.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class ResolveAccountResponseCreator
  implements Parcelable.Creator<ResolveAccountResponse>
{
  @Override
  public ResolveAccountResponse createFromParcel(Parcel paramParcel)
  {
    boolean bool1 = false;
    int i = SafeParcelReader.validateObjectHeader(paramParcel);
    IBinder localIBinder = null;
    com.google.android.gms.common.ConnectionResult localConnectionResult = null;
    int j = 0;
    // Field 4 is read into bool2 and field 5 into bool1. The constructor receives bool2 then
    // bool1, which is field order, so swapping these locals would swap the two flags. Absent
    // fields stay 0, null or false.
    boolean bool2 = false;
    while (paramParcel.dataPosition() < i)
    {
      int k = SafeParcelReader.readHeader(paramParcel);
      switch (SafeParcelReader.getFieldId(k))
      {
      default: 
        SafeParcelReader.skipUnknownField(paramParcel, k);
        break;
      case 1: 
        j = SafeParcelReader.readInt(paramParcel, k);
        break;
      case 2: 
        localIBinder = SafeParcelReader.readIBinder(paramParcel, k);
        break;
      case 3: 
        localConnectionResult = SafeParcelReader.createParcelable(paramParcel, k, com.google.android.gms.common.ConnectionResult.CREATOR);
        break;
      case 4: 
        bool2 = SafeParcelReader.readBoolean(paramParcel, k);
        break;
      case 5: 
        bool1 = SafeParcelReader.readBoolean(paramParcel, k);
      }
    }
    SafeParcelReader.ensureAtEnd(paramParcel, i);
    return new ResolveAccountResponse(j, localIBinder, localConnectionResult, bool2, bool1);
  }
  
  @Override
  public ResolveAccountResponse[] newArray(int paramInt)
  {
    return new ResolveAccountResponse[paramInt];
  }
}
