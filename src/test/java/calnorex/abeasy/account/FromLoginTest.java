/*
 * Robolectric UI tests of the paths that branch off the login screen: registering a new account
 * and logging in with it, the register form's mobile check and the server's refusal of a taken
 * number, resetting a password, and opening the law text. Each test starts the backend through
 * TestSupport and works on the activity that Account.openLoginFromMap returns. It then clicks and
 * types through Account's static helpers. It waits with TestSupport.waitFor for each network
 * answer before asserting on the top fragment or the shown text.
 */
package calnorex.abeasy.account;

import static calnorex.abeasy.account.Account.click;
import static calnorex.abeasy.account.Account.currentUser;
import static calnorex.abeasy.account.Account.login;
import static calnorex.abeasy.account.Account.shows;
import static calnorex.abeasy.account.Account.top;
import static calnorex.abeasy.account.Account.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calnorex.abeasy.R;
import calnorex.abeasy.TestSupport;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.LawFragment;
import calnorex.abeasy.fragment.LoginFragment;
import calnorex.abeasy.fragment.MapFragment;
import calnorex.abeasy.fragment.RegisterStepOneFragment;
import calnorex.abeasy.fragment.ResetPasswordFragment;
import calnorex.abeasy.utils.Const;

/** Forgot password, register and the law, opened from login. */
@RunWith(RobolectricTestRunner.class)
public class FromLoginTest {
    /**
     * Built anew before each test by setUp, so no test sees another's screens.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The backend is started before the activity is opened; every test below waits on answers
        // from it.
        TestSupport.startBackend();
        main = Account.openLoginFromMap();
    }

    @Test
    public void registerGivesAnAccountThatLogsIn() {
        click(main, R.id.text_view_register);
        assertTrue(top(main) instanceof RegisterStepOneFragment);
        type(main, R.id.edit_text_mobile, "13900000009");
        type(main, R.id.edit_text_password, "secret");
        type(main, R.id.edit_text_nick_name, "新人");
        click(main, R.id.button_register);
        // Taken before the wait so the lambda can poll its length until the register screen fills
        // it in.
        TextView shown = (TextView) main.findViewById(R.id.text_view_new_account);
        TestSupport.waitFor("the new account", () -> shown.length() > 0);
        // The first run of digits in the shown text is the new account number; its length must
        // equal Const.CalnoRexAccountLength.
        Matcher account = Pattern.compile("\\d+").matcher(shown.getText());
        assertTrue(account.find());
        assertEquals(Const.CalnoRexAccountLength, account.group().length());

        // Back from the register result to login; Account.idle lets the pop finish before the top
        // fragment is checked.
        main.onBackPressed();
        Account.idle();
        assertTrue(top(main) instanceof LoginFragment);
        // Logs in with the account number just issued rather than the mobile, so login must accept
        // account numbers.
        login(main, account.group(), "secret");
        TestSupport.waitFor("the login", () -> top(main) instanceof MapFragment);
        assertEquals("新人", currentUser(main).getNickName());
    }

    @Test
    public void registerChecksTheMobileAndShowsARefusal() {
        click(main, R.id.text_view_register);
        // "1380000" has seven digits, so the form's own check sets the error on the mobile field
        // at once, with no wait.
        type(main, R.id.edit_text_mobile, "1380000");
        click(main, R.id.button_register);
        assertEquals(main.getString(R.string.error_msg_invalid_mobile),
                ((EditText) main.findViewById(R.id.edit_text_mobile)).getError().toString());
        // An eleven-digit number the server already knows, so the request goes out and comes back
        // refused.
        type(main, R.id.edit_text_mobile, "13800000001");
        type(main, R.id.edit_text_password, "secret");
        type(main, R.id.edit_text_nick_name, "又一个");
        click(main, R.id.button_register);
        TestSupport.waitFor("the refusal", () -> shows(main, "该手机号已注册"));
    }

    @Test
    public void forgotPasswordSetsTheOneThatLogsIn() {
        click(main, R.id.text_view_forget_password);
        assertTrue(top(main) instanceof ResetPasswordFragment);
        type(main, R.id.edit_text_mobile, "13800000002");
        type(main, R.id.edit_text_password, "newpass");
        click(main, R.id.button_reset_password);
        // After a reset the app returns to login by itself, with no back press.
        TestSupport.waitFor("back to login", () -> top(main) instanceof LoginFragment);
        login(main, "13800000002", "newpass");
        TestSupport.waitFor("the login", () -> top(main) instanceof MapFragment);
        // The login was by mobile 13800000002, yet the stored user carries account 10000002.
        assertEquals("10000002", currentUser(main).getUserAccount());
    }

    @Test
    public void lawOpensFromLogin() {
        // The law screen needs no network, so it is asserted right after the click.
        click(main, R.id.txt_law);
        assertTrue(top(main) instanceof LawFragment);
        assertTrue(shows(main, main.getString(R.string.law_text)));
    }
}
