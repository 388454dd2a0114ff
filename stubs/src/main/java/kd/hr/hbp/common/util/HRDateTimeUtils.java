// Stand-in for the HR base app's date helpers.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class HRDateTimeUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The system's latest date, 2999-12-31, for what has no end. */
    public static Date getSysMaxDate() {
        return new GregorianCalendar(2999, 11, 31).getTime();
    }
}
