/*
 * Carries one file's name, path, access flags, port and timestamp across a Parcel. writeToParcel
 * and the private Parcel constructor handle the same seven fields in the same order, and CREATOR
 * rebuilds instances through that constructor. getParcelSize estimates the byte size from the
 * class-name length and the two string lengths.
 */
package com.velvatra.ezfiles.service;

import android.os.Parcel;
import android.os.Parcelable;

public class TransferInfo implements Parcelable {

    /**
     * Length of the fully qualified class name, read once at class load and used only by
     * getParcelSize.
     */
    private static int NAME_LENGTH = TransferInfo.class.getName().length();

    public static final Creator<TransferInfo> CREATOR = new Creator<TransferInfo>() {
        @Override
        public TransferInfo createFromParcel(Parcel source) {
            return new TransferInfo(source);
        }

        @Override
        public TransferInfo[] newArray(int size) {
            return new TransferInfo[size];
        }
    };

    public boolean isReadable;
    public boolean isWritable;
    public boolean isHidden;
    public String  fileName;
    public String  filePath;
    public int     port;
    public long    timestamp;

    /**
     * Return the estimated size in bytes of the parcel representing this class, taking the
     * class name length <code>NAME_LENGTH</code> into account.
     *
     * @return the size of the parcel
     */
    public int getParcelSize() {
        // Both fileName and filePath must be non-null. The string part counts two bytes per
        // character plus 8. For "a.txt" (5) and "/sdcard/a.txt" (13) it is 2 * (5 + 13 + 8) = 52,
        // added to the class-name term and the constants 4 and 24.
        return ((NAME_LENGTH + 4) * 2) +
               4 +
               24 +
               (2 * (fileName.length() + filePath.length() + 8));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order has to match the reads in the Parcel constructor, or fields come back
        // shifted into the wrong members.
        dest.writeString(fileName);
        // Booleans are written as 1 or 0; the reader turns any non-zero int back into true.
        dest.writeInt(isReadable ? 1 : 0);
        dest.writeInt(isWritable ? 1 : 0);
        dest.writeInt(isHidden ? 1 : 0);
        dest.writeString(filePath);
        dest.writeInt(port);
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TransferInfo(
            String fileName, String filePath, int port, long timestamp,
            boolean isReadable, boolean isWritable, boolean isHidden) {
        this.fileName = fileName;
        this.isReadable = isReadable;
        this.isWritable = isWritable;
        this.isHidden = isHidden;
        this.filePath = filePath;
        this.port = port;
        this.timestamp = timestamp;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private TransferInfo(Parcel source) {
        fileName = source.readString();
        isReadable = source.readInt() != 0;
        isWritable = source.readInt() != 0;
        isHidden = source.readInt() != 0;
        filePath = source.readString();
        port = source.readInt();
        timestamp = source.readLong();
    }
}
