/*
 * Rebuilds a FeatureResponse from a safe-parcel. It validates the object header to learn where the
 * object ends, then reads field headers in a loop, keeping field 1 as the extras bundle and field
 * 2 as the Feature array.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class FeatureResponseCreator
  implements Parcelable.Creator<FeatureResponse>
{
  @Override
  public FeatureResponse createFromParcel(Parcel paramParcel)
  {
    int j = SafeParcelReader.validateObjectHeader(paramParcel);
    Bundle localBundle = null;
    Feature[] arrayOfFeature = null;
    for (;;)
    {
      int i;
      // The loop ends once the read position reaches the end found from the header. ensureAtEnd
      // then checks that reading stopped exactly at that end before the response is built.
      if (paramParcel.dataPosition() >= j)
      {
        SafeParcelReader.ensureAtEnd(paramParcel, j);
        return new FeatureResponse(localBundle, arrayOfFeature);
      }
      i = SafeParcelReader.readHeader(paramParcel);
      switch (SafeParcelReader.getFieldId(i))
      {
      // Unknown ids are skipped, so a parcel with extra fields still reads. A field that is absent
      // leaves its value null.
      default: 
        SafeParcelReader.skipUnknownField(paramParcel, i);
        break;
      case 1: 
        localBundle = SafeParcelReader.createBundle(paramParcel, i);
        break;
      case 2: 
        arrayOfFeature = SafeParcelReader.createTypedArray(paramParcel, i, Feature.CREATOR);
      }
    }
  }
  
  @Override
  public FeatureResponse[] newArray(int paramInt)
  {
    return new FeatureResponse[paramInt];
  }
}
