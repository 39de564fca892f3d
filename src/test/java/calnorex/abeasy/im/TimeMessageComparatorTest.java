/*
 * Checks TimeMessageComparator directly on bare Conversation objects built by at(). A group time
 * in GMT "yyyy-MM-dd HH:mm:ss" form must compare equal to a one-to-one time showing the same
 * instant in local "MM月dd日 HH:mm" form. Sorting 41 rows must put the single newest one first.
 */
package calnorex.abeasy.im;

import static org.junit.Assert.assertEquals;

import com.hyphenate.easeui.model.Conversation;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import calnorex.abeasy.utils.DateUtil;
import calnorex.abeasy.utils.TimeMessageComparator;

/** The conversation list's order: newest first, equal times equal, group (type 7) times read as GMT. */
public class TimeMessageComparatorTest {

    private static Conversation at(int chatType, String time) {
        Conversation c = new Conversation();
        c.setChatType(chatType);
        c.setChatTime(time);
        return c;
    }

    @Test
    public void newestFirstAndEqualTimesCompareEqual() {
        TimeMessageComparator comparator = new TimeMessageComparator();
        String groupTime = "2026-03-02 01:00:00";
        // Converting the GMT group time gives the same instant written the way one-to-one rows
        // store it, so compare should return 0.
        String sameLocal = new SimpleDateFormat("MM月dd日 HH:mm").format(DateUtil.convertStringToDateGMT(groupTime));
        assertEquals(0, comparator.compare(at(7, groupTime), at(1, sameLocal)));

        List<Conversation> list = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            list.add(at(1, "03月01日 08:00"));
        }
        Conversation newest = at(1, "03月05日 08:00");
        list.add(newest);
        Collections.sort(list, comparator);
        assertEquals(newest, list.get(0));
        // compare returns 1 when the first argument is the older one, which is what places it
        // after the newer row.
        assertEquals(1, comparator.compare(list.get(1), newest));
    }
}
