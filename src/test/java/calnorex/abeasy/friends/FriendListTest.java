/*
 * Robolectric tests of the map's friend list. Without a local user, tapping the list shows the
 * login alert. In the second test, 10000002 first sends an IM invitation to 10000001, who is then
 * stored as the local user. The badge shows; opening the list hides it at once, the three friends
 * load, and tapping the first opens FriendUserInfoActivity with id "2".
 */
package calnorex.abeasy.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.activity.MainActivity;

/** The friend list. */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

    @Before
    public void backend() {
        TestSupport.startBackend();
    }

    @Test
    public void notLoggedInTheListAsksToLogIn() {
        MainActivity main = Friends.startMap();
        main.findViewById(R.id.fragment_map_friendlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.alert_msg_unlogin_view_friends), message.getText().toString());
    }

    @Test
    public void anInvitationShowsTheBadgeAndAFriendOpensTheProfile() throws Exception {
        // The invitation is sent before the app's user is stored and the map starts.
        invite("10000002", "10000001");
        Friends.login("10000001");
        final MainActivity main = Friends.startMap();
        final View badge = main.findViewById(R.id.fragment_map_friends_tv);
        TestSupport.waitFor("the invitation's badge", () -> badge.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.fragment_map_friendlist).performClick();
        // The badge is hidden by the tap itself, before the list has loaded.
        assertEquals(View.GONE, badge.getVisibility());
        // the seed's friends of 10000001: 10000002, 10000003, 10000004
        TestSupport.waitFor("the friends", () -> {
            RecyclerView list = main.findViewById(R.id.recycler_view_friends);
            // The list view may be absent until the list screen is built, hence the null check.
            return list != null && list.getChildCount() == 3;
        });
        RecyclerView list = main.findViewById(R.id.recycler_view_friends);
        View first = list.getChildAt(0);
        assertEquals("小红", ((TextView) first.findViewById(R.id.text_view_nick_name)).getText().toString());
        first.performClick();

        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendUserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The extra is the friend's id "2", not the account "10000002".
        assertEquals("2", profile.getStringExtra("ToFriendInfo"));
    }

    /** An IM account asks another one to be its contact, then signs out. */
    private static void invite(String from, String to) throws Exception {
        // Both accounts get password 123456; an account that already exists makes createAccount
        // throw, which is ignored.
        EMClient im = EMClient.getInstance();
        for (String account : new String[]{from, to}) {
            try {
                im.createAccount(account, "123456");
            } catch (Exception taken) {
                // a test before this one made it
            }
        }
        // The callback does nothing; the invitation is sent right after this call returns.
        im.login(from, "123456", new EMCallBack() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        im.contactManager().addContact(to, "加个好友");
        // Signs the inviter out before the app logs in as the invited user.
        im.logout(true);
    }
}
