/*
 * Hosts FriendUserInfoFragment, handing it the friend's user id from the intent extra through the
 * fragment's arguments. getRetrofit builds a new client for each call.
 */
package calnorex.abeasy.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import calnorex.abeasy.R;
import calnorex.abeasy.fragment.FriendUserInfoFragment;
import calnorex.abeasy.utils.StatusBarUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 好友资料: 由 intent 的 "ToFriendInfo" (好友的用户 id) 指定好友
 */
public class FriendUserInfoActivity extends AppCompatActivity {

    public static final String EXTRA_FRIEND_ID = "ToFriendInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_user_info);
        StatusBarUtils.setColor(this, getResources().getColor(R.color.colorPrimary));
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on first creation and never doubled.
        if (savedInstanceState == null) {
            FriendUserInfoFragment fragment = FriendUserInfoFragment.newInstance();
            // Relies on newInstance having set an arguments bundle; the key written is the same
            // string as EXTRA_FRIEND_ID.
            fragment.getArguments().putString("ToFriendInfo", getIntent().getStringExtra(EXTRA_FRIEND_ID));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    /**
     * Builds a new OkHttp client and Retrofit with a Gson converter on every call; the interceptor
     * passes each request on unchanged.
     */
    public Retrofit getRetrofit() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                        return chain.proceed(chain.request());
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl("http://api.chatapp.example:6666/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }
}
