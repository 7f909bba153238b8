/*
 * A Parcelable that carries a Bundle of extras and an array of Feature objects in safe-parcel
 * form. FeatureResponseCreator reads it back into the same two fields.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

import com.norvoro.sodex.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.norvoro.sodex.gms.common.internal.safeparcel.SafeParcelWriter;

public class FeatureResponse
  extends AbstractSafeParcelable
{
  public static final Parcelable.Creator<FeatureResponse> CREATOR = new FeatureResponseCreator();
  private Bundle extras;
  private Feature[] features;
  
  public FeatureResponse() {}
  
  FeatureResponse(Bundle paramBundle, Feature[] paramArrayOfFeature)
  {
    this.extras = paramBundle;
    this.features = paramArrayOfFeature;
  }

  public Feature[] getFeatures()
  {
    return features;
  }
  
  public Bundle getExtras()
  {
    return extras;
  }
  
  @Override
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    // Field ids 1 and 2 must match the cases in FeatureResponseCreator. The header is opened first
    // and closed last so the reader can find where the object ends. With the final false, a null
    // bundle or array is left out, and the reader then keeps its null default.
    int header = SafeParcelWriter.beginObjectHeader(paramParcel);
    SafeParcelWriter.writeBundle(paramParcel, 1, extras, false);
    SafeParcelWriter.writeParcelableArray(paramParcel, 2, features, paramInt, false);
    SafeParcelWriter.finishObjectHeader(paramParcel, header);
  }
}
