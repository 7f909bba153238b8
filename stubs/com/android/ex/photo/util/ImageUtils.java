/*
 * Stand-in for the AOSP photo viewer (com.android.ex.photo), which Maven Central does not serve.
 * Opens a photo's bytes and decodes them into a bitmap no larger than a given edge, turned upright
 * by the EXIF orientation.
 */
package com.android.ex.photo.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtils {

    /** Opens a new stream on the photo's bytes each time it is called. */
    public interface InputStreamFactory {
        InputStream createInputStream() throws IOException;
    }

    /** A factory for a content, file or resource uri through the resolver, or an http(s) url. */
    public static InputStreamFactory createInputStreamFactory(final ContentResolver resolver, final Uri uri) {
        final String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new InputStreamFactory() {
                @Override
                public InputStream createInputStream() throws IOException {
                    return new URL(uri.toString()).openStream();
                }
            };
        }
        return new InputStreamFactory() {
            @Override
            public InputStream createInputStream() throws IOException {
                InputStream in = resolver.openInputStream(uri);
                if (in == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                return in;
            }
        };
    }

    /**
     * Decodes the photo so that neither edge exceeds maxSize (halving the size as often as needed).
     * With readOnce the source is read a single time into memory, for sources that are costly to
     * open again; otherwise it is opened once for the size and once more for the pixels.
     */
    public static BitmapResult createLocalBitmap(InputStreamFactory factory, int maxSize, boolean readOnce) {
        BitmapResult result = new BitmapResult();
        try {
            byte[] data = readOnce ? readAll(factory) : null;

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            if (data != null) {
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            } else {
                InputStream in = factory.createInputStream();
                try {
                    BitmapFactory.decodeStream(in, null, bounds);
                } finally {
                    in.close();
                }
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                result.status = BitmapResult.STATUS_EXCEPTION;
                result.error = new IOException("Not a decodable image");
                return result;
            }
            result.size = new Point(bounds.outWidth, bounds.outHeight);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight, maxSize);
            Bitmap bitmap;
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else {
                InputStream in = factory.createInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            }
            if (bitmap == null) {
                result.status = BitmapResult.STATUS_NO_BITMAP;
                return result;
            }

            int degrees = readRotation(factory, data);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
            result.bitmap = bitmap;
            result.status = BitmapResult.STATUS_SUCCESS;
        } catch (OutOfMemoryError e) {
            result.status = BitmapResult.STATUS_NO_BITMAP;
            result.error = e;
        } catch (IOException | RuntimeException e) {
            result.status = BitmapResult.STATUS_EXCEPTION;
            result.error = e;
        }
        return result;
    }

    /** The power of two that brings the larger edge down to maxSize or below. */
    static int computeSampleSize(int width, int height, int maxSize) {
        int sample = 1;
        if (maxSize <= 0) {
            return sample;
        }
        while (Math.max(width, height) / sample > maxSize) {
            sample *= 2;
        }
        return sample;
    }

    private static int readRotation(InputStreamFactory factory, byte[] data) {
        InputStream in = null;
        try {
            in = data != null ? new ByteArrayInputStream(data) : factory.createInputStream();
            return new ExifInterface(in).getRotationDegrees();
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static byte[] readAll(InputStreamFactory factory) throws IOException {
        InputStream in = factory.createInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
