/*
 * Identifies a chosen storage location by its type and volume index, with a pinned flag and
 * optional extras. It moves between Android components as a Parcelable, and the private Parcel
 * constructor rebuilds it.
 */
package com.velvatra.ezfiles.cache2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

public class SelectedLocation implements Parcelable {
   public StorageLocation type;
   public int index;
   public Bundle extras;

   public StorageLocation getType() {
      return type;
   }

   public int getIndex() {
      return index;
   }

   public boolean hasType() {
      return type!=null;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel,int i) {
      // The order must match the reads in the Parcel constructor: type, index, extras, then pinned
      // written as 1 or 0.
      parcel.writeSerializable(type);
      parcel.writeInt(index);
      parcel.writeParcelable(extras,i);
      parcel.writeInt(pinned?1:0);
   }

   public static final Creator<SelectedLocation> CREATOR=new Creator<SelectedLocation>() {
      @Override
      public SelectedLocation createFromParcel(Parcel source) {
         return new SelectedLocation(source);
      }

      @Override
      public SelectedLocation[] newArray(int i) {
         return new SelectedLocation[i];
      }
   };

   public boolean pinned;

   /**
    * extras stays null unless the three-argument constructor is used.
    */
   public SelectedLocation(StorageVolume2 storageVolume,boolean pinned) {
      type=storageVolume.getType();
      index=storageVolume.getIndex();
      this.pinned=pinned;
   }

   private SelectedLocation(Parcel parcel) {
      // The type was written with writeSerializable, so it comes back through a cast.
      type=(StorageLocation)parcel.readSerializable();
      index=parcel.readInt();
      extras=parcel.readParcelable(Bundle.class.getClassLoader());
      // Any value other than 1 reads as not pinned.
      pinned=parcel.readInt()==1;
   }

   public SelectedLocation(StorageVolume2 storageVolume,boolean pinned,Bundle extras) {
      this(storageVolume,pinned);
      this.extras=extras;
   }
}
