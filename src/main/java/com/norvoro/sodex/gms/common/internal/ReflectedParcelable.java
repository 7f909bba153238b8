/*
 * Declares a marker type, a Parcelable that adds no members of its own.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.Parcelable;

public interface ReflectedParcelable extends Parcelable {
}
