/*
 * Lets the user pick a discovery radius from a radio group and save it to the server. onCreate
 * builds the API service from the host MainActivity's Retrofit. onCreateView checks the button
 * whose tag matches the stored radius. The save button sends the token and the chosen radius. Only
 * a response code other than -1 or 0 writes the radius into the local user and pops the back
 * stack. While a request is pending, the progress bar shows and the button is disabled.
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
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.UserResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 发现范围：选一个半径，存到服务器和本地用户，返回地图后侧栏的“范围”显示它
 */
public class UserInfoAreasFragment extends Fragment {
    /**
     * Each child is a RadioButton whose String tag holds a radius in metres; saveRadius parses the
     * tag back to an int.
     */
    private RadioGroup mRadiusRadioGroup;
    private Button mSaveButton;
    private ProgressBar mSaveProgressBar;

    private CalnoRexAPIService mCalnoRexAPIService;
    private Common mCommonKits;

    public static UserInfoAreasFragment newInstance() {
        return new UserInfoAreasFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCommonKits = new Common(getActivity());
        // The host must be a MainActivity. The service is created once per fragment instance and
        // reused for every save.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_info_areas, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_user_info_areas);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        mRadiusRadioGroup = (RadioGroup) v.findViewById(R.id.radio_group_radius);
        User user = mCommonKits.getCurrentUser();
        // Compares each tag with the stored radius as text, e.g. a radius of 5000 checks the
        // button tagged "5000". If no tag matches, nothing is checked and saving does nothing
        // until a button is picked.
        for (int i = 0; i < mRadiusRadioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) mRadiusRadioGroup.getChildAt(i);
            if (user != null && radioButton.getTag().equals(String.valueOf(user.getCalnoRexRadius()))) {
                radioButton.setChecked(true);
            }
        }
        mSaveProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar_radius);
        mSaveButton = (Button) v.findViewById(R.id.button_save_radius);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRadius();
            }
        });
        return v;
    }

    private void saveRadius() {
        // With no selection getCheckedRadioButtonId is -1, so findViewById returns null and the
        // method quits before any request is sent.
        View checked = mRadiusRadioGroup.findViewById(mRadiusRadioGroup.getCheckedRadioButtonId());
        if (checked == null || mCommonKits.getCurrentUser() == null) {
            return;
        }
        final int radius = Integer.parseInt((String) checked.getTag());
        JsonObject user = new JsonObject();
        user.addProperty("token", mCommonKits.getCurrentUser().getToken());
        user.addProperty("radius", radius);
        // Disabling the button here keeps a second tap from sending a parallel request; a response
        // or a failure re-enables it.
        setBusy(true);
        mCalnoRexAPIService.UpdateUserInfo(user).enqueue(new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                setBusy(false);
                // A missing body (e.g. an HTTP error status) and code -1 both show the generic
                // server-error text, while code 0 shows the server's own msg.
                if (response.body() == null || response.body().getCode() == -1) {
                    Snackbar.make(mSaveButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
                } else if (response.body().getCode() == 0) {
                    Snackbar.make(mSaveButton, response.body().getMsg(), Snackbar.LENGTH_LONG).show();
                } else {
                    // The user is read again here rather than captured earlier, and only the
                    // radius is changed before it is written back.
                    User localUser = mCommonKits.getCurrentUser();
                    localUser.setCalnoRexRadius(radius);
                    mCommonKits.updateLocalUserInfo(localUser);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable t) {
                setBusy(false);
                Snackbar.make(mSaveButton, mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void setBusy(boolean busy) {
        mSaveProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        mSaveButton.setEnabled(!busy);
    }
}
