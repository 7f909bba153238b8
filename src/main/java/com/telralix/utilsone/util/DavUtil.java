package com.telralix.utilsone.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * Helpers for WebDAV property values (webdav.WebDavResource).
 */
public final class DavUtil {

    /**
     * Namespace and prefix of the DAV: properties.
     */
    public static final String DAV_NAMESPACE = "DAV:";

    public static final String DAV_PREFIX = "d";

    /**
     * The forms servers send: RFC 1123 for getlastmodified, ISO 8601 for creationdate, then the
     * older RFC 850 and asctime forms.
     */
    private static final String[] DATE_FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy"
    };

    private DavUtil() {
    }

    /**
     * Returns null for null or a value in none of the known forms.
     */
    public static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
            parser.setLenient(false);
            try {
                return parser.parse(value);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * A name in the DAV: namespace, e.g. createQName("collection").
     */
    public static QName createQName(String localPart) {
        return new QName(DAV_NAMESPACE, localPart, DAV_PREFIX);
    }
}
