/*
 * Robolectric tests of FriendUserInfoActivity, opened with a "ToFriendInfo" id extra while
 * 10000001 is the local user. A friend's profile shows the name, the account in brackets, the
 * phone, a gender icon and an avatar that replaces the placeholder. Tapping the phone starts a
 * dial intent and tapping send opens ChatActivity. On the user's own profile, sending is refused
 * with a toast. open waits for the info and checks that the progress circle is gone.
 */
package calnorex.abeasy.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.view.CircleProgressBar;

/** The friend profile. */
@RunWith(RobolectricTestRunner.class)
public class FriendProfileTest {

    /**
     * Each test starts the backend and stores 10000001 as the local user.
     */
    @Before
    public void backend() throws Exception {
        TestSupport.startBackend();
        Friends.login("10000001");
    }

    /** Opens the profile: a progress circle shows until the friend's info is in. */
    private static FriendUserInfoActivity open(String friendId) {
        // The id extra is a user id, as the friend list passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendUserInfoActivity.class)
                .putExtra("ToFriendInfo", friendId);
        final FriendUserInfoActivity profile = Robolectric.buildActivity(FriendUserInfoActivity.class, intent).setup().get();
        // The name stays empty until the friend's info arrives.
        TestSupport.waitFor("the friend's info", () -> !text(profile, R.id.fragment_friendinfo_name).isEmpty());
        // The latest dialog is the progress circle, which must be dismissed once the info is in.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CircleProgressBar);
        assertFalse(progress.isShowing());
        return profile;
    }

    @Test
    public void showsTheFriendDialsAndOpensTheChat() {
        FriendUserInfoActivity profile = open("2");
        assertEquals("小红", text(profile, R.id.fragment_friendinfo_name));
        assertEquals("(10000002)", text(profile, R.id.fragment_friendinfo_calnorex_name));
        assertEquals("13800000002", text(profile, R.id.fragment_friendinfo_tel));
        ImageView gender = profile.findViewById(R.id.text_view_nick_img);
        assertEquals(R.mipmap.profile_sex_girl, shadowOf(gender.getDrawable()).getCreatedFromResId());
        final ImageView avatar = profile.findViewById(R.id.fragment_friendinfo_img);
        // Until the avatar loads, the drawable is null or the woniu placeholder.
        TestSupport.waitFor("the avatar in place of the placeholder", () -> avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.mipmap.woniu);

        profile.findViewById(R.id.fragment_friendinfo_tel).performClick();
        Intent dial = shadowOf(profile).getNextStartedActivity();
        // A dial intent, not a call, with a tel: URI of the shown number.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());

        profile.findViewById(R.id.fragment_friendinfo_send).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat takes the account "10000002", not the id, and chatType 1.
        assertEquals("10000002", chat.getStringExtra("userId"));
        assertEquals(1, chat.getIntExtra("chatType", 0));
    }

    @Test
    public void sendingToOneselfIsRefused() {
        // Id "1" is the user's own profile.
        FriendUserInfoActivity profile = open("1");
        profile.findViewById(R.id.fragment_friendinfo_send).performClick();
        // Nothing starts; a toast explains the refusal.
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals("不能与自己发消息哦", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the TextView with this id on the profile as a String.
     */
    private static String text(FriendUserInfoActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }
}
