/*
 * Creates a new event at coordinates fixed when the fragment is built. newInstance stores latitude
 * and longitude in the arguments, and onCreate reads them back and builds the API service from
 * MainActivity's Retrofit. The create button validates the name and sends a JSON request carrying
 * the current user's token. A server code of 0 shows the server's message. Any code other than -1
 * or 0 hands the new event to MainActivity and returns to the previous screen.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.AddressInfo;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.response.CreateEventResult;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.ToastUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 在当前位置创建活动
 */
public class CreateEventFragment extends Fragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static final String ARG_LAT = "lat";
    private static final String ARG_LON = "lon";

    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    /**
     * Stays 0.0 when the fragment was created without arguments.
     */
    private double mLat;
    private double mLon;
    private EditText mEventNameEditText;
    private EditText mPasswordEditText;
    private Button mCreateButton;

    public static CreateEventFragment newInstance(AddressInfo addressInfo) {
        CreateEventFragment fragment = new CreateEventFragment();
        Bundle args = new Bundle();
        args.putDouble(ARG_LAT, addressInfo.getLat());
        args.putDouble(ARG_LON, addressInfo.getLon());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive the system recreating the fragment, so the coordinates are not lost on
        // rotation.
        if (getArguments() != null) {
            mLat = getArguments().getDouble(ARG_LAT);
            mLon = getArguments().getDouble(ARG_LON);
        }
        mCommonKits = new Common(getActivity());
        // Requires the host to be MainActivity, which supplies the Retrofit instance.
        mCalnoRexAPIService = ((MainActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_event, container, false);

        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_create_event);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow pops the fragment back stack instead of finishing the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        mEventNameEditText = (EditText) v.findViewById(R.id.edit_text_event_name);
        mPasswordEditText = (EditText) v.findViewById(R.id.edit_text_event_password);
        mCreateButton = (Button) v.findViewById(R.id.button_create_event);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEvent();
            }
        });
        return v;
    }

    private void createEvent() {
        // Trimming makes a name of only spaces count as empty, so it is rejected.
        String eventName = mEventNameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(eventName)) {
            mEventNameEditText.setError(getString(R.string.error_event_name_empty));
            mEventNameEditText.requestFocus();
            return;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", mCommonKits.getCurrentUser().getToken());
        jsonObject.addProperty("event_name", eventName);
        // The password is not checked, so an empty field is sent as an empty string.
        jsonObject.addProperty("password", mPasswordEditText.getText().toString().trim());
        jsonObject.addProperty("lat", mLat);
        jsonObject.addProperty("lon", mLon);
        // Disabled so a second tap cannot send a duplicate request; both callbacks enable it
        // again.
        mCreateButton.setEnabled(false);
        mCalnoRexAPIService.CreateEvent(jsonObject).enqueue(new Callback<CreateEventResult>() {
            @Override
            public void onResponse(Call<CreateEventResult> call, Response<CreateEventResult> response) {
                // The response can arrive after the fragment is detached, when getActivity would
                // return null; returning early avoids touching the activity.
                if (!isAdded()) {
                    return;
                }
                mCreateButton.setEnabled(true);
                CreateEventResult result = response.body();
                // Example: a null body or code -1 shows the generic server error, code 0 shows the
                // server's own message, and code 1 is treated as success.
                if (result == null || result.getCode() == -1) {
                    ToastUtil.show(getActivity(), mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError));
                } else if (result.getCode() == 0) {
                    ToastUtil.show(getActivity(), result.getMsg());
                } else {
                    // 地图加上新活动的标记，再回到地图
                    ((MainActivity) getActivity()).notifyNewEventCreated(result.getEvent());
                    // The pop runs after the notification, so the previous screen already has the
                    // new event when it reappears.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onFailure(Call<CreateEventResult> call, Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                mCreateButton.setEnabled(true);
                ToastUtil.show(getActivity(), mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError));
            }
        });
    }
}
