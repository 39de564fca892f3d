/*
 * Sets a new password for a mobile number and returns to the previous screen on success.
 * resetPassword validates the number and the password, then sends both as JSON through the API
 * service built from MainActivity's Retrofit. setBusy shows progress and blocks the button until a
 * callback arrives. A null body or code -1 shows a generic error, code 0 shows the server's
 * message, and any other code shows a toast and pops the back stack.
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

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.ResetPasswordResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 忘记密码：为手机号设置新密码，成功后回到登录
 */
public class ResetPasswordFragment extends Fragment {
    private EditText mMobileEditText;
    private EditText mPasswordEditText;
    private Button mResetButton;
    /**
     * Shown only while the reset request is pending.
     */
    private ProgressBar mResetProgressBar;

    private CalnoRexAPIService mCalnoRexAPIService;
    private Common mCommonKits;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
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
        View v = inflater.inflate(R.layout.fragment_reset_password, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_reset_password);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        mMobileEditText = (EditText) v.findViewById(R.id.edit_text_mobile);
        mPasswordEditText = (EditText) v.findViewById(R.id.edit_text_password);
        mResetProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_reset_password);
        mResetButton = (Button) v.findViewById(R.id.button_reset_password);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        return v;
    }

    private void resetPassword() {
        String mobile = mMobileEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        // The mobile number is checked first; on failure the method returns before the password is
        // examined.
        if (!mCommonKits.isMobileNO(mobile)) {
            mMobileEditText.requestFocus();
            mMobileEditText.setError(getString(R.string.error_msg_invalid_mobile));
            return;
        }
        // Trimmed before the check, so a password of only spaces is rejected, and the trimmed
        // value is what gets sent.
        if (password.isEmpty()) {
            mPasswordEditText.requestFocus();
            mPasswordEditText.setError(getString(R.string.error_msg_miss_required_field));
            return;
        }

        JsonObject user = new JsonObject();
        user.addProperty("mobile", mobile);
        user.addProperty("password", password);
        // Busy is set before enqueue, and both callbacks clear it first.
        setBusy(true);
        mCalnoRexAPIService.ResetPassword(user).enqueue(new Callback<ResetPasswordResult>() {
            @Override
            public void onResponse(Call<ResetPasswordResult> call, Response<ResetPasswordResult> response) {
                setBusy(false);
                // Example: a body with code -1, or no body at all, shows the generic server error
                // snackbar.
                if (response.body() == null || response.body().getCode() == -1) {
                    Snackbar.make(mResetButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                } else if (response.body().getCode() == 0) {
                    Snackbar.make(mResetButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                } else {
                    // The toast is tied to the activity, so it stays visible after the pop below
                    // removes this fragment.
                    ToastUtil.show(getActivity(), getString(R.string.msg_reset_password_done));
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call<ResetPasswordResult> call, Throwable t) {
                setBusy(false);
                Snackbar.make(mResetButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Keeps the progress bar and the button in opposite states: visible with disabled, or gone
     * with enabled.
     */
    private void setBusy(boolean busy) {
        mResetProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        mResetButton.setEnabled(!busy);
    }
}
