package calnorex.abeasy.fragment;

import android.support.v4.app.Fragment;

/**
 * 用户设置（只有名字被用到：MapFragment.renderUserSettingFragment 的参数类型）
 */
public class UserSettingFragment extends Fragment {
}
