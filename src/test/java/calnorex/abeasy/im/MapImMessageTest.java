/*
 * Drives the map screen of MainActivity with incoming IM messages. Each test first signs seed user
 * ME in with the backend and creates the IM accounts. It then builds the activity and waits until
 * the IM client reports a signed-in account. A message then arrives in one of two ways: a real
 * send from the FRIEND account through ImTests.sendAs, or a direct call to the map fragment's
 * private listener. The checks cover the unread badge, the conversation that EaseCommon stores,
 * and the toast shown for a command message.
 */
package calnorex.abeasy.im;

import static calnorex.abeasy.im.ImTests.FRIEND;
import static calnorex.abeasy.im.ImTests.ME;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.utils.EaseCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.MapFragment;

/** IM messages while the map shows. */
@RunWith(RobolectricTestRunner.class)
public class MapImMessageTest {
    private MainActivity main;

    @Before
    public void openMap() throws Exception {
        ImTests.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the IM client reports a signed-in account, so every send below starts from
        // ME being signed in.
        TestSupport.waitFor("IM sign-in", () -> EMClient.getInstance().isLoggedInBefore());
    }

    @Test
    public void textFromAnotherAccountShowsTheBadgeAndIsStored() {
        View badge = main.findViewById(R.id.fragment_map_message_tv);
        ImTests.sendAs(FRIEND, ME, () -> EMMessage.createTxtSendMessage("晚上见", ME));
        TestSupport.waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);

        // The stored conversation is keyed by the sender's account. A chat type of 1 and an unread
        // count of 1 are what one text from one friend leaves behind.
        Conversation stored = new EaseCommon(main).getConversation(FRIEND);
        assertEquals("晚上见", stored.getContent());
        assertEquals(1, stored.getChatType());
        assertEquals(1, stored.getUnReadCount());
    }

    @Test
    public void aMessageOnTheImClientsOwnThreadIsStored() throws Exception {
        EMClient im = EMClient.getInstance();
        im.logout(true);
        im.login(FRIEND, "123456", ImTests.NOTHING);
        // The message is built while FRIEND is signed in, so FRIEND is its sender, but it is never
        // sent. After ME signs back in, the listener call below is the only way it reaches the
        // map.
        EMMessage message = EMMessage.createTxtSendMessage("晚上见", ME);
        im.logout(true);
        im.login(ME, "123456", ImTests.NOTHING);
        // Reflection reads the private messageListener field of the MapFragment held in
        // fragmentContainer, so the listener can be called without going through the IM server.
        Field field = MapFragment.class.getDeclaredField("messageListener");
        field.setAccessible(true);
        EMMessageListener listener = (EMMessageListener) field.get(
                main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));

        // the SDK calls in from its own thread, before the map has read the stored conversations
        Thread sdk = new Thread(() -> listener.onMessageReceived(Collections.singletonList(message)));
        sdk.start();
        // join waits only for the listener call to return. The stored conversation and the badge
        // are polled for afterwards.
        sdk.join();
        TestSupport.waitFor("the conversation stored", () -> new EaseCommon(main).getConversation(FRIEND) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_map_message_tv).getVisibility());
    }

    @Test
    public void commandMessageToasts() {
        ImTests.sendAs(FRIEND, ME, () -> {
            EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmd.addBody(new EMCmdMessageBody("refresh"));
            cmd.setTo(ME);
            return cmd;
        });
        // The expected toast is the receive_the_passthrough string followed by the command's
        // action, "refresh". waitFor polls until the latest toast matches it.
        TestSupport.waitFor("the toast", () -> (main.getString(R.string.receive_the_passthrough) + "refresh")
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
