/*
 * Date helpers of the MRP reports.
 */
package kd.mmc.mrp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /** The day of the date as yyyy-MM-dd. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
