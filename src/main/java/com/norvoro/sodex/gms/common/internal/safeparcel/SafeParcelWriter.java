/*
 * Writes fields into a Parcel in a tagged format. Each field begins with a header int holding the
 * field id in the low 16 bits and the payload size in the high 16 bits; when the high half is
 * 0xFFFF, a separate size int follows. Fixed-size values use writeHeader with a known size.
 * Variable values reserve a size slot with beginVariableHeader, write their payload, and then
 * finishVariableHeader seeks back to fill that slot in. A whole object is framed the same way:
 * call beginObjectHeader, write its fields, then pass the returned position to finishObjectHeader.
 */
package com.norvoro.sodex.gms.common.internal.safeparcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SafeParcelWriter
{
  public static int beginObjectHeader(Parcel parcel)
  {
    // The object header is a variable header with the fixed id 20293, so its size covers every
    // field written before finishObjectHeader.
    return beginVariableHeader(parcel, 20293);
  }
  
  public static void finishObjectHeader(Parcel parcel, int start)
  {
    finishVariableHeader(parcel, start);
  }
  
  public static void writeBoolean(Parcel parcel, int id, boolean value)
  {
    // A boolean travels as a 4-byte int, 1 or 0.
    writeHeader(parcel, id, 4);
    parcel.writeInt(value ? 1 : 0);
  }
  
  public static void writeBundle(Parcel parcel, int id, Bundle bundle, boolean writeNull)
  {
    if (bundle == null)
    {
      // With writeNull set, a zero-size header records the field as present but empty; without it
      // nothing is written and the field is absent, as in the other nullable writers here.
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    parcel.writeBundle(bundle);
    finishVariableHeader(parcel, start);
  }
  
  public static void writeByteArray(Parcel parcel, int id, byte[] bytes, boolean writeNull)
  {
    if (bytes == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    parcel.writeByteArray(bytes);
    finishVariableHeader(parcel, start);
  }
  
  public static void writeDouble(Parcel parcel, int id, Double value, boolean writeNull)
  {
    if (value == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    // Doubles are always 8 bytes, so the short header fits: for id 5 the header int is 5 | 8 << 16
    // = 0x00080005.
    writeHeader(parcel, id, 8);
    parcel.writeDouble(value.doubleValue());
  }
  
  public static void writeFloat(Parcel parcel, int id, Float value, boolean writeNull)
  {
    if (value == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    writeHeader(parcel, id, 4);
    parcel.writeFloat(value.floatValue());
  }
  
  public static void writeBinder(Parcel parcel, int id, IBinder binder, boolean writeNull)
  {
    if (binder == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    parcel.writeStrongBinder(binder);
    finishVariableHeader(parcel, start);
  }
  
  public static void writeInt(Parcel parcel, int id, int value)
  {
    writeHeader(parcel, id, 4);
    parcel.writeInt(value);
  }
  
  public static void writeIntegerList(Parcel parcel, int id, List<Integer> list, boolean writeNull)
  {
    if (list == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    // The payload is a count followed by one int per element; each element is unboxed, so a null
    // element throws NullPointerException.
    int size = list.size();
    parcel.writeInt(size);
    for (int j = 0; j < size; j++) {
      parcel.writeInt(list.get(j).intValue());
    }
    finishVariableHeader(parcel, start);
  }
  
  public static void writeLong(Parcel parcel, int id, long value)
  {
    writeHeader(parcel, id, 8);
    parcel.writeLong(value);
  }
  
  public static void writeLongObject(Parcel parcel, int id, Long value, boolean writeNull)
  {
    if (value == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    // Unlike writeLong, a null Long here can be skipped or written as an empty field.
    writeHeader(parcel, id, 8);
    parcel.writeLong(value.longValue());
  }
  
  public static void writeParcelable(Parcel parcel, int id, Parcelable parcelable, int flags, boolean writeNull)
  {
    if (parcelable == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    // The flags are passed through unchanged to the parcelable's own writeToParcel.
    parcelable.writeToParcel(parcel, flags);
    finishVariableHeader(parcel, start);
  }
  
  public static void writeString(Parcel parcel, int id, String value, boolean writeNull)
  {
    if (value == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    parcel.writeString(value);
    finishVariableHeader(parcel, start);
  }
  
  public static void writeStringArray(Parcel parcel, int id, String[] values, boolean writeNull)
  {
    if (values == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    parcel.writeStringArray(values);
    finishVariableHeader(parcel, start);
  }
  
  public static void writeStringList(Parcel parcel, int id, List<String> list, boolean writeNull)
  {
    if (list == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    parcel.writeStringList(list);
    finishVariableHeader(parcel, start);
  }
  
  public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int id, T[] parcelables, int flags, boolean writeNull)
  {
    if (parcelables == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    int i = parcelables.length;
    // The payload is a count followed by one entry per element: 0 for a null element, otherwise
    // the element's length-prefixed bytes from writeParcelableInternal.
    parcel.writeInt(i);
    for (int j = 0; j < i; j++)
    {
      Parcelable parcelable = parcelables[j];
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        writeParcelableInternal(parcel, parcelable, flags);
      }
    }
    finishVariableHeader(parcel, start);
  }
  
  public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int id, List<T> list, boolean writeNull)
  {
    if (list == null)
    {
      if (writeNull) {
        writeHeader(parcel, id, 0);
      }
      return;
    }
    int start = beginVariableHeader(parcel, id);
    int i = list.size();
    parcel.writeInt(i);
    for (int j = 0; j < i; j++)
    {
      Parcelable parcelable = list.get(j);
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        // List elements always get flags 0, whereas the array writer passes its flags argument
        // through.
        writeParcelableInternal(parcel, parcelable, 0);
      }
    }
    finishVariableHeader(parcel, start);
  }
  
  // Writes the id with a placeholder length and returns where the payload starts.
  private static int beginVariableHeader(Parcel parcel, int id)
  {
    // 0xFFFF in the high half announces a separate size int, and the long form is needed because
    // the size is unknown until finishVariableHeader runs.
    parcel.writeInt(id | 0xFFFF0000);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }
  
  // Writes a presence marker, then goes back to replace it with the written size.
  private static <T extends Parcelable> void writeParcelableInternal(Parcel parcel, T parcelable, int flags)
  {
    int i = parcel.dataPosition();
    parcel.writeInt(1);
    int j = parcel.dataPosition();
    parcelable.writeToParcel(parcel, flags);
    int k = parcel.dataPosition();
    parcel.setDataPosition(i);
    // k - j is the payload length, excluding the 4-byte length int itself; for example, a marker
    // at 40 and a payload from 44 to 64 store 20 at position 40.
    parcel.writeInt(k - j);
    // Moving back to the end keeps later writes from overwriting the payload.
    parcel.setDataPosition(k);
  }
  
  // Fills in the payload length left open by beginVariableHeader.
  private static void finishVariableHeader(Parcel parcel, int start)
  {
    int i = parcel.dataPosition();
    // start - 4 is the placeholder slot; with start 16 and the end at 28, the value 12 is stored
    // at position 12.
    parcel.setDataPosition(start - 4);
    parcel.writeInt(i - start);
    // Restores the end position so the next field is appended after this one.
    parcel.setDataPosition(i);
  }
  
  // Small sizes share one int with the id; sizes from 0xFFFF up get their own int.
  private static void writeHeader(Parcel parcel, int id, int size)
  {
    // 0xFFFF in the high half is the escape marker, so a size of 65535 or more cannot be stored
    // there.
    if (size >= 65535)
    {
      parcel.writeInt(id | 0xFFFF0000);
      parcel.writeInt(size);
      return;
    }
    // The size shifts into the high 16 bits, so id 2 with size 4 gives 0x00040002; an id wider
    // than 16 bits would spill into the size half.
    parcel.writeInt(id | size << 16);
  }
}
