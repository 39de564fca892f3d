/*
 * Robolectric tests of the login screen reached from the map. They cover a login that stores the
 * user, shows the nick name in the drawer and leaves a Login device record on the backend, and
 * leaving before the answer. They also cover the form checks that stop bad input, and refused,
 * failed and bodiless answers. Each test starts the backend and opens login through Account;
 * outcomes from the network are awaited with TestSupport.waitFor. BackendServer.failNext changes
 * how the next call to the login path is answered.
 */
package calnorex.abeasy.account;

import static calnorex.abeasy.account.Account.currentUser;
import static calnorex.abeasy.account.Account.login;
import static calnorex.abeasy.account.Account.shows;
import static calnorex.abeasy.account.Account.top;
import static calnorex.abeasy.account.Account.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.backend.BackendServer;
import calnorex.abeasy.fragment.LoginFragment;
import calnorex.abeasy.fragment.MapFragment;

/** Login from the map's entry, its checks and the server's answers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        main = Account.openLoginFromMap();
    }

    /**
     * Returns the error set on the EditText with this id as text, or null when it has none.
     */
    private String error(int id) {
        CharSequence error = ((EditText) main.findViewById(id)).getError();
        // getError gives null when no error is set; it is passed through instead of calling
        // toString on it.
        return error == null ? null : error.toString();
    }

    @Test
    public void loginStoresTheUserRecordsItAndRefreshesTheDrawer() {
        login(main, "13800000001", "123456");
        TestSupport.waitFor("the login", () -> top(main) instanceof MapFragment);
        assertEquals("10000001", currentUser(main).getUserAccount());
        assertEquals("小明", ((TextView) main.findViewById(R.id.txt_user_name)).getText().toString());
        // The device records are polled as text for the JSON fragment "action":"Login", since the
        // record may land after the map shows.
        TestSupport.waitFor("the Login record", () -> BackendServer.deviceRecords().contains("\"action\":\"Login\""));
    }

    @Test
    public void backBeforeTheAnswerDropsIt() {
        type(main, R.id.edit_text_login_entity, "13800000001");
        type(main, R.id.edit_text_password, "123456");
        // Clicks the button directly instead of using login, so nothing waits for the answer
        // before the back stack is popped.
        top(main).getView().findViewById(R.id.button_login).performClick();
        main.getSupportFragmentManager().popBackStackImmediate();
        // Lets 1500 ms pass for the answer to arrive; the map must still be on top and no user
        // stored, so a late answer is dropped.
        TestSupport.runFor(1500);
        assertTrue(top(main) instanceof MapFragment);
        assertNull(currentUser(main));
    }

    @Test
    public void checksStopAWrongEntryBeforeTheServer() {
        String required = main.getString(R.string.error_msg_miss_required_field);
        // Three bad entries in turn: an empty account gives the required-field error, "1000001"
        // (seven digits) the invalid-entry error, and an empty password after a valid account the
        // required error on the password.
        login(main, "", "123456");
        assertEquals(required, error(R.id.edit_text_login_entity));
        login(main, "1000001", "123456");
        assertEquals(main.getString(R.string.error_msg_invalid_login_entity), error(R.id.edit_text_login_entity));
        login(main, "10000001", "");
        assertEquals(required, error(R.id.edit_text_password));
        // The progress bar stayed hidden, so none of the three entries reached the server.
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar_login).getVisibility());
    }

    @Test
    public void aRefusedLoginShowsTheServersMessage() {
        login(main, "10000001", "wrong");
        TestSupport.waitFor("the refusal", () -> shows(main, "账号或密码错误"));
        assertNull(currentUser(main));
        assertTrue(top(main) instanceof LoginFragment);
        // The button is enabled again after the refusal, so the user can retry.
        assertTrue(main.findViewById(R.id.button_login).isEnabled());
    }

    @Test
    public void aServerErrorShowsTheServerAlert() {
        // With 200 here and 500 in the next test, the next login call is answered in two failing
        // ways, labelled code -1 and no body; both must end in the same remote-server alert.
        BackendServer.failNext("/api/user/login", 200);
        login(main, "10000001", "123456");
        TestSupport.waitFor("code -1", () -> shows(main, main.getString(R.string.alert_remote_server_error)));
        assertNull(currentUser(main));
    }

    @Test
    public void anAnswerWithoutBodyShowsTheServerAlert() {
        BackendServer.failNext("/api/user/login", 500);
        login(main, "10000001", "123456");
        TestSupport.waitFor("no body", () -> shows(main, main.getString(R.string.alert_remote_server_error)));
        assertNull(currentUser(main));
        assertTrue(main.findViewById(R.id.button_login).isEnabled());
    }
}
