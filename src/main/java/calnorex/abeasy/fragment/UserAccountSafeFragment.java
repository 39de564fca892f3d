/*
 * Shows the account-security screen with the bound mobile number. It inflates the layout and
 * installs the layout's toolbar as the action bar of the host activity, which must be a
 * MainActivity for the cast to succeed. It then fills the mobile label from the current user.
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
 * 账号安全：账号绑定的手机号
 */
public class UserAccountSafeFragment extends Fragment {

    public static UserAccountSafeFragment newInstance() {
        return new UserAccountSafeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_account_safe, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.tool_bar_main);
        toolbar.setTitle(R.string.title_account_safe);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);

        // With no current user the mobile text view keeps whatever the layout gives it. Otherwise
        // the label_mobile format string receives the number as its only argument.
        User user = new Common(getActivity()).getCurrentUser();
        if (user != null) {
            ((TextView) v.findViewById(R.id.text_view_mobile)).setText(getString(R.string.label_mobile, user.getMobile()));
        }
        return v;
    }
}
