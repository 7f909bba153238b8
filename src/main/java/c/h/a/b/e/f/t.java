/*
 * Parcelable.Creator for s. It reads the object header to get an end bound, then loops over field
 * headers until that bound and copies each known field number 2 to 18 into a local. Unknown
 * numbers are skipped, and at the end it checks the bound and builds s with its second
 * constructor.
 */
package c.h.a.b.e.f;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class t implements Parcelable.Creator {

    public t() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // The returned end position bounds the loop below.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        long lastOpenTimestamp = 0L;
        long resetTimestamp = 0L;
        long trialStartTimestamp = 0L;
        long trialEndTimestamp = 0L;
        String packageName = null;
        String gmpAppId = null;
        String appInstanceId = null;
        String appVersion = null;
        String firebaseInstanceId = null;
        String sessionId = null;
        // Unlike the other timestamps, firstOpenTimestamp defaults to -2147483648L
        // (Integer.MIN_VALUE), so a parcel without field 11 yields that value rather than 0.
        long firstOpenTimestamp = -2147483648L;
        // The boolean defaults differ: collectionEnabled, adStorageEnabled and
        // analyticsStorageEnabled start true, and the rest start false. A parcel holding only
        // fields 2 to 11 therefore gives true for both storage flags, a null sessionId and a
        // duration of 0.
        boolean collectionEnabled = true;
        boolean measurementEnabled = false;
        int minimumSessionDuration = 0;
        boolean adStorageEnabled = true;
        boolean analyticsStorageEnabled = true;
        boolean consentGranted = false;
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Field numbers match those written in s.writeToParcel, and a field that appears twice
            // keeps its last value.
            switch(SafeParcelReader.getFieldId(header)) {
                case 2: 
                    packageName = SafeParcelReader.createString(parcel, header);
                    break;
                case 3: 
                    gmpAppId = SafeParcelReader.createString(parcel, header);
                    break;
                case 4: 
                    appInstanceId = SafeParcelReader.createString(parcel, header);
                    break;
                case 5: 
                    appVersion = SafeParcelReader.createString(parcel, header);
                    break;
                case 6: 
                    lastOpenTimestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                case 7: 
                    resetTimestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                case 8: 
                    firebaseInstanceId = SafeParcelReader.createString(parcel, header);
                    break;
                case 9: 
                    collectionEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 10: 
                    measurementEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 11: 
                    firstOpenTimestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                case 12: 
                    sessionId = SafeParcelReader.createString(parcel, header);
                    break;
                case 13: 
                    trialStartTimestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                case 14: 
                    trialEndTimestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                case 15: 
                    minimumSessionDuration = SafeParcelReader.readInt(parcel, header);
                    break;
                case 16: 
                    adStorageEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 17: 
                    analyticsStorageEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 18: 
                    consentGranted = SafeParcelReader.readBoolean(parcel, header);
                    break;
                default: 
                    // Unknown numbers are skipped so that a parcel with extra fields still reads.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that reading stopped exactly at end before the object is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow the second s constructor, with appVersion fourth and firstOpenTimestamp
        // tenth, and no packageName check runs here.
        return new s(packageName, gmpAppId, appInstanceId, appVersion, lastOpenTimestamp, resetTimestamp, firebaseInstanceId, collectionEnabled, measurementEnabled, firstOpenTimestamp, sessionId, trialStartTimestamp, trialEndTimestamp, minimumSessionDuration, adStorageEnabled, analyticsStorageEnabled, consentGranted);
    }

    @Override
    public final Object[] newArray(int size) {
        return new s[size];
    }
}
