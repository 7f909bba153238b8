/*
 * Stand-in for the AOSP photo viewer (com.android.ex.photo), which Maven Central does not serve.
 * The result of one photo load, with the fields the app's loader fills in.
 */
package com.android.ex.photo.loaders;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.android.ex.photo.util.ImageUtils;

public interface PhotoBitmapLoaderInterface {

    class BitmapResult {
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_EXCEPTION = 1;
        /** Decoding gave no bitmap without an exception, most likely for lack of memory. */
        public static final int STATUS_NO_BITMAP = 2;

        /** Size of the source image (or video frame) in pixels, before any down-sampling. */
        public Point size;
        /** A drawable to show instead of the bitmap (an animated GIF). */
        public Drawable drawable;
        public Bitmap bitmap;
        public int status;
        /** Kept when the image may be decoded again from its source. */
        public ImageUtils.InputStreamFactory streamFactory;
        /** The bitmap is a frame of a video. */
        public boolean isVideo;
        public Throwable error;

        public Drawable getDrawable(android.content.res.Resources resources) {
            if (drawable != null) {
                return drawable;
            }
            if (bitmap != null) {
                return new android.graphics.drawable.BitmapDrawable(resources, bitmap);
            }
            return null;
        }
    }
}
