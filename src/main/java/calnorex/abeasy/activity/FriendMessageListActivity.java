/*
 * Hosts the message list screen by adding a MessageListFragment to the layout's container and
 * registering itself on the application object, so code holding the application can push new
 * conversations through NotificationNewMessageIn. Back press records in shared preferences that
 * the list is closed and finishes the activity. onDestroy removes the registration only if it
 * still points to this instance. getRetrofit builds a new client and Retrofit instance on every
 * call.
 */
package calnorex.abeasy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.hyphenate.easeui.model.Conversation;
import com.hyphenate.easeui.ui.EaseConversationListFragment;

import calnorex.abeasy.R;
import calnorex.abeasy.app.BaseAppliaction;
import calnorex.abeasy.fragment.MessageListFragment;
import calnorex.abeasy.utils.SharedPreferencesUtils;
import calnorex.abeasy.utils.StatusBarUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FriendMessageListActivity extends AppCompatActivity {

    private EaseConversationListFragment conversationListFragment;
    private MessageListFragment messageListFragment;
    public BaseAppliaction mApp=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        setStatusBar();//设置状态栏
        mApp = (BaseAppliaction)getApplication();

        // A newer instance of this screen overwrites this field, which is why onDestroy checks the
        // field still points here before clearing it.
        mApp.friendMessageListActivity=this;
        messageListFragment=MessageListFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, messageListFragment)
                .addToBackStack(MessageListFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void onBackPressed() {
        SharedPreferencesUtils.putBoolean(this,"isMessageListOpen",false);//标志消息列表活动已经关闭
        finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The application lets go of this screen, unless a newer one has taken its place.
        if (mApp.friendMessageListActivity == this) {
            mApp.friendMessageListActivity = null;
        }
    }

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

    public void NotificationNewMessageIn(Conversation conversation){
        // A call made before onCreate has created the fragment is silently dropped.
        if(messageListFragment!=null){
            messageListFragment.refreshRecyclerViewNewMessage(conversation);
        }
    }
    protected void setStatusBar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.colorPrimary));
    }
}
