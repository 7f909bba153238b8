package com.velvatra.ezfiles.filesystem;

import java.util.Locale;

/**
 * The app's own size texts, used when the user picked its size unit (AppPrefs.getFileSizeUnit 1) or
 * when the platform Formatter fails. With si the units step by 1000 (as the platform does from
 * Android 8.0), otherwise by 1024.
 */
public class FileSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private FileSizeFormatter() {
    }

    /** Two decimals below 100 of a unit, none above: "1.23 MB", "123 MB". */
    public static String formatSizeBasic(long bytes, boolean si) {
        return format(bytes, si, 2, 100);
    }

    /** At most one decimal: "1.2 MB", "123.4 MB". */
    public static String formatSizeFull(long bytes, boolean si) {
        return format(bytes, si, 1, Double.MAX_VALUE);
    }

    /** One decimal below 10 of a unit, none above: "1.2 MB", "12 MB". */
    public static String formatSizeCompact(long bytes, boolean si) {
        return format(bytes, si, 1, 10);
    }

    private static String format(long bytes, boolean si, int decimals, double decimalsBelow) {
        double base = si ? 1000 : 1024;
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 900 && unit < UNITS.length - 1) {
            value /= base;
            unit++;
        }
        if (unit == 0) {
            return bytes + " " + UNITS[0];
        }
        int places = Math.abs(value) < decimalsBelow ? decimals : 0;
        String number = String.format(Locale.getDefault(), "%." + places + "f", value);
        if (places > 0 && decimals == 1 && decimalsBelow == Double.MAX_VALUE) {
            // "#.#": no trailing zero
            number = number.replaceAll("[.,]0$", "");
        }
        return number + " " + UNITS[unit];
    }
}
