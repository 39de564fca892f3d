/*
 * Orders conversations by chat time, newest first, by parsing each time string into a Date with a
 * month-day-time pattern. Chat type 7 times are first reformatted into that pattern from another
 * form, while other types are parsed as they stand.
 */
package calnorex.abeasy.utils;

import com.hyphenate.easeui.model.Conversation;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class TimeMessageComparator implements Comparator<Conversation> {


    @Override
    public int compare(Conversation lhs, Conversation rhs) {
        String lhsTime =null;
        String rhsTime =null;
        // The pattern has no year, so every parsed date falls in the same default year and only
        // month, day and time decide the order.
        if(lhs.getChatType()==7){
            lhsTime=formatDate(lhs.getChatTime());
        }else {
            lhsTime=lhs.getChatTime();
        }
        if(rhs.getChatType()==7){
            rhsTime=formatDate(rhs.getChatTime());
        }else {
            rhsTime=rhs.getChatTime();
        }

        Date lhsDate=stringToDate(lhsTime);
        Date rhsDate=stringToDate(rhsTime);
        // Newest first: an earlier lhs yields 1, a later one -1, and equal times 0.
        return rhsDate.compareTo(lhsDate);
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

    public static Date stringToDate(String dateString) {
        ParsePosition position = new ParsePosition(0);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
        // Parsing with a ParsePosition returns null rather than throwing when the text does not
        // match the pattern.
        return simpleDateFormat.parse(dateString, position);
    }

    private String formatDate(String date){
        SimpleDateFormat sdfOneParam =new SimpleDateFormat("MM月dd日 HH:mm");
        Date dt = new Date(DateUtil.convertStringToDateGMT(date).getTime());
        return sdfOneParam.format(dt);
    }
}
