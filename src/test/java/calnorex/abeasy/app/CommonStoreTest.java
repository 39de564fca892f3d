/*
 * Robolectric tests of Common's local storage and its mobile check. They cover the single
 * logged-in user record with the row counts of its update and remove, and event messages kept per
 * event id and found by time stamp. They also cover which numbers count as mobile numbers. JUnit
 * makes a new test object for each test, so each test gets its own Common on the Robolectric
 * application.
 */
package calnorex.abeasy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import calnorex.abeasy.model.EventMessage;
import calnorex.abeasy.model.User;
import calnorex.abeasy.utils.Common;

/** The local user and the event messages, through Common. */
@RunWith(RobolectricTestRunner.class)
public class CommonStoreTest {
    private final Common common = new Common(RuntimeEnvironment.getApplication());

    /**
     * Builds a user whose account, mobile and token end in the id: id 2 gives "10000002",
     * "13800000002" and "token2".
     */
    private static User user(long id, String nickName) {
        User user = new User();
        user.setId(id);
        user.setUserAccount("1000000" + id);
        user.setMobile("1380000000" + id);
        user.setNickName(nickName);
        user.setToken("token" + id);
        user.setCalnoRexRadius(500);
        return user;
    }

    @Test
    public void loggedInUserIsTheOnlyOneAndIsUpdatedAndRemoved() {
        assertNull(common.getCurrentUser());
        common.storeLoggedInUserInfo(user(1, "first"));
        User second = user(2, "second");
        second.setPassword("123456");
        // Storing a second user replaces the first; only "second" is read back.
        common.storeLoggedInUserInfo(second);
        assertEquals("second", common.getCurrentUser().getNickName());
        String stored = common.getCurrentUser().getPassword();
        // The password is stored, but not as the plain text "123456".
        assertTrue(stored != null && !stored.contains("123456"));

        User changed = common.getCurrentUser();
        changed.setCalnoRexRadius(3000);
        // An update of the one stored user reports 1 row; remove reports 1, then 0 once nothing is
        // left.
        assertEquals(1, common.updateLocalUserInfo(changed));
        assertEquals(3000, common.getCurrentUser().getCalnoRexRadius());

        assertEquals(1, common.removeLocalUserInfo());
        assertNull(common.getCurrentUser());
        assertEquals(0, common.removeLocalUserInfo());
    }

    @Test
    public void eventMessagesAreKeptByEventAndFoundByTimeStamp() {
        // With no messages at all the list is null; below, an event with no messages gives an
        // empty list instead.
        assertNull(common.GetEventMessageList(7, 1));
        for (String text : new String[]{"hello", "again"}) {
            EventMessage message = new EventMessage();
            message.setEventId(7);
            message.setMessageContent(text);
            message.setSendUser("ann");
            message.setTimeStamp("ts-" + text);
            common.InsertEventMessage(message);
        }
        List<EventMessage> messages = common.GetEventMessageList(7, 1);
        assertEquals(2, messages.size());
        // Messages come back in insertion order, "hello" before "again".
        assertEquals("hello", messages.get(0).getMessageContent());
        assertTrue(common.GetEventMessageList(8, 1).isEmpty());
        assertTrue(common.IsExistsEventMessage("ts-again"));
        assertFalse(common.IsExistsEventMessage("ts-other"));
    }

    @Test
    public void mobileNumbersAreElevenDigitsFromOneThreeToOneNine() {
        // Eleven digits starting 13 pass; a 12 prefix, ten digits or eight digits fail.
        assertTrue(common.isMobileNO("13912345678"));
        assertFalse(common.isMobileNO("12912345678"));
        assertFalse(common.isMobileNO("1391234567"));
        assertFalse(common.isMobileNO("12345678"));
    }
}
