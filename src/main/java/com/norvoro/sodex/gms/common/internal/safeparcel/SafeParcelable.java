/*
 * Extends Parcelable with a shared string constant, NULL, for implementers.
 */
package com.norvoro.sodex.gms.common.internal.safeparcel;

import android.os.Parcelable;

public interface SafeParcelable extends Parcelable {
  public static final String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
