/*
 * Makes every subclass report describeContents as 0, meaning no special contents.
 */
package com.norvoro.sodex.gms.common.internal.safeparcel;

public abstract class AbstractSafeParcelable implements SafeParcelable {
    
    @Override
    public final int describeContents() {
        return 0;
    }
    
}
