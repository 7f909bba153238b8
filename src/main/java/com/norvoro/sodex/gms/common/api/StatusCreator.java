/*
 * Rebuilds a Status from a SafeParcel, reading tagged fields in whatever order they appear until
 * the object's end offset.
 */
package com.norvoro.sodex.gms.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the fields Status.writeToParcel writes: 1 code, 2 message, 3 resolution, 1000 version.
 */
public final class StatusCreator implements Parcelable.Creator<Status> {
    @Override
    public Status createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        int statusCode = 0;
        String statusMessage = null;
        PendingIntent pendingIntent = null;
        // Fields are matched by id, not position, and a repeated id simply overwrites the earlier
        // value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    statusMessage = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    // The resolution is read as a nested PendingIntent using its own CREATOR.
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                // The version sits at id 1000, apart from the data fields 1 to 3.
                case 1000:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws unless the last field ended exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor order differs from the field ids: version first, then code, message and
        // intent. Absent fields stay 0 or null.
        return new Status(versionCode, statusCode, statusMessage, pendingIntent);
    }

    @Override
    public Status[] newArray(int size) {
        return new Status[size];
    }
}
