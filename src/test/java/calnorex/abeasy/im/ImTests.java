package calnorex.abeasy.im;

import com.google.gson.JsonObject;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;

import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

import calnorex.abeasy.TestSupport;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.utils.Common;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** What the IM tests share: a signed-in seed user and messages from another IM account. */
final class ImTests {
    static final String ME = "10000001";     // 小明, friend of 10000002..4
    static final String FRIEND = "10000002"; // 小红
    static final EMCallBack NOTHING = new EMCallBack() {
        public void onSuccess() {
        }

        public void onError(int code, String error) {
        }

        public void onProgress(int progress, String status) {
        }
    };

    private ImTests() {
    }

    /** Backend sign-in of seed user 1 kept as the local user, as LoginFragment does; IM accounts for the seed users. */
    static User signIn() throws Exception {
        TestSupport.startBackend();
        JsonObject body = new JsonObject();
        body.addProperty("mobile", "13800000001");
        body.addProperty("pwd", "123456");
        User user = new Retrofit.Builder().baseUrl("http://api.chatapp.example:6666/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(CalnoRexAPIService.class).Login(body).execute().body().getUser();
        new Common(RuntimeEnvironment.getApplication()).storeLoggedInUserInfo(user);
        for (int i = 1; i <= 5; i++) {
            try {
                EMClient.getInstance().createAccount("1000000" + i, "123456");
            } catch (HyphenateException taken) {
                // made by an earlier test: the IM server lives as long as the JVM
            }
        }
        return user;
    }

    /** Signs `from` in, sends what `message` makes, and signs `back` in again */
    static void sendAs(String from, String back, Supplier<EMMessage> message) {
        EMClient im = EMClient.getInstance();
        im.logout(true);
        im.login(from, "123456", NOTHING);
        im.chatManager().sendMessage(message.get());
        im.logout(true);
        im.login(back, "123456", NOTHING);
    }
}
