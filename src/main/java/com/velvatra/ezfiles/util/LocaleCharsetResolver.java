/*
 * Maps the default locale's language, and for Chinese also its country, to a fixed legacy charset
 * name, and returns it only when the runtime supports that charset.
 */
package com.velvatra.ezfiles.util;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Resolves a legacy charset name from the current default locale.
 * Returns null if no charset applies or it is not supported.
 */
public class LocaleCharsetResolver {

    public static String resolve() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return null;
        }

        String language = locale.getLanguage();
        if (language == null) {
            return null;
        }

        String charset = null;
        // Upper-casing lets lowercase codes such as "ja" match the case labels; a language not
        // listed yields null.
        switch (language.toUpperCase()) {
            // Chinese
            case "ZH": {
                // The country is compared ignoring case: zh with TW, HK or MO gives BIG5, while zh
                // with CN, an empty country or any other country gives GBK.
                String country = locale.getCountry();
                if ("CN".equalsIgnoreCase(country)) {
                    charset = "GBK";
                } else if ("TW".equalsIgnoreCase(country)
                        || "HK".equalsIgnoreCase(country)
                        || "MO".equalsIgnoreCase(country)) {
                    charset = "BIG5";
                } else {
                    charset = "GBK";
                }
                break;
            }

            // Japanese
            case "JA":
                charset = "SHIFT_JIS";
                break;

            // Korean
            case "KO":
                charset = "EUC-KR";
                break;

            // Russian, Macedonian, Serbian
            case "RU":
            // Three languages share one code page through case fall-through.
            case "MK":
            case "SR":
                charset = "WINDOWS-1251";
                break;

            // Czech, Polish, Croatian, Hungarian
            case "CS":
            case "PL":
            case "HR":
            case "HU":
                charset = "WINDOWS-1250";
                break;

            // Arabic
            case "AR":
                charset = "WINDOWS-1256";
                break;

            // Thai
            case "TH":
                charset = "ISO-8859-11";
                break;

            // Turkish
            case "TR":
                charset = "WINDOWS-1254";
                break;

            default:
                charset = null;
                break;
        }

        if (charset == null) {
            return null;
        }

        // A name chosen above is still dropped when the platform lacks that charset, so callers
        // get either a usable name or null.
        if (!Charset.isSupported(charset)) {
            return null;
        }

        return charset;
    }
}
