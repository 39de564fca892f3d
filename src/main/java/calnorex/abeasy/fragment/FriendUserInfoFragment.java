/*
 * Shows one friend's profile and lets the user dial that friend or open a chat with them. onCreate
 * reads the friend id from the arguments under "ToFriendInfo" and builds the API service from the
 * host's Retrofit instance. onCreateView sets up the toolbar and views, then starts an
 * asynchronous request for the friend's data. A successful reply fills the views and also stores
 * the mobile, account, nickname and avatar URL in fields that onClick reads later. Until that
 * reply arrives, taps on the phone number or the send button do nothing.
 */
package calnorex.abeasy.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.ChatActivity;
import calnorex.abeasy.activity.FriendUserInfoActivity;
import calnorex.abeasy.network.CalnoRexAPIService;
import calnorex.abeasy.network.Host;
import calnorex.abeasy.network.response.UserResult;
import calnorex.abeasy.utils.AsyncImageLoader;
import calnorex.abeasy.utils.Common;
import calnorex.abeasy.utils.Enums;
import calnorex.abeasy.utils.ToastUtil;
import calnorex.abeasy.view.CircleProgressBar;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendUserInfoFragment extends Fragment implements View.OnClickListener {

    private Common mCommonKits;
    private CalnoRexAPIService mCalnoRexAPIService;
    private TextView fragment_friendinfo_name;
    /**
     * The friend's user id as a string. It is sent in the profile request and compared with the
     * current user's id before a chat is opened.
     */
    private String id;
    private TextView fragment_friendinfo_address;
    /**
     * Set only by a successful profile reply, so the phone tap stays a no-op while this is empty.
     */
    private String mtel;
    private Button fragment_friendinfo_send;
    /**
     * The friend's account. It is passed to the chat screen as "userId", and the send button does
     * nothing while it is empty.
     */
    private String userAccount;
    private ImageView fragment_friendinfo_img;
    private TextView fragment_friendinfo_calnorex_name;
    private ImageView text_view_nick_img;
    private TextView fragment_friendinfo_tel;
    /**
     * The full avatar URL, built as Host.RetrieveFile + "/" + thumbnail, and handed to the chat
     * screen.
     */
    private String friendAvatar;
    private String nickName;
    private String userName;

    /**
     * The Bundle holds no "ToFriendInfo" entry, so id stays null unless the caller supplies
     * arguments that contain it.
     */
    public static FriendUserInfoFragment newInstance() {
        FriendUserInfoFragment fragment = new FriendUserInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            id = getArguments().getString("ToFriendInfo");
        }
        mCommonKits = new Common(getActivity());
        // The cast requires the host to be a FriendUserInfoActivity; any other host throws
        // ClassCastException here.
        mCalnoRexAPIService = ((FriendUserInfoActivity) getActivity()).getRetrofit().create(CalnoRexAPIService.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_friendinfo, container, false);
        // The views must be bound before getFriendUserInfo runs, because its callback writes into
        // them.
        initView(v);
        // 设置toolbar的醒目
        setHasOptionsMenu(true);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle("好友资料");
        ((FriendUserInfoActivity) getActivity()).setSupportActionBar(toolbar);
        ((FriendUserInfoActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((FriendUserInfoActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The back arrow finishes the whole host activity rather than popping this fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The request is sent each time the view is created, so recreating the view fetches the
        // profile again.
        getFriendUserInfo();
        return v;
    }

    private void initView(View v) {
        fragment_friendinfo_name = (TextView) v.findViewById(R.id.fragment_friendinfo_name);
        fragment_friendinfo_calnorex_name = (TextView) v.findViewById(R.id.fragment_friendinfo_calnorex_name);
        fragment_friendinfo_tel = (TextView) v.findViewById(R.id.fragment_friendinfo_tel);
        fragment_friendinfo_tel.setOnClickListener(this);
        fragment_friendinfo_address = (TextView) v.findViewById(R.id.fragment_friendinfo_address);
        fragment_friendinfo_send = (Button) v.findViewById(R.id.fragment_friendinfo_send);
        fragment_friendinfo_send.setOnClickListener(this);
        text_view_nick_img = (ImageView) v.findViewById(R.id.text_view_nick_img);
        fragment_friendinfo_img = (ImageView) v.findViewById(R.id.fragment_friendinfo_img);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_friendinfo_tel:
                if (!TextUtils.isEmpty(mtel)) {
                    // Surrounding spaces are trimmed before building the tel: URI. ACTION_DIAL
                    // only opens the dialer with the number filled in; it does not place the call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mtel.trim()));
                    dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialIntent);
                }
                break;
            case R.id.fragment_friendinfo_send:
                if (!TextUtils.isEmpty(userAccount)) {
                    // The current user's numeric id is turned into a string by "" + before the
                    // comparison, so an id of 42 matches an id string of "42". On a match, a toast
                    // says you cannot message yourself.
                    if (!TextUtils.equals("" + mCommonKits.getCurrentUser().getId(), id)) {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("userId", userAccount);
                        intent.putExtra("nickName", nickName);
                        intent.putExtra("chatType", 1);
                        intent.putExtra("friendAvatar", friendAvatar);
                        // The user's own avatar URL follows the same Host.RetrieveFile + "/" +
                        // thumbnail pattern as friendAvatar.
                        intent.putExtra("avatar", Host.RetrieveFile + "/" + mCommonKits.getCurrentUser().getThumbnailUrl());
                        intent.putExtra("userName", mCommonKits.getCurrentUser().getNickName());
                        startActivity(intent);
                    } else {
                        ToastUtil.show(getActivity(), "不能与自己发消息哦");
                    }
                }
                break;
        }
    }

    private void getFriendUserInfo() {
        // The progress indicator is dismissed first thing in both onResponse and onFailure.
        CircleProgressBar mCircleProgressBar = CircleProgressBar.create(getActivity(), true);
        mCircleProgressBar.show();
        // The request carries the friend id and the current user's token.
        final Call<UserResult> mCall = mCalnoRexAPIService.GetFriendUserInfo(id, mCommonKits.getCurrentUser().getToken());
        mCall.enqueue(new Callback<UserResult>() {
            @Override
            public void onResponse(Call<UserResult> call, Response<UserResult> response) {
                mCircleProgressBar.dismiss();
                // Retrofit gives a null body when the HTTP status is not successful, so that case
                // falls through to reading the error body.
                if (response.body() != null) {
                    UserResult userResult = response.body();
                    // Only code 1 is handled. Any other code leaves the views and stored fields
                    // unchanged and shows no message.
                    if (userResult != null && userResult.getCode() == 1) {
                        fragment_friendinfo_name.setText(userResult.getUser().getNickName());
                        fragment_friendinfo_calnorex_name.setText("(" + userResult.getUser().getUserAccount() + ")");
                        fragment_friendinfo_tel.setText(userResult.getUser().getMobile());
                        mtel = userResult.getUser().getMobile();
                        userAccount = userResult.getUser().getUserAccount();
                        nickName = userResult.getUser().getNickName();
                        // Gender 0 shows the girl icon, 1 shows the boy icon, and -1 hides the
                        // icon. Any other value keeps whatever the layout shows by default.
                        if (userResult.getUser().getGender() == 0) {
                            text_view_nick_img.setImageResource(R.mipmap.profile_sex_girl);
                        } else if (userResult.getUser().getGender() == 1) {
                            text_view_nick_img.setImageResource(R.mipmap.profile_sex_boy);
                        } else if (userResult.getUser().getGender() == -1) {
                            text_view_nick_img.setVisibility(View.INVISIBLE);
                        }
                        friendAvatar = Host.RetrieveFile + "/" + userResult.getUser().getThumbnailUrl();
                        // The image URL is the same string just stored in friendAvatar.
                        AsyncImageLoader.getInstace().loadimage(getActivity(), Host.RetrieveFile + "/" + userResult.getUser().getThumbnailUrl(), fragment_friendinfo_img);
                    }
                } else {
                    String error = null;
                    try {
                        // The error body is read as text and shown as a toast; if reading fails,
                        // the IOException is only logged.
                        error = response.errorBody().string();
                        ToastUtil.show(getActivity(), error);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<UserResult> call, Throwable throwable) {
                // The indicator is dismissed before the activity check, so it closes even when no
                // toast can be shown.
                mCircleProgressBar.dismiss();
                // The failure is told, unless the profile was left before it came.
                if (getActivity() != null) {
                    ToastUtil.show(getActivity(), mCommonKits.getAlertMessageBaseType(Enums.AlertType.RemoteServerError));
                }
            }
        });
    }
}
