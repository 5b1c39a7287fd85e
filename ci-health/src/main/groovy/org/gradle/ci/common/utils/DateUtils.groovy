/*
 * Static helpers that parse and format compact timestamp strings, compare dates and count days.
 * Every formatter returns null for a null date, and the parser returns null for a null or empty
 * string. Each call builds a new SimpleDateFormat; the RFC 822 and ISO 8601 formatters write UTC,
 * the parser reads the offset in the string, and the readable formatter uses the JVM default zone.
 */
package org.gradle.ci.common.utils

import groovy.time.TimeCategory

import java.text.SimpleDateFormat

final class DateUtils {
    private static final TimeZone UTC = TimeZone.getTimeZone('UTC')

    private DateUtils() {
    }

    /**
     * Determines if a given date is before another. The given dates are in the same time zone.
     * @param someDate
     * @param theDate
     * @return true if theDate is equal to or before someDate.
     */
    static boolean isBefore(Date someDate, Date theDate) {
        // This returns true when theDate is at or earlier than someDate, so the argument order
        // matters.
        theDate.compareTo(someDate) <= 0
    }

    /**
     * Parses a date string formatted in RFC 822.
     * @param datelike The string to parse.
     * @return A date representation of the string.
     */
    static Date parseRFC822(String datelike) {
        // The input needs a numeric offset, as in "20200101T120000+0000". Any other shape throws
        // ParseException.
        datelike ? new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").parse(datelike) : null
    }

    /**
     * Converts a date to an RFC 822 String.
     * @param date The data to convert.
     * @return The string representation of the date.
     */
    static String formatRFC822(Date date) {
        // The suffix "%2B0000" is the URL-encoded form of "+0000" and is appended as fixed text, so
        // the time is written in UTC.
        date != null ? new SimpleDateFormat("yyyyMMdd'T'HHmmss").with { timeZone = UTC; format(date) } + "%2B0000" : null
    }

    /**
     * Converts a date to an ISO 8601-formatted string.
     * @param date The data to convert.
     * @return The string representation of the date.
     */
    static String formatISO8601(Date date) {
        // The quoted 'Z' is literal text, not a formatted zone offset, so the time is written in UTC.
        date != null ? new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").with { timeZone = UTC; format(date) } : null
    }

    /**
     * Converts a date to a readable string.
     * @param date The data to convert.
     * @return The string representation of the date.
     */
    static String formatReadableISO8601(Date date) {
        date != null ? new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(date) : null
    }

    /**
     * Returns the days between two dates.
     */
    static Integer daysBetween(Date startDate, Date endDate) {
        // Under TimeCategory, subtracting two Dates gives a TimeDuration. Its days field counts
        // whole days only, so dates 1.5 days apart give 1.
        use( TimeCategory ) {
            def duration = endDate - startDate
            duration.days
        }
    }
}
