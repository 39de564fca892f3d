/*
 * Robolectric tests of the drawer a logged-in user opens from the map. Before every test, setUp
 * resets the backend, logs the seed account 10000001 in and stores it locally, registers it with
 * the IM client, builds MainActivity and clicks the user button, so each test starts at an open
 * drawer. The tests then choose menu items and check the titles, the texts shown, the stored user,
 * the server's copy of the user and the backend's device records.
 */
package calnorex.abeasy.account;

import static calnorex.abeasy.account.Account.currentUser;
import static calnorex.abeasy.account.Account.shows;
import static calnorex.abeasy.account.Account.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.RadioGroup;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.backend.BackendServer;
import calnorex.abeasy.fragment.AboutFragment;
import calnorex.abeasy.fragment.LawFragment;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.fragment.UserAccountSafeFragment;
import calnorex.abeasy.fragment.UserInfoAreasFragment;
import calnorex.abeasy.fragment.UserInfoFragment;

/** The map's drawer of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Rebuilt in every setUp, so no test sees another test's screens.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must come before loggedIn, which logs in against the backend's freshly restored seed
        // data.
        TestSupport.startBackend();
        // The local user is stored before MainActivity is built, so the user button opens the
        // drawer instead of the login prompt.
        Account.loggedIn("10000001");
        // Registering an existing name throws HyphenateException; it is swallowed, since the
        // account may remain from an earlier test.
        try {
            EMClient.getInstance().createAccount("10000001", "123456");
        } catch (HyphenateException alreadyThere) {
        }
        // setup() runs create, start and resume with the stored user already in place.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a user stored, this click opens the drawer; idle lets that run before any test
        // starts.
        main.findViewById(R.id.img_user_setting).performClick();
        Account.idle();
    }

    private Menu menu() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private void choose(int item) {
        // Runs the item's action as if it were tapped; 0 passes no flags.
        menu().performIdentifierAction(item, 0);
        Account.idle();
    }

    private void back() {
        // Pops the drawer screen, so the next choose starts again from the map.
        main.onBackPressed();
        Account.idle();
    }

    @Test
    public void drawerShowsTheAccountAndTheRadius() {
        // Each title joins a label and a value with a colon and two spaces; the seed user's radius
        // reads as 5km.
        assertEquals("泛泛号:  10000001", menu().findItem(R.id.nav_userinfo_calnorex).getTitle().toString());
        assertEquals("范围:  5km", menu().findItem(R.id.nav_userinfo_areas).getTitle().toString());
        assertTrue(shows(main, "小明"));
    }

    @Test
    public void aNewRadiusGoesToTheServerAndTheDrawer() throws Exception {
        choose(R.id.nav_userinfo_areas);
        RadioGroup radius = (RadioGroup) top(main).getView().findViewById(R.id.radio_group_radius);
        // The radio buttons are found by tag; "500" picks the option that the drawer then shows as
        // 500m.
        radius.findViewWithTag("500").performClick();
        Account.click(main, R.id.button_save_radius);
        // The save goes to the server asynchronously and the app returns to MapFragment when it
        // finishes, so the test waits for that instead of idling once.
        TestSupport.waitFor("back to the map", () -> top(main) instanceof MapFragment);
        // Checks the three copies in turn: the stored user, the drawer title, and a fresh login
        // that reads the server's record.
        assertEquals(500, currentUser(main).getCalnoRexRadius());
        assertEquals("范围:  500m", menu().findItem(R.id.nav_userinfo_areas).getTitle().toString());
        // This login also overwrites the stored local user, which is harmless since it is the last
        // step.
        assertEquals(500, Account.loggedIn("10000001").getCalnoRexRadius());
    }

    @Test
    public void drawerScreensShowTheUserAndTheTexts() {
        choose(R.id.nav_userinfo);
        assertTrue(top(main) instanceof UserInfoFragment);
        // The profile screen must show the account, the phone number and the nickname together.
        assertTrue(shows(main, "10000001") && shows(main, "13800000001") && shows(main, "小明"));
        back();
        choose(R.id.nav_usecount_safe);
        assertTrue(top(main) instanceof UserAccountSafeFragment);
        // The account-safety screen shows the phone number.
        assertTrue(shows(main, "13800000001"));
        back();
        choose(R.id.nav_law);
        assertTrue(top(main) instanceof LawFragment);
        back();
        choose(R.id.nav_about);
        assertTrue(top(main) instanceof AboutFragment);
        // The about screen shows the string resource about_text.
        assertTrue(shows(main, main.getString(R.string.about_text)));
    }

    @Test
    public void logoutRemovesTheUserRecordsItAndLeavesIm() {
        // Holds after setUp, so the false read after logout shows that the logout itself left the
        // IM client.
        assertTrue(EMClient.getInstance().isLoggedInBefore());
        choose(R.id.nav_login_out);
        // Logout deletes the local user, so the stored user reads null.
        assertNull(currentUser(main));
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        // The "Sign Out" record is posted asynchronously, so the test polls the backend's raw
        // record text for the JSON pair.
        TestSupport.waitFor("the Sign Out record", () -> BackendServer.deviceRecords().contains("\"action\":\"Sign Out\""));
    }

    @Test
    public void anAvatarFromTheGalleryIsUploaded() {
        // Tapping the avatar starts a picker for a result; the test takes that intent instead of
        // opening a gallery.
        main.findViewById(R.id.image_user_thumbnail).performClick();
        ShadowActivity shadow = shadowOf((Activity) main);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The URI points at no real media; the shadow resolver serves an 8x8 PNG made here
        // whenever the app opens it.
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(main.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Delivers RESULT_OK with that URI as if the picker had returned it, which starts the
        // upload.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Waits until the stored user's thumbnail URL starts with the avatar/10000001_ prefix that
        // the backend gives an uploaded avatar.
        TestSupport.waitFor("the new avatar", () -> currentUser(main).getThumbnailUrl().startsWith("avatar/10000001_"));
    }
}
