/*
 * Stand-in for the framework class bxm.common.util.DateUtils: only the members this project calls.
 */
package bxm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** Date patterns by type: 0 "yyyy-MM-dd", 1 "yyyy/MM/dd", 2 "yyyyMMdd". */
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd" };

    public static String getCurrentDate(int type) {
        return new SimpleDateFormat(DATE_PATTERNS[type]).format(new Date());
    }

    /**
     * The first length characters of "HHmmssSSS", so 6 gives "HHmmss".
     */
    public static String getCurrentTime(int length) {
        return new SimpleDateFormat("HHmmssSSS").format(new Date()).substring(0, length);
    }
}
