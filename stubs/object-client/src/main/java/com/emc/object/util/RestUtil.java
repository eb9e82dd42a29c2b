// Stands in for the maker's object client library (not served): only the members 003_s3 calls.
package com.emc.object.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class RestUtil {
    // HTTP date (IMF-fixdate); RFC_1123_DATE_TIME would drop the day's leading zero.
    private static final DateTimeFormatter HEADER_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** Now plus clockSkew milliseconds as an HTTP date. */
    public static String getRequestDate(long clockSkew) {
        return HEADER_DATE.format(Instant.now().plusMillis(clockSkew));
    }

    private RestUtil() {}
}
