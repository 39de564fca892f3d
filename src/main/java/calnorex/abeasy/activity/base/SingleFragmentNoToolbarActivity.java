/*
 * Base for activities that host a single fragment in R.id.fragmentContainer. Subclasses supply the
 * fragment, a fragment that implements the nested interface gets the back key first, and
 * getRetrofit builds a fresh API client on each call.
 */
package calnorex.abeasy.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;

import calnorex.abeasy.R;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * An activity that shows one fragment, without a toolbar of its own
 */
public abstract class SingleFragmentNoToolbarActivity extends AppCompatActivity {

    /**
     * A fragment that wants the back key first: true when it used it
     */
    public interface OnMapFragmentBackKeyPressListener {
        boolean onBackKeyPress();
    }

    /**
     * Called only when the container is empty, so a fragment restored after recreation is reused
     * instead of replaced.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getSupportFragmentManager();
        // Checked by container id so that a configuration change does not add a second fragment.
        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, createFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Back reaches the activity only when the fragment does not implement the listener or
        // returns false.
        if (fragment instanceof OnMapFragmentBackKeyPressListener
                && ((OnMapFragmentBackKeyPressListener) fragment).onBackKeyPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Each call creates a new OkHttp client and Retrofit with a Gson converter; the interceptor
     * forwards requests unchanged.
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
