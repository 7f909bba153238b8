/*
 * Stand-in for the AOSP photo viewer (com.android.ex.photo), which Maven Central does not serve.
 * Only the member the app reads is here: the largest edge, in pixels, a decoded photo may have.
 */
package com.android.ex.photo;

public class PhotoViewController {
    /** Largest width or height of a decoded photo; the image viewer sets it from the screen size. */
    public static int sMaxPhotoSize = 2048;
}
