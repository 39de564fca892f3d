package calnorex.abeasy.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * Parses a time written as "yyyy-MM-dd HH:mm:ss" in GMT (MessageRow's time); null when the
     * text is not in that form.
     */
    public static Date convertStringToDateGMT(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
