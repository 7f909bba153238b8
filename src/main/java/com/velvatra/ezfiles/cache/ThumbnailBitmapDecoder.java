package com.velvatra.ezfiles.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads image size and EXIF rotation and flip without decoding pixels.
 */
public class ThumbnailBitmapDecoder extends c.k.a.c.k.a_2 {

    public ThumbnailBitmapDecoder(final boolean loggingEnabled) {
        super(loggingEnabled);
    }

    @Override
    public Bitmap a(final c.k.a.c.k.c_2 decodingInfo) throws IOException {
        return super.a(decodingInfo);
    }

    @Override
    protected c.k.a.c.k.a_2.b_2 e(final InputStream stream, final c.k.a.c.k.c_2 decodingInfo) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: fills outWidth and outHeight, allocates no bitmap, and reads from
        // the stream.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);

        c.k.a.c.k.a_2.a_3 exif;
        if (decodingInfo.l()) {
            // The EXIF stream comes from h(), since the bounds pass has already read the stream.
            final InputStream exifInputStream = h(stream, decodingInfo);
            try {
                final b.j.a.a_2 exifInterface = new b.j.a.a_2(exifInputStream);
                int rotation = exifInterface.u();
                // orientation 2 marks a horizontally flipped image
                boolean flip = exifInterface.l("Orientation", 1) == 2;

                exif = new ExifImageInfo(rotation, flip);
            } catch (RuntimeException e) {
                int rotation = com.android.ex.photo.k.a_2.a(h(exifInputStream, decodingInfo), -1L);
                exif = new ExifImageInfo(rotation, false);
            }
        } else {
            // No EXIF requested: default info.
            exif = new ExifImageInfo();
        }

        // exif.a goes into the size object along with the raw bounds.
        return new DecodedImage(
                new c.k.a.c.j.e_2(options.outWidth, options.outHeight, exif.a), exif);
    }

    class DecodedImage extends c.k.a.c.k.a_2.b_2 {

        public DecodedImage(c.k.a.c.j.e_2 bitmapWH, c.k.a.c.k.a_2.a_3 imageInfo) {
            super(bitmapWH, imageInfo);
        }
    }

    class ExifImageInfo extends c.k.a.c.k.a_2.a_3 {

        public ExifImageInfo() {
        }

        public ExifImageInfo(final int exifRotation, final boolean exifFlip) {
            super(exifRotation, exifFlip);
        }
    }

}
