package calnorex.abeasy.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.fragment.LoginFragment;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.Common;

/** The account tests' steps: the map, its login entry, typing, and what the screen shows. */
final class Account {
    private Account() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Not logged in, the map's user button asks to log in; "go to login" opens LoginFragment. */
    static MainActivity openLoginFromMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_user_setting).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top(main) instanceof LoginFragment);
        return main;
    }

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static void type(MainActivity main, int id, String text) {
        ((EditText) top(main).getView().findViewById(id)).setText(text);
    }

    static void click(MainActivity main, int id) {
        top(main).getView().findViewById(id).performClick();
        idle();
    }

    static void login(MainActivity main, String entity, String password) {
        type(main, R.id.edit_text_login_entity, entity);
        type(main, R.id.edit_text_password, password);
        click(main, R.id.button_login);
    }

    static User currentUser(MainActivity main) {
        return new Common(main).getCurrentUser();
    }

    /** Whether some TextView in the window shows the text (a snackbar, a screen's text). */
    static boolean shows(MainActivity main, String text) {
        return shows(main.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Logs a seed user in on the server and keeps it as the local user, as a login does. */
    static User loggedIn(String account) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userAccount", account);
        body.addProperty("pwd", "123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        User user = main.getRetrofit().create(CalnoRexAPIService.class).Login(body).execute().body().getUser();
        new Common(main).storeLoggedInUserInfo(user);
        return user;
    }
}
