/*
 * Runs sign-in inside MainActivity. Login starts from either the button or the Enter key:
 * launchLogin validates the input, builds a JSON body and sends it asynchronously.
 * processSingletonTask locks the button and shows progress while the request runs, and every
 * failure path unlocks them again. On success the chat client is logged out, a chat account may be
 * created on a background thread, the user is stored, device info is recorded, the header
 * thumbnail reloads, and the fragment pops itself. Three text links stack the reset-password,
 * register and law fragments on top of this one.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.LoginResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Const;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.SharedPreferencesUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {
    private InputMethodManager mInputMethodManager;
    private EditText mLoginEntityEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private ProgressBar mLoginProgressBar;
    private View mRegisterView;
    private View mForgetPasswordView;
    /**
     * Holds the trimmed login text written by checkLoginInfo; launchLogin reads it only after
     * validation passes.
     */
    private String mLoginEntity;
    /**
     * Holds the trimmed password written by checkLoginInfo, so a password of only spaces counts as
     * empty.
     */
    private String mPassword;
    private TextView txt_law;

    private CalnoRexAPIService mCalnoRexAPIService;
    private Common mCommonKits;

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        mCommonKits = new Common(getActivity());
        // The cast requires the host to be a MainActivity. The login callback relies on that host
        // too, when it calls loadUserThumbnail.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Writes true under "hasQuitEvent" every time this fragment is created.
        SharedPreferencesUtils.putBoolean(getActivity(), "hasQuitEvent", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        // 设置toolbar的醒目
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_login);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoginEntityEditText = (EditText) v.findViewById(R.id.edit_text_login_entity);
        mPasswordEditText = (EditText) v.findViewById(R.id.edit_text_password);
        mPasswordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter triggers login, so one press sends one request
                // instead of two. Returning true consumes the key, so no newline reaches the
                // field.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    launchLogin();
                    return true;
                }
                return false;
            }
        });


        mLoginButton = (Button) v.findViewById(R.id.button_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLogin();
            }
        });
        mLoginProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_login);

        mForgetPasswordView = v.findViewById(R.id.text_view_forget_password);
        mForgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // add keeps this fragment underneath and adds a named back-stack entry, so
                // pressing back reveals the login form again.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, ResetPasswordFragment.newInstance(), ResetPasswordFragment.class.getSimpleName()).addToBackStack(ResetPasswordFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });
        mRegisterView = v.findViewById(R.id.text_view_register);
        mRegisterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, RegisterStepOneFragment.newInstance(), RegisterStepOneFragment.class.getSimpleName()).addToBackStack(RegisterStepOneFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });

        txt_law = (TextView) v.findViewById(R.id.txt_law);
        txt_law.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, LawFragment.newInstance(), LawFragment.class.getSimpleName()).addToBackStack(LoginFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
            }
        });

        return v;
    }

    private void launchLogin() {
        // getCurrentFocus is null when no view has focus; the check avoids dereferencing it for a
        // window token.
        if (getActivity().getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        if (checkLoginInfo()) {
            // Disabling the button before sending stops repeated taps from queuing further
            // requests.
            processSingletonTask(true);
            JsonObject user = new JsonObject();
            // Exactly one key is set. For example, input that isMobileNO accepts yields
            // {"mobile":…, "pwd":…}, and a 'CalnoRexAccountLength'-long account yields
            // {"userAccount":…, "pwd":…}.
            if (mCommonKits.isMobileNO(mLoginEntity)) {
                user.addProperty("mobile", mLoginEntity);
            }
            else {
                user.addProperty("userAccount", mLoginEntity);
            }
            user.addProperty("pwd", mPassword);

            login(user);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Checks run in order and stop at the first failure, which focuses the field and sets its
     * error. The account field accepts either a mobile number or text whose length equals
     * Const.CalnoRexAccountLength. The password only needs to be non-empty after trimming.
     */
    private boolean checkLoginInfo() {
        boolean result = false;

        mLoginEntity = mLoginEntityEditText.getText().toString().trim();
        mPassword = mPasswordEditText.getText().toString().trim();

        if (mLoginEntity.isEmpty()) {
            mLoginEntityEditText.requestFocus();
            mLoginEntityEditText.setError(getString(R.string.error_msg_miss_required_field));
        }
        else if (!(mCommonKits.isMobileNO(mLoginEntity) || mLoginEntity.length() == Const.CalnoRexAccountLength)) {
            mLoginEntityEditText.requestFocus();
            mLoginEntityEditText.setError(getString(R.string.error_msg_invalid_login_entity));
        }
        else if (mPassword.isEmpty()) {
            mPasswordEditText.requestFocus();
            mPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * 登录
     * @param user   {"mobile":"", "userAccount":"", "pwd":""}
     */
    private void login(JsonObject user) {
        Call<LoginResult> mApiLogin = mCalnoRexAPIService.Login(user);
        mApiLogin.enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                // The login screen was left before the answer came: it is dropped.
                if (!isAdded()) {
                    return;
                }
                // The error body is read but not shown; the user sees the generic server-error
                // message instead.
                if (response.body() == null) {
                    String error = null;
                    try {
                        error = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Snackbar.make(mLoginButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                    processSingletonTask(false);
                } else {
                    // Code -1 shows the generic error, and 0 shows the server's own message. Every
                    // other code is treated as success.
                    if (response.body().getCode() == -1) { // 服务器内部错误
                        Snackbar.make(mLoginButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                        processSingletonTask(false);
                    } else if(response.body().getCode() == 0) {
                        Snackbar.make(mLoginButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                        processSingletonTask(false);
                    } else {
                        // 注册环信账号
                        EMClient.getInstance().logout(true);
                        if (!EMClient.getInstance().isLoggedInBefore()) {
                            // Runs on its own thread, so the login flow continues without waiting
                            // for the account to be created.
                            RegisterHuanxinText(response.body().getUser().getUserAccount(), "123456");
                        }
                        // The user must be stored before recordDeviceInfo, which reads
                        // getCurrentUser; if that is null, it falls back to -1 and "".
                        mCommonKits.storeLoggedInUserInfo(response.body().getUser());

                        mCommonKits.recordDeviceInfo(getActivity(), "Login", "Login", mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getId() : -1L, mCommonKits.getCurrentUser() != null ? mCommonKits.getCurrentUser().getMobile() : "", "");

                        ((MainActivity) getActivity()).loadUserThumbnail();

                        // 返回上一fragment并且销毁该fragment
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                // A failure after the fragment is detached is ignored, for the same reason as in
                // onResponse.
                if (!isAdded()) {
                    return;
                }
                processSingletonTask(false);
                Snackbar.make(mLoginButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }


    /**
     * True shows progress and disables the button; false hides the progress with GONE and
     * re-enables the button.
     */
    private void processSingletonTask(boolean isStart) {
        if (isStart) {
            mLoginProgressBar.setVisibility(View.VISIBLE);
            mLoginButton.setEnabled(false);
        }
        else {
            mLoginProgressBar.setVisibility(View.GONE);
            mLoginButton.setEnabled(true);
        }
    }

    /**
     * createAccount is a synchronous call that throws HyphenateException on failure. It runs on a
     * new thread, and any failure is only logged.
     */
    private void RegisterHuanxinText(final String userAccount, final String psw) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // 调用sdk注册方法
                    EMClient.getInstance().createAccount(userAccount, psw);
                } catch (final HyphenateException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
