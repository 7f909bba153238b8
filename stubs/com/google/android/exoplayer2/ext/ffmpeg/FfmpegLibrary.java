/*
 * Stand-in for the ExoPlayer FFmpeg extension (com.google.android.exoplayer2.ext.ffmpeg), which
 * Maven Central does not serve. It has no native decoder: isAvailable() and supportsFormat() always
 * answer false, so the player keeps to the platform decoders. The app's codec loader records here
 * which set of FFmpeg libraries it has loaded with System.load.
 */
package com.google.android.exoplayer2.ext.ffmpeg;

public final class FfmpegLibrary {

    private static volatile boolean customLoaded;
    private static volatile boolean defaultLoaded;

    private FfmpegLibrary() {
    }

    /** No FFmpeg decoder is bundled with this stand-in. */
    public static boolean isAvailable() {
        return false;
    }

    /** No FFmpeg decoder is bundled with this stand-in, so no format is supported. */
    public static boolean supportsFormat(String mimeType) {
        return false;
    }

    public static String getVersion() {
        return null;
    }

    /** Whether the codec loader has loaded the custom (user supplied) libraries. */
    public static boolean isCustomLoaded() {
        return customLoaded;
    }

    /** Whether the codec loader has loaded the default (downloaded) library. */
    public static boolean isDefaultLoaded() {
        return defaultLoaded;
    }

    public static void setCustomLoaded(boolean loaded) {
        customLoaded = loaded;
    }

    public static void setDefaultLoaded(boolean loaded) {
        defaultLoaded = loaded;
    }
}
