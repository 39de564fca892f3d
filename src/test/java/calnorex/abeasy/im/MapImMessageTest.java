package calnorex.abeasy.im;

import static calnorex.abeasy.im.ImTests.FRIEND;
import static calnorex.abeasy.im.ImTests.ME;
import static org.junit.Assert.assertEquals;

import android.view.View;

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

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;

/** Job 10: IM messages while the map shows. */
@RunWith(RobolectricTestRunner.class)
public class MapImMessageTest {
    private MainActivity main;

    @Before
    public void openMap() throws Exception {
        ImTests.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("IM sign-in", () -> EMClient.getInstance().isLoggedInBefore());
    }

    @Test
    public void textFromAnotherAccountShowsTheBadgeAndIsStored() {
        View badge = main.findViewById(R.id.fragment_map_message_tv);
        ImTests.sendAs(FRIEND, ME, () -> EMMessage.createTxtSendMessage("晚上见", ME));
        TestSupport.waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);

        Conversation stored = new EaseCommon(main).getConversation(FRIEND);
        assertEquals("晚上见", stored.getContent());
        assertEquals(1, stored.getChatType());
        assertEquals(1, stored.getUnReadCount());
    }

    @Test
    public void commandMessageToasts() {
        ImTests.sendAs(FRIEND, ME, () -> {
            EMMessage cmd = EMMessage.createSendMessage(EMMessage.Type.CMD);
            cmd.addBody(new EMCmdMessageBody("refresh"));
            cmd.setTo(ME);
            return cmd;
        });
        TestSupport.waitFor("the toast", () -> (main.getString(R.string.receive_the_passthrough) + "refresh")
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
