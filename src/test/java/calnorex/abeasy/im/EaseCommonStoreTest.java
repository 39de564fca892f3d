/*
 * Round-trips conversations and online-service messages through EaseCommon's store. A conversation
 * is inserted, updated, read and deleted, then three online messages are inserted and read back
 * for one conversation id. GetConversationList returns null, not an empty list, when nothing is
 * stored. getOnlineConversationList returns only rows of the requested id: m1 (timestamp 100)
 * comes ahead of m2 (200) even though m2 was inserted first.
 */
package calnorex.abeasy.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.model.OnlineConversation;
import com.hyphenate.easeui.utils.EaseCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import calnorex.abeasy.utils.Common;

/** Conversations and online-service messages, through EaseCommon. */
@RunWith(RobolectricTestRunner.class)
public class EaseCommonStoreTest {

    private static OnlineConversation online(String id, String msgId, String timeStamp) {
        OnlineConversation m = new OnlineConversation();
        m.setConversationId(id);
        m.setMsgId(msgId);
        m.setContent("text " + msgId);
        m.setTimeStamp(timeStamp);
        m.setVoice_length(3);
        m.setConversation_latitude(39.9);
        m.setConversation_longitude(116.4);
        return m;
    }

    @Test
    public void conversationsAndOnlineMessagesKeepAndReadBack() {
        // The app's first store call (Common, in MainActivity) makes the tables.
        new Common(RuntimeEnvironment.getApplication()).getCurrentUser();
        EaseCommon store = new EaseCommon(RuntimeEnvironment.getApplication());
        // An empty store yields null here, not an empty list.
        assertNull(store.GetConversationList(1));

        Conversation c = new Conversation();
        c.setConversationId("10000002");
        c.setChatType(1);
        c.setContent("hi");
        c.setChatTime("12月01日 10:00");
        store.InsertConversation(c);
        c.setContent("again");
        c.setUnReadCount(2);
        // The update reports one affected row, and both the new content and the unread count are
        // read back.
        assertEquals(1, store.UpdtaeConversation(c));
        assertEquals("again", store.getConversation("10000002").getContent());
        assertEquals(2, store.GetConversationList(1).get(0).getUnReadCount());
        // Delete reports one removed row, after which a lookup by id returns null.
        assertEquals(1, store.DeleteConversation("10000002"));
        assertNull(store.getConversation("10000002"));

        store.insertOnlineConversation(online("service", "m2", "200"));
        store.insertOnlineConversation(online("service", "m1", "100"));
        store.insertOnlineConversation(online("other", "m3", "300"));
        List<OnlineConversation> read = store.getOnlineConversationList("service", 1);
        assertEquals(2, read.size());
        assertEquals("m1", read.get(0).getMsgId());
        // The second row is m2; the voice length and longitude set by online() come back
        // unchanged.
        assertEquals(3, read.get(1).getVoice_length());
        assertEquals(116.4, read.get(1).getConversation_longitude(), 0);
        // The lookup is by message id alone: m3 is found although it belongs to the other
        // conversation id.
        assertTrue(store.IsExistsOnlineConversation("m3"));
        assertFalse(store.IsExistsOnlineConversation("m4"));
    }
}
