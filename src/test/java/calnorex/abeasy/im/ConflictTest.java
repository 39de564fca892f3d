/*
 * Simulates the same account signing in on another device and follows the app's recovery. The app
 * restarts MainActivity and the new instance becomes app.mHomeActivity. The stored user and the IM
 * session are cleared, and a dialog is shown whose positive button brings up LoginFragment. The
 * old activity is destroyed only after the new one is set up, so the mHomeActivity check shows the
 * old instance's teardown does not take that place back. Every step after the trigger is polled,
 * because the notice arrives asynchronously.
 */
package calnorex.abeasy.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.LoginFragment;
import calnorex.abeasy.utils.Common;

/** Signed in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class ConflictTest {

    @Test
    public void signInOnAnotherDeviceRestartsTheMapThatSignsOutShowsTheDialogThenTheLoginScreen() throws Exception {
        ImTests.signIn();
        ActivityController<MainActivity> old = Robolectric.buildActivity(MainActivity.class).setup();
        BaseAppliaction app = (BaseAppliaction) RuntimeEnvironment.getApplication();

        // the other device: the IM server signs this one out and tells the app
        EMClient.getInstance().loginOnAnotherDevice(ImTests.ME);
        // peek leaves the intent queued, so the next line can take the same intent.
        TestSupport.waitFor("the restart", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        old.pause().stop().destroy();
        assertSame(main, app.mHomeActivity);

        TestSupport.waitFor("the conflict dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // By the time the dialog shows, the current user is cleared and EMClient reports no
        // earlier login.
        assertNull(new Common(main).getCurrentUser());
        assertFalse(EMClient.getInstance().isLoggedInBefore());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the login screen", () -> main.getSupportFragmentManager()
                .findFragmentByTag(LoginFragment.class.getSimpleName()) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getSimpleName()).isAdded());
        // Once the login screen is up, isNextLogin is expected to read false.
        assertFalse(main.isNextLogin());
    }
}
