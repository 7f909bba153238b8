/*
 * Provides a per-install device identifier. After the first lookup it is kept in a static field,
 * and it is also persisted in a hidden file under the app's files directory. On first use the file
 * is read. If the file is missing or unreadable, an ID is derived from ANDROID_ID as a name-based
 * UUID, or else a random UUID is generated, and the result is written back so later processes
 * reuse it.
 */
package com.velvatra.ezfiles.user;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdStore {
	private static String deviceId;

	static public String getDeviceId(Context context) {
		// Once set, the cached ID is returned without touching the file or the context.
		if (deviceId != null) {
			return deviceId;
		}
		File file = new File(context.getFilesDir(), ".deviceinfo");
		return deviceId = loadOrCreateId(context, file);
	}

	static synchronized String loadOrCreateId(Context context, File file) {
		// Try to read from the file, then try to use Android ID, and then fall back
		// on a random UUID if neither exists.
		try {
			String deviceId = null;
			if (file.exists()) {
				deviceId = readIdFile(file);
			}
			if (deviceId == null) {
				try {
					String deviceInfo = Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					// nameUUIDFromBytes builds a type-3 UUID from the MD5 of the bytes, so the
					// same ANDROID_ID always maps to the same UUID string.
					if (deviceInfo != null) {
						// convert to uuid
						deviceId = UUID.nameUUIDFromBytes(
								deviceInfo.getBytes()).toString();
					}
				} catch (Exception ex) {
					//nop
				}
				// writeIdFile only prints its errors. If the write fails, a later process finds no
				// file and derives or generates the ID again.
				if (deviceId != null) {
					// persist
					writeIdFile(file, deviceId);
				} else {
					// generate
					deviceId = UUID.randomUUID().toString();
					writeIdFile(file, deviceId);
				}
			}
			return deviceId;
		} catch (Exception ex) {
			// Any exception is rethrown unchecked, so getDeviceId either returns a non-null ID or
			// throws.
			throw new RuntimeException(ex);
		}
	}

	static String readIdFile(File file) {
		try {
			RandomAccessFile accessFile = new RandomAccessFile(file, "r");
			// The whole file content becomes the ID, decoded with the platform default charset. An
			// empty file gives a zero-length ID; it is not null, so it is kept rather than
			// replaced.
			byte buffer[] = new byte[(int) accessFile.length()];
			accessFile.readFully(buffer);
			accessFile.close();
			return new String(buffer);
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	static void writeIdFile(File file, String id) {
		FileOutputStream stream;
		try {
			stream = new FileOutputStream(file);
			stream.write(id.getBytes());
			stream.close();
		} catch (IOException e) {
			//Log the exception
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
}
