/*
 * Date helpers: one strips a joda: prefix from a pattern, and one parses an XML Schema dateTime
 * string into a Joda DateTime.
 */
package com.garletia.datamapper.transform.function;

import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTime;

public class DateFunctionUtils {

    public static final String JODA = "joda:";
    
    /**
     * E.g. "joda:yyyy-MM-dd" gives "yyyy-MM-dd", while a pattern without the prefix comes back as
     * it is.
     */
    public static String getAbsolutePattern(String parsePatterns) {
        return parsePatterns.startsWith(JODA)
                ? parsePatterns.substring(JODA.length())
                : parsePatterns;
    }

    
    public static DateTime parseISO8610DateTime(String dateString){
        return new DateTime(DatatypeConverter.parseDateTime(dateString));
    }
}
