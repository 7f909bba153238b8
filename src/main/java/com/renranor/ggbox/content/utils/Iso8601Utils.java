/*
 * Converts between Date and ISO 8601 text with a numeric or Z offset. format renders through a
 * shared FastDateFormat in the default zone and then patches the offset into colon form. parse
 * reads each field at a fixed character position and resolves the offset suffix through
 * parseTimeZone, which memoizes each TimeZone in a concurrent map.
 */
package com.renranor.ggbox.content.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.FastDateFormat;

public final class Iso8601Utils {

    static {
        new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
            }
        };
    }
	
    private static final FastDateFormat isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Keyed by the raw offset suffix, such as "Z" or "+05:30"; entries are never removed, so there
     * is one per distinct suffix seen.
     */
    private static ConcurrentHashMap<String, TimeZone> zoneCache = new ConcurrentHashMap<String, TimeZone>(10);
    
    public static String format(final Date date) {
    	// Java renders the zone as RFC 822 (missing :) instead of RFC 3339, so the colon is inserted
    	String formatted = isoFormat.format(date);
    	// The offset follows 19 date-time chars, so index 22 falls after the sign and the two hour
    	// digits and "+0530" becomes "+05:30"; this relies on a four-digit year.
    	return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }
    
    private static TimeZone parseTimeZone(String zoneString) {
        TimeZone timeZone = zoneCache.get(zoneString);
        if (timeZone != null) return timeZone;
        if (zoneString.equals("Z")) {
            timeZone = TimeZone.getTimeZone("UTC");
            zoneCache.put(zoneString, timeZone);
        } else {
            // For "-05:30" the sign is kept, giving hours -5, and the minutes come from index 4,
            // giving 30.
            Integer hours = Integer.parseInt(zoneString.substring(zoneString.charAt(0) == '+' ? 1 : 0, 3));
            Integer minutes = Integer.parseInt(zoneString.substring(4));
            int hoursAndMinutes = hours * 60 * 60 * 1000;
            // Minutes take the sign of the hours, so -05:30 gives -18,000,000 - 1,800,000 =
            // -19,800,000 ms.
            int offset = hours < 0 ? hoursAndMinutes - (minutes * 60 * 1000) : hoursAndMinutes + (minutes * 60 * 1000);
            timeZone = new SimpleTimeZone(offset, zoneString);
            zoneCache.put(zoneString, timeZone);
        }
        return timeZone;
    }
    
    // Reads yyyy-MM-ddTHH:mm:ss at fixed positions, followed by "Z" or a +hh:mm offset; time zones are cached
    public static Date parse(String date) throws ParseException {
        Integer year = Integer.parseInt(date.substring(0, 4));
        Integer month = Integer.parseInt(date.substring(5, 7)) - 1;
        Integer day = Integer.parseInt(date.substring(8, 10));
        Integer hour = Integer.parseInt(date.substring(11, 13));
        Integer minute = Integer.parseInt(date.substring(14, 16));
        Integer second = Integer.parseInt(date.substring(17, 19));
        String remainder = date.substring(19);
        Calendar calendar = GregorianCalendar.getInstance(parseTimeZone(remainder));
        // getInstance starts at the current instant and set(...) leaves milliseconds alone, so
        // they are cleared here to make equal input parse to equal Dates.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTime();
    }
    
}
