/*
 * Decodes thumbnails like the base image decoder but works out size and EXIF rotation itself. A
 * bounds-only decode gives the raw width and height without allocating pixels. When EXIF is to be
 * used, androidx ExifInterface reads rotation and flip from a reset stream; if it throws a
 * RuntimeException, the photo library's orientation reader is used instead, with no flip. The
 * nested classes only forward to the base decoder's result and EXIF types.
 */
package com.velvatra.ezfiles.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ThumbnailBitmapDecoder extends com.nostra13.universalimageloader.core.decode.BaseImageDecoder {

    public ThumbnailBitmapDecoder(final boolean loggingEnabled) {
        super(loggingEnabled);
    }

    @Override
    public Bitmap decode(final com.nostra13.universalimageloader.core.decode.ImageDecodingInfo decodingInfo) throws IOException {
        return super.decode(decodingInfo);
    }

    @Override
    protected ImageFileInfo defineImageSizeAndRotation(final InputStream stream, final com.nostra13.universalimageloader.core.decode.ImageDecodingInfo decodingInfo) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned; outWidth and outHeight are filled,
        // or stay -1 if the data cannot be read.
        BitmapFactory.decodeStream(stream, null, options);

        ExifInfo exif;
        if (decodingInfo.shouldConsiderExifParams()) {
            // The EXIF stream comes from resetStream(), since the bounds pass has already read the stream.
            final InputStream exifInputStream = resetStream(stream, decodingInfo);
            try {
                final androidx.exifinterface.media.ExifInterface exifInterface = new androidx.exifinterface.media.ExifInterface(exifInputStream);
                int rotation = exifInterface.getRotationDegrees();
                // orientations 2, 4, 5 and 7 mark a flipped image
                boolean flip = exifInterface.isFlipped();

                exif = new ExifImageInfo(rotation, flip);
            } catch (RuntimeException e) {
                // The fallback reads from another reset stream, because ExifInterface may already
                // have consumed part of the first.
                int rotation = com.android.ex.photo.util.Exif.getOrientation(resetStream(exifInputStream, decodingInfo), -1L);
                exif = new ExifImageInfo(rotation, false);
            }
        } else {
            exif = new ExifImageInfo();
        }

        // exif.rotation goes into the size object along with the raw bounds.
        return new DecodedImage(
                new com.nostra13.universalimageloader.core.assist.ImageSize(options.outWidth, options.outHeight, exif.rotation), exif);
    }

    class DecodedImage extends ImageFileInfo {

        public DecodedImage(com.nostra13.universalimageloader.core.assist.ImageSize bitmapWH, ExifInfo imageInfo) {
            super(bitmapWH, imageInfo);
        }
    }

    class ExifImageInfo extends ExifInfo {

        /**
         * Keeps the base defaults of no rotation and no flip.
         */
        public ExifImageInfo() {
        }

        public ExifImageInfo(final int exifRotation, final boolean exifFlip) {
            super(exifRotation, exifFlip);
        }
    }

}
