/*
 * Registers a new account from a mobile number, a password and a nickname, then shows the account
 * the server assigns. register checks the three fields in order, builds a JSON body and sends it
 * through the API service built from MainActivity's Retrofit. setBusy shows the progress bar and
 * disables the button for the length of the request, and both callbacks reverse it. A null body or
 * code -1 shows a generic server error, code 0 shows the server's message, and any other code
 * shows the new account.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.LoginResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 注册：手机号、密码、昵称，成功后显示服务器分配的账号
 */
public class RegisterStepOneFragment extends Fragment {
    private EditText mMobileEditText;
    private EditText mPasswordEditText;
    private EditText mNickNameEditText;
    private Button mRegisterButton;
    /**
     * Visible only while a request is in flight, as controlled by setBusy.
     */
    private ProgressBar mRegisterProgressBar;
    /**
     * Empty until a registration succeeds, when it receives the formatted account message.
     */
    private TextView mNewAccountTextView;

    private CalnoRexAPIService mCalnoRexAPIService;
    private Common mCommonKits;

    public static RegisterStepOneFragment newInstance() {
        return new RegisterStepOneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommonKits = new Common(getActivity());
        // Requires the host to be MainActivity, which supplies the Retrofit instance.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_step_one, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_register);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        mMobileEditText = (EditText) v.findViewById(R.id.edit_text_mobile);
        mPasswordEditText = (EditText) v.findViewById(R.id.edit_text_password);
        mNickNameEditText = (EditText) v.findViewById(R.id.edit_text_nick_name);
        mRegisterProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_register);
        mNewAccountTextView = (TextView) v.findViewById(R.id.text_view_new_account);
        mRegisterButton = (Button) v.findViewById(R.id.button_register);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        return v;
    }

    private void register() {
        String mobile = mMobileEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        String nickName = mNickNameEditText.getText().toString().trim();
        // Fields are checked in order and the first failure returns, so only one field is focused
        // and marked at a time.
        if (!mCommonKits.isMobileNO(mobile)) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.error_msg_invalid_mobile));
            return;
        }
        // The password is trimmed before the check, so spaces alone count as empty, and the
        // trimmed value is what gets sent.
        if (password.isEmpty()) {
            mPasswordEditText.requestFocus();
            mPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
            return;
        }
        if (nickName.isEmpty()) {
            mNickNameEditText.requestFocus();
            mNickNameEditText.setError(getString(R.string.error_msg_miss_required_field));
            return;
        }

        JsonObject user = new JsonObject();
        user.addProperty("mobile", mobile);
        user.addProperty("password", password);
        user.addProperty("nickname", nickName);
        // Busy is set before enqueue, and each callback clears it as its first step.
        setBusy(true);
        mCalnoRexAPIService.Register(user).enqueue(new Callback<LoginResult>() {
            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                setBusy(false);
                // Example: a response without a parsable body gives null and shows the generic
                // error, the same as code -1.
                if (response.body() == null || response.body().getCode() == -1) {
                    Snackbar.make(mRegisterButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                } else if (response.body().getCode() == 0) {
                    Snackbar.make(mRegisterButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                } else {
                    // The account from the returned user is inserted into the msg_new_account
                    // format string.
                    mNewAccountTextView.setText(getString(R.string.msg_new_account, response.body().getUser().getUserAccount()));
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
                setBusy(false);
                Snackbar.make(mRegisterButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared by the request start and both callbacks, so the progress bar and button always change
     * together.
     */
    private void setBusy(boolean busy) {
        mRegisterProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Disabling the button while busy stops a second tap from sending a duplicate
        // registration.
        mRegisterButton.setEnabled(!busy);
    }
}
