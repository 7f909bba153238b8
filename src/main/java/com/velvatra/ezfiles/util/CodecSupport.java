/*
 * Answers, per lowercased MIME type, whether any decoder on the device lists it, scanning
 * MediaCodecList at most once per type and keeping each answer in a static map guarded by the
 * class lock.
 */
package com.velvatra.ezfiles.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Whether the device has a decoder for a MIME type (asked once per type).
 */
public class CodecSupport {
    private static final Map<String, Boolean> cache = new HashMap<>();

    private CodecSupport() {
    }

    public static synchronized boolean isCodecSupported(String mimeType) {
        // Lowercased so that "Video/AVC" and "video/avc" share one cache entry.
        String key = mimeType.toLowerCase(Locale.ROOT);
        Boolean known = cache.get(key);
        if (known != null) {
            return known;
        }
        boolean found = false;
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                // Encoders are skipped; only a decoder counts.
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (key.equalsIgnoreCase(type)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // A scan that threw still caches false, so that type is never scanned again in this
        // process.
        cache.put(key, found);
        return found;
    }
}
