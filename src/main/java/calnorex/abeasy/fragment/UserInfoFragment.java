/*
 * Shows the logged-in user's nickname, account, mobile number and gender on a read-only screen,
 * using its toolbar as the MainActivity action bar.
 */
package calnorex.abeasy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import calnorex.abeasy.R;
import calnorex.abeasy.activity.MainActivity;
import calnorex.abeasy.model.User;
import calnorex.abeasy.utils.Common;

/**
 * 个人信息：当前登录用户的昵称、账号、手机号、性别
 */
public class UserInfoFragment extends Fragment {

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_info, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_user_info);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        // With no current user the four text views keep their layout defaults. Each label is a
        // format string that takes one value.
        User user = new Common(getActivity()).getCurrentUser();
        if (user != null) {
            // Maps gender 0 to female, 1 to male, and any other value, such as -1, to unknown. The
            // chosen string resource is resolved to text before it is passed into the label_gender
            // format.
            int gender = user.getGender() == 0 ? R.string.gender_female
                    : user.getGender() == 1 ? R.string.gender_male : R.string.gender_unknown;
            ((TextView) v.findViewById(R.id.text_view_nick_name)).setText(getString(R.string.label_nick_name, user.getNickName()));
            ((TextView) v.findViewById(R.id.text_view_user_account)).setText(getString(R.string.label_user_account, user.getUserAccount()));
            ((TextView) v.findViewById(R.id.text_view_mobile)).setText(getString(R.string.label_mobile, user.getMobile()));
            ((TextView) v.findViewById(R.id.text_view_gender)).setText(getString(R.string.label_gender, getString(gender)));
        }
        return v;
    }
}
